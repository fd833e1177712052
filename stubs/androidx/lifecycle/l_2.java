// Stand-in for AndroidX's Lifecycle.Event (androidx.lifecycle).
package androidx.lifecycle;

public enum l_2 {
    ON_PAUSE,
    ON_STOP
}
