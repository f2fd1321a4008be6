package battle2;

import KGame.Debug;
import KGame.RandomUtil;

import game.data.BattleRole;
import game.data.StageScene;

public final class ActionResolver {

    private BattleManager manager;

    ActionResolver(BattleManager parent) {
        manager = parent;
    }

    /**
     * 普通攻击伤害结算（含暴击与闪避判定）
     *
     * @param attacker   攻击者
     * @param target     目标
     */
    public static void resolveAttack(BattleUnit attacker, BattleUnit target) {
        // Cleared first and set again only on a crit, so afterwards it tells whether this hit was
        // critical. Example: attack 30 against defense 20 gives 10, or 20 on a crit.
        target.setCritical(false);

        int damage = attacker.getAttackTotal() - target.getDefenseTotal();

        // 暴击判定
        if (RandomUtil.nextInt(100) < attacker.getFocus()) {
            damage = damage << 1;
            target.setCritical(true);
        }
        // Doubling comes before this floor. Speed 10 against defense 20 gives -10, or -20 on a
        // crit, and both end as 1.
        if (damage <= 0) {
            damage = 1;
        }

        // 闪避判定
        if (RandomUtil.nextInt(100) < target.getRage()) {
            Debug.print(new StringBuffer().append(target.getName()).append(" 闪避").toString());
            // A dodge stores 0 instead of the damage and leaves HP unchanged.
            target.setStatus(0);
            target.setSubStatus(0);
        } else {
            target.addHp(-damage);
            target.setStatus(-damage);
            target.setSubStatus(-damage);
        }

        // State 3 is set whether the hit landed or was dodged.
        target.setState(3);
    }

// ======================== 技能统一执行 ========================
    /**
     * 执行单体技能
     *
     * @param attacker   攻击者（BattleRole 或 Enemy）
     * @param target     目标单位
     */
    public final void resolveSkill(BattleUnit attacker, BattleUnit target) {
        // Dispatches on the skill's getKind(). Codes not listed below only clear the critical
        // flag.
        target.setCritical(false);

        StageScene skill = attacker.getController();
        int effectType = skill.getKind();
        int damage = 0;

        switch (effectType) {
            case 1:
                if (target.getState() != 7) {
                    // This is a percent of max HP, multiplied before dividing so it truncates
                    // once. Max HP 200 with getPower() 15 gives 30. State 7 targets are
                    // skipped.
                    damage = target.getMaxHp() * skill.getPower() / 100;
                    target.setHeal(damage);
                    target.addHp(damage);
                }
                break;

            case 4:
                applySkillEffect(target, skill);
                break;

            case 5:
                // Buffs are reset for every target; only the HP refill skips state 7.
                target.resetBuffs();
                if (target.getState() != 7) {
                    target.setHp(target.getMaxHp());
                }
                break;

            case 3:
                if (target.getState() == 7) {
                    // State 7 targets are moved to state 0 and still receive the HP and MP restore
                    // below.
                    target.setState(0);
                }
                damage = target.getMaxHp() * skill.getPower() / 100;
                int mp = target.getMaxMp() * skill.getPower() / 100;
                target.addHp(damage);
                target.addMp(mp);
                break;

            case 2:
                // 减防效果
                if (skill.getStatusEffect() == 1) {
                    // This defense cut is read by the damage formula and zeroed again right after,
                    // so it never outlasts this hit.
                    target.setDefenseDown(target.getDefenseValue() * skill.getChance() / 100);
                } else if (skill.getStatusEffect() == 8) {
                    if (RandomUtil.nextInt(100) < skill.getChance()) {
                        // Type 8 needs an Enemy target and a BattleRole attacker; any other class
                        // throws ClassCastException here.
                        Enemy enemy = (Enemy) target;
                        ((BattleRole) attacker).setSkipAnim(true);
                        // The arrays are replaced with single-entry ones, which drops earlier loot
                        // results. At most one of item, equipment or gold is granted, and a taken
                        // drop is cleared from the enemy.
                        manager.dropItems = new int[1];
                        manager.dropEquips = new int[1];
                        manager.goldEarned = 0;
                        // 依次判定获得物品、装备，否则获得金钱
                        if (RandomUtil.nextInt(100) < enemy.getPotionChance()) {
                            manager.dropItems[0] = enemy.getPotionId();
                            enemy.clearDropPotion();
                        } else if (RandomUtil.nextInt(100) < enemy.getEquipChance()) {
                            manager.dropEquips[0] = enemy.getEquipId();
                            enemy.clearDropEquip();
                        } else {
                            manager.goldEarned += enemy.getGold();
                        }
                    } else {
                        ((BattleRole) attacker).setSkipAnim(false);
                    }
                }

                // Example: agility 20, buffed attack 50, getPower() 40 and defense 25 give 20
                // + 20 - 25 = 15. This reads defense after the type 1 cut.
                damage = attacker.getAgility()
                        + (attacker.getAttackWithBuffs() * skill.getPower() / 100)
                        - target.getDefenseWithStrength();

                if (skill.getStatusEffect() == 1) {
                    target.setDefenseDown(0);
                }
                if (damage <= 0) {
                    damage = 1;
                }

                // Status must hold -damage before applySkillEffect, which copies it into the
                // bleed or poison damage for over-time effects.
                target.setStatus(-damage);
                target.setSubStatus(-damage);
                target.addHp(-damage);
                target.setState(3);
                applySkillEffect(target, skill);
                break;

            case 7:
                // The attacker must be a BattleRole. The flag is overwritten on every use, whether
                // the roll succeeds or fails.
                if (RandomUtil.nextInt(100) < skill.getChance()) {
                    ((BattleRole) attacker).setAutoFight(true);
                } else {
                    ((BattleRole) attacker).setAutoFight(false);
                }
                break;
        }
    }

