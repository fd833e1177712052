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

    /**
     * Mode 0 removes the launch transition overlay; any other mode removes the splash.
     */
    public ViewRemovalTask(RomListActivity owner, View target, int mode) {
        this.mode = mode;
        activity = owner;
        view = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Does nothing if the overlay has since been replaced or cleared, so a late end
                // action cannot remove a newer overlay.
                if (activity.transitionOverlay != view) return;
                activity.transitionOverlay = null;
                ViewParent parent = view.getParent();
                ViewGroup root = activity.rootLayout;
                // The view is detached only if it is still a direct child of the root layout.
                if (parent == root) {
                    root.removeView(view);
                }
                activity.launchPending = false;
                // Ignore input for one second after the overlay is removed.
                activity.inputIgnoreUntil = SystemClock.uptimeMillis() + 1000;
                return;
            }
            default: {
                if (activity.splashView != view) return;
                activity.splashView = null;
                ViewParent parent = view.getParent();
                ViewGroup root = activity.rootLayout;
                if (parent == root) {
                    root.removeView(view);
                }
                activity.contentReady = true;
                activity.revealContent();
            }
        }
    }
}
