// Stand-in for AppCompat's ActionMenuView (androidx.appcompat.widget): its menu callback and item click listener.
package androidx.appcompat.widget;

import menu.MenuCallback;
import widget.MenuItemClickListener;

public class ActionMenuView {
    public MenuCallback v;
    public MenuItemClickListener A;
}
