package quest;

import game2.GameMain;

/**
 * Quest entry; text fields hold placeholder strings until setInfo or setReward.
 */
public final class Task {

    private int taskId;
    private String title = "名称";
    private String description = "任务说明";
    private String npcName = "NPC";
    private String objective = "给王才带回去一对天烈鸟的羽翼";
    private String rewardName = "要求";
    private String rewardText = "奖励";
    private int rewardType;
    private int rewardAmount;
    /**
     * Starts as an empty array, not null.
     */
    private int[] aim = new int[0];
    private int rewardCount;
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

    public final void setReward(String rewardName, int value, int count, String rewardText) {
        this.rewardName = rewardName;
        // value packs type and amount: 307 gives type 3, amount 7.
        this.rewardType = value / 100;
        this.rewardAmount = value % 100;
        this.rewardCount = count;
        this.rewardText = rewardText;
    }

    public final String getRewardName() {
        return rewardName;
    }

    public final String getRewardText() {
        return rewardText;
    }

    public final int getRewardType() {
        return rewardType;
    }

    public final int getRewardAmount() {
        return rewardAmount;
    }

    public final void setAim(int[] ids) {
        // Stores the caller's array itself; later changes to it show through getAim.
        aim = ids;
    }

    public final int[] getAim() {
        return aim;
    }

    /**
     * Type 0 counts items, 1 equipment, 3 uses itemStore.getCount; type 2 and any other type give
     * 0.
     */
    public final int computeRewardValue() {
        if (rewardType == 0) {
            return GameMain.itemStore.getSortedCount(rewardAmount);
        }
        if (rewardType == 1) {
            return GameMain.equipStore.getCount(rewardAmount);
        }
        if (rewardType == 2) {
            return 0;
        }
        if (rewardType == 3) {
            return GameMain.itemStore.getCount(rewardAmount);
        }
        return 0;
    }

    /**
     * Same mapping as computeRewardValue for any type and amount pair.
     */
    public static int rewardValueOf(int type, int amount) {
        if (type == 0) {
            return GameMain.itemStore.getSortedCount(amount);
        }
        if (type == 1) {
            return GameMain.equipStore.getCount(amount);
        }
        if (type == 2) {
            return 0;
        }
        if (type == 3) {
            return GameMain.itemStore.getCount(amount);
        }
        return 0;
    }

    public final int getRewardCount() {
        return rewardCount;
    }
}
