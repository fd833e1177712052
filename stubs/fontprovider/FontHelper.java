// Stand-in for EmojiCompat's FontProviderHelper (androidx.emoji2).
package fontprovider;

public class FontHelper {
}
