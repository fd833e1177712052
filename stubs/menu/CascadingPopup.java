// Stand-in for AppCompat's CascadingMenuPopup (androidx.appcompat.view.menu).
package menu;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class CascadingPopup {
    /**
     * Null here; AppCompat creates one.
     */
    public Handler handler;
    public final List openMenus = new ArrayList();
}
