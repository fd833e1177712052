// Stand-in for the reflection handles of AppCompat's ActivityRecreator (androidx.core.app); all unset here.
package app.compat.lifecycle;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class RecreateHelper {
    public static Class<?> activityClass;
    public static Method performRecreate;
    public static Method handleField;
    public static Method tokenField;
    public static Method performStopWithReason;
    public static Method performStop;
    public static Field recordMap;
    public static Field tokenMap;
    public static Handler handler;
}
