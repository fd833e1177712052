// Stand-in for AppCompat's CascadingMenuPopup.CascadingMenuInfo (androidx.appcompat.view.menu).
package menu;

public class OpenMenuInfo {
    public MenuModel menu;
}
