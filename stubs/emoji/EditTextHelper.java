// Stand-in for EmojiCompat's EmojiEditTextHelper (androidx.emoji2.viewsintegration).
package emoji;

import android.widget.EditText;

public class EditTextHelper {
    public EditTextHelper(EditText editText) {
    }
}
