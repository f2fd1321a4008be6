/*
 * Keeps a duplicate-free set of ints in an ascending array, which grows by one slot per new key
 * and shrinks by one on removal.
 */
package game.data;

@SuppressWarnings("all")
public final class SortedIntSet {

    private int[] keys;

    {
        keys = new int[0];
    }

    public final void add(final int key) {
        // -1 is rejected, so it can never be a member.
        if (key == -1)
            return;
        for (int i = 0; i < keys.length; ++i)
            if (keys[i] == key)
                return;
        int[] oldSortedKeys = keys;
        keys = new int[oldSortedKeys.length+1];
        for (int i = 0; i < oldSortedKeys.length; ++i)
            keys[i] = oldSortedKeys[i];
        keys[keys.length-1] = key;
        // move the appended key into sorted position
        int testKey = keys[keys.length-1];
        int elementPosition = -1;
        // The scan also reaches the appended slot itself, which never matches because a key is not
        // less than itself. With no larger key found, the new key stays at the end.
        for (int i = 0; i < keys.length; ++i)
            if (testKey < keys[i]) {
                elementPosition = i;
                break;
            }
        if (elementPosition != -1) {
            for (int i = keys.length-1; i > elementPosition; i--) {
                keys[i] = keys[i-1];
            }
            keys[elementPosition] = testKey;
        }
    }

    /**
     * Absent keys are ignored. Removal shifts later keys left, which keeps the order.
     */
    public final void remove(final int key) {
        for (int i = 0; i < keys.length; ++i)
            if (keys[i] == key) {
                if (keys.length > 0) {
                    int[] oldKeys = keys;
                    keys = new int[oldKeys.length-1];
                    for (int j = 0; j < i; ++j)
                        keys[j] = oldKeys[j];
                    for (int j = i; j < keys.length; ++j)
                        keys[j] = oldKeys[j+1];
                }
                return;
            }
    }

    public final int size() {
        return keys.length;
    }

    /**
     * Returns the internal array; add and remove assign a new array rather than editing this one.
     */
    public final int[] getKeys() {
        return keys;
    }

}
