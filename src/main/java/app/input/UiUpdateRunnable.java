/*
 * Applies one UI update chosen by kind: 0 shows a retry notice on the download screen, and any
 * other value shows the FPS count on the ROM list. progress carries the percentage or the frame
 * count, and activity must be the matching type or the cast throws ClassCastException.
 */
package app.input;

import android.app.Activity;

import net.pelrodex.arcade.OnlineDownloadActivity;
import net.pelrodex.arcade.RomListActivity;

public final class UiUpdateRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final int progress;

    public UiUpdateRunnable(final Activity activity, final int progress, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.progress = progress;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                OnlineDownloadActivity activity = (OnlineDownloadActivity) this.activity;
                activity.statusText.setText("Connection interrupted at "
                        + progress + "% · retrying in 1 second…");
                activity.progressView.text = "Retrying…";
                activity.progressView.invalidate();
            }
            default -> {
                RomListActivity activity = (RomListActivity) this.activity;
                // Does nothing when the FPS counter is off or its view is missing.
                if (!activity.fpsCounterEnabled || activity.clockView == null) return;
                activity.clockView.setText(progress + " FPS");
            }
        }
    }
}
