package app.input;

import app.launch.LaunchLogger;

import net.pelrodex.arcade.SegaActivity;

/**
 * Runs when a save, load or exit action finishes. It clears actionPending first, even if the
 * activity is already gone.
 */
public final class SaveStateTask implements Runnable {
    public final int action;
    public final SegaActivity activity;
    public final boolean success;

    public SaveStateTask(SegaActivity segaActivity, int i, boolean z) {
        this.activity = segaActivity;
        this.action = i;
        this.success = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str;
        SegaActivity segaActivity = this.activity;
        int i = this.action;
        boolean z = this.success;
        segaActivity.actionPending = false;
        if (segaActivity.destroyed || segaActivity.isFinishing()) {
            return;
        }
        // Action 4 exits and 2 saves. Any other value is reported as a load.
        if (i == 4) {
            segaActivity.exitWithFade();
            return;
        }
        if (i == 2) {
            // Only successful saves are logged.
            if (z) {
                LaunchLogger.record(segaActivity, 2, segaActivity.system, segaActivity.romName);
            }
            str = z ? "SAVED" : "SAVE FAILED";
        } else {
            str = z ? "LOADED" : "LOAD FAILED";
        }
        segaActivity.showMessage(str);
    }
}
