/*
 * The screen builds its own view tree, registers an install-status receiver in update mode, and
 * hands the first step to one worker thread. The worker reaches the server through openConnection,
 * writes into the .part file in download, and posts every screen change back through handler.
 * Completion arrives on the main thread in onDownloadFinished, which renames the part file and
 * either queues installUpdate on the same worker or fades out before the game starts. cancelled,
 * resumePermit and destroyed are shared between the threads: BACK and onDestroy set the flag and
 * release the permit so a waiting worker wakes and stops.
 */
package net.pelrodex.arcade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.arcade.controls.InsetsHelper;
import app.arcade.controls.VariantHolder;
import app.input.ClickActionListener;
import app.input.CoreSystem;
import app.input.DeviceUtils;
import app.input.DownloadProgressTask;
import app.input.DownloadStatusUpdater;
import app.input.DownloadStepRunnable;
import app.input.NamedThreadFactory;
import app.input.PlayerInputHandler;
import app.input.PlayerProfileStore;
import app.input.ProgressView;
import app.input.StreamLimitException;
import app.input.StreamStateException;
import app.input.UiUpdateRunnable;
import app.input.WrappedIOException;
import compat.CompatHelper;

/**
 * Downloads an on-demand game and starts it, or (with "update_mode") checks for and installs a new
 * version of the app. The network steps run in DownloadStepRunnable on one background thread.
 */
public class OnlineDownloadActivity extends Activity {

    /** Base addresses of the game mirrors, tried in order (a game lives at base + system/file). */
    public static final String[] MIRRORS = {"https://mirror1.example/", "https://mirror2.example/", "https://mirror3.example/"};

    /**
     * The one setting for every server address: the Java system property holding the base URL
     * (e.g. http://127.0.0.1:8000/) that openConnection sends each named base address to. Unset,
     * nothing is called and every attempt fails as an unreachable server.
     */
    public static final String SERVER_PROPERTY = "arcade.server";

    /**
     * Action of the broadcast the installer sends back; installUpdate targets it at this package
     * and the receiver in onCreate filters on it.
     */
    public static final String ACTION_INSTALL_STATUS = "net.pelrodex.arcade.INSTALL_STATUS";

    /**
     * Main-thread handler the worker posts through; onDestroy clears everything still queued on
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked by the download loop before each read and before each attempt.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /** Released by resumeDownload when an interrupted transfer may try again. */
    public final Semaphore resumePermit = new Semaphore(0);
    /**
     * Volatile because posted runnables and the worker read it while the main thread sets it.
     */
    public volatile boolean destroyed;
    public boolean launching;
    /**
     * While true, any key press closes the screen.
     */
    public boolean upToDate;
    /**
     * Set by showError and cleared by closeDetails.
     */
    public boolean detailsOpen;
    public boolean updateMode;
    public String remotePath;
    public String romName;
    public CoreSystem system;
    public boolean loadState;
    public File gameFile;
    /** gameFile with ".part": the bytes received so far, resumed with a Range request. */
    public File tempFile;
    public FrameLayout root;
    public TextView statusText;
    public ProgressView progressView;
    public ExecutorService executor;
    public PlayerInputHandler controllerInput;
    public BroadcastReceiver installReceiver;

