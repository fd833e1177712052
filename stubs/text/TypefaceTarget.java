// Stand-in for AndroidX's ResourcesCompat.FontCallback target that takes a loaded Typeface.
package text;

import android.graphics.Typeface;

public interface TypefaceTarget {
    void applyTypeface(Typeface typeface);
}
