/*
 * Holds items as two parallel arrays of ID and amount that always have the same length, and add
 * keeps the IDs unique and in ascending order. add and remove rebuild both arrays at the exact new
 * size each time. total sums the amounts passed to add, less the amounts removed from IDs that are
 * present. The type filters look up each ID's type through EquipInfo, so each call scans the whole
 * bag.
 */
package game.data;

/**
 * 背包容器：用两个并列的 int 数组保存「物品 ID」与「数量」，ID 按升序排列。
 */
public final class ItemBag {
    /**
     * ids[i] and counts[i] describe the same entry, and every method that replaces one array also
     * replaces the other.
     */
    private int[] ids;
    private int[] counts;
    private int total;

    public ItemBag() {
        ids = new int[0];
        counts = new int[0];
        total = 0;
    }

    /**
     * New empty arrays replace the old ones, so arrays handed out earlier by getIds or getCounts
     * keep their old contents.
     */
    public final void clear() {
        ids = new int[0];
        counts = new int[0];
        total = 0;
    }

    /** 加入指定数量的某个物品。 */
    public final void add(int id, int amount) {
        // total grows before the lookup, so the amount is counted whether the ID is new or already
        // present.
        total += amount;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                // For an existing ID, only the count changes; the array length and order stay the
                // same.
                counts[i] = counts[i] + amount;
                return;
            }
        }
        // 新增一个槽位，并按物品 ID 升序排列
        int[] old = ids;
        ids = new int[old.length + 1];
        for (int i = 0; i < old.length; i++)
            ids[i] = old[i];
        ids[ids.length - 1] = id;
        int[] oldCounts = counts;
        counts = new int[ids.length];
        for (int i = 0; i < oldCounts.length; i++)
            counts[i] = oldCounts[i];
        // The new slot starts at 0, so += stores exactly amount.
        counts[counts.length - 1] += amount;

        // 把新加的记录移到升序位置
        int last = ids[ids.length - 1];
        // Finds the first ID larger than the new one. Example: ids {2, 5, 9} plus 7 first gives
        // {2, 5, 9, 7}; 9 is the first larger ID, so insertAt = 2, entries from index 2 shift
        // right, and the result is {2, 5, 7, 9}. If no ID is larger, insertAt stays -1 and the new
        // ID is already last.
        int insertAt = -1;
        for (int i = 0; i < ids.length; i++)
            if (last < ids[i]) {
                insertAt = i;
                break;
            }
        if (insertAt != -1) {
            // The new entry's count is kept aside because the shift overwrites the last slot.
            int lastCount = counts[counts.length - 1];
            for (int i = ids.length - 1; i > insertAt; i--) {
                ids[i] = ids[i - 1];
                counts[i] = counts[i - 1];
            }
            ids[insertAt] = last;
            counts[insertAt] = lastCount;
        }
    }

    /** 减少指定数量的某个物品；归零后整条记录删除。 */
    public final void remove(int id, int amount) {
        // -1 is ignored, and an ID not in the bag also leaves everything unchanged, including
        // total.
        if (id == -1)
            return;

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                counts[i] = counts[i] - amount;
                total -= amount;
                // A count at or below zero deletes the entry. For example, removing 5 from a count
                // of 3 drops the entry and lowers total by 5.
                if (counts[i] <= 0) {
                    // 删除索引 i 处的 id
                    int[] old = ids;
                    if (ids.length > 0) {
                        ids = null;
                        ids = new int[old.length - 1];
                        for (int j = 0; j < i; j++)
                            ids[j] = old[j];
                        for (int j = i; j < ids.length; j++)
                            ids[j] = old[j + 1];
                    }
                    // 同步删除 counts
                    int[] oldCounts = counts;
                    // counts is rebuilt to the new ids length, with the same split around i, so
                    // the two arrays stay aligned.
                    counts = new int[ids.length];
                    for (int j = 0; j < i; j++)
                        counts[j] = oldCounts[j];
                    for (int j = i; j < counts.length; j++)
                        counts[j] = oldCounts[j + 1];
                }
                return;
            }
        }
    }

    /** 查询某物品的数量。 */
    public final int getCount(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id)
                return counts[i];
        }
        return 0;
    }

    /** 背包里有多少种不同物品。 */
    public final int size() {
        return ids.length;
    }

    /**
     * Returns the array itself, not a copy, so writes through it change the bag; once add or
     * remove replaces the array, the returned one no longer tracks the bag.
     */
    public final int[] getIds() {
        return this.ids;
    }

    public final int[] getCounts() {
        return this.counts;
    }

    /** 取出某个类型的所有物品 ID。 */
    public final int[] getIdsOfType(int type) {
        // The result grows by one for each match and keeps bag order, so it lines up with
        // getCountsOfType for the same type. Type -1 matches IDs that have no type in the equip
        // data.
        int[] result = new int[0];
        for (int i = 0; i < ids.length; i++) {
            if (EquipInfo.getTypeOf(ids[i]) == type) {
                int[] old = result;
                result = new int[result.length + 1];
                for (int j = 0; j < old.length; j++)
                    result[j] = old[j];
                result[old.length] = ids[i];
            }
        }
        return result;
    }

    /** 取出某个类型的所有物品数量（与 getIdsOfType 顺序对应）。 */
    public final int[] getCountsOfType(int type) {
        int[] result = new int[0];
        for (int i = 0; i < ids.length; i++) {
            if (EquipInfo.getTypeOf(ids[i]) == type) {
                int[] old = result;
                result = new int[result.length + 1];
                for (int j = 0; j < old.length; j++)
                    result[j] = old[j];
                result[old.length] = counts[i];
            }
        }
        return result;
    }
}
