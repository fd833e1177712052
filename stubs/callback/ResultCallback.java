// Stand-in for an AndroidX one-argument result callback.
package callback;

public interface ResultCallback {
    void onResult(Object result);
}