    /**
     * 执行全体技能
     *
     * @param attacker   攻击者（BattleRole 或 Enemy）
     * @param targets    目标数组
     */
    public final void resolveGroupSkill(BattleUnit attacker, BattleUnit[] targets) {
        StageScene skill = attacker.getController();
        int effectType = skill.getKind();
        int roll = 0;
        int damage = 0;
        boolean stolen = false;

        // Same effects as resolveSkill, applied to each non-null target in order.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == null) {
                continue;
            }

            targets[i].setCritical(false);

            switch (effectType) {
                case 1:
                    if (targets[i].getState() != 7) {
                        damage = targets[i].getMaxHp() * skill.getPower() / 100;
                        targets[i].setHeal(damage);
                        targets[i].addHp(damage);
                    }
                    break;

                case 4:
                    applySkillEffect(targets[i], skill);
                    break;

                case 5:
                    targets[i].resetBuffs();
                    if (targets[i].getState() != 7) {
                        targets[i].setHp(targets[i].getMaxHp());
                    }
                    break;

                case 3:
                    if (targets[i].getState() == 7) {
                        targets[i].setState(0);
                    }
                    damage = targets[i].getMaxHp() * skill.getPower() / 100;
                    int mp = targets[i].getMaxMp() * skill.getPower() / 100;
                    targets[i].addHp(damage);
                    targets[i].addMp(mp);
                    break;

                case 2:
                    if (skill.getStatusEffect() == 1) {
                        targets[i].setDefenseDown(targets[i].getDefenseValue() * skill.getChance() / 100);
                    } else if (skill.getStatusEffect() == 8) {
                        roll = RandomUtil.nextInt(100);
                        // Each target rolls until one roll succeeds; that steal takes from every
                        // target, once per action.
                        if (!stolen) {
                            if (roll < skill.getChance()) {
                                stolen = true;
                                ((BattleRole) attacker).setSkipAnim(true);
                                // Arrays are sized to targets.length so drop slot j belongs to
                                // target j, and gold from all targets is summed. Null (downed)
                                // slots are skipped; every other entry must be an Enemy.
                                manager.dropItems = new int[targets.length];
                                manager.dropEquips = new int[targets.length];
                                manager.goldEarned = 0;

                                // 对每个目标依次判定获得物品、装备，否则获得金钱
                                for (int j = 0; j < targets.length; j++) {
                                    if (targets[j] == null) {
                                        continue;
                                    }
                                    roll = RandomUtil.nextInt(100);
                                    if (roll < ((Enemy) targets[j]).getPotionChance()) {
                                        manager.dropItems[j] = ((Enemy) targets[j]).getPotionId();
                                        ((Enemy) targets[j]).clearDropPotion();
                                    } else if (RandomUtil.nextInt(100) < ((Enemy) targets[j]).getEquipChance()) {
                                        manager.dropEquips[j] = ((Enemy) targets[j]).getEquipId();
                                        ((Enemy) targets[j]).clearDropEquip();
                                    } else {
                                        manager.goldEarned += ((Enemy) targets[j]).getGold();
                                    }
                                }
                            } else {
                                ((BattleRole) attacker).setSkipAnim(false);
                            }
                        }
                    }

                    damage = attacker.getAgility()
                            + (attacker.getAttackWithBuffs() * skill.getPower() / 100)
                            - targets[i].getDefenseWithStrength();

                    if (skill.getStatusEffect() == 1) {
                        targets[i].setDefenseDown(0);
                    }
                    if (damage <= 0) {
                        damage = 1;
                    }

                    targets[i].setStatus(-damage);
                    targets[i].setSubStatus(-damage);
                    targets[i].addHp(-damage);
                    targets[i].setState(3);
                    applySkillEffect(targets[i], skill);
                    break;
            }
        }
    }

    /**
     * 应用技能附加效果到目标
     *
     * @param target   目标单位
     * @param skill    技能
     */
    private void applySkillEffect(BattleUnit target, StageScene skill) {
        // The effect type is cleared first, so a missed roll or a type 0 or 1 skill leaves it at 0.
        target.setEffectType(0);
        // Types 0 and 1 never add a buff; the callers treat type 1 as a one-hit defense cut.
        if (skill.getStatusEffect() != 1 && skill.getStatusEffect() != 0) {
            int roll = RandomUtil.nextInt(100);
            int percent = 0;

            // getChance() is the success chance; a roll at or above it adds nothing.
            if (roll >= skill.getChance()) {
                return;
            }

            target.addBuff(skill.getStatusEffect(), skill.getRounds(), skill.getPower());
            percent = skill.getPower();
            int effectType = skill.getStatusEffect();

            target.setEffectType(effectType);

            switch (effectType) {
                case 11:
                    // Modifiers are a percent of the base stat. Attack 40 with getPower() 25
                    // gives an attack cut of 10. Attack scales from getAttack() and speed from
                    // getLuck().
                    target.setAttackDown(target.getAttack() * percent / 100);
                    break;
                case 10:
                    target.setAttackUp(target.getAttack() * percent / 100);
                    break;
                case 7:
                    target.setDefenseDown(target.getDefenseValue() * percent / 100);
                    break;
                case 6:
                    target.setDefenseUp(target.getDefenseValue() * percent / 100);
                    break;
                case 5:
                    target.setSpeedDown(target.getLuck() * percent / 100);
                    break;
                case 4:
                    target.setSpeedUp(target.getLuck() * percent / 100);
                    break;
                case 13:
                    // Type 13 uses a fixed 20 percent on all three stats, whatever getPower()
                    // is.
                    target.setAttackDown(target.getAttack() * 20 / 100);
                    target.setDefenseDown(target.getDefenseValue() * 20 / 100);
                    target.setSpeedDown(target.getLuck() * 20 / 100);
                    break;
                case 2:
                    // This copies the last status value, which a type 2 skill hit has just set to
                    // -damage. applyRoundEffects divides it each round.
                    target.setBleedDamage(target.getStatus());
                    break;
                case 9:
                    target.stun();
                    break;
                case 3:
                    target.setPoisonDamage(target.getStatus());
                    break;
            }
        }
    }

    public final void applyRoundEffects(BattleUnit unit) {
        // aliveCount only records whether any enemy still has HP. With none alive, the bleed and
        // poison damage are zeroed so over-time effects deal 0.
        int aliveCount = 0;
        for (int i = 0; i < manager.enemies.length; i++) {
            if (manager.enemies[i] != null && manager.enemies[i].getHp() > 0) {
                aliveCount = 1;
            }
        }
        if (aliveCount == 0) {
            unit.setBleedDamage(0);
            unit.setPoisonDamage(0);
        }
        for (int buffIdx = 0; buffIdx < unit.getBuffCount(); buffIdx++) {
            if (unit.getBuffRounds(buffIdx) >= 1) {
                int damage;
                switch (unit.getBuffType(buffIdx)) {
                    case 2:
                        // Negative bleed or poison damage hurts: -30 with 3 buff rounds deals
                        // -30 / 5 = -6; type 3 divides by rounds + 1, giving -30 / 4 = -7.
                        damage = unit.getBleedDamage() / (2 + unit.getBuffRounds(buffIdx));
                        unit.setStatus(damage);
                        unit.addHp(damage);
                        break;
                    case 3:
                        damage = unit.getPoisonDamage() / (1 + unit.getBuffRounds(buffIdx));
                        unit.setStatus(damage);
                        unit.addHp(damage);
                        break;
                    default:
                        break;
                }
                // This check runs after every active buff, so a unit already at 0 HP gets state 8
                // even when this buff did no damage. Only units with side == 2 are cast to Enemy.
                if (unit.side == 2 && unit.getHp() <= 0) {
                    ((Enemy) unit).setState(8);
                }
                unit.tickBuffRounds(buffIdx);
            } else {
                // 效果到期：清除后当前下标由后续效果占用
                clearEffect(unit, buffIdx);
                buffIdx--;
            }
        }
    }

    public final void expireEffects(BattleUnit unit) {
        // Only type 9 counts down here, and it is cleared once its rounds are 1 or less. Other types
        // are left to applyRoundEffects.
        for (int buffIdx = 0; buffIdx < unit.getBuffCount(); buffIdx++) {
            if (unit.getBuffType(buffIdx) == 9) {
                if (unit.getBuffRounds(buffIdx) > 1) {
                    unit.tickBuffRounds(buffIdx);
                } else {
                    clearEffect(unit, buffIdx);
                    buffIdx--;
                }
            }
        }
    }

    private static void clearEffect(BattleUnit unit, int index) {
        // Stats are set to 0 rather than reduced, so removing one buff also clears any other buff
        // of the same kind. Type 13 resets all three lowered stats.
        switch (unit.getBuffType(index)) {
            case 2:
                unit.setBleedDamage(0);
                break;
            case 3:
                unit.setPoisonDamage(0);
                break;
            case 10:
                unit.setAttackUp(0);
                break;
            case 11:
                unit.setAttackDown(0);
                break;
            case 6:
                unit.setDefenseUp(0);
                break;
            case 7:
                unit.setDefenseDown(0);
                break;
            case 4:
                unit.setSpeedUp(0);
                break;
            case 5:
                unit.setSpeedDown(0);
                break;
            case 9:
                unit.unstun();
                break;
            case 13:
                unit.setAttackDown(0);
                unit.setDefenseDown(0);
                unit.setSpeedDown(0);
                break;
        }
        unit.removeBuffAt(index);
    }

    public static String getStatusName(int code) {
        // Returns null for codes without a name, such as 0, 1 and 8.
        String desc = null;

        switch (code) {
            case 4:
                desc = "速度上升";
                break;
            case 5:
                desc = "速度下降";
                break;
            case 6:
                desc = "防御上升";
                break;
            case 7:
                desc = "防御下降";
                break;
            case 10:
                desc = "攻击上升";
                break;
            case 11:
                desc = "攻击下降";
                break;
            case 2:
                desc = "失血";
                break;
            case 3:
                desc = "中毒";
                break;
            case 9:
                desc = "中了定身";
                break;
            case 13:
                desc = "全状态下降";
                break;
        }
        return desc;
    }
}
