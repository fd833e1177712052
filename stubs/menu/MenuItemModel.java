// Stand-in for AppCompat's MenuItemImpl (androidx.appcompat.view.menu).
package menu;

public class MenuItemModel {
}
