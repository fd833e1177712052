/*
 * Pushes one download status update to OnlineDownloadActivity when run, which is usually after
 * being posted to the UI thread. Nothing happens once the activity is destroyed or finishing.
 * showMessage chooses between setting text with progress and only nudging the bar.
 */
package app.input;

import net.pelrodex.arcade.OnlineDownloadActivity;

public final class DownloadProgressTask implements Runnable {
   public final OnlineDownloadActivity activity;
   public final boolean showMessage;
   public final String message;
   public final long progress;
   public final float progressFraction;
   public final String statusText;

   public DownloadProgressTask(OnlineDownloadActivity activity, boolean showMessage, String message, long progress, float progressFraction, String statusText) {
      this.activity = activity;
      this.showMessage = showMessage;
      this.message = message;
      this.progress = progress;
      this.progressFraction = progressFraction;
      this.statusText = statusText;
   }

   @Override
   public final void run() {
      OnlineDownloadActivity activity = this.activity;
      if (!activity.destroyed && !activity.isFinishing()) {
         if (this.showMessage) {
            activity.statusText.setText(this.message);
         }

         // With progress 0 or below, the bar is left alone and only text may change.
         if (this.progress > 0L) {
            if (this.showMessage) {
               activity.progressView.setProgress(this.progressFraction, this.statusText);
            } else {
               // Only move the bar forward, clamped to [0, 1]
               activity.progressView.targetProgress = Math.max(activity.progressView.targetProgress, Math.max(0.0F, Math.min(1.0F, this.progressFraction)));
               // A redraw is requested here because targetProgress was set directly rather than
               // through setProgress.
               activity.progressView.postInvalidateOnAnimation();
            }
         } else if (this.showMessage) {
            activity.progressView.setText(this.statusText);
         }
      }
   }
}
