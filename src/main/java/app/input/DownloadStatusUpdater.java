/*
 * Resets the download screen's status line and progress label before a transfer starts; when bytes
 * already exist it goes through setProgress, which never lowers the bar's current target,
 * otherwise it only replaces the label text.
 */
package app.input;

import net.pelrodex.arcade.OnlineDownloadActivity;

/** Updates the human readable measured transfer status. */
public final class DownloadStatusUpdater implements Runnable {
    public final OnlineDownloadActivity activity;
    public final long downloadedBytes;

    public DownloadStatusUpdater(
            final OnlineDownloadActivity activity, final long downloadedBytes) {
        this.activity = activity;
        this.downloadedBytes = downloadedBytes;
    }

    @Override public void run() {
        activity.statusText.setText("Starting download\u2026");
        if (downloadedBytes > 0) {
            activity.progressView.setProgress(0f, "Calculating time remaining\u2026");
        } else {
            activity.progressView.setText("Calculating time remaining\u2026");
        }
    }
}
