// Stand-in for AndroidX's ViewModel (androidx.lifecycle); a() is onCleared.
package androidx.lifecycle;

public abstract class J_2 {
    public void a() {
    }
}
