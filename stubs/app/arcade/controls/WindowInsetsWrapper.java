// Stand-in for AndroidX's WindowInsetsCompat (androidx.core.view).
package app.arcade.controls;

import android.view.View;
import android.view.WindowInsets;

public class WindowInsetsWrapper {
    public final Impl impl = new Impl();
    private final WindowInsets insets;

    public WindowInsetsWrapper() {
        this.insets = null;
    }

    private WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * Ignores view, unlike AndroidX, which also copies an attached view's root insets.
     */
    public static WindowInsetsWrapper wrap(WindowInsets insets, View view) {
        return new WindowInsetsWrapper(insets);
    }

    public WindowInsets unwrap() {
        return insets;
    }

    public static class Impl {
        public void setOverrides(Object overrides) {
        }
    }
}
