/*
 * Tests the download screen against a small HTTP server on the loopback address that serves files
 * from a temporary folder. Each test writes the files the screen will ask for, starts the activity
 * with an intent and then pumps the main looper until the expected state appears. The server
 * answers HEAD with the file's length and answers GET with the whole body or with a resumed range.
 * It can cut the first full GET short once (dropOnce) and records every Range header it receives
 * (ranges). Both are shared with the assertions. The server address reaches the activity through a
 * system property that is set before each test and cleared after it.
 */
package net.pelrodex.arcade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.StatFs;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import app.input.DeviceUtils;
import app.input.PadButton;
import app.launch.LaunchLogger;

/** Download screen against a file server on the loopback address (HEAD, Content-Length, Range). */
@RunWith(RobolectricTestRunner.class)
public class OnlineDownloadTest {
    private HttpServer server;
    private File served;
    /** The first full GET sends only half of the body, then closes the connection. */
    private final AtomicBoolean dropOnce = new AtomicBoolean();
    /**
     * The server thread writes to this list while the test thread reads it, hence the thread-safe
     * list. It stays empty unless the client resumes a download.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private ActivityController<OnlineDownloadActivity> controller;

    @Before public void startServer() throws IOException {
        // Robolectric reports a disk with no room unless told otherwise: 4 GB free.
        ShadowStatFs.registerStats(context().getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        served = Files.createTempDirectory("served").toFile();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port. The chosen port is read back below to build the
        // base URL.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::serve);
        server.start();
        System.setProperty(OnlineDownloadActivity.SERVER_PROPERTY,
                "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/");
    }

    @After public void stopServer() {
        // controller stays null when a test fails before start(). Otherwise the activity is torn
        // down so its work ends before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty(OnlineDownloadActivity.SERVER_PROPERTY);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The request path maps onto the served folder, so "/arcade/sf2.zip" reads
        // served/arcade/sf2.zip.
        File file = new File(served, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // A length of -1 tells HttpServer to send no body. Content-Length is therefore set by hand
        // so HEAD still reports the file size.
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null) {
            ranges.add(range);
            // Turns the open-ended form into its start offset. For example, "bytes=200000-"
            // becomes 200000.
            from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
        }
        // The declared length is always the full remaining length, even on the dropped response.
        // The client can therefore tell that bytes are missing.
        exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
        OutputStream out = exchange.getResponseBody();
        // getAndSet makes the cut happen on the first full GET only. A ranged GET is never cut, so
        // the resumed request completes.
        if (range == null && dropOnce.getAndSet(false)) {
            out.write(data, 0, data.length / 2);
            out.flush();
            exchange.close(); // too few bytes: the server drops the connection
            return;
        }
        out.write(data, from, data.length - from);
        exchange.close();
    }

    private byte[] serveFile(String path, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size makes the contents random-looking yet the same on every run. A
        // wrong byte or offset then shows up in assertArrayEquals.
        new Random(size).nextBytes(data);
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void keepFiles(boolean on) {
        // commit() writes the preference synchronously, so the setting is in place before the
        // activity reads it.
        context().getSharedPreferences("emulation_settings", 0).edit().putBoolean("keep_online_files", on).commit();
    }

    /** The intent RomListActivity.launchGame builds for an on-demand game. */
    private static Intent gameIntent(String file) {
        return new Intent(context(), OnlineDownloadActivity.class)
                .putExtra("online_filename", file).putExtra("online_rom_filename", file)
                .putExtra("online_system", "arcade").putExtra("online_title", "Street Fighter II")
                .putExtra("online_load_state", true);
    }

