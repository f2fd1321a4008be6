/*
 * Tallies integer keys with counts in two independent tables: one in first-insertion order (keys,
 * counts, total) used by add, subtract and getCount, and one kept ascending by key (sortedKeys,
 * sortedCounts, sortedTotal) used by addSorted, subtractSorted and getSortedCount. Each table is a
 * pair of parallel arrays, with a key and its count at the same index, and every change to the set
 * of keys rebuilds both arrays together. Apart from clear, no method touches both tables. All
 * lookups are linear scans.
 */
package game.data;

import game2.TextUtil;

@SuppressWarnings("all")
public final class Histogram {

    /**
     * sortedCounts[i] is the count of sortedKeys[i]; sortedTotal is the sum of amounts added minus
     * amounts subtracted.
     */
    private int[] sortedKeys;
    private int sortedTotal;
    private int[] sortedCounts;
    /**
     * counts[i] belongs to keys[i], and total is kept the same way as sortedTotal.
     */
    private int[] keys;
    private int total;
    private int[] counts;

    {
        sortedKeys = new int[0];
        sortedCounts = new int[0];
        keys = new int[0];
        counts = new int[0];
        total = sortedTotal = 0;
    }

    /**
     * Fresh empty arrays are assigned, so arrays returned earlier by the getters keep their old
     * contents.
     */
    public final void clear() {
        sortedKeys = new int[0];
        sortedCounts = new int[0];
        keys = new int[0];
        counts = new int[0];
        total = sortedTotal = 0;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public final int[] getKeys() {
        return keys;
    }

    /**
     * Adding to an existing key changes this array in place, while adding a new key or removing
     * one assigns a new array.
     */
    public final int[] getCounts() {
        return counts;
    }

    /**
     * An absent key reads as 0, just like a key that was dropped.
     */
    public final int getCount(final int key) {
        for (int i = 0; i < keys.length; ++i)
            if (keys[i] == key)
                return counts[i];
        return 0;
    }

    public final int keyCount() {
        return keys.length;
    }

    public final void add(final int key, final int count) {
        // The total grows by the raw amount with no checks, even for an existing key. A new key
        // added with count 0 is stored with count 0.
        total += count;
        for (int i = 0; i < keys.length; ++i)
            if (keys[i] == key) {
                counts[i] += count;
                return;
            }
        // For a new key, counts is rebuilt at the new key length with the old values copied, and
        // the last slot (initially 0) receives the amount.
        keys = TextUtil.extendArray(keys, 1);
        keys[keys.length-1] = key;
        int[] oldCounts = counts;
        counts = new int[keys.length];
        for (int i = 0; i < oldCounts.length; ++i)
            counts[i] = oldCounts[i];
        counts[counts.length-1] += count;
    }

    /**
     * Unknown keys are ignored. Total drops by the full amount. Once a count reaches 0 or below,
     * the key and its count are dropped and later entries shift left, e.g. keys [4,8,6] losing 8
     * become [4,6].
     */
    public final void subtract(final int key, final int count) {
        for (int i = 0; i < keys.length; ++i)
            if (keys[i] == key) {
                counts[i] -= count;
                total -= count;
                if (counts[i] <= 0) {
                    if (keys.length > 0) {
                        int[] oldKeys = keys;
                        keys = null;
                        keys = new int[oldKeys.length-1];
                        for (int j = 0; j < i; ++j)
                            keys[j] = oldKeys[j];
                        for (int j = i; j < keys.length; ++j)
                            keys[j] = oldKeys[j+1];
                    }
                    int[] oldCounts = counts;
                    counts = new int[keys.length];
                    for (int j = 0; j < i; ++j)
                        counts[j] = oldCounts[j];
                    for (int j = i; j < counts.length; ++j)
                        counts[j] = oldCounts[j+1];
                }
                return;
            }
    }

    public final void addSorted(final int key, final int count) {
        sortedTotal += count;
        for (int i = 0; i < sortedKeys.length; ++i)
            if (sortedKeys[i] == key) {
                sortedCounts[i] += count;
                return;
            }
        int[] oldSortedKeys = sortedKeys;
        sortedKeys = new int[oldSortedKeys.length+1];
        for (int i = 0; i < oldSortedKeys.length; ++i)
            sortedKeys[i] = oldSortedKeys[i];
        sortedKeys[sortedKeys.length-1] = key;
        int[] oldSortedCounts = sortedCounts;
        sortedCounts = new int[sortedKeys.length];
        for (int i = 0; i < oldSortedCounts.length; ++i)
            sortedCounts[i] = oldSortedCounts[i];
        sortedCounts[sortedCounts.length-1] += count;
        // move the appended key and its count into sorted position
        int testKey = sortedKeys[sortedKeys.length-1];
        // Finds the first existing key larger than the new one. -1 means there is none, so the new
        // key stays at the end.
        int elementPosition = -1;
        for (int i = 0; i < sortedKeys.length-1; ++i)
            if (testKey < sortedKeys[i]) {
                elementPosition = i;
                break;
            }
        if (elementPosition != -1) {
            // The count is saved first because the shift overwrites the last slot. For example,
            // [2,5,9] plus 7 gives position 2; shifting gives [2,5,9,9], then 7 is placed for
            // [2,5,7,9].
            int testCount = sortedCounts[sortedCounts.length-1];
            for (int i = sortedKeys.length-1; i > elementPosition; i--) {
                sortedKeys[i] = sortedKeys[i-1];
                sortedCounts[i] = sortedCounts[i-1];
            }
            sortedKeys[elementPosition] = testKey;
            sortedCounts[elementPosition] = testCount;
        }
    }

    /**
     * Works like subtract; removal by left shift keeps ascending order without re-sorting.
     */
    public final void subtractSorted(final int key, final int count) {
        for (int i = 0; i < sortedKeys.length; ++i)
            if (sortedKeys[i] == key) {
                sortedCounts[i] -= count;
                sortedTotal -= count;
                if (sortedCounts[i] <= 0) {
                    if (sortedKeys.length > 0) {
                        int[] oldKeys = sortedKeys;
                        sortedKeys = null;
                        sortedKeys = new int[oldKeys.length-1];
                        for (int j = 0; j < i; ++j)
                            sortedKeys[j] = oldKeys[j];
                        for (int j = i; j < sortedKeys.length; ++j)
                            sortedKeys[j] = oldKeys[j+1];
                    }
                    int[] oldCounts = sortedCounts;
                    sortedCounts = new int[sortedKeys.length];
                    for (int j = 0; j < i; ++j)
                        sortedCounts[j] = oldCounts[j];
                    for (int j = i; j < sortedCounts.length; ++j)
                        sortedCounts[j] = oldCounts[j+1];
                }
                return;
            }
    }

    public final int getSortedCount(final int key) {
        for (int i = 0; i < sortedKeys.length; ++i)
            if (sortedKeys[i] == key)
                return sortedCounts[i];
        return 0;
    }

    public final int sortedKeyCount() {
        return sortedKeys.length;
    }

    /**
     * Names follow ascending key order, using one newly created PhysicRecord loaded per key.
     */
    public final String[] getSortedKeyNames() {
        String[] names = new String[sortedKeys.length];
        for (int i = 0; i < sortedKeys.length; ++i) {
            PhysicRecord record = new PhysicRecord();
            record.load(sortedKeys[i]);
            names[i] = record.getName();
        }
        return names;
    }

    public final int[] getSortedKeys() {
        return sortedKeys;
    }

    public final int[] getSortedCounts() {
        return sortedCounts;
    }

}
