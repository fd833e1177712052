/*
 * Moves the pause menu selection to a row when a pointer starts hovering over it.
 */
package app.input;

import android.view.MotionEvent;
import android.view.View;

import net.pelrodex.arcade.PauseMenuActivity;

public final class PauseMenuHoverListener implements View.OnHoverListener {
    public final PauseMenuActivity activity;
    public final int position;

    public PauseMenuHoverListener(PauseMenuActivity owner, int pos) {
        activity = owner;
        position = pos;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Hovering a row selects it; it does not activate it.
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
            activity.selectItem(position);
        }
        // Returning false leaves the hover event unconsumed, so the view's other hover handling
        // still runs.
        return false;
    }
}
