/*
 * Maps a one-based int enum value to its zero-based index, so 1 gives 0, or to Integer's hash of
 * the value.
 */
package androidx.fragment.app;

/**
 * Helpers for an enum that is kept as an int: values start at 1, so ordinal gives the zero-based
 * switch index and hash the value's hash.
 */
public abstract class IntEnum {
    public static int hash(int value) {
        return Integer.hashCode(value);
    }

    public static int ordinal(int value) {
        // A value of 0 would give -1.
        return value - 1;
    }
}
