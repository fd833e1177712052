// Stand-in for EmojiCompat's MetadataRepoLoader and its load callback (androidx.emoji2).
package androidx.emoji2.text;

public interface j_2 {
    void r(LoadCallback callback);

    interface LoadCallback {
    }
}
