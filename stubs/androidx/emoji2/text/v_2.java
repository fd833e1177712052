// Stand-in for EmojiCompat's MetadataRepo (androidx.emoji2).
package androidx.emoji2.text;

import android.graphics.Typeface;

public class v_2 {
    public v_2(Typeface typeface, Object metadata) {
    }
}
