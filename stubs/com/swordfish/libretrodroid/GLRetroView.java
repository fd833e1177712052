// Stand-in for LibretroDroid's GLRetroView (com.swordfish.libretrodroid): the view that runs the
// emulator core and shows its picture. No GL thread draws here, so while its lifecycle owner is
// resumed it runs its own frame loop on the main looper: each frame runs the events queueEvent
// handed it, runs the core one frame and emits FrameRendered.
package com.swordfish.libretrodroid;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public class GLRetroView extends GLSurfaceView implements LifecycleEventObserver {
    /** About 60 frames a second. */
    private static final long FRAME_MILLIS = 16L;

    /** What the view reports while it runs. */
    public abstract static class GLRetroEvents {
        private GLRetroEvents() {
        }

        /** A frame has been run and drawn. */
        public static final class FrameRendered extends GLRetroEvents {
            public static final FrameRendered INSTANCE = new FrameRendered();

            private FrameRendered() {
            }
        }
    }

    private final GLRetroViewData data;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final MutableSharedFlow<GLRetroEvents> retroEvents =
            SharedFlowKt.MutableSharedFlow(0, 16, BufferOverflow.DROP_OLDEST);
    private final Runnable frame = this::runFrame;
    private boolean resumed;

    /** Loads the core and game named in data; throws IllegalArgumentException if either is missing. */
    public GLRetroView(Context context, GLRetroViewData data) {
        super(context);
        this.data = data;
        LibretroDroid.load(data);
    }

    public GLRetroViewData getData() {
        return data;
    }

    public Flow<GLRetroEvents> getGLRetroEvents() {
        return retroEvents;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_RESUME:
                if (!resumed) {
                    resumed = true;
                    handler.postDelayed(frame, FRAME_MILLIS);
                }
                break;
            case ON_PAUSE:
                resumed = false;
                handler.removeCallbacks(frame);
                break;
            case ON_DESTROY:
                resumed = false;
                handler.removeCallbacks(frame);
                events.clear();
                LibretroDroid.unload(data);
                break;
            default:
                break;
        }
    }

    private void runFrame() {
        if (!resumed) return;
        Runnable event;
        while ((event = events.poll()) != null) event.run();
        LibretroDroid.step();
        retroEvents.tryEmit(GLRetroEvents.FrameRendered.INSTANCE);
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    /** Runs the event on the frame loop, before the next frame. */
    @Override
    public void queueEvent(Runnable event) {
        // Unlike GLSurfaceView, which runs queued events on its GL thread, events here run on the
        // main looper and are dropped on destroy.
        events.add(event);
    }

    public byte[] serializeState(boolean sync) {
        return LibretroDroid.serialize();
    }

    public boolean unserializeState(byte[] state, boolean sync) {
        return LibretroDroid.unserialize(state);
    }

    public void reset(boolean sync) {
        LibretroDroid.reset();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        LibretroDroid.setViewSize(width, height);
    }

    // No GL thread runs here, so the surface's callbacks have nothing to hand on.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }
}
