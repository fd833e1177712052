// Stand-in for AndroidX's TypefaceCompatUtil.mmap (androidx.core.graphics).
package files;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

public abstract class FontFileMapper {
    /**
     * Always null; AndroidX maps the file.
     */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        return null;
    }
}