    /** Runs on the main thread once a download completed (step 4). */
    public static void onDownloadFinished(OnlineDownloadActivity activity) {
        // A completion posted after cancel or teardown does nothing and leaves the .part file in
        // place.
        if (activity.cancelled.get() || activity.destroyed || activity.isFinishing()) return;
        // Any earlier copy is removed first so the rename does not depend on overwriting an
        // existing file.
        DeviceUtils.deleteFile(activity.gameFile);
        if (!activity.tempFile.renameTo(activity.gameFile)) {
            activity.showError("Unable to save the file");
            return;
        }
        activity.progressView.setProgress(1f, "");
        if (activity.updateMode) {
            activity.statusText.setText("Installing update\u2026");
            // Copying the APK into the installer session is file work, so it runs on the worker
            // thread.
            activity.executor.execute(activity::installUpdate);
            return;
        }
        activity.statusText.setText("Starting game\u2026");
        // Fades to black; step 5 starts the game and restores the alpha if that fails.
        activity.root.animate().alpha(0f).setDuration(150).withEndAction(new DownloadStepRunnable(activity, 5)).start();
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any exit that does not start the game reports cancel; onActivityResult sets the real
        // result later.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        updateMode = intent.getBooleanExtra("update_mode", false);
        String title;
        if (updateMode) {
            title = "CHECK FOR UPDATES";
            remotePath = "launcher.apk";
            gameFile = new File(new File(getCacheDir(), "update"), "launcher.apk");
        } else {
            String fileName = intent.getStringExtra("online_filename");
            romName = intent.getStringExtra("online_rom_filename");
            system = CoreSystem.fromId(intent.getStringExtra("online_system"));
            loadState = intent.getBooleanExtra("online_load_state", false);
            remotePath = system.id + "/" + fileName;
            // KEEP FILES puts the game in files/online-roms, otherwise in the cache.
            gameFile = DeviceUtils.getDownloadFile(this, fileName, new VariantHolder(this, 17).keepOnlineFilesEnabled());
            title = intent.getStringExtra("online_title");
        }
        tempFile = new File(gameFile.getPath() + ".part");

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleView = new TextView(this);
        titleView.setText(title == null ? "" : title.toUpperCase(Locale.ROOT));
        titleView.setTextSize(26);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(DeviceUtils.getBoldTypeface(this));
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        column.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusText = new TextView(this);
        statusText.setText(updateMode ? "Checking for updates\u2026" : "Initializing..");
        statusText.setTextSize(18);
        statusText.setTextColor(0xFFD7DCE5);
        statusText.setTypeface(DeviceUtils.getRegularTypeface(this));
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dpToPx(18);
        column.addView(statusText, statusParams);
        progressView = new ProgressView(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));
        progressParams.topMargin = dpToPx(12);
        column.addView(progressView, progressParams);
        // The column takes 60% of the screen width, for example 1152 px on a 1920 px wide display.
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
                Math.round(getResources().getDisplayMetrics().widthPixels * 0.6f),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(column, columnParams);
        setContentView(root);

