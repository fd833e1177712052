// Stand-in for AndroidX's LifecycleRegistry as the process owner uses it (androidx.lifecycle).
package androidx.lifecycle;

public class v_2 {
    public void e(l_2 event) {
    }
}
