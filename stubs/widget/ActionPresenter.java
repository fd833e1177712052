// Stand-in for AppCompat's ActionMenuPresenter (androidx.appcompat.widget).
package widget;

import menu.MenuModel;
import menu.PresenterCallback;

public class ActionPresenter {
    public PresenterCallback callback;
    public MenuModel menu;
}
