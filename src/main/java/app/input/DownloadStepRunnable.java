/*
 * Runs the steps of the download screen as posted Runnables, chosen by the step number. Step 2
 * tries mirrors and downloads, and step 1 checks an update package by size against the installed
 * APK. Both post follow-up steps through the activity's handler: 0 resets the status, 3 shows the
 * up-to-date screen, 4 hands off to onDownloadFinished and 5 launches the game. Any other number
 * resumes the download. Steps share the activity's cancelled flag, destroyed state and temp file.
 */
package app.input;

import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import app.launch.LaunchLogger;
import net.pelrodex.arcade.OnlineDownloadActivity;
import net.pelrodex.arcade.SegaActivity;

public final class DownloadStepRunnable implements Runnable {
    public final int step;
    public final OnlineDownloadActivity activity;

    public DownloadStepRunnable(final OnlineDownloadActivity activity, final int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override public void run() {
        // Default error message; only the exception branches or the exhausted-mirror path replace
        // it before showError.
        String text = "Unstable connection";
        final OnlineDownloadActivity activity = this.activity;
        switch (step) {
            case 0 -> {
                // Skips UI work once the activity is destroyed or finishing, since the post may
                // run after teardown.
                if (activity.destroyed || activity.isFinishing()) return;
                activity.statusText.setText("Initializing..");
                activity.progressView.setText("");
            }
            case 2 -> {
                // At most three mirrors, MIRRORS[0] to MIRRORS[2], are tried in order; a mirror
                // that is unavailable or throws a plain IOException moves on to the next index.
                for (int i = 0; ; i++) {
                    final AtomicBoolean cancelled = activity.cancelled;
                    // Cancellation exits without any error, while running out of mirrors reports
                    // "File not found".
                    if (i >= 3 || cancelled.get()) {
                        if (cancelled.get()) return;
                        text = "File not found";
                        break;
                    }
                    final String mirror = OnlineDownloadActivity.MIRRORS[i];
                    final Handler h = activity.handler;
                    // Resets the status text before each attempt so an earlier try's progress is
                    // not left on screen.
                    h.post(new DownloadStepRunnable(activity, 0));
                    try {
                        if (activity.isAvailable(mirror, activity.remotePath)) {
                            activity.download(mirror);
                            // A cancel during the download must not post the finished step.
                            if (cancelled.get()) return;
                            h.post(new DownloadStepRunnable(activity, 4));
                            return;
                        }
                    } catch (WrappedIOException ignored) {
                        DeviceUtils.deleteFile(
                                activity.tempFile);
                        break;
                    } catch (StreamLimitException ignored) {
                        DeviceUtils.deleteFile(
                                activity.tempFile);
                        text = "Not enough storage";
                        break;
                    } catch (IOException ignored) {
                        // Partial data is removed before the next mirror is tried, so that
                        // download starts from an empty temp file.
                        DeviceUtils.deleteFile(
                                activity.tempFile);
                    }
                }
                activity.showError(text);
            }
            case 1 -> {
                HttpURLConnection checkUrl = null;
                try {
                    checkUrl = activity.openConnection(
                            "https://updates.example/", "launcher.apk", "HEAD", true);
                    int code = checkUrl.getResponseCode();
                    if (code < 200 || code >= 300)
                        activity.showError(
                                "Update server unavailable");
                    else {
                        String header = checkUrl.getHeaderField("Content-Length");
                        long remote = -1;
                        // remote stays -1 when the header is missing or not a number, which fails
                        // the remote > 0 test and forces a download.
                        try { if (header != null) remote = Long.parseLong(header); }
                        catch (NumberFormatException ignored) {}
                        // Installed size is the length of the APK at sourceDir; equal sizes such
                        // as 5242880 and 5242880 count as up to date, and any difference triggers
                        // a fresh download.
                        long installed = new File(activity.getApplicationInfo().sourceDir).length();
                        Handler h = activity.handler;
                        if (remote > 0 && remote == installed) {
                            h.post(new DownloadStepRunnable(activity, 3));
                        } else {
                            activity.disconnect(checkUrl);
                            // Already released; the finally block must not release it again.
                            checkUrl = null;
                            try {
                                activity.download(
                                        "https://updates.example/");
                                if (!activity.cancelled.get())
                                    h.post(new DownloadStepRunnable(activity, 4));
                                // Returns on success and on cancellation; only the failure
                                // branches fall through to showError.
                                return;
                            } catch (WrappedIOException x) {
                                DeviceUtils.deleteFile(
                                        activity.tempFile);
                            } catch (IOException x) {
                                DeviceUtils.deleteFile(
                                        activity.tempFile);
                                text = "Update download failed";
                            }
                            activity.showError(text);
                        }
                    }
                } catch (IOException ex) {
                    activity.showError(
                            "Update server unavailable");
                } finally {
                    // Releases the connection on every path where it was not already disconnected
                    // before the download.
                    if (checkUrl != null)
                        activity.disconnect(checkUrl);
                }
            }
            case 4 -> OnlineDownloadActivity.onDownloadFinished(activity);
            case 5 -> {
                // The launching flag stops the game from being started twice by repeated posts of
                // this step.
                if (activity.launching || activity.destroyed || activity.isFinishing()) return;
                activity.launching = true;
                Intent intent = new Intent(activity, SegaActivity.class);
                intent.putExtra("rom", activity.romName);
                intent.putExtra("system", activity.system.id);
                intent.putExtra("load_state", activity.loadState);
                // delete_game_on_exit is false, so the downloaded file stays on disk after the
                // game closes.
                intent.putExtra("game_path", activity.gameFile.getAbsolutePath());
                intent.putExtra("delete_game_on_exit", false);
                try {
                    // Request code 70 identifies this launch when its result returns to the
                    // activity.
                    activity.startActivityForResult(intent, 70);
                    LaunchLogger.recordLaunch(activity, 1, activity.system, activity.romName);
                    activity.overridePendingTransition(0, 0);
                } catch (RuntimeException failure) {
                    activity.launching = false;
                    activity.root.setAlpha(1f);
                    activity.showMessage("Unable to launch game");
                }
            }
            case 3 -> {
                if (activity.cancelled.get() || activity.destroyed || activity.isFinishing()) return;
                activity.upToDate = true;
                activity.statusText.setText("You already have the latest version");
                activity.progressView.setProgress(1f, "Press any key to return");
                activity.root.setClickable(true);
                // The whole root becomes clickable, so any tap runs action 1 of
                // ClickActionListener.
                activity.root.setOnClickListener(new ClickActionListener(activity, 1));
            }
            // Any step not listed, such as 6, resumes the interrupted download.
            default -> {
                activity.resumeDownload();
            }
        }
    }
}
