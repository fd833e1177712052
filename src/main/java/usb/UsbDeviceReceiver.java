package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.arcade.callbacks.InputDeviceManager;
import net.pelrodex.arcade.RomListActivity;

/**
 * The USB receiver. Kind 0 belongs to the application's InputDeviceManager: an attach or detach
 * refreshes its sessions. Kind 1 belongs to RomListActivity: a reply to its permission request
 * ends the pending request and remembers a refusal; replies, attaches and detaches then refresh
 * the library's devices and ask for the next permission (androidx.activity.DeferredTask kind 10).
 */
public final class UsbDeviceReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public UsbDeviceReceiver(int kind, Object target) {
        this.kind = kind;
        this.owner = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (kind == 0) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                InputDeviceManager manager = (InputDeviceManager) owner;
                // A burst of broadcasts gives one refresh.
                ((Handler) manager.mainHandler).removeCallbacks((Runnable) manager.pollTask);
                ((Handler) manager.mainHandler).post((Runnable) manager.pollTask);
            }
            return;
        }
        RomListActivity library = (RomListActivity) owner;
        if ("net.pelrodex.arcade.USB_LIBRARY_PERMISSION".equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            int deviceId = device != null ? device.getDeviceId() : library.pendingPermissionDeviceId;
            library.pendingPermissionDeviceId = -1;
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                library.deniedUsbDevices.add(deviceId);
        } else if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && !UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            return;
        library.uiHandler.post(new androidx.activity.DeferredTask(10, this));
    }
}
