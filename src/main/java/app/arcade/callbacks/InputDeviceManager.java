/*
 * Keeps a map of open USB HID game-device sessions and feeds their reports to listeners.
 * refreshDevices reconciles that map under lock against the current usable devices, collecting
 * transports to close and new sessions to open. It then tears down and opens those transports
 * outside the lock, starting one interrupt reader per device. The second constructor puts
 * different objects into the same fields: an Executor in context, a StateCallback in mainHandler,
 * a label, a file and an SDK-specific byte table. dispatch casts context to Executor and openAsset
 * casts mainHandler to StateCallback, so those two methods only work on instances built with that
 * constructor.
 */
package app.arcade.callbacks;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import tasks.PollRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import app.input.DeviceUtils;
import app.input.DeviceSession;
import app.input.EventDispatcher;
import app.input.HidReportReader;
import app.input.InputDeviceInfo;
import app.input.CallbackTask;
import app.input.PendingAction;
import app.input.PlayerProfileStore;
import app.input.UsbHidManager;
import app.input.DeviceSnapshot;
import usb.UsbDeviceReceiver;

public final class InputDeviceManager {
    /**
     * A main-looper Handler in the Context constructor, or a StateCallback in the other one. Each
     * use site casts it to the type it needs.
     */
    public final Object mainHandler;
    /**
     * Monitor guarding entries in the Context constructor; the second constructor stores a byte
     * table here instead.
     */
    public final Object lock;
    /**
     * Device key mapped to its DeviceSession; read and written only while holding lock.
     */
    public Object entries;
    public final Serializable listeners;
    public final Object pollTask;
    public Object scanTask;
    public final Object context;
    public boolean scanning;
    public Object receiver;
    public boolean registered;

    public InputDeviceManager(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        lock = new Object();
        entries = new HashMap();
        listeners = new CopyOnWriteArraySet();
        pollTask = new PollRunnable(2, this);
        scanTask = new CallbackTask(this, 0);
        receiver = new UsbDeviceReceiver(0, this);
        // Only the application context is kept, and refreshDevices and each UsbHidManager use it.
        this.context = context.getApplicationContext();
    }

    /**
     * Null is ignored. The listener is registered before the snapshot is taken, and it is then
     * replayed the latest report of every session that has one. Reports are cloned under lock, but
     * dispatched after the lock is released, so the listener's callbacks do not run while holding
     * it.
     */
    public void addListener(EventDispatcher listener) {
        if (listener == null)
            return;
        ((CopyOnWriteArraySet) listeners).add(listener);
        ArrayList snapshot = new ArrayList();
        synchronized (lock) {
            for (DeviceSession session : (Collection<DeviceSession>) ((HashMap) entries).values())
                if (session.report != null)
                    snapshot.add(new DeviceSnapshot(session.device, session.reading, session.report.clone(), session.receivedAtMs));
        }
        for (DeviceSnapshot snap : (ArrayList<DeviceSnapshot>) snapshot)
            listener.dispatchUpdate(snap.device, snap.reading, snap.report, snap.receivedAtMs);
    }

    /**
     * Opening through a file descriptor fails for assets stored compressed. When the
     * FileNotFoundException message mentions "compressed", the callback is told, and either way
     * null is returned. Any other IOException propagates to the caller.
     */
    public FileInputStream openAsset(AssetManager manager, String assetName) throws IOException {
        FileInputStream stream;
        try {
            stream = manager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed"))
                ((StateCallback) mainHandler).onAssetCompressed();
            stream = null;
        }
        return stream;
    }

