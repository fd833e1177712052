package net.pelrodex.arcade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Started by the system when a USB HID device is attached, so Android can grant the app that
 * device. It shows nothing: it brings the library to the front and goes.
 */
public final class UsbStartupActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(new androidx.activity.DeferredTask(16, this));
    }

    public static void handleStartup(final UsbStartupActivity activity) {
        // The device may only now be granted, so the application's sessions are matched again.
        ((SegaApplication) activity.getApplication()).inputDeviceManager.refreshDevices();
        Intent intent = new Intent(activity, RomListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
