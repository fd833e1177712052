// Stand-in for a Kotlin internal value holder.
package holders;

public class ValueHolder {
}
