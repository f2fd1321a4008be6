/*
 * Holds one quest's id, title, texts, finished flag, target id list and a requirement stored as
 * type, id and count. computeHeldCount and heldCountOf turn such a type and id into a count read
 * from GameMain's item or equipment store. Fields start as fixed placeholder strings and an empty
 * target array. setInfo and setNeed overwrite them in groups, and TaskList calls these setters
 * from script commands.
 */
package quest;

import game2.GameMain;

/**
 * Quest entry; text fields hold placeholder strings until setInfo or setNeed.
 */
public final class Task {

    private int taskId;
    private String title = "名称";
    private String description = "任务说明";
    private String npcName = "NPC";
    private String objective = "给王才带回去一对天烈鸟的羽翼";
    private String needText = "要求";
    private String rewardText = "奖励";
    /**
     * Selects which store computeHeldCount queries. Only setNeed sets it, so until then it is 0,
     * which routes to the item store's sorted count.
     */
    private int needType;
    private int needId;
    /**
     * Starts as an empty array, so getAim returns non-null before setAim is called.
     */
    private int[] aim = new int[0];
    private int needCount;
    private boolean finished;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final int getTaskId() {
        return taskId;
    }

    public final void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public final String getNpcName() {
        return npcName;
    }

    public final String getDescription() {
        return description;
    }

    public final void setInfo(String npcName, String objective, String description) {
        this.npcName = npcName;
        this.objective = objective;
        this.description = description;
    }

    public final String getObjective() {
        return objective;
    }

    public final void setNeed(String needText, int value, int count, String rewardText) {
        this.needText = needText;
        // value packs type and id: 307 gives type 3, id 7.
        this.needType = value / 100;
        // The remainder limits ids to 0..99 for non-negative values; a larger id spills into the
        // type, and a type above 3 matches no branch in computeHeldCount.
        this.needId = value % 100;
        this.needCount = count;
        this.rewardText = rewardText;
    }

    public final String getNeedText() {
        return needText;
    }

    public final String getRewardText() {
        return rewardText;
    }

    public final int getNeedType() {
        return needType;
    }

    public final int getNeedId() {
        return needId;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getAim.
     */
    public final void setAim(int[] ids) {
        aim = ids;
    }

    public final int[] getAim() {
        return aim;
    }

    /**
     * Types 0 and 3 both read itemStore, through getSortedCount and getCount respectively. Type 1
     * reads equipStore, and type 2 or any other type counts as zero held.
     */
    public final int computeHeldCount() {
        if (needType == 0) {
            return GameMain.itemStore.getSortedCount(needId);
        }
        if (needType == 1) {
            return GameMain.equipStore.getCount(needId);
        }
        if (needType == 2) {
            return 0;
        }
        if (needType == 3) {
            return GameMain.itemStore.getCount(needId);
        }
        return 0;
    }

    /**
     * Same mapping as computeHeldCount for any type and id pair.
     */
    public static int heldCountOf(int type, int id) {
        // These branches must stay in step with computeHeldCount, or a task's count and a direct
        // query for the same pair would differ.
        if (type == 0) {
            return GameMain.itemStore.getSortedCount(id);
        }
        if (type == 1) {
            return GameMain.equipStore.getCount(id);
        }
        if (type == 2) {
            return 0;
        }
        if (type == 3) {
            return GameMain.itemStore.getCount(id);
        }
        return 0;
    }

    public final int getNeedCount() {
        return needCount;
    }
}
