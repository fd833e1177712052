// Stand-in for AndroidX's TypefaceCompat font building (androidx.core.graphics).
package typeface;

import android.content.Context;
import android.graphics.Typeface;

import fonts.FontResult;

public class FontBuilder {
    public static final FontBuilder DEFAULT = new FontBuilder();

    public Typeface buildTypeface(Context context, FontResult[] fonts, int style) {
        // Always null here, unlike TypefaceCompat, which builds a Typeface from the fonts.
        return null;
    }
}
