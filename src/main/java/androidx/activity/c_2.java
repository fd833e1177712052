package androidx.activity;

import functions.NoArgCallback;

import support.BaseActivity;

/**
 * Reports the activity as fully drawn when invoked.
 */
public final class c_2 implements NoArgCallback {
    public final j_2 a;

    public c_2(BaseActivity activity) {
        this.a = activity;
    }

    /**
     * Always returns null; the call exists for its side effect.
     */
    @Override
    public final Object invoke() {
        this.a.reportFullyDrawn();
        return null;
    }
}
