// Stand-in for the delayed hover action of AppCompat's CascadingMenuPopup (androidx.appcompat.view.menu).
package menu;

public class HoverAction implements Runnable {
    public HoverAction(Object owner, OpenMenuInfo next, MenuItemModel item, MenuModel menu) {
    }

    @Override
    public void run() {
    }
}
