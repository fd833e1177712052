package net.pelrodex.arcade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README): Robolectric creates the application, then Android's launcher intent
 * starts RomListActivity; this class plays the GL host's part for the background surface, then
 * prints what the library screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Frames come as time passes, in 16 ms vsync steps, as on a device.
        ShadowChoreographer.setPaused(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        RomListActivity activity = Robolectric.buildActivity(RomListActivity.class, launch).setup().get();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.surfaceView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        for (int i = 0; i < 500 && !activity.libraryReady; ++i) {
            idle(16);
            Thread.sleep(10);
        }
        activity.backgroundExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The splash fades and the library is revealed.
        idle(2000);

        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        if (activity.tabStripView != null) {
            System.out.println("tabs: " + String.join("  ", activity.tabStripView.labels)
                    + "   [selected: " + activity.tabStripView.labels[activity.tabStripView.selectedIndex] + "]");
        }
        print(activity.getWindow().getDecorView(), "");

    }

    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
