/*
 * Pairs a view model class with an initializer; the constructor always assigns the shared static
 * F_2.a value.
 */
package app.viewmodel.extras;

import androidx.lifecycle.F_2;

import actions.SelectionAction;

public final class ViewModelInitializer {
    public final Class modelClass;
    public final SelectionAction initializer;

    public ViewModelInitializer(Class modelClass) {
        this.modelClass = modelClass;
        initializer = F_2.a;
    }
}
