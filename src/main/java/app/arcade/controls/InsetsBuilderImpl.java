/*
 * Abstract base for inset builders; subclasses build the wrapper and set stable and system-window
 * insets, while these constructors and ensureInitialized do nothing.
 */
package app.arcade.controls;

import graphics.InsetValues;

public abstract class InsetsBuilderImpl {
    public InsetsBuilderImpl() {
        this(new WindowInsetsWrapper());
    }

    public InsetsBuilderImpl(WindowInsetsWrapper insets) {
    }

    public final void ensureInitialized() {
    }

    public abstract WindowInsetsWrapper build();

    public abstract void setStableInsets(InsetValues insets);

    public abstract void setSystemWindowInsets(InsetValues insets);
}
