/*
 * Static helpers for the arcade callbacks. They map small indices and kind codes to values,
 * combine a float into a hash, and build single-provider service iterators. They also include null
 * checks that throw ClassCastException on any non-null argument.
 */
package app.arcade.callbacks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import holders.ValueHolder;
import services.AltProvider;
import services.DefaultProvider;

public abstract class ActionKindUtil {
    /**
     * Maps 1..5 to 0..4, which is the index minus one, so 3 gives 2L. Any other value reaches
     * `throw null`, which raises NullPointerException.
     */
    public static long mapIndex(int index) {
        if (index != 1) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        if (index != 5)
                            throw null;
                        else {
                            return 4L;
                        }
                    } else {
                        return 3L;
                    }
                } else {
                    return 2L;
                }
            } else {
                return 1L;
            }
        } else {
            return 0L;
        }
    }

    /**
     * Adds the float's raw bit pattern to the seed and multiplies by factor, with int overflow
     * wrapping silently. For example, value 0.0f has bits 0, so the result is seed * factor.
     */
    public static int combineHash(int seed, int factor, float value) {
        return (Float.floatToIntBits(value) + seed) * factor;
    }

    /**
     * Returns an iterator over exactly one new DefaultProvider. Any Throwable raised while
     * building it is rethrown as ServiceConfigurationError, keeping the message and cause.
     */
    public static Iterator loadServices() {
        try {
            return Arrays.asList(new DefaultProvider[]{new DefaultProvider()}).iterator();
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }

    /**
     * A null argument passes; any non-null one throws ClassCastException.
     */
    public static void requireNullTyped(ValueHolder value) {
        if (value != null)
            throw new ClassCastException();
    }

    public static void requireNull(Object value) {
        if (value != null)
            throw new ClassCastException();
    }

    /**
     * Same pattern as loadServices, but over one AltProvider.
     */
    public static Iterator loadAltServices() {
        try {
            return Arrays.asList(new AltProvider[]{new AltProvider()}).iterator();
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }

    /**
     * Throws ClassCastException whatever the argument, including null.
     */
    public static void throwCast(Object value) {
        throw new ClassCastException();
    }

    /**
     * Inverse of kindFromName: 1 gives "PLAYED_GAME" and 2 gives "SAVED_GAME". Anything else
     * throws NullPointerException.
     */
    public static String kindName(int kind) {
        if (kind != 1) {
            if (kind != 2)
                throw null;
            else
                return "SAVED_GAME";
        } else {
            return "PLAYED_GAME";
        }
    }

    /**
     * Matching is exact and case-sensitive. Null throws NullPointerException, and an unknown name
     * throws IllegalArgumentException with the name appended to the message.
     */
    public static int kindFromName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        } else if (name.equals("PLAYED_GAME"))
            return 1;
        else if (!name.equals("SAVED_GAME"))
            throw new IllegalArgumentException("No enum constant net.pelrodex.arcade.LastAction.Kind.".concat(name));
        else
            return 2;
    }
}
