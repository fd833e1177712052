/*
 * Creates threads for two kinds of owner. Kind 1 builds the name from a UsbHidManager owner's
 * device key and marks the thread as daemon; every other kind uses the owner itself as the thread
 * name. The owner's type must match the kind, or the cast in newThread throws ClassCastException.
 */
package androidx.emoji2.text;

import java.util.concurrent.ThreadFactory;

import app.input.UsbHidManager;

/**
 * Thread factory. Kind 0 is EmojiCompat's (the name it is given); kind 1 names UsbHidManager's
 * reader thread after its device.
 */
public final class OwnerThreadFactory implements ThreadFactory {
    public final int kind;
    public final Object owner;

    public OwnerThreadFactory(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        if (kind == 1) {
            Thread thread = new Thread(runnable, "usb-hid-reader-" + ((UsbHidManager) owner).device.deviceKey);
            // The reader blocks in requestWait; it must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
        // Every kind other than 1 reaches this line, so owner must be a String here; a null name
        // makes the Thread constructor throw NullPointerException.
        return new Thread(runnable, (String) owner);
    }
}
