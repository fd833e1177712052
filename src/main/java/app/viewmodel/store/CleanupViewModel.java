/*
 * View model holding a sparse array of closeables. Its a() override throws when the array holds
 * entries, and otherwise nulls the slots and sets the size to zero. DEFAULT_EXTRAS is one shared
 * ViewModelFactory built with 3.
 */
package app.viewmodel.store;

import factory.ViewModelFactory;

import app.arcade.callbacks.ActionKindUtil;

import androidx.lifecycle.J_2;

import collections.SparseObjectArray;

public final class CleanupViewModel extends J_2 {
    public static final ViewModelFactory DEFAULT_EXTRAS = new ViewModelFactory(3);
    public final SparseObjectArray closeables = new SparseObjectArray();

    @Override
    public final void a() {
        SparseObjectArray set = closeables;
        int size = set.size;
        if (size > 0) {
            ActionKindUtil.requireNull(set.values[0]);
            throw null;
        }
        Object[] values = set.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        // Zeroing size after the loop marks the array empty for later use.
        set.size = 0;
    }
}
