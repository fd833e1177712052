package app.compat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

/**
 * Suppressed-exception API of {@link Throwable}, resolved by name and parameter shape through
 * reflection.
 */
public abstract class ThrowableSuppression {

    // Throwable.addSuppressed(Throwable), or null when the runtime does not expose it.
    public static final Method addSuppressedMethod;

    static {
        // Scans public methods, including inherited ones, because the method is looked up by name
        // rather than referenced directly.
        Method[] methods = Throwable.class.getMethods();
        Method found = null;
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                Object parameterType = null;
                // Only an overload with exactly one parameter can match; any other shape leaves
                // the parameter type null.
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                }
                if (Intrinsics.areEqual(parameterType, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }
        // Stays null when no match exists.
        addSuppressedMethod = found;
        // getSuppressed is scanned for as well; the result is not kept.
        for (int i = 0; i < methods.length && !Intrinsics.areEqual(methods[i].getName(), "getSuppressed"); i++) {
        }
    }
}
