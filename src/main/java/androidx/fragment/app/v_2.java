package androidx.fragment.app;

/**
 * Helpers for an enum that is kept as an int: values start at 1, so b gives the zero-based switch
 * index (the ordinal) and a the value's hash.
 */
public abstract class v_2 {
    public static int a(int value) {
        return Integer.hashCode(value);
    }

    public static int b(int value) {
        return value - 1;
    }
}
