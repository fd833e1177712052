/*
 * Reads reports from one USB HID endpoint in a loop, keeps only those that differ from the
 * previous report, and hands a copy of each to the manager's callback, either directly or through
 * the main handler when simulated. The loop runs while its starting generation equals the
 * manager's, so UsbHidManager.disconnect stops it by raising the counter. The finally block closes
 * the request and the connection. Any error is then posted to the main thread as a PendingAction
 * tagged with the same generation.
 */
package app.input;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class HidReportReader implements Runnable {
    public final UsbHidManager manager;
    public final int generation;
    public final UsbDeviceConnection connection;
    public final UsbInterface usbInterface;
    public final UsbEndpoint endpoint;
    public final UsbRequest request;

    public HidReportReader(final UsbHidManager manager, final int generation, final UsbDeviceConnection connection, final UsbInterface usbInterface, final UsbEndpoint endpoint, final UsbRequest request) {
        this.manager = manager;
        this.generation = generation;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.endpoint = endpoint;
        this.request = request;
    }

    @Override public void run() {
        final UsbHidManager manager = this.manager;
        final int generation = this.generation;
        final UsbDeviceConnection connection = this.connection;
        final UsbInterface usbInterface = this.usbInterface;
        final UsbEndpoint endpoint = this.endpoint;
        final UsbRequest request = this.request;
        String error = null;
        try {
            // Runs at display priority so report reads are scheduled ahead of background work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            // One report is read per packet; the buffer takes the endpoint's max packet size, and
            // at least 1 byte, so it is never allocated empty.
            final int reportSize = Math.max(1, endpoint.getMaxPacketSize());
            final ByteBuffer reportBuffer = ByteBuffer.allocateDirect(reportSize);
            byte[] previousReport = null;
            while (generation == manager.generation && !Thread.currentThread().isInterrupted()) {
                ((Buffer) reportBuffer).clear();
                final boolean queued;
                // API 26 and later queue the buffer by its remaining space, while earlier versions
                // take the length explicitly.
                if (Build.VERSION.SDK_INT >= 26) {
                    queued = request.queue(reportBuffer);
                } else {
                    queued = request.queue(reportBuffer, reportSize);
                }
                if (!queued) {
                    error = "Could not queue HID report";
                    break;
                }
                // requestWait blocks until some request completes; a different request or null
                // ends the loop with an error.
                if (connection.requestWait() != request) {
                    error = "USB HID report read stopped";
                    break;
                }
                // The buffer position after completion gives the number of bytes received.
                final int reportLength = reportBuffer.position();
                ((Buffer) reportBuffer).flip();
                // Compares byte by byte with the last report, and identical reports are skipped so
                // only state changes are delivered.
                boolean sameReport = previousReport != null && previousReport.length == reportLength;
                if (sameReport) {
                    for (int i = 0; i < reportLength; i++) {
                        if (previousReport[i] != reportBuffer.get(i)) {
                            sameReport = false;
                            break;
                        }
                    }
                }
                if (sameReport) {
                    continue;
                }
                // Reuses the previous-report array when the length is unchanged, avoiding an
                // allocation per report.
                if (previousReport == null || previousReport.length != reportLength) {
                    previousReport = new byte[reportLength];
                }
                for (int i = 0; i < reportLength; i++) {
                    previousReport[i] = reportBuffer.get(i);
                }
                final long timestamp = SystemClock.uptimeMillis();
                // A clone is handed off because previousReport is overwritten by the next read.
                final byte[] state = previousReport.clone();
                // In simulated mode the state is posted to the main thread, where
                // HidReportDispatch checks the generation again; otherwise the callback runs on
                // this reader thread.
                if (manager.simulated) {
                    manager.mainHandler.post(new HidReportDispatch(manager, generation, state, timestamp));
                } else if (generation == manager.generation) {
                    manager.callback.storeState(manager, state, timestamp);
                }
            }
        } catch (RuntimeException failure) {
            // Unexpected runtime failures become an error message naming the exception class.
            error = "USB HID read failed: " + failure.getClass().getSimpleName();
        } finally {
            request.close();
            try {
                // A failure to release is ignored so that it cannot skip closing the connection.
                connection.releaseInterface(usbInterface);
            } catch (RuntimeException ignored) {
            }
            connection.close();
        }
        if (error != null) {
            // Errors are reported only after cleanup, tagged with this reader's generation.
            manager.mainHandler.post(new PendingAction(manager, generation, error));
        }
    }
}
