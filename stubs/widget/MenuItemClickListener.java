// Stand-in for AppCompat's ActionMenuView.OnMenuItemClickListener (androidx.appcompat.widget).
package widget;

public interface MenuItemClickListener {
}
