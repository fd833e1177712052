/*
 * Runs one of several deferred actions chosen by opKind, using the stored target and argument.
 * Kinds 0 to 3 record a recreation token, unregister lifecycle callbacks, stop an activity through
 * reflection, or apply a typeface. Any other kind passes the argument to a ResultCallback. The
 * object is immutable once built, so it can be posted to another thread and run later.
 */
package app.compat.lifecycle;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;

import app.arcade.controls.VariantHolder;
import callback.ResultCallback;
import text.TypefaceTarget;

public final class CompatRecreatorTask implements Runnable {
   public final Object argument;
   public final Object target;
   public final int opKind;

   public CompatRecreatorTask(Object target, int opKind, Object argument) {
      this.opKind = opKind;
      this.target = target;
      this.argument = argument;
   }

   /**
    * Same fields as the other constructor, taking the argument first.
    */
   public CompatRecreatorTask(Object argument, Object target, int opKind, boolean unused) {
      this.opKind = opKind;
      this.argument = argument;
      this.target = target;
   }

   @Override
   public final void run() {
      Object argument = this.argument;
      Object target = this.target;
      switch (this.opKind) {
         case 0:
            ActivityHolder holder = (ActivityHolder)target;
            holder.recreatingToken = argument;
            return;
         case 1:
            Application application = (Application)argument;
            application.unregisterActivityLifecycleCallbacks((ActivityHolder)target);
            return;
         case 2:
            // Stop the activity reflectively; prefer the variant that takes a reason string
            try {
               // The reason-taking method is tried first; performStop is used only when it is
               // null.
               Method stopWithReason = RecreateHelper.performStopWithReason;
               if (stopWithReason != null) {
                  stopWithReason.invoke(argument, target, Boolean.FALSE, "AppCompat recreation");
               } else {
                  RecreateHelper.performStop.invoke(argument, target, Boolean.FALSE);
               }
            } catch (RuntimeException e) {
               // Only a plain RuntimeException whose message starts with "Unable to stop" is
               // rethrown; other runtime exceptions are swallowed without logging.
               if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                  throw e;
               }
            } catch (Throwable t) {
               // Reflection failures such as InvocationTargetException are logged and not thrown.
               Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
            }

            return;
         case 3:
            TypefaceTarget typefaceTarget = (TypefaceTarget)((VariantHolder)target).wrapped;
            if (typefaceTarget != null) {
               typefaceTarget.applyTypeface((Typeface)argument);
            }

            return;
         // Any opKind outside 0 to 3, including negative values, lands here.
         default:
            ((ResultCallback)target).onResult(argument);
      }
   }
}
