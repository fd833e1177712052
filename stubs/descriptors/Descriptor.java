// Stand-in for a Kotlin serialization/reflection descriptor internal.
package descriptors;

public class Descriptor {
}
