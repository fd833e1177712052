// Stand-in for AndroidX's Insets (androidx.core.graphics).
package graphics;

import android.graphics.Insets;

public class InsetValues {
    /**
     * Always Insets.NONE; AndroidX converts its four values.
     */
    public Insets toPlatformInsets() {
        return Insets.NONE;
    }
}
