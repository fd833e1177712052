// Stand-in for AndroidX's TraceCompat (androidx.core.os).
package tracing;

public abstract class TraceCounter {
    public static int depth;
}
