/*
 * Receives the outcome of a PixelCopy into bitmap and hands the bitmap to the pause menu. Under a
 * lock on PauseMenuActivity.class it checks the static snapshotValid flag and activeInstance. With
 * no instance it parks the bitmap in the static snapshot; otherwise the bitmap becomes that
 * instance's fading-in background. Paths that drop the bitmap recycle it.
 */
package app.input;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;

import net.pelrodex.arcade.PauseMenuActivity;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;

    public PixelCopyCallback(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override // android.view.PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int result) {
        Bitmap bitmap = this.bitmap;
        if (result != PixelCopy.SUCCESS) {
            bitmap.recycle();
            return;
        }
        PauseMenuActivity pauseMenuActivity;
        // The lock keeps the flag check and the snapshot swap atomic with respect to other holders
        // of this lock.
        synchronized (PauseMenuActivity.class) {
            if (!PauseMenuActivity.snapshotValid) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }
            pauseMenuActivity = (PauseMenuActivity) PauseMenuActivity.activeInstance.get();
            if (pauseMenuActivity == null) {
                // No pause menu showing yet: keep the capture for it to pick up later.
                Bitmap pendingSnapshot = PauseMenuActivity.snapshot;
                // Any earlier parked snapshot is recycled before it is replaced.
                if (pendingSnapshot != null && !pendingSnapshot.isRecycled()) {
                    pendingSnapshot.recycle();
                }
                PauseMenuActivity.snapshot = null;
                PauseMenuActivity.snapshot = bitmap;
                return;
            }
        }
        // This check runs outside the lock, so the activity may be finishing by now, in which case
        // the bitmap is dropped.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (pauseMenuActivity.isFinishing() || pauseMenuActivity.isDestroyed()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } else {
                Bitmap previousBackground = pauseMenuActivity.backgroundBitmap;
                // Recycling is skipped when the same bitmap arrives again, since it is about to be
                // shown.
                if (previousBackground != bitmap && previousBackground != null
                        && !previousBackground.isRecycled()) {
                    previousBackground.recycle();
                }
                pauseMenuActivity.backgroundBitmap = bitmap;
                View view = pauseMenuActivity.backgroundImage;
                if (view != null) {
                    view.animate().cancel();
                    pauseMenuActivity.backgroundImage.setImageBitmap(bitmap);
                    // The image starts transparent and fades in over 90 ms, so the new background
                    // does not pop in.
                    pauseMenuActivity.backgroundImage.setAlpha(0.0f);
                    pauseMenuActivity.backgroundImage.animate().alpha(1.0f).setDuration(90L).start();
                }
            }
        }
    }
}
