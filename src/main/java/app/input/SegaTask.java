/*
 * Runnable whose mode picks one of several SegaActivity jobs: flushing pad state to the emulator
 * core, focusing retroView, resetting the core, fading out the message and, for any other mode,
 * requesting a render. Mode 0 reads the activity's buttonStates and previousButtonStates under its
 * lock and may post a mode 4 task, which lands in the default case.
 */
package app.input;

import android.view.KeyEvent;
import android.view.View;

import com.swordfish.libretrodroid.LibretroDroid;

import net.pelrodex.arcade.SegaActivity;

public final class SegaTask implements Runnable {
    public final int mode;
    public final SegaActivity activity;

    public SegaTask(SegaActivity segaActivity, int mode) {
        this.mode = mode;
        this.activity = segaActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                SegaActivity segaActivity = this.activity;
                synchronized (segaActivity.lock) {
                    // Covers two pads, indices 0 and 1. Each change sends one key event and only
                    // then updates previousButtonStates; MENU and buttons with a negative key code
                    // are never sent.
                    for (int i = 0; i < 2; i++) {
                        for (PadButton padButton : PadButton.copyButtons()) {
                            if (padButton != PadButton.MENU) {
                                int ordinal = padButton.ordinal();
                                boolean pressed = segaActivity.buttonStates[i][ordinal];
                                if (segaActivity.previousButtonStates[i][ordinal] != pressed) {
                                    int keyCode = segaActivity.system.toKeyCode(padButton);
                                    if (keyCode >= 0) {
                                        LibretroDroid.onKeyEvent(i,
                                                pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                                                keyCode);
                                        segaActivity.previousButtonStates[i][ordinal] = pressed;
                                    }
                                }
                            }
                        }
                    }
                    // frameQueued is cleared before the second pass, and renderQueued keeps more
                    // than one render task from being posted.
                    segaActivity.frameQueued = false;
                    for (int i = 0; i < 2; i++) {
                        for (PadButton padButton : PadButton.copyButtons()) {
                            if (padButton != PadButton.MENU) {
                                int ordinal = padButton.ordinal();
                                // A button that still differs, such as one with no key code, posts
                                // a single mode 4 task and ends the scan.
                                if (segaActivity.buttonStates[i][ordinal] != segaActivity.previousButtonStates[i][ordinal]) {
                                    if (!segaActivity.renderQueued) {
                                        segaActivity.renderQueued = true;
                                        segaActivity.mainHandler.post(new SegaTask(segaActivity, 4));
                                    }
                                    return;
                                }
                            }
                        }
                    }
                    return;
                }
            case 1:
                this.activity.retroView.requestFocus();
                return;
            case 2:
                // The reset is skipped when retroView is null or the activity is finishing.
                if (this.activity.retroView != null && !this.activity.isFinishing()) {
                    this.activity.retroView.reset(true);
                    return;
                }
                return;
            case 3:
                View view = this.activity.messageView;
                if (view != null) {
                    // Cancels any running fade, then fades out over 180 ms before the end action
                    // runs.
                    view.animate().cancel();
                    view.animate().alpha(0.0f).setDuration(180L).withEndAction(new androidx.activity.DeferredTask(12, view)).start();
                    return;
                }
                return;
            default:
                SegaActivity.requestRender(this.activity);
                return;
        }
    }
}
