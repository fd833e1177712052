// Stand-in for AppCompat Toolbar's menu item click listener and the toolbar parts it reaches (androidx.appcompat.widget).
package widget;

public class ToolbarItemClickListener implements MenuItemClickListener {
    public Toolbar toolbar;

    public static class Toolbar {
        public ToolbarMenu G;
    }

    public static class ToolbarMenu {
        public void o() {
        }
    }
}
