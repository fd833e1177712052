package net.pelrodex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static net.pelrodex.arcade.TestHost.key;
import static net.pelrodex.arcade.TestHost.show;
import static net.pelrodex.arcade.TestHost.startLibrary;
import static net.pelrodex.arcade.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import app.input.MenuSection;
import app.input.SoundPlayer;

/** The application's start, the menu sounds and the USB start-up entry. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final SegaApplication app = (SegaApplication) RuntimeEnvironment.getApplication();
    /** PCM blocks written to any AudioTrack: one per sound played. */
    private final List<byte[]> written = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void startsOnAFreshInstallAndOnLaterStarts() throws IOException {
        // Fresh install (the test disk reports no free space): files are kept off, the manager's
        // USB receiver is registered once, not exported, and the sounds load on their thread.
        SharedPreferences prefs = app.getSharedPreferences("emulation_settings", Context.MODE_PRIVATE);
        assertTrue(prefs.contains("keep_online_files"));
        assertFalse(prefs.getBoolean("keep_online_files", true));
        assertEquals(1, usbReceivers(app.inputDeviceManager.receiver, Context.RECEIVER_NOT_EXPORTED));
        assertTrue(app.inputDeviceManager.registered);
        waitFor(() -> app.audioPlayer.enabled);
        for (int i = 0; i < SoundPlayer.SFX.length; i++) assertNotEquals(0, app.audioPlayer.channels[i]);

        // A later start, 4 GiB free, a granted pad attached: the roms folder is moved aside for
        // deletion, partial downloads go, finished ones stay, the user's choice is kept, and the
        // started manager holds a session for the pad.
        File files = app.getFilesDir();
        assertTrue(new File(files, "roms/sega").mkdirs());
        File online = new File(files, "online-roms");
        assertTrue(online.mkdirs());
        assertTrue(new File(online, "spyro.chd.part").createNewFile());
        assertTrue(new File(online, "galaga.zip").createNewFile());
        ShadowStatFs.registerStats(files, 1 << 21, 1 << 20, 1 << 20);
        usbPad();
        SegaApplication later = restart();
        assertTrue(((HashMap) later.inputDeviceManager.entries).containsKey("2064:58625:SN1#0"));
        assertFalse(new File(files, "roms").exists());
        assertFalse(new File(online, "spyro.chd.part").exists());
        assertTrue(new File(online, "galaga.zip").exists());
        assertFalse(prefs.getBoolean("keep_online_files", true));
        assertEquals(1, usbReceivers(later.inputDeviceManager.receiver, Context.RECEIVER_NOT_EXPORTED));
        prefs.edit().putBoolean("keep_online_files", true).commit();
        restart();
        assertTrue(prefs.getBoolean("keep_online_files", false));
        // Below 1 GiB the files are no longer kept.
        ShadowStatFs.registerStats(files, 1 << 21, 1 << 17, 1 << 17);
        restart();
        assertFalse(prefs.getBoolean("keep_online_files", true));
        // A fresh install with more than 3 GiB keeps them.
        prefs.edit().clear().commit();
        ShadowStatFs.registerStats(files, 1 << 21, 1 << 20, 1 << 20);
        restart();
        assertTrue(prefs.getBoolean("keep_online_files", false));
    }

    @Test
    public void menuSoundsPlayOnlyWhileSwitchedOn() throws IOException {
        waitFor(() -> app.audioPlayer.enabled);
        ShadowAudioTrack.addAudioDataListener(listener);
        RomListActivity a = startLibrary(Robolectric.buildActivity(RomListActivity.class), null);
        // The cold-start reveal, a move, a tab change.
        assertEquals(Arrays.asList(3), played());
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList(3, 1, 1), played());
        // Selecting MENU SOUNDS plays the select sound while still on, then turns them off.
        show(a, MenuSection.SETTINGS, 2);
        written.clear();
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList(2), played());
        assertEquals("OFF", ((library.RomEntry) a.menuItems.get(2)).value);
        // Off: moving, changing tabs and selecting play nothing.
        written.clear();
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_ENTER);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList(), played());
        // Back on MENU SOUNDS, turning them on plays the select sound.
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList(2), played());
        // Leaving the app plays the exit sound.
        show(a, MenuSection.EXIT, 0);
        written.clear();
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList(0), played());
    }

    @Test
    public void calibrationStepsAndThePauseMenuPlayTheirSounds() throws IOException {
        waitFor(() -> app.audioPlayer.enabled);
        ShadowAudioTrack.addAudioDataListener(listener);
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Game Pad").setDescriptor("pad-7")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setEnabled(true).build();
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class,
                new Intent(app, CalibrationActivity.class).putExtra("player", 0)).setup().get();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, pad.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
            shadowOf(event).setDevice(pad);
            calibration.dispatchKeyEvent(event);
        }
        assertEquals(Arrays.asList(5), played());
        written.clear();
        // The pause menu, after its one-second guard: a move, then SAVE GAME.
        PauseMenuActivity menu = Robolectric.buildActivity(PauseMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Arrays.asList(1, 2), played());
    }

    @Test
    public void soundsPlayOnlyOnceLoadedAndOnlyFromWavData() throws IOException {
        // What is not WAV data (a ROM) or is missing loads as 0.
        assertEquals(0, SoundPlayer.load(app.getAssets(), "nes/mario.nes"));
        assertEquals(0, SoundPlayer.load(app.getAssets(), "sfx/missing.wav"));
        ShadowAudioTrack.addAudioDataListener(listener);
        // A sound asked for before the preload has run is skipped.
        SoundPlayer player = new SoundPlayer(app);
        player.playSound(4);
        assertEquals(Arrays.asList(), played());
        new androidx.activity.DeferredTask(14, player).run();
        int[] channels = player.channels.clone();
        player.playSound(4);
        player.playSound(SoundPlayer.SFX.length);
        assertEquals(Arrays.asList(4), played());
        // A second preload keeps the loaded channels.
        new androidx.activity.DeferredTask(14, player).run();
        assertTrue(Arrays.equals(channels, player.channels));
    }

    @Test
    public void attachingAPadWhileClosedOpensTheLibraryWithItsIcon() {
        usbPad();
        // Android also makes the pad an input device.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Acme Retro Gamepad").setDescriptor("pad-7")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setVendorId(0x0810).setProductId(0xe501)
                .setEnabled(true).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, UsbStartupActivity.class);
        ActivityController<UsbStartupActivity> startup = Robolectric.buildActivity(UsbStartupActivity.class, attached).setup();
        shadowOf(Looper.getMainLooper()).idle();
        UsbStartupActivity s = startup.get();
        // The application's manager now holds a session for the pad.
        assertTrue(((HashMap) app.inputDeviceManager.entries).containsKey("2064:58625:SN1#0"));
        assertTrue(s.isFinishing());
        assertEquals(0, shadowOf(s).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, shadowOf(s).getPendingTransitionExitAnimationResourceId());
        Intent library = shadowOf(s).getNextStartedActivity();
        assertEquals(RomListActivity.class.getName(), library.getComponent().getClassName());
        assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        RomListActivity a = startLibrary(Robolectric.buildActivity(RomListActivity.class, library), null);
        assertEquals("1 gamepads, 0 keyboards, 0 remotes, 0 other HID devices", a.gamepadLabelView.getContentDescription().toString());
    }

    /** A new process start of the application on the same data, until its sounds are loaded. */
    private SegaApplication restart() {
        SegaApplication next = new SegaApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        waitFor(() -> next.audioPlayer.enabled);
        return next;
    }

    private int usbReceivers(Object receiver, int flags) {
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == receiver && w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    && w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED) && (w.flags & flags) == flags) count++;
        }
        return count;
    }

    /** The SoundPlayer.SFX index of each sound written to an AudioTrack. */
    private List<Integer> played() throws IOException {
        List<Integer> indexes = new ArrayList<>();
        for (byte[] data : written) {
            for (int i = 0; i < SoundPlayer.SFX.length; i++) {
                if (Arrays.equals(data, pcm(SoundPlayer.SFX[i]))) indexes.add(i);
            }
        }
        return indexes;
    }

    /** The sample data of a canonical 44-byte-header WAV asset. */
    private byte[] pcm(String asset) throws IOException {
        try (InputStream in = app.getAssets().open(asset)) {
            byte[] wav = in.readAllBytes();
            return Arrays.copyOfRange(wav, 44, wav.length);
        }
    }

    /** A USB HID pad, already granted, as Android grants it when the app is chosen for it. */
    private void usbPad() {
        UsbEndpoint in = new UsbEndpoint(0x81, 3, 8, 10);
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {in});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0x80, 50);
        config.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/005", 0x0810, 0xe501, 0, 0, 0,
                "Acme", "Retro Gamepad", "1.0", new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }
}
