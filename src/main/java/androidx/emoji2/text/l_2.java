package androidx.emoji2.text;

import android.content.Intent;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import app.input.EventDispatcher;
import app.input.InputDeviceInfo;
import net.pelrodex.arcade.HardwareTestActivity;
import net.pelrodex.arcade.RomListActivity;

/**
 * Kind 0: EmojiCompat's loader run (stand-in: it loads nothing and releases its executor).
 * Kind 2: shows a USB HID report in HardwareTestActivity (a = its EventDispatcher, b = the device,
 * c = the report). Kind 3: starts the game intent once the launch fade ends (a = RomListActivity,
 * b = the fade view, c = the intent).
 */
public final class l_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public l_2(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                HardwareTestActivity activity = (HardwareTestActivity) ((EventDispatcher) a).target;
                InputDeviceInfo device = (InputDeviceInfo) b;
                byte[] report = (byte[]) c;
                if (activity.rawReportText == null || device == null || report == null)
                    return;
                // The first report of a device is its idle state; the device is marked active
                // while its report differs from that.
                byte[] idle = (byte[]) activity.deviceMap.get(device.deviceKey);
                boolean active = idle != null && !Arrays.equals(idle, report);
                if (idle == null)
                    activity.deviceMap.put(device.deviceKey, report.clone());
                if (active)
                    activity.seenDescriptors.add(device.deviceKey);
                else
                    activity.seenDescriptors.remove(device.deviceKey);
                StringBuilder hex = new StringBuilder();
                for (byte value : report)
                    hex.append(String.format(Locale.ROOT, " %02X", value & 0xff));
                activity.rawReportText.setText("RAW REPORT · " + device.name + " [HID] ·" + (report.length == 0 ? " EMPTY" : hex.toString()));
                activity.rawReportText.setTextColor(active ? -1 : -4734248);
                activity.refreshDeviceList();
                return;
            }
            case 3: {
                RomListActivity activity = (RomListActivity) a;
                try {
                    // 41 is the library's request code for games; the result's fade_library extra
                    // fades the library back in.
                    activity.startActivityForResult((Intent) c, 41);
                    activity.overridePendingTransition(0, 0);
                } catch (RuntimeException ignored) {
                    activity.removeTransitionFade();
                    activity.launchInProgress = false;
                }
                return;
            }
            default:
                ((ExecutorService) c).shutdown();
        }
    }
}
