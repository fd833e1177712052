/*
 * Feeds one controller report into the calibration activity, branching on the ordinal of its mode.
 * In state 0 it keeps each device's latest report and asks detectBinding to compare it with the
 * next one of equal length. A hit claims that device, stores the earlier report as lastState, sets
 * mode 3 and records the binding. In state 2 only the claimed device counts: its reports either
 * detect a new binding against lastState or, while locked, wait for the held input to change
 * before finishCalibration runs.
 */
package app.input;

import androidx.fragment.app.IntEnum;

import java.util.HashMap;

import net.pelrodex.arcade.CalibrationActivity;

/**
 * Handles one raw controller report during calibration. It does nothing unless the activity is
 * resumed and not finished and the device and data are non-empty.
 */
public final class CalibrationTask implements Runnable {
    public final EventDispatcher dispatcher;
    public final boolean isSecondSlot;
    public final byte[] data;
    public final InputDeviceInfo device;

    public CalibrationTask(EventDispatcher dispatcher, InputDeviceInfo device,
            boolean isSecondSlot, byte[] data) {
        this.dispatcher = dispatcher;
        this.device = device;
        this.isSecondSlot = isSecondSlot;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CalibrationActivity calibrationActivity = (CalibrationActivity) this.dispatcher.target;
        if (!calibrationActivity.resumed || calibrationActivity.finished) {
            return;
        }
        InputDeviceInfo controllerInfo = this.device;
        if (controllerInfo == null) {
            return;
        }
        byte[] report = this.data;
        if (report == null || report.length == 0) {
            return;
        }
        int state = IntEnum.ordinal(calibrationActivity.mode);
        // The other player's slot: 1 when playerIndex is 0, otherwise 0.
        int otherSlot = 0;
        String deviceKey = controllerInfo.deviceKey;
        if (state == 0) {
            // Waiting for a device: compare this report with the previous one from the same device.
            HashMap map = calibrationActivity.seenDevices;
            byte[] previous = (byte[]) map.get(deviceKey);
            // A first report, or one of another length, skips detection and only replaces the
            // stored copy.
            if (previous != null && previous.length == report.length) {
                InputCondition calibrationResult =
                        calibrationActivity.detectBinding(this.isSecondSlot, previous, report);
                // When no change is found the stored report is kept, so the next report is
                // compared with it too.
                if (calibrationResult == null) {
                    return;
                }
                if (calibrationActivity.playerIndex == 0) {
                    otherSlot = 1;
                }
                // Rejects the device if the other slot has bindings tied to this same device key;
                // mode stays unchanged, so detection continues.
                if (calibrationActivity.inputStore.loadBindings(otherSlot) != null && deviceKey.equals(calibrationActivity.playerSlotStore.loadFixed(otherSlot))) {
                    calibrationActivity.promptLabel.setText(calibrationActivity.describeSession(controllerInfo));
                    calibrationActivity.mainPrompt.setText("THAT CONTROLLER IS ALREADY IN USE");
                    return;
                }
                calibrationActivity.mode = 3;
                calibrationActivity.lastDeviceName = deviceKey;
                calibrationActivity.pendingRelease = this.isSecondSlot;
                // The baseline is the report from before the change, and pendingRelease keeps this
                // slot flag for later detections.
                calibrationActivity.lastState = previous.clone();
                calibrationActivity.connectedDevice = controllerInfo;
                calibrationActivity.deviceLabel = calibrationActivity.describeSession(controllerInfo);
                calibrationActivity.promptLabel.setText(calibrationActivity.deviceLabel);
                map.clear();
                calibrationActivity.lastBinding = calibrationResult;
                calibrationActivity.locked = true;
                calibrationActivity.recordBinding(calibrationResult);
                return;
            }
            map.put(deviceKey, report.clone());
            return;
        }
        // Any ordinal other than 0 or 2, or a report from another device, ends here.
        if (state != 2 || !deviceKey.equals(calibrationActivity.lastDeviceName) || calibrationActivity.finished || report.length == 0) {
            return;
        }
        byte[] baseline = calibrationActivity.lastState;
        if (baseline != null && baseline.length == report.length) {
            // Reports that still match the held binding are ignored; the first one that differs
            // clears the lock and the selection, then falls through to finishCalibration.
            if (calibrationActivity.locked) {
                InputCondition calibrationResult2 = calibrationActivity.lastBinding;
                if (calibrationResult2 != null && calibrationResult2.matches(report)) {
                    return;
                }
                calibrationActivity.locked = false;
                calibrationActivity.lastBinding = null;
                calibrationActivity.progressView.select(-1);
            } else {
                InputCondition detected = calibrationActivity.detectBinding(calibrationActivity.pendingRelease, baseline, report);
                if (detected == null) {
                    return;
                }
                calibrationActivity.lastBinding = detected;
                calibrationActivity.locked = true;
                calibrationActivity.recordBinding(detected);
                return;
            }
        } else {
            calibrationActivity.lastState = report.clone();
        }
        calibrationActivity.finishCalibration();
    }
}
