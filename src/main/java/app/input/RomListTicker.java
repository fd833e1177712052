/*
 * Runnable for three repeating timers on RomListActivity, chosen by mode: key repeat, clock
 * updates and controller refresh. Each one reschedules itself on uiHandler only while its
 * condition holds, so clearing that condition ends the loop.
 */
package app.input;

import net.pelrodex.arcade.RomListActivity;

public final class RomListTicker implements Runnable {
    public final int mode;
    public final RomListActivity activity;

    public RomListTicker(RomListActivity romListActivity, int i) {
        this.mode = i;
        this.activity = romListActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                RomListActivity romListActivity = this.activity;
                // A nonzero keyRepeatDirection moves again every 125 ms; setting it to 0 stops the
                // repeat.
                int i2 = romListActivity.keyRepeatDirection;
                if (i2 != 0) {
                    romListActivity.moveSelection(i2);
                    romListActivity.uiHandler.postDelayed(this, 125L);
                }
                break;
            case 1:
                if (!this.activity.destroyed) {
                    RomListActivity romListActivity2 = this.activity;
                    if (romListActivity2.clockView != null && romListActivity2.weekdayView != null) {
                        // The next run is aimed 25 ms past the minute: at 12,500 ms into a minute
                        // the delay is 47,525 ms.
                        romListActivity2.updateClock();
                        // Run again just after the next full minute.
                        romListActivity2.uiHandler.postDelayed(this, 60025L - (System.currentTimeMillis() % 60000L));
                    }
                }
                break;
            // Any mode other than 0 or 1 polls controller devices every 2 s while the activity is
            // resumed and the label view exists.
            default:
                if (!this.activity.destroyed) {
                    RomListActivity romListActivity3 = this.activity;
                    if (romListActivity3.resumed && romListActivity3.gamepadLabelView != null) {
                        romListActivity3.refreshControllerDevices();
                        romListActivity3.uiHandler.postDelayed(this, 2000L);
                    }
                }
                break;
        }
    }
}
