// Stand-in for EmojiCompat's EmojiTextViewHelper (androidx.emoji2.viewsintegration).
package app.player;

import android.widget.TextView;

public class TextViewHelper {
    public TextViewHelper(TextView textView) {
    }
}
