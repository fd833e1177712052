// Stand-in for AppCompat's SubMenuBuilder (androidx.appcompat.view.menu).
package menu;

public class SubMenuModel extends MenuModel {
    public MenuModel parentMenu;
    public MenuItemModel item;
}
