// Stand-in for AppCompat's MenuPresenter.Callback (androidx.appcompat.view.menu).
package menu;

public interface PresenterCallback {
    void onMenuClosed(MenuModel menu, boolean allMenusAreClosing);

    boolean onSubMenuOpened(MenuModel menu);
}
