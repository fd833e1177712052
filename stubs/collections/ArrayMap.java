// Stand-in for AndroidX's ArrayMap (androidx.collection): pairs kept flat in array.
package collections;

import java.util.HashMap;

public class ArrayMap extends HashMap {
    public Object[] array = new Object[0];
    public int size;

    /**
     * Always -1 here and null below; AndroidX searches and removes.
     */
    public int indexOfKey(Object key) {
        return -1;
    }

    public int indexOfValue(Object value) {
        return -1;
    }

    public Object removeAt(int index) {
        return null;
    }
}
