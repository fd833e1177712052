/*
 * Puts an activity window into immersive full screen by combining the API 30 insets controller
 * with the older system-UI flags; activities call hideSystemBars on resume and on regaining focus,
 * since the system can show the bars again.
 */
package app.arcade.controls;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** The immersive full-screen setup shared by the activities. */
public final class InsetsHelper {
    private InsetsHelper() {
    }

    /** Hidden system bars come back only for a moment, on a swipe from the edge. */
    public static void configureController(final WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Also sets the pre-API-30 full-screen flags, which the window still honours. */
    public static void configureWindow(final Window window) {
        // The LAYOUT flags let content extend under the bars, the HIDE flags hide them, and
        // IMMERSIVE_STICKY brings them back only briefly on an edge swipe.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Hides the status and navigation bars: API 30 and later through the controller, older releases by the flags. */
    public static void hideSystemBars(final Window window) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            // With no controller, the bars are hidden only by the flags set below.
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                configureController(controller);
            }
        }
        // Runs on every level, so API 30 and later get both the controller call and the flags.
        configureWindow(window);
    }
}
