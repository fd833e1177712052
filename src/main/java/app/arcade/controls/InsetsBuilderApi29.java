/*
 * Builds platform WindowInsets through a WindowInsets.Builder that starts empty or from existing
 * insets, and returns the result wrapped.
 */
package app.arcade.controls;

import android.view.WindowInsets;

import graphics.InsetValues;

public class InsetsBuilderApi29 extends InsetsBuilderImpl {
    public final WindowInsets.Builder builder;

    public InsetsBuilderApi29() {
        this.builder = InsetsBuilderOps.newBuilder();
    }

    public InsetsBuilderApi29(WindowInsetsWrapper insets) {
        super(insets);
        // A wrapper with no platform insets starts a fresh builder instead of copying from one.
        WindowInsets platformInsets = insets.unwrap();
        if (platformInsets != null) {
            this.builder = InsetsBuilderOps.newBuilderFrom(platformInsets);
        } else {
            this.builder = InsetsBuilderOps.newBuilder();
        }
    }

    @Override
    public WindowInsetsWrapper build() {
        WindowInsetsWrapper result;
        // ensureInitialized runs first; the built insets are wrapped with a null second argument
        // and their overrides cleared.
        ensureInitialized();
        result = WindowInsetsWrapper.wrap(this.builder.build(), null);
        result.impl.setOverrides(null);
        return result;
    }

    @Override
    public void setStableInsets(InsetValues insets) {
        // InsetValues are converted to platform Insets before being set on the builder.
        InsetsBuilderOps.setStableInsets(this.builder, insets.toPlatformInsets());
    }

    @Override
    public void setSystemWindowInsets(InsetValues insets) {
        InsetsBuilderOps.setSystemWindowInsets(this.builder, insets.toPlatformInsets());
    }
}
