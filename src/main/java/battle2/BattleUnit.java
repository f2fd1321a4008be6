/*
 * Holds one combatant's stats, buffs and temporary modifiers, and reports its sprite's position
 * and size. Buffs sit in three parallel arrays that addBuff and removeBuffAt rebuild at the exact
 * new size on every change. Each modifier is split into a bonus kept at zero or above and a
 * penalty kept at zero or below, and the total getters add both to the base stat. setStatus and
 * setHeal call overridable hooks. The sprite field is not assigned here, so a subclass sets it
 * before any position or frame method is used.
 */
package battle2;

import KGame.Graphics;
import KGame.Sprite;

import game.data.StageScene;

/**
 * Base for one battle participant. Stat adders never let a value go below zero. HP and MP are also
 * capped at their maximums. Subclasses supply the scene, per-frame logic, drawing and state.
 */
public abstract class BattleUnit {
    int side;
    protected String name;
    protected int roleId;
    protected int hp;
    protected int mp;
    protected int maxHp;
    protected int maxMp;
    protected int energy;
    protected int attack;
    protected int defense;
    protected int agility;
    protected int strength;
    protected int rage;
    protected int focus;
    protected int luck;
    protected int exp;
    protected int slot;
    protected Sprite sprite;
    private int status;
    private int subStatus;
    private int heal;
    // Parallel arrays, one entry per active buff.
    private int[] buffTypes;
    private int[] buffRounds;
    private int[] buffPowers;
    /**
     * Equals the length of each buff array while positive; at zero the arrays are null, as they
     * are before the first addBuff.
     */
    private int buffCount;
    private boolean stunned;
    /**
     * Bonus fields are clamped to zero or above and penalty fields to zero or below by their
     * setters.
     */
    private int defenseUp;
    private int defenseDown;
    private int speedUp;
    private int speedDown;
    private int attackUp;
    private int attackDown;
    private int bleedDamage;
    private int poisonDamage;
    private int effectType;
    private boolean critical;

    public abstract StageScene getController();
    public abstract void popController();
    public abstract void popAction();
    public abstract void draw(Graphics g);
    public abstract void tick();
    public abstract int getState();
    public abstract void setState(int state);

    /**
     * These hooks do nothing by default; setStatus and setHeal call them.
     */
    public void onStatusCleared() {
    }

    public void onDamage() {
    }

    public void onHeal() {
    }

    public void onReset() {
    }

    public void prepare() {
    }

    /**
     * Returns 0 unless a subclass overrides it.
     */
    public int getAction() {
        return 0;
    }

    public final void setSide(int side) {
        this.side = side;
    }

    public final int getRoleId() {
        return this.roleId;
    }

    public int getEffectType() {
        return this.effectType;
    }

    public final boolean isCritical() {
        return this.critical;
    }
    public final int getStatus() {
        return this.status;
    }
    public final void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Same result as getPositionY; both read the sprite, so a null sprite throws here.
     */
    public final int getY() {
        return this.sprite.getY();
    }

    public final int getPositionY() {
        return this.sprite.getY();
    }

    public final int getPositionX() {
        return this.sprite.getX();
    }

    public final void setX(int x) {
        this.sprite.setX(x);
    }

    public final void setY(int y) {
        this.sprite.setY(y);
    }

    public final void setSpritePos(int x, int y) {
        this.sprite.setPosition(x, y);
    }

    public final int getFrameHeight() {
        return this.sprite.getHeight();
    }

    public final int getFrameWidth() {
        return this.sprite.getWidth();
    }

    public final int getX() {
        return this.sprite.getX();
    }

    /**
     * True only when the sprite has two or more frames.
     */
    public final boolean hasMultipleFrames() {
        return this.sprite.getFrameCount() > 1;
    }

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    /**
     * The index must be below getBuffCount(); with no buffs the arrays are null and any index
     * throws.
     */
    public final int getBuffType(int index) {
        return this.buffTypes[index];
    }

    public final int getBuffRounds(int index) {
        return this.buffRounds[index];
    }

    /**
     * This decrements the rounds, not the power, and it has no floor at zero.
     */
    public final void tickBuffRounds(int index) {
        this.buffRounds[index]--;
    }

    public final int getBuffCount() {
        return this.buffCount;
    }

