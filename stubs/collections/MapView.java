// Stand-in for a key/value view of AndroidX's MapCollections (androidx.collection).
package collections;

public class MapView {
}
