/*
 * Handles a tap on a menu row, with kind choosing between the pause menu and the ROM list. In both
 * cases the tap selects the row and then confirms it, so one tap acts as select plus confirm.
 */
package app.input;

import android.app.Activity;
import android.view.View;

import net.pelrodex.arcade.PauseMenuActivity;
import net.pelrodex.arcade.RomListActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int position;

    // 0: pause menu row, otherwise: ROM list row
    public final int kind;

    public MenuClickListener(Activity owner, int pos, int kind) {
        this.kind = kind;
        activity = owner;
        position = pos;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                // Kind 0 casts the owner to PauseMenuActivity, so any other owner type would throw
                // ClassCastException here.
                PauseMenuActivity pause = (PauseMenuActivity) activity;
                // A disabled row ignores the tap and leaves the selection unchanged.
                if (!pause.isItemEnabled(position)) {
                    return;
                }
                pause.selectItem(position);
                pause.activateSelected();
                break;
            }
            default: {
                RomListActivity list = (RomListActivity) activity;
                // Taps are dropped until the library is ready, while a launch is running and while
                // controller setup is open.
                if (!list.libraryReady || list.launchInProgress || list.controllerSetupOpen) {
                    return;
                }
                list.selectedItemIndex = position;
                int cat = list.selectedCategory.ordinal();
                // Stores the row in the slot for the current category, indexed by the enum
                // ordinal.
                list.categorySelections[cat] = list.selectedItemIndex;
                // When no submenu is active, showMenu runs before handleMenuConfirm.
                if (!list.submenuActive) {
                    list.showMenu();
                }
                list.handleMenuConfirm();
            }
        }
    }
}
