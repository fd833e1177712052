// Stand-in for an AndroidX widget's pending update.
package widget;

public class PendingUpdate {
}
