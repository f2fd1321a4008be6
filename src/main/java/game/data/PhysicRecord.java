/*
 * PhysicRecord reads item rows from physic.db, keyed by record id, and task rows from task.db.
 * load fills the name, percent, amount and type of one record, then closes the database. The
 * static getters each read one column without making a record and without calling closeDb. useItem
 * and addItem in BattleRole read the percent, amount and type.
 */
package game.data;

import game2.DbReader;

public final class PhysicRecord {
    private String name;
    private int percent;
    private int amount;
    private int effectType;

    public final void load(int recordId) {
        String key = String.valueOf(recordId);
        this.name = DbReader.lookupField("/gamedb/physic.db", key, 1);
        // Percent and amount come from columns 4 and 5; useItem works out percent of max HP or MP
        // and adds amount as a flat bonus.
        this.percent = Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", key, 4)).intValue();
        this.amount = Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", key, 5)).intValue();
        // Column 6, which getPhysicPrice also reads, is parsed and the result is dropped.
        // Integer.valueOf still throws NumberFormatException if the column is not a number.
        Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", key, 6)).intValue();
        // effectType holds column 2, the same column getPhysicType returns.
        this.effectType = Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", key, 2)).intValue();
        // Columns 3 and 7, which getPhysicDesc and getPhysicClass also read, are read here and not
        // kept.
        DbReader.lookupField("/gamedb/physic.db", key, 3);
        Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", key, 7)).intValue();
        DbReader.closeDb();
    }

    public static String getTaskDesc(int taskId) {
        return DbReader.lookupField("/gamedb/task.db", String.valueOf(taskId), 2);
    }

    public static String getTaskName(int taskId) {
        return DbReader.lookupField("/gamedb/task.db", String.valueOf(taskId), 1);
    }

    /**
     * Column 4 of the task row, parsed as an int.
     */
    public static int getTaskReward(int taskId) {
        return Integer.valueOf(DbReader.lookupField("/gamedb/task.db", String.valueOf(taskId), 4)).intValue();
    }

    public final int getPercent() {
        return this.percent;
    }

    public final int getAmount() {
        return this.amount;
    }

    public final int getEffectType() {
        return this.effectType;
    }

    public final String getName() {
        return this.name;
    }

    public static String getPhysicName(int recordId) {
        return DbReader.lookupField("/gamedb/physic.db", String.valueOf(recordId), 1);
    }

    public static int getPhysicType(int recordId) {
        return Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", String.valueOf(recordId), 2)).intValue();
    }

    public static int getPhysicClass(int recordId) {
        return Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", String.valueOf(recordId), 7)).intValue();
    }

    public static int getPhysicPrice(int recordId) {
        return Integer.valueOf(DbReader.lookupField("/gamedb/physic.db", String.valueOf(recordId), 6)).intValue();
    }

    public static String getPhysicDesc(int recordId) {
        return DbReader.lookupField("/gamedb/physic.db", String.valueOf(recordId), 3);
    }
}
