/*
 * Reads a content payload's source, clip, flags and platform ContentInfo.
 */
package app.arcade.controls;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentInfoAccessor {
    int getSource();

    ClipData getClip();

    int getFlags();

    ContentInfo getContentInfo();
}