    private OnlineDownloadActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, which is when the screen begins its
        // work.
        controller = Robolectric.buildActivity(OnlineDownloadActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper (advancing its clock) until the condition holds; 60 s at most. */
    private static void await(String what, BooleanSupplier condition) {
        // Waits on wall-clock time because the download runs on real threads. Each round advances
        // the looper's virtual clock by 50 ms, so posted delays and the one-second retry can
        // elapse.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short sleep gives the download thread real time to progress between looper
                // rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String status(OnlineDownloadActivity activity) {
        return activity.statusText.getText().toString();
    }

    private static Intent awaitGameStart(OnlineDownloadActivity activity) {
        Intent[] started = new Intent[1];
        // Robolectric's getNextStartedActivity removes the intent it returns. It is therefore kept
        // in an array the lambda can write, rather than being read a second time.
        await("the game to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SegaActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test public void downloadsAndPlaysOnDemandGame() throws IOException {
        keepFiles(false);
        byte[] data = serveFile("arcade/sf2.zip", 300_000);
        OnlineDownloadActivity activity = start(gameIntent("sf2.zip"));
        Intent game = awaitGameStart(activity);

        File file = new File(game.getStringExtra("game_path"));
        // With keepFiles off, the game is placed under the cache folder.
        assertEquals(new File(new File(context().getCacheDir(), "online-roms"), "sf2.zip"), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The download is written to a ".part" file first. Once it is complete, only the final
        // name may remain.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals("sf2.zip", game.getStringExtra("rom"));
        assertEquals("arcade", game.getStringExtra("system"));
        assertTrue(game.getBooleanExtra("load_state", false));
        assertEquals("sf2.zip", LaunchLogger.read(context()).romName);

        // Back from the game, the screen closes and asks the library to fade in.
        shadowOf(activity).receiveResult(game, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("fade_library", false));
    }

    @Test public void keepFilesStoresTheGameForTheNextStart() throws IOException {
        keepFiles(true);
        byte[] data = serveFile("arcade/kof98.zip", 100_000);
        Intent game = awaitGameStart(start(gameIntent("kof98.zip")));
        File kept = new File(new File(context().getFilesDir(), "online-roms"), "kof98.zip");
        assertEquals(kept.getPath(), game.getStringExtra("game_path"));
        assertArrayEquals(data, Files.readAllBytes(kept.toPath()));
        // The file the library looks for on the next start.
        assertEquals(kept, DeviceUtils.getDownloadFile(context(), "kof98.zip", true));
    }

    @Test public void missingFileShowsDetailsThatPlayerOneCloses() {
        OnlineDownloadActivity activity = start(gameIntent("nothere.zip"));
        await("the error", () -> activity.detailsOpen);
        assertEquals("File not found", status(activity));
        // Only player 1's LEFT, SELECT or MENU closes the details.
        activity.controllerInput.listener.dispatchButton(1, PadButton.LEFT, true);
        activity.controllerInput.listener.dispatchButton(0, PadButton.RIGHT, true);
        assertFalse(activity.isFinishing());
        activity.controllerInput.listener.dispatchButton(0, PadButton.LEFT, true);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void fullDiskRefusesTheDownload() throws IOException {
        keepFiles(true);
        serveFile("arcade/big.zip", 200_000);
        // This registers 100 blocks with 1 free and 1 available. That leaves far less room than
        // the 200,000-byte file needs.
        ShadowStatFs.registerStats(context().getFilesDir(), 100, 1, 1); // 4 KB free
        OnlineDownloadActivity activity = start(gameIntent("big.zip"));
        await("the error", () -> activity.detailsOpen);
        assertEquals("Not enough storage", status(activity));
        // The refusal comes before anything is written, so neither the partial file nor the final
        // file exists.
        assertFalse(activity.tempFile.exists());
        assertFalse(activity.gameFile.exists());
        // A tap closes the details and the screen.
        activity.root.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test public void droppedConnectionRetriesAndResumes() throws IOException {
        keepFiles(false);
        byte[] data = serveFile("arcade/mslug.zip", 400_000);
        dropOnce.set(true);
        OnlineDownloadActivity activity = start(gameIntent("mslug.zip"));
        // The retry waits a second; the message stays until then.
        long end = System.currentTimeMillis() + 60000;
        // This loop uses idle() rather than idleFor(), so the looper's clock never moves. The
        // one-second retry cannot fire, and the message can be read before it is replaced.
        while (!status(activity).startsWith("Connection interrupted at ")) {
            if (System.currentTimeMillis() > end) fail("no retry message: " + status(activity));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // The dropped response delivered 200,000 of 400,000 bytes, which gives 50%.
        assertEquals("Connection interrupted at 50% · retrying in 1 second…", status(activity));
        Intent game = awaitGameStart(activity);
        // Exactly one resumed request is expected, and it starts at the byte where the cut
        // happened. No second full GET is expected.
        assertEquals(List.of("bytes=200000-"), ranges);
        assertArrayEquals(data, Files.readAllBytes(new File(game.getStringExtra("game_path")).toPath()));
    }

    @Test public void backDuringRetryCancelsAndDeletesThePartialFile() throws IOException {
        serveFile("arcade/mslug.zip", 400_000);
        dropOnce.set(true);
        OnlineDownloadActivity activity = start(gameIntent("mslug.zip"));
        await("the retry", () -> status(activity).startsWith("Connection interrupted"));
        // Half the body has already reached the partial file, so deleting it on Back is a real
        // check.
        assertTrue(activity.tempFile.length() > 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertFalse(activity.tempFile.exists());
        // Advancing 2 s passes the 1 s retry delay. If the retry were still scheduled, it would
        // now request a range or start the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ranges.isEmpty());
    }

    private static File installedApk() {
        return new File(context().getApplicationInfo().sourceDir);
    }

    @Test public void updateCheckWhenUpToDate() throws IOException {
        // The served APK is byte-for-byte the installed one.
        Files.write(new File(served, "launcher.apk").toPath(), Files.readAllBytes(installedApk().toPath()));
        OnlineDownloadActivity activity = start(new Intent(context(), OnlineDownloadActivity.class).putExtra("update_mode", true));
        await("the answer", () -> activity.upToDate);
        assertEquals("You already have the latest version", status(activity));
        assertFalse(activity.gameFile.exists());
        // Any key returns.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(activity.isFinishing());
    }

    @Test public void updateDownloadsANewVersionForTheInstaller() throws Exception {
        // The served APK is 1000 bytes larger than the installed one, so the two differ.
        byte[] apk = serveFile("launcher.apk", (int) installedApk().length() + 1000);
        OnlineDownloadActivity activity = start(new Intent(context(), OnlineDownloadActivity.class).putExtra("update_mode", true));
        // The wait also stops on detailsOpen, so an error fails the assertion below instead of
        // timing out.
        await("the download", () -> activity.detailsOpen || status(activity).equals("Installing update…"));
        assertEquals("Installing update…", status(activity));
        assertArrayEquals(apk, Files.readAllBytes(activity.gameFile.toPath()));
        // The hand-over to the installer runs on the worker thread.
        activity.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // One installer session shows the downloaded file was handed to the package installer.
        assertEquals(1, context().getPackageManager().getPackageInstaller().getAllSessions().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.upToDate || activity.detailsOpen);
    }

    @Test public void updateServerUnavailable() {
        // Stopping the server before the activity starts means every request is refused.
        server.stop(0); // nothing answers any more
        OnlineDownloadActivity activity = start(new Intent(context(), OnlineDownloadActivity.class).putExtra("update_mode", true));
        await("the error", () -> activity.detailsOpen);
        assertEquals("Update server unavailable", status(activity));
    }
}
