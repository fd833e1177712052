/*
 * Reports a finished save, load or exit action back on SegaActivity: it clears actionPending, then
 * either exits or shows a status message.
 */
package app.input;

import app.launch.LaunchLogger;

import net.pelrodex.arcade.SegaActivity;

public final class SaveStateTask implements Runnable {
    public final int action;
    public final SegaActivity activity;
    public final boolean success;

    public SaveStateTask(SegaActivity segaActivity, int action, boolean success) {
        this.activity = segaActivity;
        this.action = action;
        this.success = success;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String message;
        SegaActivity segaActivity = this.activity;
        // This is cleared first, so the flag is reset even when the activity is already gone.
        segaActivity.actionPending = false;
        if (segaActivity.destroyed || segaActivity.isFinishing()) {
            return;
        }
        if (this.action == 4) {
            segaActivity.exitWithFade();
            return;
        }
        // Action 2 is a save and is logged on success; any action other than 2 or 4 is reported as
        // a load.
        if (this.action == 2) {
            if (this.success) {
                LaunchLogger.record(segaActivity, 2, segaActivity.system, segaActivity.romName);
            }
            message = this.success ? "SAVED" : "SAVE FAILED";
        } else {
            message = this.success ? "LOADED" : "LOAD FAILED";
        }
        segaActivity.showMessage(message);
    }
}
