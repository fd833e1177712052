/*
 * A GLSurfaceView that renders through a shader renderer only on request, at 13 percent of its
 * laid-out size. The shared frameCallback is posted to the Choreographer only while the view is
 * attached and resumed, with frameScheduled keeping at most one post pending. Attach and resume
 * schedule a frame, while detach and pause cancel the pending one and clear the flag.
 */
package app.input;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.Choreographer;
import android.view.SurfaceHolder;

import app.arcade.callbacks.ClickRunnable;
import app.arcade.callbacks.FrameCallback;

public final class FrameSurfaceView extends GLSurfaceView {
    /**
     * Fraction of the view size used for the surface buffer.
     */
    public final float scale;
    public final FrameCallback frameCallback = new FrameCallback(1, this);
    public boolean resumed = true;
    public boolean attached = false;
    /**
     * Guards against posting the same frame callback twice; it is cleared whenever the pending
     * callback is removed.
     */
    public boolean frameScheduled = false;
    public long lastFrameTime = 0L;

    public FrameSurfaceView(Context context, RomListTask listener, RomListTask attachListener) {
        super(context);
        scale = 0.13f;
        // Requests an OpenGL ES 2 context for the renderer.
        setEGLContextClientVersion(2);
        // The EGL context is not kept across pause, so the renderer must rebuild its GL resources
        // after a resume.
        setPreserveEGLContextOnPause(false);
        getHolder().setFormat(PixelFormat.OPAQUE);
        setFocusable(false);
        setRenderer(new ShaderRenderer(context.getAssets(), new ClickRunnable(this, 6, listener), attachListener));
        // This must follow setRenderer. It draws only when a render is requested.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public final void scheduleFrame() {
        // All three conditions are needed: no pending post, attached to a window, and not paused.
        if (!frameScheduled && attached && resumed) {
            frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleFrame();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The flags are cleared and the callback removed before super runs, so no frame is
        // scheduled for a detached view.
        attached = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        frameScheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Cleared on both pause and resume so no timestamp from before the pause is kept.
        lastFrameTime = 0L;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        frameScheduled = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        lastFrameTime = 0L;
        // super.onResume runs first, so the render thread is running again before frames are
        // scheduled.
        scheduleFrame();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        SurfaceHolder holder = getHolder();
        // The surface is rendered at a fraction of the view size.
        int targetWidth = Math.max(2, Math.round((float) width * scale));
        // Example: 1920x1080 gives round(249.6)=250 by round(140.4)=140; a 10-pixel side rounds to
        // 1 and is raised to the minimum of 2.
        int targetHeight = Math.max(2, Math.round((float) height * scale));
        holder.setFixedSize(targetWidth, targetHeight);
    }
}
