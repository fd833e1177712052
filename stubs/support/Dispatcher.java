// Stand-in for an AndroidX internal that dispatches a pending notification.
package support;

public class Dispatcher {
    public static void dispatch(Dispatcher dispatcher) {
    }
}
