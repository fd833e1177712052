// Stand-in for an AndroidX Activity internal that holds one pending Runnable (androidx.activity).
package androidx.activity;

public class i_2 {
    public Runnable b;
}
