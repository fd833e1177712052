/*
 * Drives the controller input path under Robolectric. Fake USB HID pads and Android input devices
 * are registered with the shadow UsbManager and InputManager. Raw reports are then pushed straight
 * into a session's transport callback, and the hardware test, pause menu and library screens are
 * checked for what they show and do. Sessions live in the application's InputDeviceManager, keyed
 * by the pad's vendor id, product id and serial. Each helper that posts work ends by idling the
 * main looper, so handlers have run before the asserts. Player profiles are written to shared
 * preferences before a screen is built.
 */
package net.pelrodex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.pelrodex.arcade.TestHost.show;
import static net.pelrodex.arcade.TestHost.startLibrary;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import android.content.Intent;

import app.input.MenuSection;
import library.RomEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.arcade.callbacks.InputDeviceManager;
import app.input.DeviceSession;

/** The controller input pipeline: USB HID sessions, saved profiles in play, the hardware test. */
@RunWith(RobolectricTestRunner.class)
public class InputPipelineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager holds the USB device list that usbPad, the permission test and
     * the attach test add to and remove from.
     */
    private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** A USB HID pad: one HID interface with an interrupt IN endpoint of 8 bytes. */
    private UsbDevice usbPad(String product, int vendor, int productId, String serial, boolean permission) {
        // By the USB standard, address 0x81 has the IN direction bit set and attribute 3 is an
        // interrupt transfer; 8 is the maximum packet size.
        UsbEndpoint in = new UsbEndpoint(0x81, 3, 8, 10);
        // Interface class 3 is the USB HID class, so the pad is taken for a HID device.
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {in});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0x80, 50);
        config.setInterfaces(new Parcelable[] {hid});
        // The path ends in vendor % 10: 0x0810 is 2064, so the path is /dev/bus/usb/001/004. The
        // serial reaches the device both through the builder and through the reader stub below.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendor % 10), vendor, productId, 0, 0, 0,
                "Acme", product, "1.0", new UsbConfiguration[] {config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // The permission flag decides whether the shadow reports permission for this device; false
        // lets the library's permission request run.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * Registers the device with the shadow InputManager. The descriptor "desc-<id>" is what saved
     * profiles reference, as "input:desc-5".
     */
    private static InputDevice inputDevice(int id, String name, int sources, boolean hat) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setDescriptor("desc-" + id)
                .setSources(sources).setVendorId(0x1111).setProductId(0x2222).setEnabled(true)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        if (hat) {
            // The hat axes span -1 to 1, the values hatMotion sends for each direction.
            builder.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
            builder.addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        return device;
    }

    private static KeyEvent key(int action, int code, InputDevice device) {
        long now = SystemClock.uptimeMillis();
        // The event carries device id, scan code 37 and source SOURCE_GAMEPAD; the hardware test
        // shows 37 as its scan code.
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, device.getId(), 37, 0, InputDevice.SOURCE_GAMEPAD);
        // The host's part: the event's device as InputManager resolves it.
        shadowOf(event).setDevice(device);
        return event;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(HardwareTestActivity a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.deviceList.getChildCount(); i++) {
            TextView row = (TextView) a.deviceList.getChildAt(i);
            // A row with a background set is the one highlighted; the " *" suffix lets the asserts
            // compare highlight and text together.
            rows.add(row.getText() + (row.getBackground() != null ? " *" : ""));
        }
        return rows;
    }

    /** Where UsbHidManager's reader hands a report to the session's callback. */
    private static void report(String deviceKey, int... bytes) {
        InputDeviceManager manager = ((SegaApplication) RuntimeEnvironment.getApplication()).inputDeviceManager;
        // The entries map is keyed by the device key string, the same form as PAD_KEY.
        DeviceSession session = (DeviceSession) ((HashMap) manager.entries).get(deviceKey);
        byte[] report = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            report[i] = (byte) bytes[i];
        // Calls the callback on the main thread in place of the reader thread; the idle that
        // follows runs whatever the callback posts.
        session.transport.callback.storeState(session.transport, report, SystemClock.uptimeMillis());
        idle();
    }

    @Test
    public void hardwareTestListsDevicesKeysAndRawReports() {
        InputDevice pad = inputDevice(5, "Test Gamepad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
        inputDevice(-1, "Virtual Keys", InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, false);
        usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", true);
        ActivityController<HardwareTestActivity> controller = Robolectric.buildActivity(HardwareTestActivity.class).setup();
        HardwareTestActivity a = controller.get();
        idle();
        // The HID pad is listed first, then the API device 5, then the device with id -1, which is
        // labelled VIRT.
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));

        // A key shows its name, codes and the device, and marks that device while held.
        KeyEvent down = key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, pad);
        assertTrue(a.dispatchKeyEvent(down));
        assertEquals("LEFT BUMPER (L1)", a.keyNameText.getText().toString());
        // 102 is the value of KeyEvent.KEYCODE_BUTTON_L1.
        assertEquals("BUTTON CODE\n102", a.buttonCodeView.getText().toString());
        assertEquals("SCAN CODE\n37", a.scanCodeView.getText().toString());
        // SOURCE 0x401 is SOURCE_GAMEPAD, the source key() puts on the event, not the device's
        // GAMEPAD|JOYSTICK set. VID and PID print 0x1111 and 0x2222 in hex.
        assertEquals("Test Gamepad [API]  ·  INPUT ID 5\nVID 1111  ·  PID 2222  ·  SOURCE 0x401  ·  desc-5", a.statusText.getText().toString());
        assertTrue(a.eventDetailText.getText().toString().contains("ACTION          DOWN (0)"));
        assertTrue(a.eventDetailText.getText().toString().contains("NAME            Test Gamepad"));
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API] *", "Virtual Keys [VIRT]"), rows(a));
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1, pad));
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));

        // The pad's live raw report; it is marked while it differs from its first (idle) report.
        String key = "2064:58625:SN1#0";
        // The key is 0x0810 = 2064 and 0xe501 = 58625 in decimal, then the serial SN1 and "#0".
        // This first report becomes the idle baseline, so the row stays unmarked.
        report(key, 0x01, 0x80, 0x00);
        assertEquals("RAW REPORT · Acme Retro Gamepad [HID] · 01 80 00", a.rawReportText.getText().toString());
        report(key, 0x01, 0x80, 0x04);
        assertEquals("RAW REPORT · Acme Retro Gamepad [HID] · 01 80 04", a.rawReportText.getText().toString());
        assertEquals(List.of("Acme Retro Gamepad [HID] *", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));
        // Matching the baseline again clears the mark.
        report(key, 0x01, 0x80, 0x00);
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));

        // BACK closes the screen, which stops listening to the sessions.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        // The session still takes the report after the screen is destroyed, but the text keeps the
        // last report shown, 01 80 00.
        report(key, 0x01, 0x80, 0x04);
        assertEquals("RAW REPORT · Acme Retro Gamepad [HID] · 01 80 00", a.rawReportText.getText().toString());
    }

    /**
     * The session key of the pad from usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", ...).
     */
    private static final String PAD_KEY = "2064:58625:SN1#0";

    /** Player 0 plays on the USB pad's raw reports, player 1 on gamepad 5's keys and hat. */
    private void saveProfiles() {
        // The three arrays pair up by index: buttons[i] is bound to raw[i] for player 0 and
        // keys[i] for player 1.
        String[] buttons = {"UP", "DOWN", "LEFT", "RIGHT", "A", "B", "C", "D", "START", "SELECT", "MENU"};
        // Read alongside the reports sent below, the second field is the report byte index and the
        // third the bit mask: DOWN is byte 2 mask 2, MENU is byte 3 mask 64.
        String[] raw = {"RB:2:1:1", "RB:2:2:1", "RB:2:4:1", "RB:2:8:1", "RB:3:1:1", "RB:3:2:1", "RB:3:4:1", "RB:3:8:1",
                "RB:3:16:1", "RB:3:32:1", "RB:3:64:1"};
        // Android key codes: 19 to 22 are D-pad up, down, left and right, 102 is BUTTON_L1 (player
        // 1's MENU), 108 is START and 109 is SELECT.
        String[] keys = {"K:19", "K:20", "K:21", "K:22", "K:103", "K:97", "K:99", "K:100", "K:108", "K:109", "K:102"};
        // player.N.usb_device binds a player to a device key: the USB pad by its session key, the
        // input device as "input:" plus its descriptor.
        android.content.SharedPreferences.Editor profiles = context.getSharedPreferences("player_profiles_v1", 0).edit()
                .putBoolean("player.0.configured", true).putString("player.0.usb_device", PAD_KEY)
                .putBoolean("player.1.configured", true).putString("player.1.usb_device", "input:desc-5");
        for (int i = 0; i < buttons.length; i++)
            profiles.putString("player.0." + buttons[i], raw[i]).putString("player.1." + buttons[i], keys[i]);
        // commit writes synchronously, so the profiles are on disk before any screen is built.
        profiles.commit();
        // The same player-to-device bindings also go into the assignments file.
        context.getSharedPreferences("usb_controller_assignments_v1", 0).edit()
                .putString("player.0", PAD_KEY).putString("player.1", "input:desc-5").commit();
    }

    @Test
    public void savedProfileDrivesPlay() {
        InputDevice pad = inputDevice(5, "Test Gamepad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
        usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", true);
        saveProfiles();
        ActivityController<PauseMenuActivity> controller = Robolectric.buildActivity(PauseMenuActivity.class).setup();
        PauseMenuActivity a = controller.get();
        idle();
        // Player 0's raw reports: DOWN (byte 2 bit 2) moves once per press.
        report(PAD_KEY, 0, 0, 2, 0);
        assertEquals(1, a.selectedIndex);
        // The all-zero report releases DOWN, so the next report counts as a fresh press.
        report(PAD_KEY, 0, 0, 0, 0);
        report(PAD_KEY, 0, 0, 2, 0);
        assertEquals(3, a.selectedIndex);
        report(PAD_KEY, 0, 0, 0, 0);
        // Player 1's hat acts as its bound D-pad keys.
        a.dispatchGenericMotionEvent(TestHost.hatMotion(pad, 0, -1));
        assertEquals(1, a.selectedIndex);
        a.dispatchGenericMotionEvent(TestHost.hatMotion(pad, 0, 0));
        // Player 1 holds MENU (L1); the pad going releases it, which arms the resume.
        SystemClock.sleep(1000);
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, pad)));
        assertFalse(a.resumeRequested);
        // Removing the device from the shadow alone calls no listener; the next line stands in for
        // that.
        shadowOf((InputManager) context.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(5);
        // InputManager's part: it tells its listeners the device is gone.
        a.controllerInput.onInputDeviceRemoved(5);
        assertTrue(a.resumeRequested);
        // Player 0's MENU then resumes the game.
        report(PAD_KEY, 0, 0, 0, 64);
        assertTrue(a.isFinishing());
    }

    private void permissionReply(UsbDevice device, boolean granted) {
        // The reply is sent only to this app's package and carries the device and the grant flag,
        // as the library's receiver reads them.
        context.sendBroadcast(new Intent("net.pelrodex.arcade.USB_LIBRARY_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Broadcasts are handed on one after another: the reply may wait behind an earlier one.
        TestHost.idle(1000);
    }

    @Test
    public void savedProfilesNameTheirDevicesAndMoveTheLibrary() {
        inputDevice(5, "Test Gamepad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
        usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", true);
        saveProfiles();
        RomListActivity a = startLibrary(Robolectric.buildActivity(RomListActivity.class), null);
        show(a, MenuSection.CONTROLLERS, 0);
        // Player 1's row names the USB pad and Player 2's row names input device 5, both resolved
        // from the saved bindings.
        assertEquals("ACME RETRO GAMEPAD [HID] · USB ID 0", ((RomEntry) a.menuItems.get(0)).value);
        assertEquals("TEST GAMEPAD [API] · INPUT ID 5", ((RomEntry) a.menuItems.get(1)).value);
        // Player 0's raw reports: DOWN (byte 2 bit 2) moves the selection.
        report(PAD_KEY, 0, 0, 2, 0);
        // The device with a key held is shown as the one in use.
        TestHost.idle(100);
        assertEquals("Acme Retro Gamepad", a.activeDeviceView.getText().toString());
        report(PAD_KEY, 0, 0, 0, 0);
        assertEquals(1, a.selectedItemIndex);
    }

    @Test
    public void refreshDevicesAsksUsbPermissionForAPad() {
        UsbDevice pad = usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", false);
        RomListActivity a = startLibrary(Robolectric.buildActivity(RomListActivity.class), null);
        // A USB pad that Android makes no input device of shows as a gamepad.
        assertEquals("1 gamepads, 0 keyboards, 0 remotes, 0 other HID devices", a.gamepadLabelView.getContentDescription().toString());
        // The library asks for the pad at once; a refusal is remembered and not asked again.
        assertEquals(pad.getDeviceId(), a.pendingPermissionDeviceId);
        permissionReply(pad, false);
        assertEquals(-1, a.pendingPermissionDeviceId);
        assertTrue(a.deniedUsbDevices.contains(pad.getDeviceId()));
        // REFRESH DEVICES rescans and asks again.
        show(a, MenuSection.CONTROLLERS, 2);
        assertEquals("REFRESH DEVICES", ((RomEntry) a.menuItems.get(a.selectedItemIndex)).title);
        // ENTER on REFRESH DEVICES clears deniedUsbDevices before the rescan, so the pad is asked
        // about again.
        TestHost.key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(pad.getDeviceId(), a.pendingPermissionDeviceId);
        assertTrue(a.deniedUsbDevices.isEmpty());
        // Granted: the application's manager opens a session for the pad.
        shadowOf(usb).addOrUpdateUsbDevice(pad, true);
        permissionReply(pad, true);
        assertEquals(-1, a.pendingPermissionDeviceId);
        assertTrue(((HashMap) ((SegaApplication) context).inputDeviceManager.entries).containsKey(PAD_KEY));
    }

    private HashMap sessions() {
        return (HashMap) ((SegaApplication) context).inputDeviceManager.entries;
    }

    @Test
    public void usbAttachAndDetachRefreshTheSessions() {
        // No pad is registered yet, so no session exists.
        assertTrue(sessions().isEmpty());
        UsbDevice pad = usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", true);
        // The attach broadcast makes the manager refresh its sessions, which opens one for the
        // pad.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, pad));
        idle();
        DeviceSession session = (DeviceSession) sessions().get(PAD_KEY);
        assertTrue(session.running);
        assertTrue(session.transport.connection != null);
        // Sets the session's report to {1, 2}; the final assert checks that byte 1 is still 2.
        report(PAD_KEY, 1, 2);
        // Detached: the session is closed, and a report its reader still hands over is dropped.
        shadowOf(usb).removeUsbDevice(pad);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pad));
        idle();
        assertTrue(sessions().isEmpty());
        assertEquals(null, session.transport.connection);
        // Hands a report to the session after it is closed; session.report keeps byte 1 at 2, so
        // the report was dropped.
        session.transport.callback.storeState(session.transport, new byte[] {3, 4}, SystemClock.uptimeMillis());
        assertEquals(2, session.report[1]);
    }

    @Test
    public void aFailedSessionIsReopenedOnTheNextRefresh() {
        // A HID pad whose only endpoint is an OUT one cannot be read.
        UsbEndpoint out = new UsbEndpoint(0x01, 3, 8, 10);
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {out});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0x80, 50);
        config.setInterfaces(new Parcelable[] {hid});
        // The builder's serial is null, but the reader stub answers SN1, so the session key still
        // ends in SN1 and matches PAD_KEY.
        UsbDevice pad = new UsbDevice.Builder("/dev/bus/usb/001/009", 0x0810, 0xe501, 0, 0, 0, "Acme", "Retro Gamepad", "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(pad, true);
        InputDeviceManager manager = ((SegaApplication) context).inputDeviceManager;
        // The refresh puts a session in the map even though it cannot run: running is false.
        manager.refreshDevices();
        idle();
        DeviceSession failed = (DeviceSession) sessions().get(PAD_KEY);
        assertFalse(failed.running);
        // A stopped session is replaced; a running one is kept.
        manager.refreshDevices();
        idle();
        assertTrue(sessions().get(PAD_KEY) != failed);
        // Adds a readable pad with the same vendor, product and serial, so it maps to the same
        // key.
        usbPad("Retro Gamepad", 0x0810, 0xe501, "SN1", true);
        manager.refreshDevices();
        idle();
        DeviceSession running = (DeviceSession) sessions().get(PAD_KEY);
        assertTrue(running.running);
        // A further refresh keeps the running session as the same instance.
        manager.refreshDevices();
        idle();
        assertTrue(sessions().get(PAD_KEY) == running);
    }
}
