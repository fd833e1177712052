/*
 * Adapts either an ArrayMap or an ArraySet to one set of indexed operations, chosen by the kind
 * given to the constructor: 0 casts source to ArrayMap, and any other value casts it to ArraySet.
 * Map storage is read as one flat array that holds each entry's key and value side by side, so
 * indexed reads and writes work out the slot from the entry position. Two static helpers supply
 * shared equality and retain-keys logic for set and map views.
 */
package collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class CollectionView {

    // ===== Bulk ops =====

    public static boolean setEquals(Set set, Object other) {
        if (set == other) {
            return true;
        } else if (!(other instanceof Set)) {
            return false;
        } else {
            Set otherSet = (Set) other;
            try {
                return set.size() == otherSet.size() && set.containsAll(otherSet);
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
    }

    /**
     * Removes every entry whose key is not in keys through the key-set iterator, so each removal
     * goes through the map itself. Returns true when at least one entry was removed, judged by
     * comparing the size before and after.
     */
    public static boolean retainKeys(Map map, Collection keys) {
        int start = map.size();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            if (!keys.contains(it.next())) {
                it.remove();
            }
        }

        return start != map.size();
    }
    public final int kind;
    public final Object source;
    public MapView primary;
    public MapView secondary;
    public EntryView extra;
    public CollectionView(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    public final void clear() {
        switch (kind) {
            case 0:
                ((ArrayMap) source).clear();
                break;
            default:
                ((ArraySet) source).clear();
                break;
        }
    }

    /**
     * For a map, entry pos occupies slots 2*pos and 2*pos+1, and off picks one of them; setValue
     * writes at offset 1, so off 1 is the value. Example: pos 3, off 1 reads slot 7. For a set,
     * off is ignored and pos indexes the array directly.
     */
    public final Object valueAt(int pos, int off) {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).array[(pos << 1) + off];
            default:
                return ((ArraySet) source).array[pos];
        }
    }

    /**
     * Only a map-backed view can be returned as a Map; a set-backed one throws
     * UnsupportedOperationException.
     */
    public final Map asMap() {
        switch (kind) {
            case 0:
                return (ArrayMap) source;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    // ===== Collection ops =====

    public final int size() {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).size;
            default:
                return ((ArraySet) source).size;
        }
    }

    public final int indexOfKey(Object k) {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).indexOfKey(k);
            default:
                return ((ArraySet) source).indexOf(k);
        }
    }

    public final int indexOfValue(Object v) {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).indexOfValue(v);
            default:
                return ((ArraySet) source).indexOf(v);
        }
    }

    public final void addEntry(Object k, Object v) {
        switch (kind) {
            case 0:
                ((ArrayMap) source).put(k, v);
                break;
            default:
                ((ArraySet) source).add(k);
                break;
        }
    }

    public final void removeAt(int idx) {
        switch (kind) {
            case 0:
                ((ArrayMap) source).removeAt(idx);
                break;
            default:
                ((ArraySet) source).removeAt(idx);
                break;
        }
    }

    /**
     * Replaces the value of entry idx in place at slot 2*idx+1 (idx 2 writes slot 5) and returns
     * the old value; keys and size stay as they are. Set-backed views throw instead.
     */
    public final Object setValue(int idx, Object v) {
        switch (kind) {
            case 0: {
                idx = (idx << 1) + 1;
                Object[] array = ((ArrayMap) source).array;
                Object old = array[idx];
                array[idx] = v;
                return old;
            }
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    /**
     * Follows the Collection.toArray(T[]) pattern: a too-small into is replaced by a new array of
     * the same component type sized exactly, and a larger one gets null right after the last
     * element. off is passed on to valueAt, which picks key or value for a map.
     */
    public final Object[] toArray(Object[] into, int off) {
        int s = size();
        if (into.length < s) {
            into = (Object[]) Array.newInstance(into.getClass().getComponentType(), s);
        }

        for (int i = 0; i < s; i++) {
            into[i] = valueAt(i, off);
        }

        if (into.length > s) {
            into[s] = null;
        }

        return into;
    }
}
