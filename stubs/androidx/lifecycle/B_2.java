// Stand-in for AndroidX's ProcessLifecycleOwner counters (androidx.lifecycle).
package androidx.lifecycle;

public class B_2 {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final v_2 f_2 = new v_2();
}
