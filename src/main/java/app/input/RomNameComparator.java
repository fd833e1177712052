/*
 * Picks a comparison rule by its order field. Orders 0, 1 and 2 all compare RomEntry titles with
 * String.CASE_INSENSITIVE_ORDER, and every other value casts both arguments to byte arrays.
 */
package app.input;

import java.util.Comparator;

import library.RomEntry;

// Orders RomEntry lists by title, ignoring case; any other order value
// compares byte arrays by length, then byte by byte.
public final class RomNameComparator implements Comparator {
    public final int order;

    public RomNameComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (order) {
            case 0: {
                RomEntry a = (RomEntry) o1;
                RomEntry b = (RomEntry) o2;
                return String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
            }
            case 1: {
                RomEntry a = (RomEntry) o1;
                RomEntry b = (RomEntry) o2;
                return String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
            }
            case 2: {
                RomEntry a = (RomEntry) o1;
                RomEntry b = (RomEntry) o2;
                return String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
            }
            default: {
                byte[] a = (byte[]) o1;
                byte[] b = (byte[]) o2;
                // A shorter array sorts first regardless of content, e.g. {9} before {1, 1}.
                if (a.length != b.length) return a.length - b.length;
                for (int i = 0; i < a.length; i++) {
                    // Bytes are signed, so 0x80 (-128) sorts before 0x01. The difference of two
                    // bytes stays within -255..255 and cannot overflow.
                    if (a[i] != b[i]) return a[i] - b[i];
                }
                return 0;
            }
        }
    }
}
