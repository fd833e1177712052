/*
 * Runs queued work only if the owner's generation still equals the generation captured at
 * creation, so a task queued before the generation advances does nothing. Kind 1 clears the
 * callback's slot; kind 0 marks the callback's session as running, and as reading when the owner's
 * pollCount is 1.
 */
package app.input;

import app.arcade.callbacks.InputDeviceManager;

import java.util.HashMap;

public final class PendingAction implements Runnable {
    public final int kind;
    public final UsbHidManager owner;
    public final int generation;

    public PendingAction(UsbHidManager owner, int generation) {
        kind = 0;
        this.owner = owner;
        this.generation = generation;
    }

    public PendingAction(
            UsbHidManager owner,
            int generation,
            String ignored) {
        kind = 1;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void run() {
        if (kind == 1 && generation == owner.generation) {
            owner.callback.clearSlot();
            return;
        }
        if (kind != 0 || generation != owner.generation) {
            return;
        }

        PlayerProfileStore callback = owner.callback;
        DeviceSession session = ((DeviceSession[]) callback.preferences)[0];
        InputDeviceManager manager = (InputDeviceManager) callback.cache;
        // The check runs under the manager's lock, so a session that has been replaced in the
        // entries map is left untouched.
        synchronized (manager.lock) {
            if (((HashMap) manager.entries).get(((InputDeviceInfo) callback.deviceSettings).deviceKey)
                    == session) {
                session.running = true;
                session.reading = owner.pollCount == 1;
            }
        }
    }
}
