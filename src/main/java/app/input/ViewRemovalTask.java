/*
 * End actions for fade animations. Mode 0 removes the launch transition overlay and ends the
 * launch; any other mode removes the splash and reveals content. Each mode first checks that its
 * view is still the one the activity holds, so a callback for a replaced or already cleared view
 * does nothing.
 */
package app.input;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import net.pelrodex.arcade.RomListActivity;

public final class ViewRemovalTask implements Runnable {
    public final RomListActivity activity;
    public final View view;

    public final int mode;

    public ViewRemovalTask(RomListActivity owner, View target, int mode) {
        this.mode = mode;
        activity = owner;
        view = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                if (activity.fadeViewForTransition != view) return;
                activity.fadeViewForTransition = null;
                ViewParent parent = view.getParent();
                ViewGroup root = activity.root;
                // The view is removed only when root is its direct parent, but the state below is
                // updated either way.
                if (parent == root) {
                    root.removeView(view);
                }
                // This lifts the launchInProgress gate that MenuClickListener checks before acting
                // on a tap.
                activity.launchInProgress = false;
                // Ignore input for one second after the overlay is removed.
                activity.inputBlockedUntil = SystemClock.uptimeMillis() + 1000;
                return;
            }
            default: {
                if (activity.splashFade != view) return;
                activity.splashFade = null;
                ViewParent parent = view.getParent();
                ViewGroup root = activity.root;
                if (parent == root) {
                    root.removeView(view);
                }
                // revealAllowed is set before revealContent, as in the non-splash path of
                // RomListTask kind 0.
                activity.revealAllowed = true;
                activity.revealContent();
            }
        }
    }
}
