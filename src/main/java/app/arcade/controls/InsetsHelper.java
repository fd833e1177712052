package app.arcade.controls;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** API 30 and later: the immersive full-screen setup shared by the activities. */
public final class InsetsHelper {
    private InsetsHelper() {
    }

    /** Hidden system bars come back only for a moment, on a swipe from the edge. */
    public static void configureController(final WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Also sets the pre-API-30 full-screen flags, which the window still honours. */
    public static void configureWindow(final Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
