/*
 * Holds one USB HID session: the open connection, the claimed interface and the queued request,
 * plus a generation counter that HidReportReader and HidReportDispatch compare against. disconnect
 * raises the generation first so readers and pending reports stop, then cancels the request and
 * releases the interface and the connection. Reads run on a single-thread executor, and results
 * reach the main thread through mainHandler.
 */
package app.input;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UsbHidManager {

    public final UsbManager usbManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public UsbRequest request;
    public final PlayerProfileStore callback;
    public UsbInterface usbInterface;
    public void disconnect() {
        // Incrementing first makes the reader loop and queued dispatches see a new generation
        // before the resources go away.
        generation++;
        UsbRequest activeRequest = request;
        request = null;
        if (activeRequest != null) {
            // Cancel failures are ignored so the connection is still released and closed.
            try { activeRequest.cancel(); } catch (RuntimeException ignored) {}
        }
        UsbDeviceConnection activeConnection = connection;
        UsbInterface activeInterface = usbInterface;
        connection = null;
        usbInterface = null;
        if (activeConnection != null) {
            if (activeInterface != null) {
                try { activeConnection.releaseInterface(activeInterface); } catch (RuntimeException ignored) {}
            }
            activeConnection.close();
        }
    }
    public final ExecutorService readerExecutor;
    public final InputDeviceInfo device;
    public UsbDeviceConnection connection;
    public int pollCount;
    public void postToMain(final String message) { mainHandler.post(new androidx.activity.DeferredTask(this, message)); }
    public final boolean simulated;
    /**
     * Volatile so a reader thread sees increments made by disconnect on another thread.
     */
    public volatile int generation;

    public UsbHidManager(final Context context,
            final InputDeviceInfo device, final PlayerProfileStore callback) {
        usbManager = (UsbManager) context.getApplicationContext()
                .getSystemService(Context.USB_SERVICE);
        this.device = device;
        this.callback = callback;
        // This constructor never simulates, so readers call the callback on their own thread.
        simulated = false;
        readerExecutor = Executors.newSingleThreadExecutor(new androidx.emoji2.text.OwnerThreadFactory(1, this));
    }
}
