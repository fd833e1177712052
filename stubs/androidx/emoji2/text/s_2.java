// Stand-in for EmojiCompat's font request metadata loader (androidx.emoji2).
package androidx.emoji2.text;

import android.content.Context;

import emoji.EmojiCallback;
import fontprovider.FontHelper;
import fonts.FontResult;

public class s_2 {
    public Context a;
    public FontHelper c;
    public final Object d = new Object();
    public EmojiCallback h;

    /**
     * Gives a blank result, queries no provider.
     */
    public FontResult c() {
        return new FontResult();
    }

    public void a() {
    }
}