    public void refreshDevices() {
        // Only USB devices that already have permission and whose name passes isGameName are kept,
        // keyed by deviceKey.
        ArrayList devices = DeviceUtils.listInputDevices((Context) context);
        HashMap usable = new HashMap();
        for (InputDeviceInfo info : (ArrayList<InputDeviceInfo>) devices)
            if (info.isUsbDevice() && info.hasPermission && DeviceUtils.isGameName(info.name))
                usable.put(info.deviceKey, info);
        ArrayList toClose = new ArrayList();
        ArrayList toOpen = new ArrayList();
        synchronized (lock) {
            Set keys = ((HashMap) entries).keySet();
            // The key set is copied first because removing from entries while iterating its live
            // keySet view would fail.
            HashSet stale = new HashSet(keys);
            stale.removeAll(usable.keySet());
            for (String key : (HashSet<String>) stale) {
                DeviceSession removed = (DeviceSession) ((HashMap) entries).remove(key);
                if (removed != null)
                    toClose.add(removed.transport);
            }
            for (Map.Entry entry : (Set<Map.Entry>) usable.entrySet()) {
                DeviceSession session = (DeviceSession) ((HashMap) entries).get(entry.getKey());
                // A session that is still running is left untouched. One that exists but has
                // stopped is queued for closing and replaced by a fresh session.
                if (session != null && session.running)
                    continue;
                if (session != null)
                    toClose.add(session.transport);
                InputDeviceInfo info = (InputDeviceInfo) entry.getValue();
                // One-element holder so the PlayerProfileStore callback can reach the session. The
                // session needs the UsbHidManager, which in turn needs the callback, so the
                // session can only be filled in afterwards.
                DeviceSession[] sessionHolder = new DeviceSession[1];
                PlayerProfileStore callback = new PlayerProfileStore(this, sessionHolder, info);
                UsbHidManager hid = new UsbHidManager((Context) context, info, callback);
                DeviceSession created = sessionHolder[0] = new DeviceSession(info, hid);
                ((HashMap) entries).put((String) entry.getKey(), created);
                toOpen.add(hid);
            }
        }
        // Teardown and opening happen after the lock is released, so USB calls never block callers
        // waiting on the lock.
        for (UsbHidManager closing : (ArrayList<UsbHidManager>) toClose) {
            closing.disconnect();
            closing.readerExecutor.shutdownNow();
            closing.mainHandler.removeCallbacksAndMessages(null);
        }
        for (UsbHidManager hid : (ArrayList<UsbHidManager>) toOpen) {
            // Disconnects first so a new connection always starts from a closed state.
            hid.disconnect();
            String error;
            if (hid.usbManager != null) {
                InputDeviceInfo info = hid.device;
                if (info != null && info.isUsbDevice() && hid.usbManager.hasPermission(info.usbDevice)) {
                    UsbInterface iface = null;
                    UsbEndpoint endpoint = null;
                    int bestScore = Integer.MIN_VALUE;
                    for (int i = 0; i < info.usbDevice.getInterfaceCount(); ++i) {
                        UsbInterface candidate = info.usbDevice.getInterface(i);
                        // Class 3 is USB HID. Only endpoints with IN direction (128) and interrupt
                        // transfer type (3) are considered.
                        if (candidate.getInterfaceClass() == 3) {
                            for (int ei = 0; ei < candidate.getEndpointCount(); ++ei) {
                                UsbEndpoint candidateEp = candidate.getEndpoint(ei);
                                if (candidateEp.getDirection() == 128 && candidateEp.getType() == 3) {
                                    int interfaceProtocol = candidate.getInterfaceProtocol();
                                    int maxPacketSize = candidateEp.getMaxPacketSize();
                                    // Favour interfaces whose protocol suits the device type
                                    if (info.type == 2) {
                                        if (interfaceProtocol == 1)
                                            maxPacketSize += 10000;
                                    } else if (interfaceProtocol != 1 && interfaceProtocol != 2)
                                        maxPacketSize += 10000;
                                    if (maxPacketSize > bestScore) {
                                        iface = candidate;
                                        endpoint = candidateEp;
                                        bestScore = maxPacketSize;
                                    }
                                }
                            }
                        }
                    }
                    if (iface != null && endpoint != null) {
                        UsbDeviceConnection connection = hid.usbManager.openDevice(info.usbDevice);
                        if (connection == null)
                            error = "Could not open USB HID";
                        else if (!connection.claimInterface(iface, true)) {
                            connection.close();
                            error = "Could not claim USB HID interface";
                        } else {
                            UsbRequest request = new UsbRequest();
                            if (request.initialize(connection, endpoint)) {
                                // The bumped generation is handed to both the PendingAction and
                                // the HidReportReader, tying them to this connection.
                                int gen = hid.generation + 1;
                                hid.generation = gen;
                                hid.connection = connection;
                                hid.usbInterface = iface;
                                hid.request = request;
                                // pollCount is set to the chosen interface's protocol number.
                                hid.pollCount = iface.getInterfaceProtocol();
                                hid.mainHandler.post(new PendingAction(hid, gen));
                                hid.readerExecutor.execute(new HidReportReader(hid, gen, connection, iface, endpoint, request));
                                // Success skips the error post below.
                                continue;
                            }
                            // If the request cannot be initialized, the interface is released and
                            // the connection closed before the error is reported.
                            connection.releaseInterface(iface);
                            connection.close();
                            error = "Could not initialize HID interrupt reader";
                        }
                    } else
                        error = "No HID interrupt input endpoint";
                } else
                    error = "USB permission unavailable";
            } else
                error = "USB permission unavailable";
            // Every failure branch arrives here with exactly one message.
            hid.postToMain(error);
        }
        ((Handler) mainHandler).post(new CallbackTask(this, 1));
    }

    public void start() {
        refreshDevices();
    }

    public void removeListener(EventDispatcher listener) {
        if (listener != null)
            ((CopyOnWriteArraySet) listeners).remove(listener);
    }

    /**
     * Wraps the result in a kind 0 DispatchTask and runs it on the Executor held in context. The
     * task then calls StateCallback.onResult with the same id and payload.
     */
    public void dispatch(int requestId, Serializable payload) {
        DispatchTask task = new DispatchTask(this, requestId, payload, 0);
        ((Executor) context).execute(task);
    }

    public InputDeviceManager(AssetManager manager, Executor executor, StateCallback callback, String label, File file) {
        scanning = false;
        context = executor;
        this.mainHandler = callback;
        this.pollTask = label;
        listeners = file;
        // Only SDK levels 24 through 34 select a byte table, grouped by version; for example, 29
        // uses SDK_28. Outside that range lock stays null.
        int sdk = Build.VERSION.SDK_INT;
        byte[] reports = null;
        if (sdk >= 24 && sdk <= 34)
            switch (sdk) {
                case 24, 25 -> reports = VersionBytes.SDK_24;
                case 26 -> reports = VersionBytes.SDK_26;
                case 27 -> reports = VersionBytes.SDK_27;
                case 28, 29, 30 -> reports = VersionBytes.SDK_28;
                case 31, 32, 33, 34 -> reports = VersionBytes.SDK_31;
            }
        lock = reports;
    }
}
