/*
 * Checks SortedIntSet through add, remove and getKeys: keys come back ascending with duplicates
 * dropped, removing an absent key changes nothing, and -1 is refused.
 */
package game.data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SortedIntSetTest {

    @Test
    public void keepsKeysAscendingOnceEachAndRemovesThem() {
        SortedIntSet set = new SortedIntSet();
        set.add(5);
        set.add(2);
        set.add(9);
        set.add(2);
        assertArrayEquals(new int[] {2, 5, 9}, set.getKeys());
        set.remove(5);
        // 7 was never added, so this remove must leave the keys as they were.
        set.remove(7);
        assertArrayEquals(new int[] {2, 9}, set.getKeys());
    }

    @Test
    public void neverStoresMinusOneEvenWhenEmpty() {
        SortedIntSet set = new SortedIntSet();
        set.add(-1);
        assertArrayEquals(new int[0], set.getKeys());
    }
}