    // Replaces any buff of the same type, then appends the new one.
    public final void addBuff(int type, int rounds, int power) {
        // addBuff keeps types unique, so at most one entry matches and the loop stops there.
        for (int i = 0; i < this.buffCount; i++) {
            if (type == this.buffTypes[i]) {
                removeBuffAt(i);
                break;
            }
        }
        // The references are read after the removal above, so they may already hold the shortened
        // arrays.
        int[] oldTypes = this.buffTypes;
        int[] oldRounds = this.buffRounds;
        int[] oldPowers = this.buffPowers;
        this.buffCount++;
        this.buffTypes = null;
        this.buffRounds = null;
        this.buffPowers = null;
        this.buffTypes = new int[this.buffCount];
        this.buffRounds = new int[this.buffCount];
        this.buffPowers = new int[this.buffCount];
        // Copies buffCount - 1 entries; when the arrays were null, buffCount - 1 is 0 and nothing
        // is read. Example: buffs A, B, then addBuff(A) leaves B after the removal and appends A,
        // giving B, A with A's new rounds and power.
        for (int i = 0; i < this.buffCount - 1; i++) {
            this.buffTypes[i] = oldTypes[i];
            this.buffRounds[i] = oldRounds[i];
            this.buffPowers[i] = oldPowers[i];
        }
        this.buffTypes[this.buffCount - 1] = type;
        this.buffRounds[this.buffCount - 1] = rounds;
        this.buffPowers[this.buffCount - 1] = power;
    }

    /**
     * Requires 0 <= index < buffCount. Example: A, B, C with index 1 copies A, then old[2] (C)
     * into slot 1, giving A, C.
     */
    public final void removeBuffAt(int index) {
        int[] oldTypes = this.buffTypes;
        int[] oldRounds = this.buffRounds;
        int[] oldPowers = this.buffPowers;
        this.buffCount--;
        this.buffTypes = null;
        this.buffRounds = null;
        this.buffPowers = null;
        if (this.buffCount > 0) {
            this.buffTypes = new int[this.buffCount];
            this.buffRounds = new int[this.buffCount];
            this.buffPowers = new int[this.buffCount];
            for (int i = 0; i < index; i++) {
                this.buffTypes[i] = oldTypes[i];
                this.buffRounds[i] = oldRounds[i];
                this.buffPowers[i] = oldPowers[i];
            }
            for (int i = index; i < this.buffCount; i++) {
                this.buffTypes[i] = oldTypes[i + 1];
                this.buffRounds[i] = oldRounds[i + 1];
                this.buffPowers[i] = oldPowers[i + 1];
            }
        } else {
            // Reached when the last buff is removed, or with none present, where the count went to
            // -1 and is pulled back to 0.
            this.buffCount = 0;
        }
    }

    /**
     * Clears every buff, the stun and all six modifiers; bleed, poison, status and base stats stay
     * as they were.
     */
    public final void resetBuffs() {
        this.buffCount = 0;
        this.buffTypes = null;
        this.buffRounds = null;
        this.buffPowers = null;
        this.stunned = false;
        setDefenseUp(0);
        setDefenseDown(0);
        setSpeedUp(0);
        setSpeedDown(0);
        setAttackUp(0);
        setAttackDown(0);
    }

    /**
     * Does nothing when no buff has this type.
     */
    public final void removeBuff(int type) {
        for (int i = 0; i < this.buffCount; i++) {
            if (type == this.buffTypes[i]) {
                removeBuffAt(i);
                return;
            }
        }
    }

    public final void stun() {
        this.stunned = true;
    }

    public final void unstun() {
        this.stunned = false;
    }

    public final boolean isStunned() {
        return this.stunned;
    }

    public final void setDefenseUp(int defenseUp) {
        this.defenseUp = defenseUp;
        if (this.defenseUp < 0) {
            this.defenseUp = 0;
        }
    }

    // Penalties are stored as non-positive values.
    public final void setDefenseDown(int defenseDown) {
        // Takes a positive size: setDefenseDown(5) stores -5, while setDefenseDown(-3) would store
        // 3 and is clamped to 0.
        this.defenseDown = -defenseDown;
        if (this.defenseDown > 0) {
            this.defenseDown = 0;
        }
    }

    public final void setAttackUp(int attackUp) {
        this.attackUp = attackUp;
        if (this.attackUp < 0) {
            this.attackUp = 0;
        }
    }

    public final void setAttackDown(int attackDown) {
        this.attackDown = -attackDown;
        if (this.attackDown > 0) {
            this.attackDown = 0;
        }
    }

    public final void setSpeedUp(int speedUp) {
        this.speedUp = speedUp;
        if (this.speedUp < 0) {
            this.speedUp = 0;
        }
    }

    public final void setSpeedDown(int speedDown) {
        this.speedDown = -speedDown;
        if (this.speedDown > 0) {
            this.speedDown = 0;
        }
    }

    public final String getName() {
        return this.name;
    }


    public final int getHp() {
        return this.hp;
    }


