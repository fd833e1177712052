package tasks;

import app.arcade.callbacks.InputDeviceManager;

/**
 * Kind 2 is InputDeviceManager's pollTask: it rescans the USB devices and refreshes the sessions.
 */
public final class PollRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public PollRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (kind == 2)
            ((InputDeviceManager) owner).refreshDevices();
    }
}
