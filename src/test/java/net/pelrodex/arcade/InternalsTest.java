/*
 * Each test builds a fresh VariantHolder on the Robolectric application context and checks it
 * against real storage: the asset catalogue, shared preferences, or files under getFilesDir(). A
 * second holder built afterwards proves what was persisted. The last test drives a RomListActivity
 * through TestHost to see how the library treats the first key from a pad that has no profile.
 */
package net.pelrodex.arcade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.arcade.controls.VariantHolder;
import app.input.CoreSystem;

/**
 * VariantHolder's rules that the library and game screens rest on: rom_titles.json (kind 21), the
 * emulation_settings toggles (kind 17), the save-state files (kind 22) and the library's
 * controller callback (kind 20).
 */
@RunWith(RobolectricTestRunner.class)
public class InternalsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void romTitlesComeFromTheAssetCatalogue() {
        // The titles come from the app's AssetManager, so the asserts depend on the catalogue
        // shipped with the test build.
        VariantHolder titles = VariantHolder.loadRomTitles(context.getAssets());
        // System keys match CoreSystem ids; file keys are lowercased and listed sorted.
        assertEquals(Arrays.asList("1942.zip", "galaga.zip", "pacman.zip"), titles.listGameNames(CoreSystem.ARCADE));
        // The lookup is case-insensitive: "PacMan.ZIP" lowercases to the catalogue key
        // "pacman.zip".
        assertEquals("Pac-Man", titles.displayName(CoreSystem.ARCADE, "PacMan.ZIP"));
        // A file with no catalogue title shows its cleaned name.
        assertEquals("Bonus Stage", titles.displayName(CoreSystem.SEGA, "Bonus_Stage (USA) [!].bin"));
        // Two NES files with one title fall back to their cleaned file names; unique ones keep it.
        assertEquals(Arrays.asList("Metroid", "Zelda (U)", "Zelda (E)"),
                titles.disambiguateTitles(Arrays.asList("metroid.nes", "Zelda_(U).nes", "Zelda (E).nes")));
    }

    @Test
    public void titleMapSkipsWhatIsNotATitle() throws IOException {
        // Trace: "Foo.NES" becomes "foo.nes" with the title trimmed to "Foo". The number and the
        // object are skipped as not strings, and the blank string is skipped once trimmed.
        // "bar.nes" and "BAR.nes" both lowercase to "bar.nes".
        JsonReader reader = new JsonReader(new StringReader(
                "{\"Foo.NES\": \" Foo \", \"num.nes\": 3, \"obj.nes\": {\"a\": \"b\"}, \"blank.nes\": \"  \", \"bar.nes\": \"Bar\", \"BAR.nes\": \"Bar 2\"}"));
        Map map = VariantHolder.readTitleMap(reader);
        assertEquals(2, map.size());
        assertEquals("Foo", map.get("foo.nes"));
        // A duplicate key after lowercasing keeps the last title.
        assertEquals("Bar 2", map.get("bar.nes"));
    }

    @Test
    public void settingsTogglesPersist() {
        // 17 selects the settings holder. The defaults are FPS off, menu sounds on and keep files
        // off.
        VariantHolder settings = new VariantHolder(context, 17);
        assertFalse(settings.isShowFpsEnabled());
        assertTrue(settings.isMenuSoundsEnabled());
        assertFalse(settings.keepOnlineFilesEnabled());
        // Callers pass the current value and the flag flips.
        settings.setPreferenceFlag("show_fps", settings.isShowFpsEnabled());
        settings.setPreferenceFlag("menu_sounds", settings.isMenuSoundsEnabled());
        // A new holder reads the same preferences, which shows the flips were saved.
        VariantHolder reopened = new VariantHolder(context, 17);
        assertTrue(reopened.isShowFpsEnabled());
        assertFalse(reopened.isMenuSoundsEnabled());
        reopened.setPreferenceFlag("show_fps", reopened.isShowFpsEnabled());
        assertFalse(new VariantHolder(context, 17).isShowFpsEnabled());
    }

    @Test
    public void saveStatesRoundTripPerSystemAndGame() throws IOException {
        VariantHolder states = new VariantHolder(context, 22);
        assertFalse(states.hasStateFile(CoreSystem.SEGA, "sonic_demo.bin"));
        // Reading a missing state throws IOException rather than returning an empty array.
        assertThrows(IOException.class, () -> states.readStateBytes(CoreSystem.SEGA, "sonic_demo.bin"));
        // An empty state is refused and leaves no file.
        assertThrows(IOException.class, () -> states.writeStateBytes(CoreSystem.SEGA, "sonic_demo.bin", new byte[0]));
        assertFalse(states.hasStateFile(CoreSystem.SEGA, "sonic_demo.bin"));

        byte[] first = {1, 2, 3};
        byte[] second = {9, 8};
        states.writeStateBytes(CoreSystem.SEGA, "sonic_demo.bin", first);
        // The second write replaces the first, and the NES write goes to a separate file despite
        // the same game name.
        states.writeStateBytes(CoreSystem.SEGA, "sonic_demo.bin", second);
        states.writeStateBytes(CoreSystem.NES, "sonic_demo.bin", first);
        assertTrue(states.hasStateFile(CoreSystem.SEGA, "sonic_demo.bin"));
        assertArrayEquals(second, states.readStateBytes(CoreSystem.SEGA, "sonic_demo.bin"));
        // A fresh holder reads the NES state, so the files outlive the holder that wrote them.
        assertArrayEquals(first, new VariantHolder(context, 22).readStateBytes(CoreSystem.NES, "sonic_demo.bin"));

        // A name with separators stays one file inside files/states/<system>.
        File file = states.stateFile(CoreSystem.SEGA, "../x/y.bin");
        // The "../" in the name does not lift the file out of files/states/sega.
        assertEquals(new File(new File(context.getFilesDir(), "states"), "sega"), file.getParentFile());
        // The name is 64 lowercase hex characters plus ".state", so nothing of the game name's
        // separators survives, and different names give different files.
        assertTrue(file.getName().matches("[0-9a-f]{64}\\.state"));
        assertNotEquals(file, states.stateFile(CoreSystem.SEGA, "../x/z.bin"));

        // A zero-length file left behind counts as no saved state.
        File empty = states.stateFile(CoreSystem.ARCADE, "pacman.zip");
        // Both mkdirs and createNewFile must return true, which holds in the test's fresh files
        // directory.
        assertTrue(empty.getParentFile().mkdirs() && empty.createNewFile());
        assertFalse(states.hasStateFile(CoreSystem.ARCADE, "pacman.zip"));
    }

    @Test
    public void uncalibratedPlayerOneKeyOpensCalibrationOnce() throws Exception {
        // This is the same gamepad 5 as in the input pipeline tests, without hat axes.
        InputDevice pad = new InputDevice.Builder().setId(5).setName("Test Gamepad").setDescriptor("desc-5")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setVendorId(0x1111)
                .setProductId(0x2222).setEnabled(true).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
        shadowOf((InputManager) context.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        RomListActivity a = TestHost.startLibrary(Robolectric.buildActivity(RomListActivity.class), null);

        // A game key (L1) from Player 1's pad with no saved profile opens Player 1's calibration.
        press(a, KeyEvent.KEYCODE_BUTTON_L1);
        // The player extra is zero-based, so 0 is Player 1.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("player", -1));
        // controllerSetupOpen stays set until the calibration screen takes over, and it blocks the
        // second start below.
        assertTrue(a.controllerSetupOpen);
        // A second press before the screen takes over opens no second one.
        press(a, KeyEvent.KEYCODE_BUTTON_R1);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static void press(RomListActivity a, int keyCode) {
        // Each press sends a down and then an up event from device 5.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
            // Robolectric's InputEvent.getDevice answers the device set on its shadow.
            shadowOf(event).setDevice(InputDevice.getDevice(5));
            a.dispatchKeyEvent(event);
        }
        // Runs what the key handling posted, such as starting the calibration screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
