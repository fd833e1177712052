/*
 * Bundles many small deferred actions into one Runnable: the constructor stores an int kind and an
 * untyped target, and run switches on kind, casts target to the type that case expects and
 * performs one action. The creator must pair each kind with the right target type. Most cases are
 * single UI steps on an activity or view. Case 3 loads emoji font metadata and reports the result
 * to a callback it reads under a lock, case 14 loads sound samples through loadSamples, and case
 * 17 recreates an activity, taking a reflective path before API 28. Nothing is kept between runs
 * beyond what the targets themselves hold.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ComponentActivity;
import androidx.emoji2.text.s_2;
import androidx.emoji2.text.v_2;
import androidx.lifecycle.B_2;

import com.swordfish.libretrodroid.KtUtils;
import com.un4seen.bass.BASS;

import emoji.EmojiCallback;

import files.FontFileMapper;

import fontprovider.FontHelper;

import fonts.FontResult;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Job;

import net.pelrodex.arcade.CalibrationActivity;
import net.pelrodex.arcade.FineTuningActivity;
import net.pelrodex.arcade.HardwareTestActivity;
import net.pelrodex.arcade.PauseMenuActivity;
import net.pelrodex.arcade.RomListActivity;
import net.pelrodex.arcade.SegaActivity;
import net.pelrodex.arcade.UsbStartupActivity;

import app.compat.lifecycle.ActivityHolder;
import app.compat.lifecycle.CompatRecreatorTask;
import app.compat.lifecycle.RecreateHelper;

import app.input.DeviceUtils;
import app.input.EventDispatcher;
import app.input.FrameRenderedHandler;
import app.input.InputDeviceInfo;
import app.input.RomsCleanup;
import app.input.SoundPlayer;
import app.input.UsbHidManager;

import support.Dispatcher;

import typeface.FontBuilder;

import usb.UsbDeviceReceiver;

import widget.PendingUpdate;

/**
 * Runnable whose action is chosen by kind; target holds that action's target and is cast to the type the
 * case expects.
 */
public final class DeferredTask implements Runnable {

    /**
     * Picks the case in run: values 0 to 17 each have a case, and any other value reaches the
     * default branch.
     */
    public final int kind;

    /**
     * Stored as given, null included; a null target passes the cast in run and fails only when
     * that case dereferences it.
     */
    public final Object target;

    /**
     * Stores the pair without checking it, so a wrong pairing shows up only when run executes.
     */
    public DeferredTask(int id, Object payload) {
        this.kind = id;
        this.target = payload;
    }

