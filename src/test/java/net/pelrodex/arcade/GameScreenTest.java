/*
 * Robolectric tests for SegaActivity, the screen that runs a game on LibretroDroid, and for the
 * PauseMenuActivity it opens. Each test first writes the core file and any preferences, then
 * builds the screen with start(). It advances the paused main looper with frames() and reads
 * LibretroDroid's loaded game, frame count and pressed keys. A pause round trip is always pause(),
 * which sends BACK and takes the menu request, then menu(), which runs that menu, returns its
 * result and waits for the screen's save or load to finish. The game field holds the live screen,
 * and tearDown closes it.
 */
package net.pelrodex.arcade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.PixelCopy;
import app.input.PixelCopyCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.swordfish.libretrodroid.LibretroDroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.arcade.controls.VariantHolder;
import app.input.CoreSystem;
import app.input.PadButton;
import app.launch.LaunchLogger;

/**
 * The game screen (SegaActivity over the LibretroDroid stand-in) and its pause menu. Frames run
 * every 16 ms of looper time while the game is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Every file and preference the tests write lives under this application's folders, which is
     * where the screen looks for them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by start(); menu controllers are closed inside menu() and never stored here.
     */
    private ActivityController<SegaActivity> game;

    @After
    public void tearDown() {
        // Skips a screen that a test has already destroyed, so tearDown only closes one that is
        // still live.
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
    }

    private File makeCore(CoreSystem system) throws IOException {
        // The core goes at cores/<libraryName> in the files folder;
        // localGameIsCopiedAndRunsWithItsCore checks that this exact path is passed to the core.
        File core = new File(context.getFilesDir(), "cores/" + system.libraryName);
        write(core, new byte[]{0x7f, 'E', 'L', 'F'});
        return core;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // constructor throws IOException instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static void frames(long millis) {
        // idleFor moves the looper clock forward and runs everything that falls due. At one frame
        // per 16 ms, frames(200) gives about 12 frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (without moving time) until the condition holds; save and load run on a worker. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of a 10 ms real sleep, about five seconds. idle() runs only
        // tasks already due, so the game gains no frames while this waits.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop so that a timeout fails here, not in a later assertion.
        assertTrue(condition.getAsBoolean());
    }

    private Intent sega(String rom) {
        // system picks the core and rom names the bundled asset; other tests add game_path,
        // delete_game_on_exit or load_state.
        return new Intent(context, SegaActivity.class).putExtra("system", "sega").putExtra("rom", rom);
    }

    private SegaActivity start(Intent intent) {
        // setup() takes the screen through create and resume, so frames start at once. A screen
        // that finishes while starting is still returned, and
        // missingCoreRomOrGameFileEndsTheScreen relies on this.
        game = Robolectric.buildActivity(SegaActivity.class, intent).setup();
        return game.get();
    }

    private SegaActivity startSonic() throws IOException {
        makeCore(CoreSystem.SEGA);
        return start(sega("sonic_demo.bin"));
    }

    private static void key(android.app.Activity activity, int keyCode) {
        // A full down and up press without a device; the menu's navigation keys need nothing more.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private String message() {
        // The screen reports SAVED, LOADED, SAVE FAILED and LOAD FAILED in this view.
        return game.get().messageView.getText().toString();
    }

    private File stateFile() {
        // Gives the state file path the screen uses for sonic_demo.bin on the SEGA core; the tests
        // check its length and use its parent folder.
        return new VariantHolder(context, 22).stateFile(CoreSystem.SEGA, "sonic_demo.bin");
    }

    /** BACK opens the pause menu; the request is what SegaActivity started. */
    private ShadowActivity.IntentForResult pause() {
        // Only ACTION_DOWN is sent; the request is expected to exist as soon as it is handled.
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Takes the newest started request, so the next call only sees a later one.
        ShadowActivity.IntentForResult request = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(PauseMenuActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /**
     * Runs the menu the request opens: after its one-second guard the keys are pressed, then its
     * result goes back to the game, which resumes. Returns the menu.
     */
    private PauseMenuActivity menu(ShadowActivity.IntentForResult request, int... keys) throws InterruptedException {
        // Paused first, as the real menu would cover it; a paused screen runs no frames.
        game.pause();
        ActivityController<PauseMenuActivity> menu = Robolectric.buildActivity(PauseMenuActivity.class, request.intent).setup();
        // 1100 ms clears the one-second guard with 100 ms to spare. The game stays paused through
        // this time, so its frame count does not move.
        frames(1100);
        for (int k : keys) key(menu.get(), k);
        // 300 ms lets the menu close. If the keys did not choose a row that closes it, the next
        // assertion fails.
        frames(300);
        assertTrue(menu.get().isFinishing());
        // The shadow is kept so that the result code and intent can still be read after the menu
        // is destroyed.
        ShadowActivity shadow = shadowOf(menu.get());
        menu.pause().stop().destroy();
        // Delivers the menu's result to the screen, as if it were returned for this request,
        // before the screen resumes. actionPending stays true while a save or load runs on its
        // worker, so the wait below lets that finish.
        shadowOf(game.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        game.resume();
        await(() -> !game.get().actionPending);
        return menu.get();
    }

    /**
     * Five DOWNs reach RESTART when a saved state exists and EXIT when none does, because LOAD
     * GAME is listed only when there is a state.
     */
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    @Test
    public void localGameIsCopiedAndRunsWithItsCore() throws IOException {
        File core = makeCore(CoreSystem.SEGA);
        // A leftover rom of another game in the system's folder is cleared first.
        File old = new File(context.getFilesDir(), "roms/sega/old.bin");
        write(old, new byte[]{1});
        SegaActivity activity = start(sega("sonic_demo.bin"));
        // 200 ms gives about 12 frames, which is enough for the check of at least 10 below.
        frames(200);

        File copied = new File(context.getFilesDir(), "roms/sega/sonic_demo.bin");
        byte[] asset;
        try (InputStream in = context.getAssets().open("sega/sonic_demo.bin")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(copied.toPath()));
        assertFalse(old.exists());
        assertEquals(core.getAbsolutePath(), LibretroDroid.getLoadedGame().getCoreFilePath());
        assertEquals(copied.getAbsolutePath(), LibretroDroid.getLoadedGame().getGameFilePath());
        // Index 0 of the variables handed to the core is the SEGA frameskip option.
        assertEquals("genesis_plus_gx_frameskip", LibretroDroid.getLoadedGame().getVariables()[0].key);
        long running = LibretroDroid.getFrameCount();
        assertTrue(running >= 10);
        assertFalse(activity.isFinishing());

        // Paused, the core runs no frames; leaving the screen unloads it and removes the copy.
        game.pause();
        frames(200);
        // The count stays the same across 200 ms while paused, which shows the frame loop stops
        // rather than slowing down.
        assertEquals(running, LibretroDroid.getFrameCount());
        game.stop().destroy();
        assertFalse(copied.exists());
        assertNull(LibretroDroid.getLoadedGame());
    }

    @Test
    public void neoGeoGameGetsTheBiosInTheSystemFolder() throws IOException {
        makeCore(CoreSystem.NEOGEO);
        start(new Intent(context, SegaActivity.class).putExtra("system", "neogeo").putExtra("rom", "mslug.zip"));
        frames(50);
        byte[] bios;
        try (InputStream in = context.getAssets().open("neogeo/neogeo.zip")) {
            bios = in.readAllBytes();
        }
        assertArrayEquals(bios, Files.readAllBytes(new File(context.getFilesDir(), "system/fbneo/neogeo.zip").toPath()));
        // The core is given the files/system folder as its system directory, while the BIOS itself
        // goes into its fbneo subfolder.
        assertEquals(new File(context.getFilesDir(), "system").getAbsolutePath(), LibretroDroid.getLoadedGame().getSystemDirectory());
        assertEquals("fbneo-neogeo-mode", LibretroDroid.getLoadedGame().getVariables()[2].key);
        assertTrue(LibretroDroid.getFrameCount() > 0);
    }

    @Test
    public void missingCoreRomOrGameFileEndsTheScreen() throws IOException {
        // There is no core file yet, so the screen finishes at start and loads nothing.
        assertTrue(start(sega("sonic_demo.bin")).isFinishing());
        assertNull(LibretroDroid.getLoadedGame());
        // Destroyed before start() replaces game, so tearDown only ever sees the newest screen.
        game.destroy();

        makeCore(CoreSystem.SEGA);
        assertTrue(start(sega("not_there.bin")).isFinishing());
        // A rom that is not among the assets leaves no copy behind.
        assertFalse(new File(context.getFilesDir(), "roms/sega/not_there.bin").exists());
        game.destroy();

        File empty = new File(context.getCacheDir(), "downloads/empty.bin");
        write(empty, new byte[0]);
        // A zero-length file given as game_path ends the screen even though the core exists.
        assertTrue(start(sega("empty.bin").putExtra("game_path", empty.getPath())).isFinishing());
        assertNull(LibretroDroid.getLoadedGame());
    }

    @Test
    public void downloadedGameRunsFromItsPathAndIsDeletedOnlyWhenAsked() throws IOException {
        makeCore(CoreSystem.NES);
        File kept = new File(context.getCacheDir(), "keep/kept.nes");
        write(kept, new byte[]{'N', 'E', 'S', 0x1a});
        start(new Intent(context, SegaActivity.class).putExtra("system", "nes").putExtra("rom", "kept.nes")
                .putExtra("game_path", kept.getPath()));
        frames(100);
        assertEquals(kept.getAbsolutePath(), LibretroDroid.getLoadedGame().getGameFilePath());
        assertEquals("fceumm_region", LibretroDroid.getLoadedGame().getVariables()[0].key);
        game.pause().stop().destroy();
        // Without delete_game_on_exit, the file at game_path is still there after the screen
        // closes.
        assertTrue(kept.exists());

        File download = new File(context.getCacheDir(), "online/mario.nes");
        write(download, new byte[]{'N', 'E', 'S', 0x1a});
        start(new Intent(context, SegaActivity.class).putExtra("system", "nes").putExtra("rom", "mario.nes")
                .putExtra("game_path", download.getPath()).putExtra("delete_game_on_exit", true));
        frames(100);
        assertTrue(LibretroDroid.getFrameCount() > 0);
        game.pause().stop().destroy();
        assertFalse(download.exists());
        // With the flag set, the online folder that held the download is removed as well as the
        // file.
        assertFalse(download.getParentFile().exists());
    }

    private static InputDevice pad(int id) {
        // The product id differs for each pad, so pad 5 gets 0x5605; bind() uses the descriptor
        // pad-<id>.
        InputDevice device = new InputDevice.Builder().setId(id).setName("Pad " + id).setDescriptor("pad-" + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setVendorId(0x1234)
                .setProductId(0x5600 + id).setEnabled(true).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
        // The device is registered with the InputManager shadow so the screen can find it by its
        // id.
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        return device;
    }

    /** Player slot and calibrated profile: every button on its default key, MENU on BUTTON_MODE. */
    private void bind(int player, InputDevice device) {
        // Both preference files key the player slot by "input:" plus the descriptor; profile
        // entries use the prefix player.<n>.
        String key = "input:" + device.getDescriptor();
        context.getSharedPreferences("usb_controller_assignments_v1", 0).edit().putString("player." + player, key).commit();
        SharedPreferences.Editor profile = context.getSharedPreferences("player_profiles_v1", 0).edit();
        String prefix = "player." + player + ".";
        profile.putString(prefix + "usb_device", key).putBoolean(prefix + "configured", true);
        for (PadButton button : PadButton.values()) {
            // Each button is stored as "K:" plus its key code. MENU is stored as BUTTON_MODE, and
            // the MENU press in the controller test relies on that.
            int code = button == PadButton.MENU ? KeyEvent.KEYCODE_BUTTON_MODE : button.keyCode;
            profile.putString(prefix + button.name(), "K:" + code);
        }
        profile.commit();
    }

    private static KeyEvent press(InputDevice device, int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        // The event carries the device id and the gamepad source, and setDevice attaches the
        // InputDevice, which the screen maps to a player.
        KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        shadowOf(event).setDevice(device);
        return event;
    }

    /** The core runs at the given frame, give or take the frame or two a view redraw lets pass. */
    private static void assertAtFrame(long frame) {
        long now = LibretroDroid.getFrameCount();
        // Allows a difference of two frames, so an expected frame of 60 passes for any count from
        // 58 to 62.
        assertTrue("frame " + now + ", expected " + frame, Math.abs(now - frame) <= 2);
    }

    private static int[] held(int port) {
        // Returns the core key codes held on that port; an empty array means nothing is held.
        return LibretroDroid.getPressedKeys(port);
    }

    @Test
    public void controllerButtonsReachTheCoreOnTheirPortsAndMenuPauses() throws Exception {
        InputDevice one = pad(5);
        InputDevice two = pad(6);
        bind(0, one);
        bind(1, two);
        SegaActivity activity = startSonic();
        frames(50);

        // Player 2's A reaches port 1 as the core's key for A; player 1's START reaches port 0.
        int a = CoreSystem.SEGA.toKeyCode(PadButton.A);
        // A true result means the screen took the event for the game.
        assertTrue(activity.dispatchKeyEvent(press(two, KeyEvent.ACTION_DOWN, PadButton.A.keyCode)));
        activity.dispatchKeyEvent(press(one, KeyEvent.ACTION_DOWN, PadButton.START.keyCode));
        frames(40);
        // A is sent as SEGA.toKeyCode(A), while START reaches the core as KEYCODE_BUTTON_START.
        assertArrayEquals(new int[]{a}, held(1));
        assertArrayEquals(new int[]{KeyEvent.KEYCODE_BUTTON_START}, held(0));
        activity.dispatchKeyEvent(press(two, KeyEvent.ACTION_UP, PadButton.A.keyCode));
        activity.dispatchKeyEvent(press(one, KeyEvent.ACTION_UP, PadButton.START.keyCode));
        frames(40);
        assertArrayEquals(new int[0], held(1));
        assertArrayEquals(new int[0], held(0));

        // D has no key on this core and is not sent.
        activity.dispatchKeyEvent(press(one, KeyEvent.ACTION_DOWN, PadButton.D.keyCode));
        frames(40);
        assertArrayEquals(new int[0], held(0));
        activity.dispatchKeyEvent(press(one, KeyEvent.ACTION_UP, PadButton.D.keyCode));

        // CONTROLLERS (two DOWNs: with no saved state LOAD GAME is skipped) > SWITCH SIDES:
        // player 2 now drives port 0.
        menu(pause(), DOWN, DOWN, OK, DOWN, DOWN, DOWN, OK);
        assertTrue(activity.fastForward);
        frames(50);
        activity.dispatchKeyEvent(press(two, KeyEvent.ACTION_DOWN, PadButton.A.keyCode));
        frames(40);
        assertArrayEquals(new int[]{a}, held(0));
        assertArrayEquals(new int[0], held(1));
        activity.dispatchKeyEvent(press(two, KeyEvent.ACTION_UP, PadButton.A.keyCode));

        // Player 2's MENU pauses (after the guard that follows a closed menu), as the player of its port.
        frames(500);
        activity.dispatchKeyEvent(press(two, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PauseMenuActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request names port 0, which player 2 now drives, and not player 2's own slot 1.
        assertEquals(0, request.intent.getIntExtra("pause_player", -1));
        assertTrue(activity.pauseOpen);
    }

    @Test
    public void pauseMenuShowsTheCaptureAndOpensCalibrationOfAPlayer() throws Exception {
        SegaActivity activity = startSonic();
        frames(200);
        ShadowActivity.IntentForResult request = pause();
        // PixelCopy's part: the capture of the game surface arrives before the menu shows.
        Bitmap capture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The callback is called directly with SUCCESS, so the capture is in place before the menu
        // is built. The check below expects that same Bitmap object.
        new PixelCopyCallback(capture).onPixelCopyFinished(PixelCopy.SUCCESS);
        ActivityController<PauseMenuActivity> shown = Robolectric.buildActivity(PauseMenuActivity.class, request.intent).setup();
        assertSame(capture, ((BitmapDrawable) shown.get().backgroundImage.getDrawable()).getBitmap());
        // This preview menu is closed before menu() builds a new one from the same request.
        shown.pause().stop().destroy();
        // CONTROLLERS > CALIBRATE PLAYER 2.
        menu(request, DOWN, DOWN, OK, DOWN, DOWN, OK);
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CalibrationActivity.class.getName(), request.intent.getComponent().getClassName());
        // The player extra counts from zero, so CALIBRATE PLAYER 2 sends 1.
        assertEquals(1, request.intent.getIntExtra("player", -1));
        assertTrue(activity.calibrationOpen);
    }

    @Test
    public void fpsCounterShowsFramesPerSecondAndTheMenuTurnsItOff() throws Exception {
        // Written before start(), since the counter is expected to be visible as soon as the
        // screen starts.
        context.getSharedPreferences("emulation_settings", 0).edit().putBoolean("show_fps", true).commit();
        SegaActivity activity = startSonic();
        assertEquals(View.VISIBLE, activity.fpsView.getVisibility());
        // "-- FPS" is shown until the first full second has been measured.
        assertEquals("-- FPS", activity.fpsView.getText().toString());
        frames(1100);
        String fps = activity.fpsView.getText().toString();
        assertTrue(fps, fps.matches("\\d+ FPS"));
        int rate = Integer.parseInt(fps.split(" ")[0]);
        // One frame per 16 ms gives 1000 / 16 = 62.5 frames a second, which lies inside the 55 to
        // 65 window.
        assertTrue(fps, rate >= 55 && rate <= 65);

        // FPS COUNTER toggles in place; RESUME (BACK) closes the menu and the overlay is gone.
        PauseMenuActivity menu = menu(pause(), DOWN, DOWN, DOWN, OK, KeyEvent.KEYCODE_BACK);
        assertEquals("FPS COUNTER    OFF", menu.fpsView.getText().toString());
        assertEquals(View.GONE, activity.fpsView.getVisibility());
    }

    @Test
    public void pauseMenuSavesLoadsAndRestarts() throws Exception {
        SegaActivity activity = startSonic();
        frames(500);

        // No state yet, so the menu cannot load; one DOWN from RESUME is SAVE GAME.
        ShadowActivity.IntentForResult request = pause();
        // A default of true means that a missing extra fails here as well as one set to true.
        assertFalse(request.intent.getBooleanExtra("can_load", true));
        PauseMenuActivity menu = menu(request, DOWN, OK);
        // Index 1 confirms that SAVE GAME was the row chosen.
        assertEquals(1, menu.selectedIndex);
        assertEquals("SAVED", message());
        assertTrue(stateFile().length() > 0);
        // A successful save also records the rom in LaunchLogger; the failed save further down
        // records nothing.
        LaunchLogger saved = LaunchLogger.read(context);
        assertEquals("sonic_demo.bin", saved.romName);
        assertEquals(2, saved.entryType);
        long savedAt = LibretroDroid.getFrameCount();

        frames(500);
        // 500 ms is about 31 frames, so the count must move well past the saved frame before
        // loading.
        assertTrue(LibretroDroid.getFrameCount() > savedAt + 10);
        request = pause();
        assertTrue(request.intent.getBooleanExtra("can_load", false));
        menu(request, DOWN, DOWN, OK);
        assertEquals("LOADED", message());
        // After loading, the count goes back to where it was when the state was saved.
        assertAtFrame(savedAt);

        // RESTART resets the core.
        frames(200);
        menu(pause(), DOWN, DOWN, DOWN, DOWN, DOWN, OK);
        frames(20);
        // After RESTART and 20 ms, about one frame, the count is back near zero.
        assertAtFrame(0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveOrLoadRefusedShowsFailure() throws Exception {
        startSonic();
        frames(200);
        // A file where the states folder should be makes the save fail.
        File statesDir = stateFile().getParentFile();
        // A file is written in place of the states folder, so the save cannot create the state
        // file there.
        write(statesDir, new byte[]{1});
        menu(pause(), DOWN, OK);
        assertEquals("SAVE FAILED", message());
        assertNull(LaunchLogger.read(context));

        // A state the core did not make is refused, and the game goes on where it was.
        statesDir.delete();
        write(stateFile(), "not a state".getBytes());
        long before = LibretroDroid.getFrameCount();
        menu(pause(), DOWN, DOWN, OK);
        assertEquals("LOAD FAILED", message());
        // A refused load does not move the count back; it has only gone on from before.
        assertTrue(LibretroDroid.getFrameCount() >= before);
    }

    @Test
    public void exitWithAutoSaveSavesThenReturnsToTheLibraryWithFade() throws Exception {
        context.getSharedPreferences("emulation_settings", 0).edit().putBoolean("auto_save", true).commit();
        SegaActivity activity = startSonic();
        frames(200);
        // There is no state before this, so five DOWNs choose EXIT.
        menu(pause(), DOWN, DOWN, DOWN, DOWN, DOWN, OK);
        assertTrue(activity.isFinishing());
        // With auto_save set, the state is written before the screen finishes.
        assertTrue(stateFile().length() > 0);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("fade_library", false));
    }

    @Test
    public void memoryRowLoadsItsStateAfterTheFirstFrame() throws Exception {
        startSonic();
        // About 62 frames run before the save, so a wrong load would show up as a count far from
        // savedAt.
        frames(1000);
        menu(pause(), DOWN, OK);
        long savedAt = LibretroDroid.getFrameCount();
        game.pause().stop().destroy();

        // load_state makes the new screen load the saved state; frames(20) lets its first frame
        // run, which the load waits for.
        SegaActivity activity = start(sega("sonic_demo.bin").putExtra("load_state", true));
        frames(20);
        await(() -> !activity.actionPending && "LOADED".equals(message()));
        assertAtFrame(savedAt);
        // loadJob is cleared once the load is done.
        assertNull(activity.loadJob);
    }
}
