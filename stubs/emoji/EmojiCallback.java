// Stand-in for EmojiCompat's MetadataRepoLoaderCallback and its metadata list reader (androidx.emoji2).
package emoji;

import androidx.emoji2.text.v_2;

import java.nio.MappedByteBuffer;

public class EmojiCallback {
    public static Object create(MappedByteBuffer buffer) {
        return buffer;
    }

    public void onLoaded(v_2 metadataRepo) {
    }

    public void onFailed(Throwable throwable) {
    }
}
