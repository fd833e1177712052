// Stand-in for AndroidX's FontsContractCompat.FontInfo (androidx.core.provider).
package fonts;

import android.net.Uri;

public class FontResult {
    public int statusCode;
    public Uri path;
}
