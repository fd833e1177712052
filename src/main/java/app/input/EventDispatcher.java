/*
 * Routes input-update and refresh events to one of four targets chosen by kind, posting work to
 * that target's UI thread or handler. Kind 0 posts a calibration task and kind 2 posts a click
 * task to the matching activity. Kind 1 compares axis-bound button states for each matching player
 * slot and posts state changes, and any other kind posts to a hardware test activity. The target
 * must be the class each kind casts to, or the cast throws.
 */
package app.input;

import app.arcade.callbacks.ClickRunnable;
import net.pelrodex.arcade.CalibrationActivity;
import net.pelrodex.arcade.FineTuningActivity;
import net.pelrodex.arcade.HardwareTestActivity;

import java.util.EnumMap;
import java.util.EnumSet;

public final class EventDispatcher {
    public final int kind;
    /**
     * Its runtime class must match kind: 0 and 2 are activities, 1 is a PlayerInputHandler, and
     * any other value is a hardware test activity.
     */
    public final Object target;

    public EventDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only the default kind does anything; kinds 0 to 2 return without posting.
     */
    public final void postRefresh() {
        switch (kind) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                androidx.activity.DeferredTask task = new androidx.activity.DeferredTask(8, this);
                ((HardwareTestActivity) target).runOnUiThread(task);
                return;
        }
    }

    public final void dispatchUpdate(InputDeviceInfo device, boolean isVirtual, byte[] pressed, long timestamp) {
        switch (kind) {
            case 0:
                CalibrationTask calibrationTask = new CalibrationTask(this, device, isVirtual, pressed);
                ((CalibrationActivity) target).runOnUiThread(calibrationTask);
                return;
            case 1:
                // The generation is read once, before the slots are scanned; a slot is skipped if
                // the handler's generation differs from it by the time that slot is reached.
                int currentGeneration = ((PlayerInputHandler) target).generation;
                PlayerInputHandler handler = (PlayerInputHandler) target;
                for (DeviceSlot slot : handler.devices.values()) {
                    // A slot is matched by its label equal to the device key, so device must be
                    // non-null here.
                    if (slot.label.equals(device.deviceKey)) {
                        int playerSlot = slot.index;
                        PlayerBindings bindings = slot.source;
                        EnumMap<PadButton, Boolean> previous = slot.valuesByButton;
                        if (currentGeneration != handler.generation) {
                            continue;
                        }

                        EnumSet<PadButton> pressedButtons = EnumSet.noneOf(PadButton.class);
                        // Only buttons bound to an axis are evaluated; other bindings are neither
                        // compared nor stored.
                        for (PadButton button : PadButton.copyButtons()) {
                            InputCondition binding = bindings.getBinding(button);
                            if (binding != null && binding.isAxis() && bindings.isPressed(button, pressed)) {
                                pressedButtons.add(button);
                            }
                        }

                        for (PadButton button : PadButton.copyButtons()) {
                            InputCondition binding = bindings.getBinding(button);
                            if (binding == null || !binding.isAxis()) {
                                continue;
                            }
                            // On the first axis button whose state differs from the stored one,
                            // the stored state of every axis button is rewritten. At most one
                            // StateUpdateTask is posted per slot per update.
                            if (Boolean.TRUE.equals(previous.get(button)) != pressedButtons.contains(button)) {
                                for (PadButton button2 : PadButton.copyButtons()) {
                                    InputCondition binding2 = bindings.getBinding(button2);
                                    if (binding2 != null && binding2.isAxis()) {
                                        previous.put(button2, pressedButtons.contains(button2));
                                    }
                                }

                                // The task carries the generation read at the start, so the
                                // handler can tell the update came from an earlier generation.
                                StateUpdateTask task = new StateUpdateTask(handler, currentGeneration, bindings, playerSlot, pressedButtons, timestamp);
                                handler.handler.post(task);
                                break;
                            }
                        }
                    }
                }
                return;
            case 2: {
                FineTuningActivity activity = (FineTuningActivity) target;
                // Updates are dropped while the activity is paused, before calibration, or when
                // either argument is null.
                if (!activity.resumed || !activity.calibrated || device == null || pressed == null) {
                    return;
                }

                String deviceKey = activity.deviceName;
                // Only the device the activity is tuning, whose key is stored in deviceName, gets
                // through.
                if (device.deviceKey.equals(deviceKey)) {
                    activity.runOnUiThread(new ClickRunnable(this, 2, pressed));
                }
                return;
            }
            default: {
                androidx.emoji2.text.PayloadTask payloadTask =
                        new androidx.emoji2.text.PayloadTask(this, device, pressed, 2);
                ((HardwareTestActivity) target).runOnUiThread(payloadTask);
                return;
            }
        }
    }

    private final void resetSlot() {
    }

    private final void reserveSlot() {
    }

    private final void releaseSlot() {
    }
}
