// Stand-in for AppCompat's MenuBuilder.Callback (androidx.appcompat.view.menu).
package menu;

import android.view.MenuItem;

public interface MenuCallback {
    boolean onItemSelected(MenuModel menu, MenuItem item);

    void onModeChanged(MenuModel menu);
}
