/*
 * Bridges Choreographer vsync to FrameSurfaceView: each frame stores the vsync time in the view,
 * asks for one render, then lets the view post the next callback, so frames keep coming until
 * scheduleFrame stops posting.
 */
package app.arcade.callbacks;

import android.view.Choreographer;

import app.input.FrameSurfaceView;

/**
 * FrameSurfaceView's Choreographer callback: each vsync asks the GL thread for one render and
 * schedules the next frame (scheduleFrame posts only while the view is attached and resumed).
 */
public final class FrameCallback implements Choreographer.FrameCallback {
    public final int kind;
    public final FrameSurfaceView view;

    public FrameCallback(int kind, FrameSurfaceView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        FrameSurfaceView v = view;
        // Clears the pending mark first, since the post that brought this call has now fired and
        // the view may post again below.
        v.frameScheduled = false;
        v.lastFrameTime = frameTimeNanos;
        v.requestRender();
        v.scheduleFrame();
    }
}
