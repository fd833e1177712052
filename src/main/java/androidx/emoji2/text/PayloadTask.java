/*
 * Runs one deferred step chosen by kind, with owner, subject and payload cast to what that kind
 * expects. Kind 2 compares a HID report with the first report seen from the same device to decide
 * active or idle, then prints the bytes as hex in the activity's text view. Kind 3 starts a game
 * for result and rolls back the launch state if starting throws. Every other kind, kind 1
 * included, shuts down the ExecutorService held in payload.
 */
package androidx.emoji2.text;

import android.content.Intent;
import android.graphics.Color;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import app.input.EventDispatcher;
import app.input.InputDeviceInfo;
import net.pelrodex.arcade.HardwareTestActivity;
import net.pelrodex.arcade.RomListActivity;

/**
 * Kind 0: EmojiCompat's loader run (stand-in: it loads nothing and releases its executor).
 * Kind 2: shows a USB HID report in HardwareTestActivity (owner = its EventDispatcher,
 * subject = the device, payload = the report). Kind 3: starts the game intent once the launch fade
 * ends (owner = RomListActivity, subject = the fade view, payload = the intent).
 */
public final class PayloadTask implements Runnable {
    public final Object owner;
    public final Object subject;
    public final Object payload;
    public final int kind;

    public PayloadTask(Object owner, Object subject, Object payload, int kind) {
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                HardwareTestActivity activity = (HardwareTestActivity) ((EventDispatcher) owner).target;
                InputDeviceInfo device = (InputDeviceInfo) subject;
                byte[] report = (byte[]) payload;
                // Returns silently until the text view exists, and on a missing device or report,
                // so no idle state is recorded from such a call.
                if (activity.rawReportText == null || device == null || report == null)
                    return;
                // The first report of a device is its idle state; the device is marked active
                // while its report differs from that.
                byte[] idle = (byte[]) activity.deviceMap.get(device.deviceKey);
                // Traced example: the first report 00 00 finds no idle state, so it is stored and
                // active is false. A later 01 00 differs from it, so the key is added to
                // seenDescriptors. Another 00 00 matches again and removes the key.
                boolean active = idle != null && !Arrays.equals(idle, report);
                // A clone is stored, so if the caller reuses the report array later, the stored
                // idle state does not change.
                if (idle == null)
                    activity.deviceMap.put(device.deviceKey, report.clone());
                if (active)
                    activity.seenDescriptors.add(device.deviceKey);
                else
                    activity.seenDescriptors.remove(device.deviceKey);
                StringBuilder hex = new StringBuilder();
                // Masking with 0xff prints bytes as unsigned, so byte -1 appears as " FF" and not
                // as a sign-extended value.
                for (byte value : report)
                    hex.append(String.format(Locale.ROOT, " %02X", value & 0xff));
                // A zero-length report prints " EMPTY" in place of the hex string.
                activity.rawReportText.setText("RAW REPORT · " + device.name + " [HID] ·" + (report.length == 0 ? " EMPTY" : hex.toString()));
                // White while active, otherwise the fixed idle colour.
                activity.rawReportText.setTextColor(active ? Color.WHITE : -4734248);
                activity.refreshDeviceList();
                return;
            }
            case 3: {
                RomListActivity activity = (RomListActivity) owner;
                try {
                    // 41 is the library's request code for games; the result's fade_library extra
                    // fades the library back in.
                    activity.startActivityForResult((Intent) payload, 41);
                    activity.overridePendingTransition(0, 0);
                } catch (RuntimeException ignored) {
                    // A failed start removes the fade and clears launchInProgress, so a later
                    // launch is not blocked.
                    activity.removeTransitionFade();
                    activity.launchInProgress = false;
                }
                return;
            }
            default:
                ((ExecutorService) payload).shutdown();
        }
    }
}