        controllerInput = new PlayerInputHandler(this, new PlayerProfileStore(this), new VariantHolder(18, this));
        if (updateMode) {
            installReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent status) {
                    // Only a reported failure is shown.
                    int code = status.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                    if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // The system asks the user to confirm the install.
                        Intent confirm = status.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) startActivity(confirm);
                    } else if (code != PackageInstaller.STATUS_SUCCESS) {
                        showError("Update install failed");
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
            // API 33 and later register through the flag-taking overload; older levels use the
            // plain call.
            if (Build.VERSION.SDK_INT >= 33) CompatHelper.registerReceiver(this, installReceiver, filter);
            else registerReceiver(installReceiver, filter);
        }
        // A single thread runs the steps one at a time in the order given, so installUpdate queued
        // later waits behind any step still running.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        executor.execute(new DownloadStepRunnable(this, updateMode ? 1 : 2));
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Every server address goes through SERVER_PROPERTY; the flag marks a short probe. */
    public HttpURLConnection openConnection(String base, String path, String method, boolean probe) throws IOException {
        // base is used only in the error text; every request goes to the one server from the
        // property.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) throw new IOException("No server set for " + base + " (" + SERVER_PROPERTY + ")");
        // Example: server S without a trailing slash and path "md/My Game.zip" give S +
        // "/md/My%20Game.zip"; the slashes in the path stay unencoded.
        URL url = new URL((server.endsWith("/") ? server : server + "/") + Uri.encode(path, "/"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // A probe gives up after 5 s for both connect and read; a transfer allows 15 s to connect
        // and 30 s between reads.
        connection.setConnectTimeout(probe ? 5000 : 15000);
        connection.setReadTimeout(probe ? 5000 : 30000);
        connection.setUseCaches(false);
        // Sizes are compared and ranges resumed on the raw bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    public void disconnect(HttpURLConnection connection) {
        connection.disconnect();
    }

    /** A HEAD request: true when the server has the file. */
    public boolean isAvailable(String base, String path) throws IOException {
        HttpURLConnection connection = openConnection(base, path, "HEAD", true);
        try {
            int code = connection.getResponseCode();
            // Any 2xx code means the file is there; every other code means it is not.
            return code >= 200 && code < 300;
        } finally {
            disconnect(connection);
        }
    }

    /**
     * Fetches remotePath from base into tempFile, continuing from its length with a Range request.
     * A transfer that breaks after receiving bytes waits one second (step 6, resumeDownload) and
     * continues; one that receives nothing throws. Returns early once cancelled.
     */
    public void download(String base) throws IOException {
        try {
            // The target folder, such as the cache's update folder, may not exist yet.
            tempFile.getParentFile().mkdirs();
            // Shows at once the bytes already on disk from an earlier attempt.
            handler.post(new DownloadStatusUpdater(this, tempFile.length()));
            while (true) {
                if (cancelled.get()) {
                    // BACK finishes the screen and drops the partial file; other stops keep it.
                    if (isFinishing()) DeviceUtils.deleteFile(tempFile);
                    return;
                }
                // The resume point is read from the file on each attempt, so bytes written before
                // a break count.
                long done = tempFile.length();
                HttpURLConnection connection = openConnection(base, remotePath, "GET", false);
                try {
                    // Example: 1048576 bytes on disk send "bytes=1048576-".
                    if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
                    int code = connection.getResponseCode();
                    // A server that ignores the range sends the whole file again.
                    if (code == 200) done = 0;
                    else if (code != 206) throw new IOException("HTTP " + code);
                    long length = connection.getContentLengthLong();
                    // Example: 3 MB on disk and a 206 reply with a 7 MB body give a total of 10
                    // MB; with no length the total is -1, meaning unknown.
                    long total = length < 0 ? -1 : done + length;
                    // Checked before any byte is written; a StreamLimitException is never retried.
                    if (!DeviceUtils.ensureFreeSpace(this, length)) throw new StreamLimitException("Not enough storage");
                    long start = done;
                    long startTime = SystemClock.elapsedRealtime();
                    long lastUpdate = 0, lastText = 0;
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(tempFile, done > 0)) {
                        byte[] buffer = new byte[64 * 1024];
                        // The flag is checked before each read, so a cancel stops after at most
                        // one more read or a read timeout.
                        for (int n; !cancelled.get() && (n = in.read(buffer)) != -1; ) {
                            try {
                                out.write(buffer, 0, n);
                            } catch (IOException full) {
                                // Any write failure is treated as a full disk and, through the
                                // catch below, ends the download instead of retrying.
                                throw new StreamLimitException("Not enough storage");
                            }
                            done += n;
                            long now = SystemClock.elapsedRealtime();
                            // Progress goes to the main thread at most every 200 ms.
                            if (now - lastUpdate >= 200) {
                                lastUpdate = now;
                                // The texts change once a second, the bar on every update.
                                boolean text = now - lastText >= 1000;
                                if (text) lastText = now;
                                handler.post(new DownloadProgressTask(this, text, statusFor(done, total),
                                        total > 0 ? done : 0, total > 0 ? (float) done / total : 0f,
                                        speedFor(done - start, now - startTime, total - done)));
                            }
                        }
                        // With a known size, a stream that ends short becomes an interruption that
                        // the catch below retries.
                        if (!cancelled.get() && total > 0 && done < total) throw new StreamStateException("Stream ended early");
                    } catch (IOException interrupted) {
                        // Storage errors, attempts that received no bytes and cancels propagate;
                        // anything else counts as a break and waits to try again.
                        if (interrupted instanceof StreamLimitException || done == start || cancelled.get()) throw interrupted;
                        // Example: 5 MB of 10 MB shows 50; the product is computed in long, so
                        // large files do not overflow.
                        handler.post(new UiUpdateRunnable(this, total > 0 ? (int) (done * 100 / total) : 0, 0));
                        handler.postDelayed(new DownloadStepRunnable(this, 6), 1000L);
                        try {
                            // Blocks the worker until resumeDownload, cancelDownload or onDestroy
                            // releases the permit; after a cancel the top of the loop returns.
                            resumePermit.acquire();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                        continue;
                    }
                    // A cancel during the last read goes back to the top so the partial file is
                    // handled there.
                    if (cancelled.get()) continue;
                    // Reached only when the stream ended with the full size received or the size
                    // unknown.
                    return;
                } finally {
                    disconnect(connection);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new WrappedIOException(e);
        }
    }

    public static String statusFor(long done, long total) {
        // MB here means 1048576 bytes, so 5242880 bytes read "5.0 MB".
        if (total <= 0) return String.format(Locale.ROOT, "Downloading\u2026 %.1f MB", done / 1048576f);
        return String.format(Locale.ROOT, "Downloading\u2026 %.1f MB of %.1f MB", done / 1048576f, total / 1048576f);
    }

    /** "2.4 MB/s · 12 s left"; the time is left out while the size or speed is unknown. */
    public static String speedFor(long bytes, long millis, long remaining) {
        // Speed covers this attempt only (bytes since start, time since startTime), so bytes
        // resumed from disk do not inflate it.
        double perSecond = millis > 0 ? bytes * 1000d / millis : 0d;
        String speed = String.format(Locale.ROOT, "%.1f MB/s", perSecond / 1048576d);
        // remaining is negative when the total is -1, which leaves the time out.
        if (perSecond <= 0 || remaining < 0) return speed;
        long seconds = (long) Math.ceil(remaining / perSecond);
        // Example: 30 MB left at 2 MB/s gives "15 s left"; 150 s gives (150 + 59) / 60 = "3 min
        // left", rounded up.
        return speed + " \u00B7 " + (seconds < 60 ? seconds + " s left" : (seconds + 59) / 60 + " min left");
    }

    /** Step 6, one second after an interrupted transfer: lets download continue. */
    public void resumeDownload() {
        // A release with no waiting worker leaves a permit, so the next break continues without
        // waiting.
        resumePermit.release();
    }

    /** Hands the downloaded APK to the system installer (background thread). */
    public void installUpdate() {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // Streams the whole APK into the session under one name, from offset 0 and with
                // the file's full length.
                try (OutputStream out = session.openWrite("launcher.apk", 0, gameFile.length());
                     InputStream in = new FileInputStream(gameFile)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    // Flushes the session data to disk before commit.
                    session.fsync(out);
                }
                Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(getPackageName());
                // The request code is the session id, and FLAG_MUTABLE lets the installer add its
                // status extras to the broadcast.
                session.commit(PendingIntent.getBroadcast(this, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            showError("Update install failed");
        }
    }

    /** Opens the error details; callable from any thread. */
    public void showError(String text) {
        // Posted so worker threads can call it; it is dropped once the screen is going away.
        handler.post(() -> {
            if (destroyed || isFinishing()) return;
            detailsOpen = true;
            statusText.setText(text);
            progressView.setText("Press LEFT or tap to return");
            root.setClickable(true);
            root.setOnClickListener(new ClickActionListener(this, 0));
        });
    }

    /** A message without details, on the main thread. */
    public void showMessage(String text) {
        // Touches views directly, so it is for the main thread only.
        statusText.setText(text);
        progressView.setText("");
    }

    /** LEFT, SELECT or MENU on player 1 while the details are open: closes them and the screen. */
    public void closeDetails() {
        detailsOpen = false;
        setResult(RESULT_CANCELED);
        finish();
        // Closes with no transition animation.
        overridePendingTransition(0, 0);
    }

    /** BACK: stops the transfer and deletes the partial file. */
    public void cancelDownload() {
        // The flag is set before the permit is released, so a worker woken from acquire sees the
        // cancel and stops.
        cancelled.set(true);
        resumePermit.release();
        DeviceUtils.deleteFile(tempFile);
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Counts only the first key-down, so a held key does not trigger twice.
        boolean press = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        // BACK and ESCAPE are consumed on every action, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (press && !isFinishing()) cancelDownload();
            return true;
        }
        // "Press any key to return"
        if (upToDate) {
            if (press) closeDetails();
            return true;
        }
        if (controllerInput.onKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (controllerInput.onMotionEvent(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    /** Back from the game (request 70): the library fades in behind this black screen. */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 70) return;
        // Passes the game's result on, with an extra asking the library to fade in.
        setResult(resultCode, new Intent().putExtra("fade_library", true));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override public final void onResume() {
        super.onResume();
        // Clears stale input from before the pause before input is read again; onPause stops it.
        controllerInput.reset();
        controllerInput.start();
        InsetsHelper.hideSystemBars(getWindow());
    }

    @Override public final void onPause() {
        controllerInput.stop();
        super.onPause();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) InsetsHelper.hideSystemBars(getWindow());
    }

    @Override public final void onDestroy() {
        destroyed = true;
        // Wakes and stops the worker; a partial file stays for a later Range resume.
        cancelled.set(true);
        resumePermit.release();
        // Drops queued UI updates and the delayed step 6 so none runs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the worker; one waiting in acquire leaves through
        // InterruptedIOException.
        if (executor != null) executor.shutdownNow();
        // Registered only in update mode, so there is nothing to unregister otherwise.
        if (installReceiver != null) unregisterReceiver(installReceiver);
        super.onDestroy();
    }
}
