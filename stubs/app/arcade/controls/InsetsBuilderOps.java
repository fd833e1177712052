// Stand-in for AndroidX's WindowInsetsCompat.BuilderImpl29 platform calls (androidx.core.view).
package app.arcade.controls;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class InsetsBuilderOps {
    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }
}
