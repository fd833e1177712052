// Stand-in for AppCompat's MenuBuilder (androidx.appcompat.view.menu).
package menu;

public class MenuModel {
    public MenuModel getRootMenu() {
        return this;
    }

    /**
     * Does nothing; AppCompat's closes the menu's presenters.
     */
    public void close(boolean closeAllMenus) {
    }
}
