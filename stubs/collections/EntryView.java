// Stand-in for the entry set view of AndroidX's MapCollections (androidx.collection).
package collections;

public class EntryView {
}
