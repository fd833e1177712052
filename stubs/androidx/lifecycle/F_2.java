// Stand-in for AndroidX's default ViewModel initializer (androidx.lifecycle).
package androidx.lifecycle;

import actions.SelectionAction;

public final class F_2 implements SelectionAction {
    public static final F_2 a = new F_2();
}
