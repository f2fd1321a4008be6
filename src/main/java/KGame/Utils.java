package KGame;

import java.util.Vector;

/**
 * String splitting and sorting, which CLDC lacks.
 */
public final class Utils {

    /** The parts of s between sep characters; empty parts are dropped. */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) != -1) {
            if (end > start) {
                parts.addElement(s.substring(start, end));
            }
            start = end + 1;
        }
        if (start < s.length()) {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Sorts a[from..to] (to inclusive) ascending by c.compare(x, y, key, reverse). Insertion sort,
     * so equal elements keep their order.
     */
    public static void sort(Object[] a, int from, int to, boolean reverse, int key, Comparer c) {
        for (int i = from + 1; i <= to; i++) {
            Object item = a[i];
            int j = i - 1;
            while (j >= from && c.compare(a[j], item, key, reverse) > 0) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = item;
        }
    }
}
