// Stand-in for AndroidX's FragmentManager (androidx.fragment.app): r host, y/z state-saved flags,
// E non-config holder, c its fragment store.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class p_2 {
    public Object r;
    public boolean y;
    public boolean z;
    public Object E;
    public Store c;

    public static class Store {
        public List h() {
            return new ArrayList();
        }
    }
}
