/*
 * Reads equipment rows from the equip database through DbReader.lookupField, keyed by the
 * equipment ID as a decimal string and a column number. load copies columns 6 to 14 into fields
 * that the getters return, then closes the database. The static helpers each fetch one column for
 * an ID without needing an instance. Column 5 packs two numbers, split by getLevelOf and
 * getGroupOf as the remainder and quotient by 100.
 */
package game.data;

import game2.DbReader;

/**
 * 装备数据：从 equip.db 中按装备 ID 读取各列数值。
 */
public final class EquipInfo {

    /** 装备数据库路径。 */
    private static final String db = "/gamedb/equip.db";

    /**
     * These stat fields stay 0 until load fills them from columns 6 to 14.
     */
    private int maxHp;
    private int maxMp;
    private int luck;
    private int attack;
    private int defense;
    private int agility;
    private int strength;
    private int critical;
    private int skillId;

    /**
     * 读出目标装备的各列并填充本对象，读完后关闭数据库。
     */
    public final void load(int ix) {
        // The ID becomes its decimal string, e.g. 42 becomes "42". Each of columns 2 to 14 goes
        // through Integer.parseInt, so a null or non-numeric value there throws
        // NumberFormatException before closeDb is reached.
        String idx = String.valueOf(ix);
        DbReader.lookupField(db, idx, 1);   // 名称
        Integer.parseInt(DbReader.lookupField(db, idx, 2));  // 类型
        Integer.parseInt(DbReader.lookupField(db, idx, 3));
        Integer.parseInt(DbReader.lookupField(db, idx, 4));
        Integer.parseInt(DbReader.lookupField(db, idx, 5));  // 第 5 列
        Integer.parseInt(DbReader.lookupField(db, idx, 5));  // 第 5 列（重复读取）
        this.maxHp    = Integer.parseInt(DbReader.lookupField(db, idx, 6));
        this.maxMp    = Integer.parseInt(DbReader.lookupField(db, idx, 7));
        this.attack   = Integer.parseInt(DbReader.lookupField(db, idx, 8));
        this.defense  = Integer.parseInt(DbReader.lookupField(db, idx, 9));
        this.agility  = Integer.parseInt(DbReader.lookupField(db, idx, 10));
        this.strength = Integer.parseInt(DbReader.lookupField(db, idx, 11));
        this.luck     = Integer.parseInt(DbReader.lookupField(db, idx, 12));
        this.critical = Integer.parseInt(DbReader.lookupField(db, idx, 13));
        this.skillId  = Integer.parseInt(DbReader.lookupField(db, idx, 14));
        DbReader.lookupField(db, idx, 15);  // 描述
        // The database is closed only after every column has been read; none of the static helpers
        // below call closeDb.
        DbReader.closeDb();
    }

    // ---------- getter ----------

    public final int getMaxHp() { return maxHp; }
    public final int getMaxMp() { return maxMp; }
    public final int getLuck() { return luck; }
    public final int getAttack() { return attack; }
    public final int getDefense() { return defense; }
    public final int getAgility() { return agility; }
    public final int getStrength() { return strength; }
    public final int getCritical() { return critical; }
    public final int getSkillId() { return skillId; }

    // ---------- 静态查询 ----------

    /** 查询第 4 列。 */
    public static int getPriceOf(int ix) {
        // Column 4 must parse as an int; unlike getTypeOf, there is no fallback for a missing
        // value.
        return Integer.parseInt(DbReader.lookupField(db, String.valueOf(ix), 4));
    }

    /** 查询类型，取不到时返回 -1。 */
    public static int getTypeOf(int ix) {
        // -1 marks an ID with no value in column 2, and ItemBag.getIdsOfType compares its type
        // argument against this result.
        String s = DbReader.lookupField(db, String.valueOf(ix), 2);
        return s != null ? Integer.parseInt(s) : -1;
    }

    /** 查询描述。 */
    public static String getDescription(int ix) {
        return DbReader.lookupField(db, String.valueOf(ix), 15);
    }

    /** 查询名称，取不到时返回空串。 */
    public static String getName(int ix) {
        String n = DbReader.lookupField(db, String.valueOf(ix), 1);
        return n != null ? n : "";
    }

    /** 取第 5 列除以 100 的余数，取不到时返回 -1。 */
    public static int getLevelOf(int ix) {
        String s = DbReader.lookupField(db, String.valueOf(ix), 5);
        // For a stored 1203, this returns 3 and getGroupOf returns 12.
        return s != null ? Integer.parseInt(s) % 100 : -1;
    }

    /** 取第 5 列除以 100 的商，取不到时返回 -1。 */
    public static int getGroupOf(int ix) {
        String s = DbReader.lookupField(db, String.valueOf(ix), 5);
        return s != null ? Integer.parseInt(s) / 100 : -1;
    }
}
