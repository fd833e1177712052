/*
 * Adapts a ComponentActivity to a Kotlin Function0, so code that takes a no-argument callback can
 * report the activity fully drawn; each invoke calls reportFullyDrawn again, and nothing here
 * stops repeats.
 */
package androidx.activity;

import androidx.core.app.ComponentActivity;

import kotlin.jvm.functions.Function0;

/**
 * Reports the activity as fully drawn when invoked.
 */
public final class ReportFullyDrawnAction implements Function0 {
    public final ComponentActivity activity;

    public ReportFullyDrawnAction(ComponentActivity activity) {
        this.activity = activity;
    }

    /**
     * Always returns null; the call exists for its side effect.
     */
    @Override
    public final Object invoke() {
        this.activity.reportFullyDrawn();
        return null;
    }
}
