package net.pelrodex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.widget.LinearLayout;
import android.widget.TextView;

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
    private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** A USB HID pad: one HID interface with an interrupt IN endpoint of 8 bytes. */
    private UsbDevice usbPad(String product, int vendor, int productId, String serial, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, 3, 8, 10);
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {in});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0x80, 50);
        config.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendor % 10), vendor, productId, 0, 0, 0,
                "Acme", product, "1.0", new UsbConfiguration[] {config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static InputDevice inputDevice(int id, String name, int sources, boolean hat) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setDescriptor("desc-" + id)
                .setSources(sources).setVendorId(0x1111).setProductId(0x2222).setEnabled(true)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        if (hat) {
            builder.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
            builder.addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        return device;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(HardwareTestActivity a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.deviceList.getChildCount(); i++) {
            TextView row = (TextView) a.deviceList.getChildAt(i);
            rows.add(row.getText() + (row.getBackground() != null ? " *" : ""));
        }
        return rows;
    }

    /** Where UsbHidManager's reader hands a report to the session's callback. */
    private static void report(String deviceKey, int... bytes) {
        InputDeviceManager manager = ((SegaApplication) RuntimeEnvironment.getApplication()).inputDeviceManager;
        DeviceSession session = (DeviceSession) ((HashMap) manager.entries).get(deviceKey);
        byte[] report = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            report[i] = (byte) bytes[i];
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
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));

        // A key shows its name, codes and the device, and marks that device while held.
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, 0, 0, 5, 37, 0, InputDevice.SOURCE_GAMEPAD);
        assertTrue(a.dispatchKeyEvent(down));
        assertEquals("LEFT BUMPER (L1)", a.keyNameText.getText().toString());
        assertEquals("BUTTON CODE\n102", a.buttonCodeView.getText().toString());
        assertEquals("SCAN CODE\n37", a.scanCodeView.getText().toString());
        assertEquals("Test Gamepad [API]  ·  INPUT ID 5\nVID 1111  ·  PID 2222  ·  SOURCE 0x401  ·  desc-5", a.statusText.getText().toString());
        assertTrue(a.eventDetailText.getText().toString().contains("ACTION          DOWN (0)"));
        assertTrue(a.eventDetailText.getText().toString().contains("NAME            Test Gamepad"));
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API] *", "Virtual Keys [VIRT]"), rows(a));
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));

        // The pad's live raw report; it is marked while it differs from its first (idle) report.
        String key = "2064:58625:SN1#0";
        report(key, 0x01, 0x80, 0x00);
        assertEquals("RAW REPORT · Acme Retro Gamepad [HID] · 01 80 00", a.rawReportText.getText().toString());
        report(key, 0x01, 0x80, 0x04);
        assertEquals("RAW REPORT · Acme Retro Gamepad [HID] · 01 80 04", a.rawReportText.getText().toString());
        assertEquals(List.of("Acme Retro Gamepad [HID] *", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));
        report(key, 0x01, 0x80, 0x00);
        assertEquals(List.of("Acme Retro Gamepad [HID]", "Test Gamepad [API]", "Virtual Keys [VIRT]"), rows(a));

        // BACK closes the screen, which stops listening to the sessions.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        report(key, 0x01, 0x80, 0x04);
        assertEquals("RAW REPORT · Acme Retro Gamepad [HID] · 01 80 00", a.rawReportText.getText().toString());
    }
}
