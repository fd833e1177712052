// Stand-in for AndroidX's ArraySet (androidx.collection).
package collections;

import java.util.HashSet;

public class ArraySet extends HashSet {
    public Object[] array = new Object[0];
    public int size;

    /**
     * Always -1 here and null below; AndroidX searches and removes.
     */
    public int indexOf(Object key) {
        return -1;
    }

    public Object removeAt(int index) {
        return null;
    }
}
