/*
 * Exercises RomListActivity end to end through TestHost. Each test arranges save-state files,
 * preferences or launch records, starts a fresh library screen with start(), moves with key
 * events, and reads the screen's fields and the intents it starts. Files are written into the
 * app's files directory before the screen opens. Tests that change them afterwards call
 * reloadLibrary, or invalidateCategory and rebuildMenu, and then drain the background work. The
 * controller field keeps the last activity built, so a test can destroy it and start another.
 */
package net.pelrodex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.pelrodex.arcade.TestHost.drain;
import static net.pelrodex.arcade.TestHost.idle;
import static net.pelrodex.arcade.TestHost.key;
import static net.pelrodex.arcade.TestHost.show;
import static net.pelrodex.arcade.TestHost.startLibrary;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.arcade.controls.VariantHolder;
import app.input.CoreSystem;
import app.input.MenuSection;
import app.launch.LaunchLogger;
import library.RomEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The library screen, each job from the app's start with the test drawing the GL background. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); tests use it to pause, stop, destroy or save the screen before starting a
     * new one.
     */
    private ActivityController<RomListActivity> controller;

    @Test
    public void browsesEveryTabWithItsRowsAndHint() throws IOException {
        // An 8-byte NES state for zelda gives the MEMORY tab one row.
        write(new VariantHolder(context, 22).stateFile(CoreSystem.NES, "zelda.nes"), 8);
        RomListActivity a = start(null);
        // Alpha 1 means the content layer has faded in after startup.
        assertEquals(1f, a.contentLayer.getAlpha(), 0f);
        assertTrue(a.inputStarted);
        // GAMES: the local Sega file and the catalogue names, merged and sorted.
        assertEquals(MenuSection.GAMES, a.selectedCategory);
        assertEquals(Arrays.asList("SHINOBI III", "SONIC CD", "SONIC DEMO", "STREETS OF RAGE"), titles(a));
        assertTrue(a.statusHintLabelView.getText().toString().endsWith("\n4 GAMES"));
        // LEFT from GAMES moves to the tab on its left, which lists the two NES titles.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Arrays.asList("SUPER MARIO BROS.", "THE LEGEND OF ZELDA"), titles(a));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // ARCADE: Neo Geo and arcade files are marked downloaded, the on-demand names are not.
        assertEquals(Arrays.asList("1942", "GALAGA", "METAL SLUG", "PAC-MAN"), titles(a));
        // Row 0 (1942) is not downloaded; row 2 (METAL SLUG) is.
        assertFalse(((RomEntry) a.menuItems.get(0)).downloaded);
        assertTrue(((RomEntry) a.menuItems.get(2)).downloaded);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("CRASH BANDICOOT", "SPYRO THE DRAGON"), titles(a));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("THE LEGEND OF ZELDA"), titles(a));
        // The state file was written moments ago, so its age reads "just now".
        assertEquals("just now", ((RomEntry) a.menuItems.get(0)).detail);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("PLAYER 1", "PLAYER 2", "REFRESH DEVICES", "RESET MAPPINGS", "HARDWARE TEST", "FINE TUNING"), titles(a));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("FPS COUNTER", "AUTO SAVE", "MENU SOUNDS", "KEEP FILES", "CLEAR CACHE"), titles(a));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("ABOUT APP", "CHECK FOR UPDATES", "DEVICE SPECS"), titles(a));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("RETURN TO SYSTEM"), titles(a));
        // The last tab does not wrap; every tab built one row view per entry.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(MenuSection.EXIT, a.selectedCategory);
        // EXIT has a single entry, so there is a single row view.
        assertEquals(1, a.menuListView.getChildCount());
        assertEquals("Close the library and return to the Android system launcher.", a.statusHintLabelView.getText().toString());
    }

    @Test
    public void emptyMemoryAndAgesOfSavedStates() throws IOException {
        VariantHolder states = new VariantHolder(context, 22);
        write(states.stateFile(CoreSystem.SEGA, "sonic_demo.bin"), 8);
        // Five minutes and one second ago reads "5 minutes ago"; 3 × 86,400,000 ms below reads "3
        // days ago".
        states.stateFile(CoreSystem.SEGA, "sonic_demo.bin").setLastModified(System.currentTimeMillis() - 5 * 60_000L - 1000L);
        write(states.stateFile(CoreSystem.ARCADE, "galaga.zip"), 8);
        states.stateFile(CoreSystem.ARCADE, "galaga.zip").setLastModified(System.currentTimeMillis() - 3 * 86_400_000L);
        // An empty state file is no saved state.
        write(states.stateFile(CoreSystem.NES, "mario.nes"), 0);
        RomListActivity a = start(null);
        show(a, MenuSection.MEMORY, 0);
        assertEquals(Arrays.asList("GALAGA", "SONIC DEMO"), titles(a));
        assertEquals("3 days ago", ((RomEntry) a.menuItems.get(0)).detail);
        assertEquals("5 minutes ago", ((RomEntry) a.menuItems.get(1)).detail);
        states.stateFile(CoreSystem.SEGA, "sonic_demo.bin").delete();
        states.stateFile(CoreSystem.ARCADE, "galaga.zip").delete();
        // After the files are deleted, the reload rebuilds the lists in the background; drain
        // waits for it before the assert.
        a.reloadLibrary();
        drain(a);
        assertEquals(Arrays.asList("NO SAVED STATES"), titles(a));
        // A placeholder row does nothing when confirmed.
        assertNull(confirmAndGetStarted(a));
    }

    @Test
    public void movesWithKeysTabsAndClicks() {
        RomListActivity a = start(null);
        // The labels stand minSpacing apart though the strip's frame is narrower, and the rows start under the selected one.
        for (int i = 1; i < a.tabStripView.labels.length; ++i) {
            // The gap between the end of label i-1 and the start of label i equals minSpacing,
            // within 0.01.
            assertEquals(a.tabStripView.minSpacing, a.tabStripView.offsets[i] - a.tabStripView.offsets[i - 1] - a.tabStripView.widths[i - 1], 0.01f);
        }
        // The scroll view's left edge is the strip's target offset, rounded.
        assertEquals(Math.round(a.tabStripView.targetOffset), a.menuScrollView.getLeft());
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, a.selectedItemIndex);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // The second UP at row 0 keeps the selection at 0.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, a.selectedItemIndex);
        // A held direction repeats after 370 ms, every 125 ms, and stops at the end of the list.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Trace: the press moves to row 1 at once, the repeat at 370 ms moves to row 2, and the
        // one at 495 ms to row 3; 505 ms covers both. GAMES has four rows, so row 3 is the end.
        idle(370 + 125 + 10);
        assertEquals(3, a.selectedItemIndex);
        idle(1000);
        assertEquals(3, a.selectedItemIndex);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // The release clears the repeat direction, so no further repeats fire.
        assertEquals(0, a.keyRepeatDirection);
        // Each tab keeps its own row.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // Coming back to GAMES restores row 3.
        assertEquals(3, a.selectedItemIndex);
        // A tap on a label of the strip shows that tab.
        idle(1000);
        // translation is where the labels are drawn now; x is the middle of label 3 on screen.
        float translation = a.tabStripView.targetOffset - a.tabStripView.interpolateOffset(a.tabStripView.currentOffset);
        float x = a.tabStripView.offsets[3] + translation + a.tabStripView.widths[3] / 2;
        long now = SystemClock.uptimeMillis();
        a.tabStripView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        a.tabStripView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        // Label 3 is PLAYSTATION.
        assertEquals(MenuSection.PLAYSTATION, a.selectedCategory);
        assertEquals(3, a.tabStripView.selectedIndex);
        // Clock and weekday, and the icon of the category.
        assertTrue(a.clockView.getText().toString().matches("\\d\\d:\\d\\d"));
        assertFalse(a.weekdayView.getText().toString().isEmpty());
        // Clicking a row selects and confirms it.
        a.menuListView.getChildAt(1).performClick();
        assertEquals(1, a.selectedItemIndex);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(OnlineDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("spyro.chd", intent.getStringExtra("online_filename"));
    }

    @Test
    public void confirmsLocalGameAfterTheFade() {
        RomListActivity a = start(null);
        // GAMES row 2 is SONIC DEMO, the local Sega file.
        show(a, MenuSection.GAMES, 2);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(a.launchInProgress);
        // Nothing starts until the fade has run.
        assertNull(shadowOf(a).getNextStartedActivity());
        // 400 ms covers the fade, so the game's intent is then waiting.
        idle(400);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SegaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sonic_demo.bin", intent.getStringExtra("rom"));
        assertEquals("sega", intent.getStringExtra("system"));
        // A game confirmed from a tab other than MEMORY does not load a state.
        assertFalse(intent.getBooleanExtra("load_state", true));
        // A second confirm during the launch is ignored.
        key(a, KeyEvent.KEYCODE_ENTER);
        idle(400);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void confirmsSavedStateAndOnDemandGames() throws IOException {
        // An 8-byte mario state is the only MEMORY row.
        write(new VariantHolder(context, 22).stateFile(CoreSystem.NES, "mario.nes"), 8);
        RomListActivity a = start(null);
        show(a, MenuSection.MEMORY, 0);
        Intent intent = confirmAndGetStarted(a);
        assertEquals(SegaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mario.nes", intent.getStringExtra("rom"));
        assertEquals("nes", intent.getStringExtra("system"));
        // A game confirmed from MEMORY starts with load_state true.
        assertTrue(intent.getBooleanExtra("load_state", false));

        // An on-demand game opens the download screen.
        a = start(null);
        // ARCADE row 1 is GALAGA.
        show(a, MenuSection.ARCADE, 1);
        intent = confirmAndGetStarted(a);
        assertEquals(OnlineDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("galaga.zip", intent.getStringExtra("online_filename"));
        assertEquals("arcade", intent.getStringExtra("online_system"));
        assertEquals("Galaga", intent.getStringExtra("online_title"));

        // A kept file starts the game at once.
        context.getSharedPreferences("emulation_settings", 0).edit().putBoolean("keep_online_files", true).commit();
        File kept = new File(context.getFilesDir(), "online-roms/galaga.zip");
        write(kept, 16);
        a = start(null);
        show(a, MenuSection.ARCADE, 1);
        assertTrue(((RomEntry) a.menuItems.get(1)).downloaded);
        intent = confirmAndGetStarted(a);
        assertEquals(SegaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(kept.getAbsolutePath(), intent.getStringExtra("game_path"));
        // The file is kept, so the game is not deleted on exit.
        assertFalse(intent.getBooleanExtra("delete_game_on_exit", true));
    }

    @Test
    public void controllerRows() {
        RomListActivity a = start(null);
        show(a, MenuSection.CONTROLLERS, 0);
        // With no profile saved, Player 1's row offers CALIBRATE.
        assertEquals("CALIBRATE", value(a, "PLAYER 1"));
        // Fine tuning needs Player 1's bindings: disabled, confirm does nothing.
        assertFalse(((RomEntry) a.menuItems.get(5)).enabled);
        show(a, MenuSection.CONTROLLERS, 5);
        assertNull(confirmAndGetStarted(a));
        show(a, MenuSection.CONTROLLERS, 4);
        assertEquals(HardwareTestActivity.class.getName(), confirmAndGetStarted(a).getComponent().getClassName());
        show(a, MenuSection.CONTROLLERS, 2);
        // REFRESH DEVICES starts no screen.
        assertNull(confirmAndGetStarted(a));
        SharedPreferences profiles = (SharedPreferences) a.playerProfiles.preferences;
        // These fake entries give RESET MAPPINGS something to clear.
        profiles.edit().putBoolean("player.1.configured", true).putString("player.1.A", "x").commit();
        show(a, MenuSection.CONTROLLERS, 3);
        key(a, KeyEvent.KEYCODE_ENTER);
        // The reset removes every key in the profiles file.
        assertTrue(profiles.getAll().isEmpty());
        // Calibration opens when the confirming button is released.
        show(a, MenuSection.CONTROLLERS, 1);
        // The press alone on PLAYER 2 starts nothing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(shadowOf(a).getNextStartedActivity());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
        // The player extra 1 is Player 2.
        assertEquals(1, intent.getIntExtra("player", -1));
        assertTrue(a.controllerSetupOpen);
    }

    @Test
    public void settingsTogglePersistAndClearCache() throws IOException {
        SharedPreferences settings = context.getSharedPreferences("emulation_settings", 0);
        settings.edit().putBoolean("keep_online_files", true).commit();
        // 1536 bytes / 1024 = 1.5, hence "1.5 KB".
        write(new File(context.getFilesDir(), "online-roms/pacman.zip"), 1536);
        RomListActivity a = start(null);
        show(a, MenuSection.SETTINGS, 0);
        assertEquals("OFF", value(a, "FPS COUNTER"));
        assertEquals("ON", value(a, "MENU SOUNDS"));
        assertEquals("1.5 KB", value(a, "CLEAR CACHE"));
        // ENTER on row 0 flips the FPS counter.
        key(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(settings.getBoolean("show_fps", false));
        assertEquals("ON", value(a, "FPS COUNTER"));
        // The FPS readout replaces the clock; the background's frames are counted once a second.
        assertEquals("-- FPS", a.clockView.getText().toString());
        assertEquals(View.GONE, a.weekdayView.getVisibility());
        // Reads the GLSurfaceView's renderer by reflection, so the test can call onDrawFrame on
        // the main thread without a GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(a.surfaceView, "mRenderer");
        // A first frame before the sample start is moved back.
        renderer.onDrawFrame(null);
        // The sample is pretended to have begun one second ago with 29 frames, so the next frame
        // makes the readout 29 or 30; the assert accepts either.
        a.fpsSampleStart = System.nanoTime() - 1_000_000_000L;
        a.fpsFrameCount = 29;
        renderer.onDrawFrame(null);
        // Runs the clock update that the frame posted.
        idle(10);
        assertTrue(a.clockView.getText().toString().matches("(29|30) FPS"));
        // Rows 1 to 3 are AUTO SAVE, MENU SOUNDS and KEEP FILES, each flipped once.
        for (int row = 1; row < 4; ++row) {
            show(a, MenuSection.SETTINGS, row);
            key(a, KeyEvent.KEYCODE_ENTER);
        }
        assertTrue(settings.getBoolean("auto_save", false));
        assertFalse(settings.getBoolean("menu_sounds", true));
        assertFalse(settings.getBoolean("keep_online_files", true));
        assertEquals("OFF", value(a, "KEEP FILES"));
        // With KEEP FILES off, the online-roms directory is gone once the background work drains.
        drain(a);
        assertFalse(new File(context.getFilesDir(), "online-roms").exists());
        assertEquals("0 B", value(a, "CLEAR CACHE"));
        // 3 << 20 is 3,145,728 bytes, which is "3.0 MB".
        write(new File(context.getFilesDir(), "online-roms/pacman.zip"), 3 << 20);
        // Drops the cached SETTINGS rows, so rebuildMenu measures the cache again.
        a.invalidateCategory(MenuSection.SETTINGS);
        a.rebuildMenu();
        assertEquals("3.0 MB", value(a, "CLEAR CACHE"));
        show(a, MenuSection.SETTINGS, 4);
        key(a, KeyEvent.KEYCODE_ENTER);
        drain(a);
        assertEquals("0 B", value(a, "CLEAR CACHE"));
        // After CLEAR CACHE the selection stays on its row.
        assertEquals(4, a.selectedItemIndex);
    }

    @Test
    public void infoOverlaysUpdatesAndExit() {
        RomListActivity a = start(null);
        // INFO row 0 is ABOUT APP.
        show(a, MenuSection.INFO, 0);
        key(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(a.infoOverlayShown);
        assertNotNull(a.infoOverlay);
        idle(500);
        // After 500 ms the content layer has faded out under the overlay.
        assertEquals(0f, a.contentLayer.getAlpha(), 0f);
        // Any button closes it; the overlay leaves the screen when its fade ends.
        key(a, KeyEvent.KEYCODE_BUTTON_B);
        idle(500);
        assertFalse(a.infoOverlayShown);
        assertNull(a.infoOverlay);
        // The root is back to two children once the overlay is removed.
        assertEquals(2, a.root.getChildCount());
        assertEquals(1f, a.contentLayer.getAlpha(), 0f);
        // INFO row 2 is DEVICE SPECS.
        show(a, MenuSection.INFO, 2);
        key(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(a.infoOverlayShown);
        // BACK closes the overlay the same way a button does.
        a.onBackPressed();
        idle(500);
        assertFalse(a.infoOverlayShown);
        show(a, MenuSection.INFO, 1);
        Intent intent = confirmAndGetStarted(a);
        assertEquals(OnlineDownloadActivity.class.getName(), intent.getComponent().getClassName());
        // CHECK FOR UPDATES opens the download screen in update mode.
        assertTrue(intent.getBooleanExtra("update_mode", false));
        // A result coming back from that screen clears launchInProgress.
        a.onActivityResult(42, 0, null);
        assertFalse(a.launchInProgress);
        show(a, MenuSection.EXIT, 0);
        key(a, KeyEvent.KEYCODE_ENTER);
        // RETURN TO SYSTEM finishes the library.
        assertTrue(a.isFinishing());
    }

    @Test
    public void restoresTheLastGameAfterARestart() throws IOException {
        // STREETS OF RAGE is the fourth GAMES row, so the selection is restored to index 3.
        LaunchLogger.recordLaunch(context, 1, CoreSystem.SEGA, "streets_of_rage.bin");
        RomListActivity a = start(null);
        assertEquals(MenuSection.GAMES, a.selectedCategory);
        assertEquals(3, a.selectedItemIndex);
        // The screen is destroyed before the next one is built over the new record.
        controller.pause().stop().destroy();

        write(new VariantHolder(context, 22).stateFile(CoreSystem.NES, "zelda.nes"), 8);
        // zelda has a state file, so the record lands on MEMORY, tab index 4.
        LaunchLogger.record(context, 2, CoreSystem.NES, "zelda.nes");
        a = start(null);
        assertEquals(MenuSection.MEMORY, a.selectedCategory);
        assertEquals("THE LEGEND OF ZELDA", ((RomEntry) a.menuItems.get(a.selectedItemIndex)).title);
        assertEquals(4, a.tabStripView.selectedIndex);
        controller.pause().stop().destroy();

        // A game that is gone: the first GAMES row, and the record is dropped.
        LaunchLogger.record(context, 1, CoreSystem.NES, "gone.nes");
        a = start(null);
        assertEquals(MenuSection.GAMES, a.selectedCategory);
        assertEquals(0, a.selectedItemIndex);
        // The stale record file is deleted.
        assertFalse(LaunchLogger.file(context).exists());

        // A recreated screen keeps its tab and rows.
        show(a, MenuSection.ARCADE, 2);
        // The saved bundle holds the ARCADE tab and row 2, and these win over the launch record.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        a = start(saved);
        assertEquals(MenuSection.ARCADE, a.selectedCategory);
        assertEquals(2, a.selectedItemIndex);
    }

    /**
     * Keeps the controller in the field so the test can later destroy or save this screen.
     */
    private RomListActivity start(Bundle bundle) {
        controller = Robolectric.buildActivity(RomListActivity.class);
        return startLibrary(controller, bundle);
    }

    private static List<String> titles(RomListActivity a) {
        List<String> titles = new ArrayList<>();
        for (Object entry : a.menuItems) titles.add(((RomEntry) entry).title);
        return titles;
    }



    /**
     * Confirms with ENTER and waits 400 ms for the fade, then returns the started intent, or null
     * if nothing started.
     */
    private static Intent confirmAndGetStarted(RomListActivity a) {
        key(a, KeyEvent.KEYCODE_ENTER);
        idle(400);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Creates the parent directories and writes size zero bytes; 0 gives the empty file the tests
     * treat as no saved state.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private String value(RomListActivity a, String title) {
        // The AssertionError names the title that was not found.
        for (Object entry : a.menuItems) if (((RomEntry) entry).title.equals(title)) return ((RomEntry) entry).value;
        throw new AssertionError(title);
    }
}
