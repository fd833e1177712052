package app.input;

import android.view.View;

import net.pelrodex.arcade.RomListActivity;

public final class RomListClickListener implements View.OnClickListener {
    public final RomListActivity activity;
    public final int action;

    public RomListClickListener(RomListActivity owner, int action) {
        this.action = action;
        activity = owner;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: // close the info overlay
                activity.closeInfoOverlay();
                return;
            default: // close the info overlay if shown, otherwise send SELECT
                if (activity.infoOverlayShown) {
                    activity.closeInfoOverlay();
                    return;
                }
                // SELECT is sent only after the list has started and inputStarted is set, with
                // no launch pending and input not blocked.
                if (activity.libraryReady && activity.inputStarted
                        && !activity.launchInProgress && !activity.controllerSetupOpen) {
                    activity.handlePadButton(PadButton.SELECT, true);
                }
        }
    }
}
