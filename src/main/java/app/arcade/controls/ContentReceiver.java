/*
 * Accepts flags, a URI and a Bundle of extras, then produces a ContentHolder.
 */
package app.arcade.controls;

import android.net.Uri;
import android.os.Bundle;

public interface ContentReceiver {
    ContentHolder toHolder();

    void setFlags(int flags);

    void receiveUri(Uri uri);

    void receiveExtras(Bundle bundle);
}
