/*
 * Keeps the API 24 sustained-performance call in its own class so callers can gate it on the
 * platform level.
 */
package app.arcade.compat;

import android.view.Window;

/** API 24 and later; callers check that the device supports it. */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void enableSustainedPerformance(final Window window) {
        window.setSustainedPerformanceMode(true);
    }
}
