// Stand-in for AndroidX's SparseArrayCompat (androidx.collection).
package collections;

public class SparseObjectArray {
    public int size;
    public Object[] values = new Object[0];
}