    /**
     * Initialises BASS and loads seven samples without holding the lock, then publishes the
     * results under it.
     */
    private final void loadSamples() {
        // The player's lock guards loaded, enabled and the arrays published at the end; the
        // check-and-set below keeps two loads from overlapping.
        SoundPlayer player = (SoundPlayer) this.target;
        synchronized (player.lock) {
            // loaded marks a load in progress, so a concurrent or repeated run returns here
            // instead of loading twice.
            if (player.loaded || player.enabled) {
                return;
            }
            // Set before the lock is released so a second caller sees it and exits at the check
            // above.
            player.loaded = true;
        }
        // Results go into locals first so native init and file loading never run while the lock is
        // held.
        int[] newIds = new int[7];
        int[] newChans = new int[7];
        boolean ok = false;
        try {
            // A false return skips sample loading and leaves ok false, so nothing is published and
            // enabled stays false.
            ok = BASS.BASS_Init(-1, 48000, 0);
            if (ok) {
                // Samples load in SFX order, so newIds[i] and newChans[i] match SFX[i]; if SFX[2]
                // fails, for example, newIds[2] is 0 and newChans[2] stays 0 while the others
                // still load.
                for (int i = 0; i < 7; i++) {
                    int s = SoundPlayer.load(player.assets, SoundPlayer.SFX[i]);
                    newIds[i] = s;
                    // A zero handle means the sample failed to load; its channel stays 0.
                    if (s != 0) {
                        newChans[i] = BASS.BASS_SampleGetChannel(s, 1);
                    }
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // BASS native library unavailable.
        }
        // Arrays are published only when init succeeded, but loaded is always cleared, so a later
        // run can retry after a failure.
        synchronized (player.lock) {
            if (ok) {
                // Copies samples.length entries from seven-element arrays, so player arrays
                // longer than 7 would throw.
                System.arraycopy(newIds, 0, player.samples, 0, player.samples.length);
                System.arraycopy(newChans, 0, player.channels, 0, player.channels.length);
                player.enabled = true;
            }
            player.loaded = false;
        }
    }

    @Override
    public final void run() {
        // The id and payload type must agree or the cast in the chosen case throws
        // ClassCastException.
        switch (this.kind) {
            // Asks the activity to rebuild its options menu.
            case 0:
                ((ComponentActivity) this.target).invalidateOptionsMenu();
                return;
            case 1: {
                i_2 holder = (i_2) this.target;
                // The pending Runnable runs at most once; it is cleared only after it returns
                // normally.
                Runnable update = holder.b;
                if (update != null) {
                    update.run();
                    holder.b = null;
                }
                return;
            }
            case 2:
                Dispatcher.dispatch((Dispatcher) this.target);
                return;
            case 3: {
                s_2 worker = (s_2) this.target;
                // Nothing is loaded when no callback is registered at start.
                synchronized (worker.d) {
                    EmojiCallback callback = worker.h;
                    if (callback == null) {
                        return;
                    }
                }
                try {
                    // The fetch runs outside worker.d, so other threads can take that lock while
                    // it is in progress.
                    FontResult fetchFonts = worker.c();
                    int resultCode = fetchFonts.statusCode;
                    if (resultCode == 2) {
                        synchronized (worker.d) {
                        }
                    }
                    // Any nonzero status is turned into an exception and reported through
                    // onFailed.
                    if (resultCode != 0) {
                        // For example, status 1 becomes "fetchFonts result is not OK. (1)", which
                        // the catch below passes to onFailed.
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    v_2 metadataRepo;
                    try {
                        // Nested trace sections are each closed in finally so begin and end stay
                        // balanced when building throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontHelper helper = worker.c;
                        Context context = worker.a;
                        // Throws NullPointerException when worker.c is null, and the outer catch
                        // reports that through onFailed; helper is not used after this check.
                        helper.getClass();
                        FontResult[] fontArr = {fetchFonts};
                        // The typeface is built from a one-element array holding the fetched
                        // result, with 0 as the last argument.
                        Typeface buildTypeface = FontBuilder.DEFAULT.buildTypeface(context, fontArr, 0);
                        // Maps the file at the result's path; a null mapping is rejected together
                        // with a null typeface just below.
                        MappedByteBuffer mapFile = FontFileMapper.mapFile(worker.a, fetchFonts.path);
                        // Both the mapped file and the typeface are required.
                        if (mapFile == null || buildTypeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new v_2(buildTypeface, EmojiCallback.create(mapFile));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // Callback is re-read under the lock because it may have been cleared during
                    // loading; if null, the result is dropped.
                    synchronized (worker.d) {
                        EmojiCallback callback2 = worker.h;
                        if (callback2 != null) {
                            callback2.onLoaded(metadataRepo);
                        }
                    }
                    // worker.a() runs after both success and failure.
                    worker.a();
                } catch (Throwable th) {
                    // Any Throwable lands here, including the RuntimeExceptions thrown above and
                    // Errors, and it goes to onFailed only if a callback is still registered.
                    synchronized (worker.d) {
                        EmojiCallback callback3 = worker.h;
                        if (callback3 != null) {
                            callback3.onFailed(th);
                        }
                    }
                    worker.a();
                }
                return;
            }
            case 4: {
                B_2 lifecycleDispatcher = (B_2) this.target;
                int resumedCount = lifecycleDispatcher.b;
                androidx.lifecycle.LifecycleRegistry registry = lifecycleDispatcher.f_2;
                // When b is 0, c is set and ON_PAUSE dispatched; ON_STOP below also needs c, so it
                // follows a pause.
                if (resumedCount == 0) {
                    lifecycleDispatcher.c = true;
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                // Runs whether or not the pause branch fired. For example, with b 0, a 0 and c
                // false, c becomes true, then ON_PAUSE and ON_STOP are both sent and d becomes
                // true; with b nonzero and c still false, neither event is sent.
                if (lifecycleDispatcher.a == 0 && lifecycleDispatcher.c) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    lifecycleDispatcher.d = true;
                }
                return;
            }
            case 5:
                KtUtils.a((Function0) this.target);
                return;
            case 6: {
                // The cast limits the accepted target to CalibrationActivity, although only
                // Activity methods are called.
                Activity activity = (CalibrationActivity) this.target;
                activity.finish();
                // Zero animations make the activity close without a transition.
                activity.overridePendingTransition(0, 0);
                return;
            }
            case 7: {
                Activity activity = (FineTuningActivity) this.target;
                // RESULT_OK is set before finish, so it is what the launching activity receives.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                activity.overridePendingTransition(0, 0);
                return;
            }
            case 8: {
                EventDispatcher dispatcher = (EventDispatcher) this.target;
                // The dispatcher's target must be a HardwareTestActivity, or this cast throws.
                HardwareTestActivity hardwareTestActivity = (HardwareTestActivity) dispatcher.target;
                hardwareTestActivity.getClass();
                // Keys of devices currently attached over USB; everything else is dropped from
                // both collections.
                HashSet<Object> usbDescriptors = new HashSet<Object>();
                // Every input device is listed and only USB ones are kept. With one USB pad and
                // one Bluetooth pad attached, for example, only the USB pad's key survives in
                // deviceMap and seenDescriptors.
                for (InputDeviceInfo usbDevice : (ArrayList<InputDeviceInfo>) DeviceUtils.listInputDevices(hardwareTestActivity)) {
                    if (usbDevice.isUsbDevice()) {
                        usbDescriptors.add(usbDevice.deviceKey);
                    }
                }
                // retainAll on keySet removes the matching map entries.
                hardwareTestActivity.deviceMap.keySet().retainAll(usbDescriptors);
                hardwareTestActivity.seenDescriptors.retainAll(usbDescriptors);
                // Redraws after pruning, so detached devices drop out of the shown list.
                hardwareTestActivity.refreshDeviceList();
                return;
            }
            case 9: {
                PauseMenuActivity activity = (PauseMenuActivity) this.target;
                // Result code 11 is set before closeActivity, so it is what the caller receives.
                activity.setResult(11);
                activity.closeActivity();
                return;
            }
            case 10: {
                UsbDeviceReceiver ref = (UsbDeviceReceiver) this.target;
                RomListActivity romListActivity = (RomListActivity) ref.owner;
                romListActivity.refreshDevices();
                romListActivity.requestNextUsbPermission();
                return;
            }
            case 11:
                // Each file is removed recursively in list order; a null list throws before
                // anything is deleted.
                for (File file : (List<File>) this.target) {
                    RomsCleanup.deleteRecursively(file);
                }
                // Only a hint; collection is not guaranteed.
                Runtime.getRuntime().gc();
                return;
            case 12: {
                ((TextView) this.target).setVisibility(View.GONE);
                return;
            }
            case 13: {
                FrameRenderedHandler frameRenderedHandler = (FrameRenderedHandler) this.target;
                SegaActivity segaActivity = frameRenderedHandler.activity;
                // Job is taken and cleared before cancelling so it is cancelled at most once.
                Job job = segaActivity.loadJob;
                segaActivity.loadJob = null;
                if (job != null) {
                    job.cancel(null);
                }
                // Runs after loadJob is cleared, so the triggered action already sees loadJob as
                // null.
                segaActivity.triggerAction(3);
                return;
            }
            case 14:
                loadSamples();
                return;
            case 15:
                ((UsbHidManager) this.target).callback.clearSlot();
                return;
            case 16:
                UsbStartupActivity.handleStartup((UsbStartupActivity) this.target);
                return;
            case 17: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // API 28 and later use the platform recreate with no reflection.
                    if (sdkInt >= 28) {
                        activity.recreate();
                    } else {
                        // Before API 28 the relaunch goes through ActivityThread reflection; any
                        // failure falls back to a plain recreate.
                        boolean task = sdkInt == 26 || sdkInt == 27;
                        Method method = RecreateHelper.performRecreate;
                        // With SDK 27 and performRecreate null, the first test fails and control
                        // goes straight to the plain recreate below. With SDK 24, the first test
                        // passes and only handleField or tokenField needs to be present.
                        if ((!task || method != null)
                                && (RecreateHelper.handleField != null || RecreateHelper.tokenField != null)) {
                            try {
                                // Both the record and the token must be present, otherwise control
                                // falls through to the plain recreate.
                                Object obj = RecreateHelper.recordMap.get(activity);
                                if (obj != null) {
                                    Object tokenObj = RecreateHelper.tokenMap.get(activity);
                                    if (tokenObj != null) {
                                        Application application = activity.getApplication();
                                        ActivityHolder callbacks = new ActivityHolder(activity);
                                        // Callbacks are registered before the relaunch so they
                                        // observe it.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = RecreateHelper.handler;
                                        // Posted before the relaunch call, carrying the record
                                        // obj, so it is queued ahead of the cleanup task posted in
                                        // finally.
                                        handler.post(new CompatRecreatorTask(callbacks, 0, obj));
                                        try {
                                            if (task) {
                                                // On SDK 26 and 27 the method is invoked on the
                                                // token map's value, with obj as the first argument
                                                // and fixed null, 0 and false values for the rest.
                                                method.invoke(tokenObj, obj, null, null, 0, Boolean.FALSE, null, null,
                                                        Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                // Below API 26 the platform recreate runs while the
                                                // lifecycle callbacks are registered.
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted in finally so the cleanup task runs even when
                                            // invoke throws.
                                            handler.post(new CompatRecreatorTask(application, callbacks, 1, false));
                                        }
                                        // Skips the fallback recreate after a relaunch attempt
                                        // that did not throw.
                                        return;
                                    }
                                }
                            } catch (Throwable th) {
                                // Falls back to a plain recreate below.
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
            }
            // Any kind outside 0 to 17 only casts and null-checks the target, so a target of
            // another type throws ClassCastException.
            default:
                ((PendingUpdate) this.target).getClass();
                return;
        }
    }

    /**
     * Always builds a case-15 task; name is not stored.
     */
    public DeferredTask(UsbHidManager manager, String name) {
        this.kind = 15;
        this.target = manager;
    }
}
