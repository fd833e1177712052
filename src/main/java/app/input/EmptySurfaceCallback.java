/*
 * Implements SurfaceHolder.Callback with all three methods empty, so a holder can be given a
 * callback that ignores creation, size changes and destruction.
 */
package app.input;

import android.view.SurfaceHolder;

public final class EmptySurfaceCallback implements SurfaceHolder.Callback {
    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
