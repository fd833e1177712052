// Stand-in for AndroidX's InputContentInfoCompat on API 25+ (androidx.core.view.inputmethod).
package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;

public class PlatformInputContentInfo {
    public PlatformInputContentInfo(Uri contentUri, ClipDescription description, Uri linkUri) {
    }
}
