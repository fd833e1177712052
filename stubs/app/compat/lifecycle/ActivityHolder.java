// Stand-in for AppCompat's ActivityRecreator.LifecycleCheckCallbacks (androidx.core.app).
package app.compat.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityHolder implements Application.ActivityLifecycleCallbacks {
    public Object recreatingToken;

    /**
     * All callbacks are empty; AndroidX's tracks that activity's start, pause and destruction.
     */
    public ActivityHolder(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
