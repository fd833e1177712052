package androidx.activity;

import androidx.core.app.ComponentActivity;

import kotlin.jvm.functions.Function0;

/**
 * Reports the activity as fully drawn when invoked.
 */
public final class c_2 implements Function0 {
    public final ComponentActivity a;

    public c_2(ComponentActivity activity) {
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
