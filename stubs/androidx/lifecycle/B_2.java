// Stand-in for AndroidX's ProcessLifecycleOwner counters (androidx.lifecycle).
package androidx.lifecycle;

public class B_2 implements LifecycleOwner {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f_2 = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return f_2;
    }
}
