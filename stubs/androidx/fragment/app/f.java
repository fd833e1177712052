// Stand-in for AndroidX's FragmentActivity host callbacks (androidx.fragment.app): c is its FragmentManager.
package androidx.fragment.app;

public class f {
    public p_2 c;
}
