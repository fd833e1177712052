// Stand-in for AndroidX's InputContentInfoCompat before API 25 (androidx.core.view.inputmethod).
package app.arcade.controls;

import android.content.ClipDescription;
import android.net.Uri;

public class LegacyInputContentInfo {
    public LegacyInputContentInfo(Uri contentUri, ClipDescription description, Uri linkUri) {
    }
}
