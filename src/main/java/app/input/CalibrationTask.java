package app.input;

import androidx.fragment.app.IntEnum;

import java.util.HashMap;

import net.pelrodex.arcade.CalibrationActivity;

/**
 * Handles one raw controller report during calibration. It does nothing unless the activity is
 * resumed and not finished and the sample and data are non-empty.
 */
public final class CalibrationTask implements Runnable {
    public final EventDispatcher holder;
    public final boolean isSecondSlot;
    public final byte[] data;
    public final InputDeviceInfo sample;

    public CalibrationTask(EventDispatcher activityHolder, InputDeviceInfo controllerInfo, boolean z, byte[] bArr) {
        this.holder = activityHolder;
        this.sample = controllerInfo;
        this.isSecondSlot = z;
        this.data = bArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CalibrationActivity calibrationActivity = (CalibrationActivity) this.holder.target;
        if (!calibrationActivity.resumed || calibrationActivity.finished) {
            return;
        }
        InputDeviceInfo controllerInfo = this.sample;
        if (controllerInfo == null) {
            return;
        }
        byte[] bArr = this.data;
        if (bArr == null || bArr.length == 0) {
            return;
        }
        // Only state 0 and state 2 act here. Every other state returns.
        int state = IntEnum.ordinal(calibrationActivity.mode);
        int otherSlot = 0;
        String str = controllerInfo.deviceKey;
        if (state == 0) {
            // Waiting for a device: compare this report with the previous one from the same device.
            HashMap map = calibrationActivity.seenDevices;
            byte[] bArr2 = (byte[]) map.get(str);
            // A first report from a device, or one of a different length, only becomes that
            // device's new baseline.
            if (bArr2 != null && bArr2.length == bArr.length) {
                boolean z = this.isSecondSlot;
                InputCondition calibrationResult = calibrationActivity.detectBinding(z, bArr2, bArr);
                if (calibrationResult == null) {
                    return;
                }
                // otherSlot is the slot not being calibrated: 1 when slot is 0, otherwise 0.
                if (calibrationActivity.playerIndex == 0) {
                    otherSlot = 1;
                }
                // One device cannot be bound to both slots.
                if (calibrationActivity.inputStore.loadBindings(otherSlot) != null && str.equals(calibrationActivity.prefsHelper.loadFixed(otherSlot))) {
                    calibrationActivity.promptLabel.setText(calibrationActivity.describeSession(controllerInfo));
                    calibrationActivity.mainPrompt.setText("THAT CONTROLLER IS ALREADY IN USE");
                    return;
                }
                // This locks onto the device: it keeps the earlier report as the baseline, drops
                // every other device's baseline and records the first binding.
                calibrationActivity.mode = 3;
                calibrationActivity.lastDeviceName = str;
                calibrationActivity.pendingRelease = z;
                calibrationActivity.lastState = (byte[]) bArr2.clone();
                calibrationActivity.connectedDevice = controllerInfo;
                calibrationActivity.deviceLabel = calibrationActivity.describeSession(controllerInfo);
                calibrationActivity.promptLabel.setText(calibrationActivity.deviceLabel);
                map.clear();
                calibrationActivity.lastBinding = calibrationResult;
                calibrationActivity.locked = true;
                calibrationActivity.recordBinding(calibrationResult);
                return;
            }
            // A copy is stored, so the map never shares the caller's array.
            map.put(str, (byte[]) bArr.clone());
            return;
        }
        // After locking on, only reports from the locked device are used.
        if (state != 2 || !str.equals(calibrationActivity.lastDeviceName) || calibrationActivity.finished || bArr.length == 0) {
            return;
        }
        byte[] bArr3 = calibrationActivity.lastState;
        if (bArr3 != null && bArr3.length == bArr.length) {
            // While locked, repeats of the same binding are ignored. Any other input unlocks it,
            // resets the progress step, and falls through to finishCalibration.
            if (calibrationActivity.locked) {
                InputCondition calibrationResult2 = calibrationActivity.lastBinding;
                if (calibrationResult2 != null && calibrationResult2.matches(bArr)) {
                    return;
                }
                calibrationActivity.locked = false;
                calibrationActivity.lastBinding = null;
                calibrationActivity.progressView.select(-1);
            } else {
                // Unlocked, a newly detected binding locks and is recorded. If nothing is
                // detected, it returns without finishing.
                InputCondition detected = calibrationActivity.detectBinding(calibrationActivity.pendingRelease, bArr3, bArr);
                if (detected == null) {
                    return;
                }
                calibrationActivity.lastBinding = detected;
                calibrationActivity.locked = true;
                calibrationActivity.recordBinding(detected);
                return;
            }
        } else {
            // On a length mismatch, this report becomes the baseline and calibration then
            // finishes.
            calibrationActivity.lastState = (byte[]) bArr.clone();
        }
        calibrationActivity.finishCalibration();
    }
}
