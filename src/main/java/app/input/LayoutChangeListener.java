/*
 * Calls the activity's updateMenuOffset each time a layout pass changes the view's width, and
 * ignores changes to height or position.
 */
package app.input;

import android.view.View;

import net.pelrodex.arcade.RomListActivity;

// Recomputes the menu offset when the view's width changes.
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final RomListActivity activity;

    public LayoutChangeListener(RomListActivity owner) {
        activity = owner;
    }

    @Override
    public void onLayoutChange(View v,
            int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Width is right minus left, so a move that keeps the width, e.g. left 0→10 and right
        // 100→110, does not trigger a recompute.
        if (right - left != oldRight - oldLeft) {
            activity.updateMenuOffset();
        }
    }
}
