/*
 * Drives the library screen as a device would, but on the test's clock. It pauses vsync, calls the
 * background renderer's callbacks by hand, waits for worker threads, and then advances the main
 * looper in 16 ms steps. startLibrary chains these steps in order: setup, surface creation and
 * first frame, then waiting for the library, draining the worker, and a 2 s settle. The remaining
 * helpers send keys, walk the menu with the D-pad, and build joystick hat events.
 */
package net.pelrodex.arcade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.input.MenuSection;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in the tests: the GL thread, the vsync clock and input events from devices. */
final class TestHost {
    private TestHost() {
    }

    /**
     * Sets the library up (from its saved state, if any), creates its background surface and draws
     * the first frame, which builds the library; then lets the splash fade and the content reveal.
     */
    static RomListActivity startLibrary(ActivityController<RomListActivity> controller, Bundle saved) {
        // The GL background asks for a frame on every vsync: frames then follow the test's clock only.
        ShadowChoreographer.setPaused(true);
        // A saved Bundle is passed to setup() so that state restoration can be tested.
        RomListActivity a = (saved == null ? controller.setup() : controller.setup(saved)).get();
        // Reads GLSurfaceView's private renderer field so the test can call the renderer directly
        // without a GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(a.surfaceView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 36);
        // The first frame is what starts the library build, so it must follow surface creation and
        // sizing.
        renderer.onDrawFrame(null);
        // The library is read on a worker thread; its result is posted to the main looper.
        waitFor(() -> a.libraryReady);
        // Finishes any worker tasks queued while the library was built and runs what they posted.
        drain(a);
        // Two seconds of vsync steps let the splash fade and the reveal animation finish.
        idle(2000);
        return a;
    }

    /** Waits for work on another thread, letting the main looper's time move on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // This gives at most 1000 rounds, about 16 s of looper time and at least 10 s of real
        // time. The assertion below reports a condition that was never reached.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            idle(16);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Waits for the library's worker (saved-state scan, cache delete) and runs what it posted. */
    static void drain(RomListActivity a) {
        try {
            // An empty task submitted after the others serves as a barrier. The wait is limited to
            // 10 s, and a timeout or task failure becomes an AssertionError.
            a.backgroundExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle(20);
    }

    /** Lets ms pass in 16 ms vsync steps: frames, animations and delayed work run as on a device. */
    static void idle(long ms) {
        // The last step is shortened so exactly ms passes. For example, 40 ms runs as 16, 16 and
        // 8.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /** A key pressed and released on the library, with no device. */
    static void key(RomListActivity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // A short idle runs whatever handlers the key posted before the next key is sent.
        idle(10);
    }

    /** Moves the library to a tab and row with the D-pad. */
    static void show(RomListActivity a, MenuSection section, int row) {
        while (a.selectedCategory.ordinal() < section.ordinal()) key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        while (a.selectedCategory.ordinal() > section.ordinal()) key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        while (a.selectedItemIndex < row) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        while (a.selectedItemIndex > row) key(a, KeyEvent.KEYCODE_DPAD_UP);
    }

    /** A hat position of a joystick device, as InputManager delivers it. */
    static MotionEvent hatMotion(InputDevice device, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, y);
        long now = SystemClock.uptimeMillis();
        // This is a single-pointer ACTION_MOVE with both timestamps set to now. It carries the
        // device's id and the joystick source so that input code routes it as a hat event.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Robolectric's InputEvent.getDevice answers the device set on its shadow.
        shadowOf(event).setDevice(device);
        return event;
    }
}