    /**
     * Clamps to 0..maxHp: with maxHp 100 and hp 90, addHp(30) gives 100, and addHp(-150) from
     * there gives 0.
     */
    public final void addHp(int hp) {
        this.hp += hp;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    public final int getMp() {
        return this.mp;
    }

    public final void addMp(int mp) {
        this.mp += mp;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    /**
     * This adder and the ones below floor at zero but have no upper cap.
     */
    public final void addRage(int rage) {
        this.rage += rage;
        if (this.rage < 0) {
            this.rage = 0;
        }
    }

    public final int getMaxMp() {
        return this.maxMp;
    }

    public final void addLuck(int luck) {
        this.luck += luck;
        if (this.luck < 0) {
            this.luck = 0;
        }
    }

    public final int getEnergy() {
        return this.energy;
    }

    public final void addAttack(int attack) {
        this.attack += attack;
        if (this.attack < 0) {
            this.attack = 0;
        }
    }

    public final int getExp() {
        return this.exp;
    }

    public final void addDefense(int defense) {
        this.defense += defense;
        if (this.defense < 0) {
            this.defense = 0;
        }
    }

    public final int getAttack() {
        return this.attack;
    }

    public final void addAgility(int agility) {
        this.agility += agility;
        if (this.agility < 0) {
            this.agility = 0;
        }
    }

    public final int getDefenseValue() {
        return this.defense;
    }

    public final void addStrength(int strength) {
        this.strength += strength;
        if (this.strength < 0) {
            this.strength = 0;
        }
    }

    public final int getAgility() {
        return this.agility;
    }

    public final void addFocus(int focus) {
        this.focus += focus;
        if (this.focus < 0) {
            this.focus = 0;
        }
    }

    public final int getStrength() {
        return this.strength;
    }

    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final int getFocus() {
        return this.focus;
    }

    /**
     * Only the upper cap applies here; a negative value is stored as is, unlike addHp.
     */
    public final void setHp(int hp) {
        this.hp = hp;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    public final int getRage() {
        return this.rage;
    }

    public final void setMp(int mp) {
        this.mp = mp;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }

    public final int getLuck() {
        return this.luck;
    }

    /**
     * Current HP is not re-clamped, so it can stay above a lowered maximum until the next setHp or
     * addHp.
     */
    public final void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
    }

    /**
     * Adds the speed modifiers to luck: luck 10, speedUp 3 and speedDown -5 give 8.
     */
    public final int getSpeedTotal() {
        return this.luck + this.speedUp + this.speedDown;
    }

    public final void setMaxMp(int maxMp) {
        this.maxMp = maxMp;
    }

    /**
     * Same sum as getAttackWithBuffs: attack 20, attackUp 4 and attackDown -6 give 18.
     */
    public final int getAttackTotal() {
        return this.attack + this.attackUp + this.attackDown;
    }

    public final void setAttack(int attack) {
        this.attack = attack;
    }

    /**
     * Can fall below zero, since the penalty is not limited by the base value.
     */
    public final int getDefenseTotal() {
        return this.defense + this.defenseUp + this.defenseDown;
    }

    public final void setDefense(int defense) {
        this.defense = defense;
    }

    public final int getAttackWithBuffs() {
        return this.attack + this.attackUp + this.attackDown;
    }

    public final void setAgility(int agility) {
        this.agility = agility;
    }

    /**
     * Like getDefenseTotal plus strength: defense 10, defenseUp 2, defenseDown -3 and strength 5
     * give 14.
     */
    public final int getDefenseWithStrength() {
        return this.defense + this.defenseUp + this.defenseDown + this.strength;
    }

    public final void setStrength(int strength) {
        this.strength = strength;
    }


    public final void setFocus(int focus) {
        this.focus = focus;
    }


    public final int getSubStatus() {
        return this.subStatus;
    }

    public final void setRage(int rage) {
        this.rage = rage;
    }

    public final int getBleedDamage() {
        return this.bleedDamage;
    }

    public final void setLuck(int luck) {
        this.luck = luck;
    }

    public final int getPoisonDamage() {
        return this.poisonDamage;
    }

    public final void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    public final int getHeal() {
        return this.heal;
    }

    /**
     * The hook runs after the field is set, so it sees the new value. 0 calls onStatusCleared, a
     * negative value calls onDamage, and a positive value calls neither.
     */
    public final void setStatus(int status) {
        this.status = status;
        if (this.status == 0) {
            onStatusCleared();
        } else if (this.status < 0) {
            onDamage();
        }
    }

    public final void setBleedDamage(int bleedDamage) {
        this.bleedDamage = bleedDamage;
    }

    public final void setPoisonDamage(int poisonDamage) {
        this.poisonDamage = poisonDamage;
    }

    /**
     * onHeal fires on every call, even when the value is unchanged.
     */
    public final void setHeal(int heal) {
        this.heal = heal;
        onHeal();
    }
}
