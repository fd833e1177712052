/*
 * Handles clicks for two screens, chosen by actionKind. Kinds 0 and 1 both close the download
 * screen as cancelled. Any other kind activates the selected pause-menu entry. The activity passed
 * in must be the type its kind expects, or the cast throws ClassCastException.
 */
package app.input;

import android.app.Activity;
import android.view.View;

import net.pelrodex.arcade.OnlineDownloadActivity;
import net.pelrodex.arcade.PauseMenuActivity;

public final class ClickActionListener implements View.OnClickListener {
   public final int actionKind;
   public final Activity activity;

   public ClickActionListener(Activity activity, int actionKind) {
      this.actionKind = actionKind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      Activity activity = this.activity;
      switch (this.actionKind) {
         case 0: {
            Activity downloadActivity = (OnlineDownloadActivity)activity;
            downloadActivity.setResult(Activity.RESULT_CANCELED);
            downloadActivity.finish();
            // Called after finish with zero animations, so the screen closes without an exit
            // transition.
            downloadActivity.overridePendingTransition(0, 0);
            return;
         }
         case 1: {
            Activity downloadActivity = (OnlineDownloadActivity)activity;
            downloadActivity.setResult(Activity.RESULT_CANCELED);
            downloadActivity.finish();
            downloadActivity.overridePendingTransition(0, 0);
            return;
         }
         default:
            PauseMenuActivity pauseMenu = (PauseMenuActivity)activity;
            // While a transition has started, clicks are ignored.
            if (!pauseMenu.transitionStarted) {
               pauseMenu.activateSelected();
            }
      }
   }
}
