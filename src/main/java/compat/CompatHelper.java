/*
 * Wraps calls that exist only on newer platform levels, so the classes that use them load on older
 * devices and callers branch on Build.VERSION before calling here.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

/** Calls made only on newer API levels; callers check the level first. */
public final class CompatHelper {
    private CompatHelper() {
    }

    /**
     * API 33 and later: the receiver only takes the system's USB broadcasts and the app's own
     * permission replies, so it is not exported.
     */
    public static void registerReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** API 26 and later: no focus highlight on the view, which the app draws itself. */
    public static void applyViewDefaults(final View view) {
        // Turns off the platform's own focus highlight.
        view.setDefaultFocusHighlightEnabled(false);
    }
}
