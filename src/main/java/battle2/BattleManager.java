/*
 * Runs a single turn-based fight between the party in heroes and the enemies it spawns. Repeated
 * update() calls step GameMain's introStep through loading work until stage becomes 1. After that,
 * tick() runs each frame: the static phase decides which ready unit gets a turn, and the static
 * stage plays the turn at the head of turnQueue, whose targets sit in the matching targetSets
 * entry. finishRound clears dead units and decides victory or defeat. computeRewards, finishBattle
 * or checkOutcome then lead to releaseBattle and an exit to the map or title. draw() paints the
 * HUD, the units and the current stage's overlay.
 */
package battle2;

import KGame.Comparer;
import KGame.Graphics;
import KGame.Image;
import KGame.ResourceLoader;
import KGame.Sprite;
import KGame.GameCanvas;
import KGame.Utils;
import KGame.RandomUtil;

import script.Animator;
import script.CommandHandler;

import game.data.BattleRole;
import game.data.EquipInfo;
import game.data.PhysicRecord;
import game.data.StageScene;

import game2.GameMain;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Runs one fight. update() loads it over several calls, tick() picks turns by phase and plays the
 * current turn by stage, and draw() paints units in getPositionY() order through compare.
 */
public final class BattleManager implements Comparer, CommandHandler {
    /**
     * Chooses how tick picks the next actor. 1 checks heroes first and queues a hero's turn
     * itself. 2 collects ready heroes in actionQueue and runs only while autoPlay is on. 3 opens
     * the menu for the first ready hero. Any other value picks no turns. It is public and static,
     * so every instance shares it.
     */
    public static int phase = 3;
    /**
     * Set through setOutcome. spawnPresetEnemies treats any value but 3 as a boss fight and resets
     * 3 to 0. checkOutcome and finishRound treat 1 as a defeat that ends on a timer, and turn 2
     * into 1 once the player confirms.
     */
    private int outcome;
    // 游戏状态控制标志
    private boolean retreating;
    /**
     * Static step of the turn being played: 1 idle, 2 start the head of turnQueue, 5 hero melee, 6
     * hero skill result, 7 item use, 8 timed message, 10 enemy attack, 11 enemy skill, 12 battle
     * over, 13 close the round.
     */
    private static int stage;
    /**
     * Set by finishRound when no enemies remain. It picks the reward pages over the defeat
     * handling in stage 12 and paintOutcome, and it is copied to GameMain.fightWon on exit.
     */
    private boolean victory;
    /**
     * Selects the boss music, forces both reward multipliers to 1 in computeRewards, and keeps the
     * getKind() 7 skill from ending the fight in handleSkillResult.
     */
    private boolean bossBattle;
    /**
     * Each exit path calls setRunning on it and then nulls it, so setSnapshot must be called
     * before the battle can end.
     */
    private Animator snapshot;
    /**
     * True while the command menu is open for a hero. While it is set, tick calls menu.update and
     * draw paints the menu. Phase 1 picks no new turns, and phases 2 and 3 open no second menu.
     */
    private boolean waitingAction;
    /**
     * Read only by phase 2, which picks no turns at all while it is false.
     */
    private boolean autoPlay = true;
    /**
     * While true, phases 2 and 3 pick no turns, and a finished item use at stage 7 reopens the
     * menu for the same hero. markDeadHeroes clears it when the menu's hero falls.
     */
    private boolean skipTurn;
    /**
     * Created at introStep 4. It is drawn first in draw, shakes during heavy hits, and is released
     * and nulled in releaseBattle.
     */
    private BattleHud hud;
    // 角色信息数组
    BattleRole[] heroes;
    // 敌人数组
    Enemy[] enemies;
    /**
     * Loaded from BattleHud.frameImagePath at introStep 4. draw uses it, clipped to a strip, as
     * the background for an enemy's skill-name banner.
     */
    public Image backdrop;
    // 技能精灵
    public static Sprite skillSprite;
    // 精灵图片
    public static Image dashuImage;
    /**
     * Reloaded on every loadImages call, while skillSprite and dashuImage load only while they are
     * null.
     */
    public static Image frenzyImage;

    /**
     * Fixed at 13 by 13 when dashuImage is first loaded, rather than read from the image.
     */
    public static int dashuWidth;
    public static int dashuHeight;
    // 行动队列
    private BattleUnit[] allUnits;
    /**
     * Indexes into heroes, in the order those heroes became ready under phase 2. It grows and
     * shrinks by copying into a new array, so its length is always the number of waiting heroes.
     */
    private int[] actionQueue;
    // 战斗设置
    private int maxEnemies;
    /**
     * minRoleId and maxRoleId are the role-id bounds handed to RandomUtil.range for each random
     * enemy.
     */
    private int minRoleId;
    private int maxRoleId;
    /**
     * presetCount sets how many entries of presetIds and presetPlaces spawnPresetEnemies reads, so
     * both arrays need at least that many.
     */
    private int presetCount;
    private int[] presetIds;
    private int[] presetPlaces;
    /**
     * 0 means random enemies, 1 means preset enemies. It is read once, at introStep 16.
     */
    private int setupMode;
    // 敌人初始队形
    Enemy[] initialEnemies;
    // 战斗结果
    int goldEarned;
    /**
     * Experience per hero, indexed like heroes and filled by computeRewards.
     */
    private int[] expGained;
    /**
     * Potion ids by initialEnemies index, where 0 means no drop. The steal branch of
     * handleSkillResult reads dropItems and dropEquips again.
     */
    int[] dropItems;
    int[] dropEquips;
    private int[] dropMaterials;
    // 结果显示
    private String[] resultLines;
    /**
     * Number of three-line result pages still to show. finishBattle counts it down as pageIndex
     * steps by 3.
     */
    private int pageCount;
    private int pageIndex;
    /**
     * Widest result line in pixels, used as the result box width. It only ever grows within a
     * battle.
     */
    private int resultWidth;
    // 菜单系统
    private BattleMenu menu;
    /**
     * Time in ms of the last state change. It measures the 500, 1000 and 3000 ms waits of the end
     * screens and messages.
     */
    private long stateTimer;
    // 战斗前的音乐
    private String savedMusic;
    // 战斗逻辑
    private ActionResolver resolver;
    /**
     * Units with pending turns, in order. The head is the unit being played. Each entry is matched
     * by the targetSets entry at the same position.
     */
    Vector turnQueue;
    // 向量栈
    private Vector[] targetSets;
    // 战斗位置
    private BattleUnit actor;
    /**
     * Holds the single target of the running action, and targets holds a group. finishRound waits
     * until whichever is set has settled before it closes the turn.
     */
    private BattleUnit target;
    private BattleUnit[] targets;
    private boolean showHud;
    /**
     * returnX and returnY keep a hero's start position during a melee attack. targetX and targetY
     * hold the hero's destination in that case. For an enemy attack they hold the attacker's own
     * start point, restored in stage 10.
     */
    private int returnX;
    private int returnY;
    private int targetX;
    private int targetY;
    // 字符高度
    int lineHeight;
    // 浮动文本
    private String floatingText = "";
    /**
     * Time the banner text was set. draw clears floatingText once more than 1500 ms have passed.
     */
    private long floatingTextTime;

    /**
     * introStep lives on GameMain, so resetting it here makes the next update() call start loading
     * from the first step.
     */
    public BattleManager() {
        // 获取角色列表
        this.heroes = GameMain.getInstance().getRoleArray();
        // 计算字符高度
        this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        GameMain.getInstance().introStep = 0;
    }

    /**
     * Advances loading by one introStep per call, and steps with no work just count up. Starting
     * from 0, the call made at step 20 is the 21st, and it opens the menu, starts the music and
     * sets stage 1. tick and draw need allUnits, hud and menu, so they must wait until then.
     */
    public final void update() {
        // 清除精灵缓存
        Sprite.clearCache();
        // 初始化步骤2
        if (GameMain.getInstance().introStep == 2) {
            // Kept so that the exits to the map can restore the music that played before the
            // fight.
            this.savedMusic = GameMain.getCurrentMusic();
            this.actionQueue = new int[0];
            this.resolver = new ActionResolver(this);
            for (int i = 0; i < this.heroes.length; i++) {
                // Every hero is prepared for fighting before any enemy exists. The enemies only
                // appear at step 16.
                this.heroes[i].enterFight();
            }
            GameMain.getInstance().introStep++;
            return;
        } else if (GameMain.getInstance().introStep == 4) {
            // The HUD and its frame image load together. showHud turns on the bars that draw
            // paints for each hero.
            this.hud = new BattleHud();
            this.hud.load();
            this.backdrop = Image.load(BattleHud.frameImagePath);
            this.showHud = true;
        } else if (GameMain.getInstance().introStep == 16) {
            // The target-set array starts empty; sets are added only through pushTargets.
            this.targetSets = new Vector[0];
            for (int i = 0; i < this.targetSets.length; i++) {
                this.targetSets[i] = new Vector();
            }
            this.turnQueue = new Vector();
            // If neither setup method was called, setupMode is still 0 and the random path runs
            // with the zero defaults of maxEnemies and the role bounds.
            if (this.setupMode == 0) {
                this.spawnRandomEnemies();
                this.bossBattle = false;
            } else {
                this.spawnPresetEnemies();
            }
            // initialEnemies keeps the starting roster. finishRound later replaces enemies with
            // the survivors only, and computeRewards walks initialEnemies, so killed enemies still
            // give experience, gold and drops.
            this.initialEnemies = this.enemies;
            // Builds the combined list that tick and draw walk. It has to follow the enemy spawn,
            // because the list is sized from enemies.length.
            this.rebuildAllUnits();
        } else if (GameMain.getInstance().introStep == 20) {
            this.menu = new BattleMenu(this);
            GameMain.getInstance().introStep++;
            if (this.bossBattle) {
                GameMain.playMusic("/music/boss.mid");
            } else {
                GameMain.playMusic("/music/zhandou.mid");
            }
            // Loading is done. In tick, stage 1 returns at once from the turn switch, while the
            // phase loops above it start picking turns.
            stage = 1;
            return;
        }
        GameMain.getInstance().introStep++;
    }

    // 加载战斗图片资源
    public static void loadImages() {
        // 加载技能精灵
        if (skillSprite == null) {
            // The sprite description and its image are read together. Their byte arrays come back
            // in the same order as paths.
            String[] paths = new String[]{"/fightUI/jineng.sprite", "/fightUI/jineng.png"};
            byte[][] data = ResourceLoader.loadBytes(paths);
            // When loadBytes returns null, the Sprite gets its paths and two null byte arrays.
            if (data == null) {
                data = new byte[2][];
            }

            skillSprite = new Sprite(paths[0], paths[1], data[0], data[1]);
        }

        // The null checks make the sprite and this image load only once per process, since the
        // fields are static and outlive each battle.
        if (dashuImage == null) {
            dashuImage = Image.load("/fightUI/dashu.png");
            dashuWidth = 13;
            dashuHeight = 13;
        }

        // BattleMenu.load runs on every call together with the frenzy image.
        frenzyImage = Image.load("/fightUI/frenzy.png");
        BattleMenu.load();
    }

    /**
     * count only decides which branch spawnRandomEnemies takes, and that method then overwrites
     * maxEnemies with its own upper bound.
     */
    public final void setupRandom(int count, int minId, int maxId) {
        this.maxEnemies = count;
        this.minRoleId = minId;
        this.maxRoleId = maxId;
        this.setupMode = 0;
    }

    // 战斗初始化方法，用于生成随机敌人
    private void spawnRandomEnemies() {
        // 初始化变量
        int minCount = 1;

        // 根据主角数量和敌人数量决定生成敌人的数量和种类
        if (maxEnemies <= 3) {
            // With count 3 or less, one hero faces RandomUtil.range(1, 2) enemies and a larger
            // party faces range(2, 3). With a higher count, one hero gets range(3, 3) and a party
            // range(4, 5).
            if (heroes.length == 1) {
                maxEnemies = 2;
            } else {
                minCount = 2;
                maxEnemies = 3;
            }
        } else if (this.heroes.length == 1) {
            minCount = 3;
            maxEnemies = 3;
        } else {
            minCount = 4;
            maxEnemies = 5;
        }

        // 创建敌人数组
        enemies = new Enemy[RandomUtil.range(minCount, maxEnemies)];
        // Enemies take placement slots from 3 upward in array order, so the first enemy sits at
        // slot 3, the next at 4, and so on.
        for (int i = 0; i < enemies.length; i++) {
            // 创建新的敌人
            enemies[i] = new Enemy(this);
            // 加载随机敌人角色
            enemies[i].loadRole(RandomUtil.range(this.minRoleId, this.maxRoleId));
            // 设置敌人角色
            enemies[i].setupPositions(i + 3);
        }
    }

    // 预设敌人方法，用于设置预定义的敌人
    public final void setupPreset(int count, int[] presetIds, int[] presetPlaces) {
        // The arrays are stored by reference, so changing them before introStep 16 changes the
        // enemies that spawn.
        this.presetCount = count;
        this.presetIds = presetIds;
        this.presetPlaces = presetPlaces;
        this.setupMode = 1;
    }

    // 生成预设敌人
    private void spawnPresetEnemies() {
        // bossBattle is cleared first and then set again below from outcome, so a preset fight is
        // a boss fight unless setOutcome(3) was called.
        this.enemies = new Enemy[this.presetCount];
        bossBattle = false;
        for (int i = 0; i < this.presetCount; i++) {
            enemies[i] = new Enemy(this);
            enemies[i].loadRole(presetIds[i]);
            // A place of -1 falls back to the enemy's index. For example, places {2, -1} put the
            // first enemy at slot 5 and the second at slot 4.
            if (this.presetPlaces[i] != -1) {
                enemies[i].setupPositions(this.presetPlaces[i] + 3);
            } else {
                enemies[i].setupPositions(i + 3);
            }
        }
        // The value 3 is used up here, being reset to 0, so it does not reach the defeat handling
        // in checkOutcome.
        if (outcome != 3) {
            bossBattle = true;
        } else {
            outcome = 0;
        }
    }

    /**
     * Called every frame after loading. Unless the battle is over (stage 12), every unit ticks and
     * the phase switch may queue a new turn or open the menu. The stage switch below then advances
     * the turn at the head of turnQueue.
     */
    public final void tick() {
        if (stage != 12) {
            for (int i = 0; i < allUnits.length; i++) {
                allUnits[i].tick();
            }

            phaseSwitch:
            switch (phase) {
                // Heroes are checked before enemies. The labelled break leaves the whole switch,
                // so in a frame where a hero gets the menu no enemy is checked.
                case 1:
                    if (!this.waitingAction) {
                        for (int i = 0; i < this.heroes.length; i++) {
                            // A downed hero (state 7) is reset instead of ticked, so its meter
                            // does not fill while it is down.
                            if (this.heroes[i].getState() == 7) {
                                this.heroes[i].onReset();
                            } else {
                                this.heroes[i].tick();
                                if (this.heroes[i].tickCast()) {
                                    if (!this.heroes[i].isStunned()) {
                                        this.enqueueTurn(this.heroes[i]);
                                        this.menu.enter(this.heroes[i]);
                                        this.waitingAction = true;
                                        break phaseSwitch;
                                    }

                                    // A stunned hero whose meter fills loses its turn, and its
                                    // timed effects tick down instead.
                                    this.resolver.expireEffects(this.heroes[i]);
                                }
                            }
                        }

                        for (int i = 0; i < this.enemies.length; i++) {
                            this.enemies[i].tick();
                            // Only the first enemy that is ready and not stunned is queued each
                            // frame. The inner break stops the loop, so a second ready enemy waits
                            // for the next frame.
                            if (this.enemies[i].advanceMeter()) {
                                if (!this.enemies[i].isStunned()) {
                                    this.enqueueTurn(this.enemies[i]);
                                    this.enemies[i].pickAction();
                                    // Stage 2 is entered only when this is the only queued turn,
                                    // so a turn already being played is not restarted. Later
                                    // entries wait for finishRound to set stage 2 again.
                                    if (this.turnQueue.size() == 1) {
                                        stage = 2;
                                    }
                                    break;
                                }
                                this.resolver.expireEffects(this.enemies[i]);
                            }
                        }
                    }
                    break;
                // Phase 2 queues ready heroes by index and serves them one at a time through the
                // menu. It does nothing while autoPlay is off or skipTurn is on.
                case 2:
                    if (this.autoPlay && !this.skipTurn) {
                        for (int i = 0; i < this.heroes.length; i++) {
                            // The hero whose menu is open is skipped for queuing. If that hero
                            // falls (state 7), waitingAction is cleared so another hero can be
                            // served.
                            if (this.menu != null && this.heroes[i] == this.menu.role) {
                                if (this.heroes[i].getState() == 7) {
                                    this.waitingAction = false;
                                }
                            } else if (this.heroes[i].getState() == 7) {
                                this.heroes[i].onReset();
                            } else if (this.heroes[i] != this.peekTurn() && this.heroes[i].tickCast()
                                    && !this.heroes[i].isCastReady()) {
                                // 加入待行动的角色序号
                                int[] queue = this.actionQueue;
                                this.actionQueue = new int[queue.length + 1];
                                System.arraycopy(queue, 0, this.actionQueue, 0, queue.length);
                                this.actionQueue[queue.length] = i;
                                this.heroes[i].setCastReady();
                            }
                        }

                        // Only the head of actionQueue is handled each frame. For example, if
                        // heroes 0 and 2 become ready in the same frame, actionQueue is {0, 2}:
                        // hero 0 gets the menu now, and hero 2 gets it in a later frame once
                        // waitingAction is false.
                        if (this.actionQueue.length > 0) {
                            // A stunned hero at the head is reset, its effects expire and it
                            // leaves the queue, so the next hero can be served on the following
                            // frame.
                            if (this.heroes[this.actionQueue[0]].isStunned()) {
                                this.heroes[this.actionQueue[0]].onReset();
                                this.resolver.expireEffects(this.heroes[this.actionQueue[0]]);
                                this.removeFirstAction();
                            } else if (!this.waitingAction) {
                                // The hero leaves actionQueue as soon as its menu opens. The break
                                // then leaves the switch without checking enemies.
                                this.menu.enter(this.heroes[this.actionQueue[0]]);
                                this.waitingAction = true;
                                this.removeFirstAction();
                                break;
                            }
                        }

                        for (int i = 0; i < this.enemies.length; i++) {
                            // Skipping the unit already at the head of turnQueue keeps the acting
                            // enemy from being queued a second time.
                            if (this.enemies[i] != this.peekTurn() && this.enemies[i].advanceMeter()) {
                                if (!this.enemies[i].isStunned()) {
                                    this.enqueueTurn(this.enemies[i]);
                                    this.enemies[i].pickAction();
                                    if (this.turnQueue.size() == 1) {
                                        stage = 2;
                                    }
                                    break;
                                }
                                this.enemies[i].onReset();
                                this.resolver.expireEffects(this.enemies[i]);
                            }
                        }
                    }
                    break;
                // Phase 3 uses no actionQueue. The first ready hero found while no menu is open
                // gets the menu directly.
                case 3:
                    if (!this.skipTurn) {
                        for (int i = 0; i < this.heroes.length; i++) {
                            if (this.menu != null && this.heroes[i] == this.menu.role) {
                                if (this.heroes[i].getState() == 7) {
                                    this.waitingAction = false;
                                }
                            } else if (this.heroes[i].getState() == 7) {
                                this.heroes[i].onReset();
                            } else if (!this.waitingAction && this.heroes[i] != this.peekTurn()
                                    && this.heroes[i].tickCast()) {
                                // A stunned hero here gets the same treatment as in phase 2,
                                // effect expiry plus reset, but it is handled inside the hero
                                // loop.
                                if (!this.heroes[i].isStunned()) {
                                    this.menu.enter(this.heroes[i]);
                                    this.waitingAction = true;
                                    break phaseSwitch;
                                }

                                this.resolver.expireEffects(this.heroes[i]);
                                this.heroes[i].onReset();
                            }
                        }

                        for (int i = 0; i < this.enemies.length; i++) {
                            // An enemy is considered only while no menu is open and its HP is
                            // above 0, so a menu open for a hero pauses enemy queuing under this
                            // phase.
                            if (!this.waitingAction && this.enemies[i] != this.peekTurn() && this.enemies[i].getHp() > 0 && this.enemies[i].advanceMeter()) {
                                if (!this.enemies[i].isStunned()) {
                                    this.enqueueTurn(this.enemies[i]);
                                    this.enemies[i].pickAction();
                                    if (this.turnQueue.size() == 1) {
                                        stage = 2;
                                    }
                                    break;
                                }
                                this.enemies[i].onReset();
                                this.resolver.expireEffects(this.enemies[i]);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // The menu reads input only while it is open, and only outside stage 12.
            if (this.waitingAction) {
                this.menu.update();
            }
        }

        // Scratch variables for the casts below. Each branch casts the actor or target to
        // BattleRole or Enemy according to side.
        BattleRole hero;
        Enemy enemy;
        switch (stage) {
            case 1:
                return;
            case 2:
                // With an empty turnQueue the stage stays at 2 and is checked again next frame.
                if (this.turnQueue.size() > 0) {
                    this.actor = this.peekTurn();
                    this.actor.onReset();
                    // A head unit that fell before acting still takes its turn slot. endTurn and
                    // popTargets remove both paired entries so turnQueue and targetSets stay
                    // aligned.
                    if (this.actor.getState() == 7) {
                        this.endTurn();
                        this.popTargets();
                        this.actor = null;
                        return;
                    }

                    // Action 1 is a basic attack. Action 2 is a skill, and action 6 uses an item.
                    // With any other action code the stage stays 2 and the same head unit is read
                    // again next frame.
                    if (this.actor.getAction() == 1) {
                        if (this.actor.getState() != 1) {
                            this.actor.setState(1);
                        }

                        // side 1 marks the side the banner below calls 我方. The target is cast to
                        // Enemy and the actor to BattleRole.
                        if (this.actor.side == 1) {
                            // The hero's own position is saved so stage 5 can move it back after
                            // the strike.
                            this.returnX = this.actor.getX();
                            this.returnY = this.actor.getY();
                            // A front target that is already down is swapped for a random enemy
                            // from the current enemies array.
                            if ((enemy = (Enemy) this.frontTarget()).getState() == 7) {
                                enemy = this.enemies[RandomUtil.nextInt(this.enemies.length)];
                            }

                            this.target = enemy;
                            // The hero moves to the target's getX() + 45 and
                            // getY() + 1. For example, 30 and 60 give 75 and 61.
                            this.targetX = this.target.getX() + 45;
                            this.targetY = this.target.getY() + 1;
                            ActionResolver.resolveAttack(this.actor, this.target);
                            // Attacking as the hero heroIdB delays the enemy by 30
                            // instead of 23.
                            if (this.actor.getRoleId() == BattleRole.heroIdB) {
                                enemy.setDelay(30);
                            } else {
                                enemy.setDelay(23);
                            }

                            ((BattleRole) this.actor).addEnergyRemainder(5);
                            // Stage 5 moves the hero to the target and back as the hero's
                            // stepCount advances.
                            stage = 5;
                            return;
                        }

                        // For an enemy attacker, a downed target is replaced by the first living
                        // hero in array order. If every hero is down, the downed target stays.
                        if ((hero = (BattleRole) this.frontTarget()).getState() == 7) {
                            for (int i = 0; i < this.heroes.length; i++) {
                                if (this.heroes[i].getState() != 7) {
                                    hero = this.heroes[i];
                                    break;
                                }
                            }
                        }

                        this.target = hero;
                        // The cast to Enemy relies on this branch only running for actors whose
                        // side is not 1.
                        if (!this.actor.hasMultipleFrames()) {
                            ((Enemy) this.actor).resetCounter();
                        }

                        // targetX and targetY are reused here to hold the attacker's own start
                        // point. Stage 10 puts the sprite back there when the attack ends.
                        this.targetX = this.actor.getX();
                        this.targetY = this.actor.getY();
                        // The attacker moves to the target's getPositionX() minus half its own
                        // getFrameWidth(). For example, 160 - 60 / 2 = 130. Units with getFrameWidth()
                        // under 80 take the target's getY() + 1; larger ones take + 8.
                        if (this.actor.getFrameWidth() < 80) {
                            this.actor.setX(this.target.getPositionX() - this.actor.getFrameWidth() / 2);
                            this.actor.setY(this.target.getY() + 1);
                        } else {
                            this.actor.setX(this.target.getPositionX() - this.actor.getFrameWidth() / 2);
                            this.actor.setY(this.target.getY() + 8);
                        }

                        // The attacked hero's delay is reset and it gains 3 energy remainder,
                        // while the hero's attacks in the other branch add 5 to the attacker.
                        hero.resetDelay();
                        ActionResolver.resolveAttack(this.actor, this.target);
                        hero.addEnergyRemainder(3);
                        // Stage 10 waits for the attack animation to finish.
                        stage = 10;
                        return;
                    }

                    if (this.actor.getAction() == 2) {
                        if (this.actor.getState() != 2) {
                            this.actor.setState(2);
                        }

                        // The controller gives the targeting rule. rangeType 1 is a single target,
                        // 2 and 3 read a group from the front target set, and 0 takes a different
                        // path on each side. skillType 1 aims at the caster's own side and 2 at
                        // the other side, which is why the casts below switch between BattleRole
                        // and Enemy.
                        StageScene controller = this.actor.getController();
                        int rangeType = controller.getTargetCount();
                        int skillType = controller.getTargetSide();
                        if (this.actor.side == 1) {
                            // A hero's own-side skill with rangeType 0 or 1 uses the single front
                            // target. Any other rangeType uses the whole front set with downed
                            // heroes set to null. resolveGroupSkill gets that array, nulls
                            // included.
                            switch (skillType) {
                                case 1:
                                    if (rangeType == 0) {
                                        hero = (BattleRole) this.frontTarget();
                                        this.target = hero;
                                        resolver.resolveSkill(this.actor, hero);
                                    } else if (rangeType == 1) {
                                        hero = (BattleRole) this.frontTarget();
                                        this.target = hero;
                                        resolver.resolveSkill(this.actor, hero);
                                    } else {
                                        BattleRole[] heroTargets = new BattleRole[this.copyFrontTargets().length];

                                        for (int j = 0; j < heroTargets.length; j++) {
                                            heroTargets[j] = (BattleRole) this.copyFrontTargets()[j];
                                        }

                                        for (int j = 0; j < heroTargets.length; j++) {
                                            if (heroTargets[j].getState() == 7) {
                                                heroTargets[j] = null;
                                            }
                                        }

                                        this.targets = heroTargets;
                                        resolver.resolveGroupSkill(this.actor, heroTargets);
                                    }
                                    break;
                                case 2:
                                    ((BattleRole) this.actor).addEnergyRemainder(5);
                                    // Single-target enemy skills delay the enemy by 13. Two-target
                                    // skills delay each hit enemy by 16, and any other rangeType,
                                    // 0 included, delays each live enemy by 24.
                                    if (rangeType == 1) {
                                        if ((enemy = (Enemy) this.frontTarget()).getState() == 7) {
                                            enemy = this.enemies[RandomUtil.nextInt(this.enemies.length)];
                                        }

                                        this.target = enemy;
                                        resolver.resolveSkill(this.actor, enemy);
                                        enemy.setDelay(13);
                                    } else if (rangeType == 2) {
                                        Enemy[] enemyTargets = new Enemy[this.copyFrontTargets().length];

                                        for (int j = 0; j < enemyTargets.length; j++) {
                                            enemyTargets[j] = (Enemy) this.copyFrontTargets()[j];
                                            if (enemyTargets[j].getState() == 7) {
                                                enemyTargets[j] = null;
                                                // j ^ 1 is the other slot of the pair (0 and 1
                                                // swap). A downed slot is refilled with the first
                                                // live enemy that is neither the chosen partner nor
                                                // the partner slot's refill. Sets of any other
                                                // length keep the null.
                                                if (enemyTargets.length == 2) {
                                                    for (int k = 0; k < this.enemies.length; k++) {
                                                        if (this.enemies[k].getState() != 7 && this.enemies[k] != enemyTargets[j ^ 1]
                                                                && this.enemies[k] != this.copyFrontTargets()[j ^ 1]) {
                                                            enemyTargets[j] = this.enemies[k];
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            if (enemyTargets[j] != null) {
                                                enemyTargets[j].setDelay(16);
                                            }
                                        }

                                        this.targets = enemyTargets;
                                        resolver.resolveGroupSkill(this.actor, enemyTargets);
                                    } else {
                                        // This branch covers rangeType 0 as well as 3. Downed
                                        // enemies become null and are not replaced.
                                        Enemy[] enemyTargets = new Enemy[this.copyFrontTargets().length];

                                        for (int j = 0; j < enemyTargets.length; j++) {
                                            enemyTargets[j] = (Enemy) this.copyFrontTargets()[j];
                                            if (enemyTargets[j].getState() == 7) {
                                                enemyTargets[j] = null;
                                            } else {
                                                enemyTargets[j].setDelay(24);
                                            }
                                        }

                                        this.targets = enemyTargets;
                                        resolver.resolveGroupSkill(this.actor, enemyTargets);
                                    }

                                    // If the skill's getSkillId() equals any hero's
                                    // getSpecialSkillId(), one of the caster's special uses is consumed. The
                                    // loop stops at the first match.
                                    int levelId = controller.getSkillId();
                                    int j = 0;

                                    while (true) {
                                        if (j >= this.heroes.length) {
                                            break;
                                        }

                                        if (levelId == this.heroes[j].getSpecialSkillId()) {
                                            ((BattleRole) this.actor).consumeSpecialUse();
                                            break;
                                        }

                                        ++j;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Only hero casters pay MP. The skill's getMpCost() is taken from the
                            // caster's MP after the targets are resolved. Enemy casters take the
                            // other branch and pay nothing here.
                            this.actor.addMp(-this.actor.getController().getMpCost());
                            // Stage 6 hands the finished skill to handleSkillResult, which picks
                            // the next stage from the skill's kind.
                            stage = 6;
                        } else {
                            // Enemy casters use the reverse mapping: skillType 1 targets enemies
                            // and skillType 2 targets heroes. Here rangeType 0 goes to the group
                            // branch, not to the single target.
                            switch (skillType) {
                                case 1:
                                    // Downed allies in an enemy's group skill become null and are
                                    // not replaced.
                                    if (rangeType != 1) {
                                        Enemy[] enemyTargets = new Enemy[this.copyFrontTargets().length];

                                        for (int j = 0; j < enemyTargets.length; j++) {
                                            enemyTargets[j] = (Enemy) this.copyFrontTargets()[j];
                                            if (enemyTargets[j].getState() == 7) {
                                                enemyTargets[j] = null;
                                            }
                                        }

                                        this.targets = enemyTargets;
                                        resolver.resolveGroupSkill(this.actor, enemyTargets);
                                    } else {
                                        if ((enemy = (Enemy) this.frontTarget()).getState() == 7) {
                                            enemy = this.enemies[RandomUtil.nextInt(this.enemies.length)];
                                        }

                                        this.target = enemy;
                                        resolver.resolveSkill(this.actor, enemy);
                                    }
                                    break;
                                case 2:
                                    // Each hero hit by an enemy skill gets a delay reset and 3
                                    // energy remainder, the same as an enemy basic attack.
                                    if (rangeType != 1) {
                                        BattleRole[] heroTargets = new BattleRole[this.copyFrontTargets().length];

                                        for (int j = 0; j < heroTargets.length; j++) {
                                            heroTargets[j] = (BattleRole) this.copyFrontTargets()[j];
                                        }

                                        for (int j = 0; j < heroTargets.length; j++) {
                                            if (heroTargets[j].getState() == 7) {
                                                heroTargets[j] = null;
                                                // A downed hero in a multi-target set is replaced by
                                                // the first living hero who is not in the paired
                                                // slot j ^ 1. For example, with targets {A down, B},
                                                // slot 0 takes the first living hero other than B. A
                                                // single-hero set keeps the null.
                                                if (rangeType == 2 && heroTargets.length != 1) {
                                                    for (int k = 0; k < this.heroes.length; k++) {
                                                        if (this.heroes[k].getState() != 7 && this.heroes[k] != heroTargets[j ^ 1]) {
                                                            heroTargets[j] = this.heroes[k];
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            if (heroTargets[j] != null) {
                                                heroTargets[j].addEnergyRemainder(3);
                                                heroTargets[j].resetDelay();
                                            }
                                        }

                                        this.targets = heroTargets;
                                        resolver.resolveGroupSkill(this.actor, heroTargets);
                                    } else {
                                        // As in the enemy basic attack, a downed single target
                                        // falls back to the first living hero.
                                        if ((hero = (BattleRole) this.frontTarget()).getState() == 7) {
                                            for (int j = 0; j < this.heroes.length; j++) {
                                                if (this.heroes[j].getState() != 7) {
                                                    hero = this.heroes[j];
                                                    break;
                                                }
                                            }
                                        }

                                        this.target = hero;
                                        hero.resetDelay();
                                        hero.addEnergyRemainder(3);
                                        resolver.resolveSkill(this.actor, this.target);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Stage 11 waits for the enemy skill animation, then pops its
                            // controller and closes the round.
                            stage = 11;
                        }

                        // The status banner is reset on every skill, and draw clears it 1500 ms
                        // after floatingTextTime. A single target shows its name plus the status.
                        // A group shows the side and status of the first non-null target whose
                        // getEffectType() is not 0.
                        this.floatingText = "";
                        this.floatingTextTime = System.currentTimeMillis();
                        if (rangeType == 1) {
                            int status;
                            if ((status = this.target.getEffectType()) != 0 && ActionResolver.getStatusName(status) != null) {
                                this.floatingText = new StringBuffer().append(this.target.getName()).append(ActionResolver.getStatusName(status)).toString();
                            }
                        } else if (rangeType == 2 || rangeType == 3) {
                            String side = "";
                            int status = 0;

                            for (int j = 0; j < this.targets.length; j++) {
                                if (this.targets[j] != null && status == 0) {
                                    status = this.targets[j].getEffectType();
                                    if (this.targets[j].side == 2) {
                                        side = "敌方";
                                    } else if (this.targets[j].side == 1) {
                                        side = "我方";
                                    }
                                }
                            }

                            if (status != 0) {
                                this.floatingText = new StringBuffer().append(side).append(ActionResolver.getStatusName(status)).toString();
                            }
                        }

                        return;
                    }

                    // Action 6 applies the hero's held item at once and moves to stage 7 to play
                    // its effect.
                    if (this.actor.getAction() == 6) {
                        this.applyAction();
                    }

                    return;
                }
                break;
            case 5:
                // The hero jumps to the spot beside the target at step 1 and back to its start at
                // step 4. Other steps leave the position as it is.
                if ((hero = (BattleRole) actor).stepCount == 1) {
                    this.actor.setX(this.targetX);
                    this.actor.setY(this.targetY);
                } else if (hero.stepCount == 4) {
                    this.actor.setX(this.returnX);
                    this.actor.setY(this.returnY);
                }

                // The turn ends once the actor's getState() is back to 0. The start position is
                // restored here as well, before the round closes.
                if (this.actor.getState() == 0) {
                    this.actor.setX(this.returnX);
                    this.actor.setY(this.returnY);
                    stage = 13;
                    this.resolver.applyRoundEffects(this.actor);
                }

                return;
            case 6:
                handleSkillResult();
                return;
            case 7:
                // The item turn ends when the hero's animation returns to state 0. The used item
                // is removed at that point.
                if (this.actor.getState() == 0) {
                    stage = 13;
                    ((BattleRole) this.actor).removeItem();
                    // With skipTurn on, the same hero gets the menu again straight away, and the
                    // round effects are not applied in this branch.
                    if (this.skipTurn) {
                        this.menu.enter((BattleRole) this.actor);
                        this.waitingAction = true;
                        return;
                    }

                    this.resolver.applyRoundEffects(this.actor);
                }

                return;
            case 8:
                // Holds the steal or escape message for one second before the skill's controller
                // is popped and the round closes.
                if (System.currentTimeMillis() - this.stateTimer > 1000L) {
                    stage = 13;
                    this.actor.popController();
                }

                return;
            case 10:
                // A multi-frame attacker shakes the HUD every frame until its animation ends.
                if (this.actor.hasMultipleFrames()) {
                    this.hud.startShake();
                }

                if (this.actor.getState() == 0) {
                    // The attacker's sprite goes back to the start point saved in targetX and
                    // targetY at stage 2.
                    this.actor.setSpritePos(this.targetX, this.targetY);
                    int roll = RandomUtil.nextInt(100);
                    if (this.target.getSubStatus() < 0 && this.target.getHp() > 0 && 0 > roll) {
                        System.out.println(new StringBuffer().append("select.getCounterattackOdds()   ").append(0).toString());
                        this.actor.addHp(-1);
                        this.actor.setStatus(-1);
                        this.actor.setState(3);
                    }

                    stage = 13;
                    this.resolver.applyRoundEffects(this.actor);
                }

                return;
            case 11:
                // The enemy skill's controller is popped only after the caster is back at state 0,
                // so draw can still render the skill until then.
                if (this.actor.getState() == 0) {
                    stage = 13;
                    this.actor.popController();
                    this.resolver.applyRoundEffects(this.actor);
                }

                return;
            case 12:
                // Victory pages through the rewards. Anything else goes to the defeat and retry
                // handling.
                if (this.victory) {
                    this.finishBattle();
                } else {
                    this.checkOutcome();
                }
                return;
            case 13:
                this.finishRound();
                return;
            default:
                return;
        }

    }

    private void checkOutcome() {
        int i;
        // Outcome 1 closes after 3000 ms on its own, or on key mask 131136 once 500 ms have
        // passed. Both paths refill every hero's HP and MP, leave for the map and restore the
        // saved music.
        if (this.outcome == 1) {
            if (System.currentTimeMillis() - this.stateTimer > 3000L) {
                this.snapshot.setRunning(true);
                GameMain.getInstance().fightWon = this.victory;

                for (i = 0; i < this.heroes.length; i++) {
                    this.heroes[i].setHp(this.heroes[i].getMaxHp());
                    this.heroes[i].setMp(this.heroes[i].getMaxMp());
                }

                this.releaseBattle();
                GameMain.exitToMap();
                GameMain.playMusic(this.savedMusic);
                this.snapshot = null;
            } else if (System.currentTimeMillis() - this.stateTimer > 500L && GameCanvas.isKeyPressed(131136)) {
                this.snapshot.setRunning(true);
                GameMain.getInstance().fightWon = this.victory;

                for (i = 0; i < this.heroes.length; i++) {
                    this.heroes[i].setHp(this.heroes[i].getMaxHp());
                    this.heroes[i].setMp(this.heroes[i].getMaxMp());
                }

                this.releaseBattle();
                GameMain.exitToMap();
                GameMain.playMusic(this.savedMusic);
                this.snapshot = null;
            }
        } else if (this.retreating) {
            // A retreat closes after 3000 ms or on the first press of key mask 131136, with no 500
            // ms wait.
            if (System.currentTimeMillis() - this.stateTimer > 3000L) {
                this.releaseBattle();
                // Retreat leaves through clearScript and exitToTitle instead of exitToMap. It does
                // not restore the music or the heroes' HP.
                GameMain.clearScript(null);
                GameMain.getInstance().exitToTitle();
                GameMain.getInstance().fightWon = this.victory;
                this.snapshot = null;
            } else if (GameCanvas.isKeyPressed(131136)) {
                this.releaseBattle();
                GameMain.clearScript(null);
                GameMain.getInstance().exitToTitle();
                GameMain.getInstance().fightWon = this.victory;
                this.snapshot = null;
            }
        } else {
            // Otherwise noteMenu drives the defeat screen. At its state 9, key mask 524288 with no
            // revival turns outcome 2 into the timed defeat and any other outcome into a retreat.
            // At state 12, key -1 either retries the fight or makes the same choice.
            if (GameMain.getInstance().noteMenu.getState() == 9) {
                if (!GameMain.getInstance().noteMenu.isRevival && GameCanvas.isKeyPressed(524288)) {
                    if (this.outcome == 2) {
                        this.outcome = 1;
                        this.stateTimer = System.currentTimeMillis();
                    } else {
                        this.retreating = true;
                        this.stateTimer = System.currentTimeMillis();
                    }
                }
            } else if (GameMain.getInstance().noteMenu.getState() == 12 && GameCanvas.isKeyPressed(-1)) {
                if (GameMain.getInstance().noteMenu.isRevival) {
                    // Retry revives every hero at full HP and MP, each with its own random cast
                    // progress from RandomUtil.range(10, 30). Surviving enemies are reset in
                    // place, and actionQueue, targetSets and turnQueue are emptied.
                    for (i = 0; i < this.heroes.length; i++) {
                        // Each retried hero gains one level when its getEnergy() is below the cap,
                        // which is BattleRole.maxLevel when levelLimit is 0 and levelLimit
                        // otherwise.
                        if (BattleRole.levelLimit == 0) {
                            if (this.heroes[i].getEnergy() < BattleRole.maxLevel) {
                                this.heroes[i].levelUp();
                            }
                        } else if (this.heroes[i].getEnergy() < BattleRole.levelLimit) {
                            this.heroes[i].levelUp();
                        }

                        this.heroes[i].setHp(this.heroes[i].getMaxHp());
                        this.heroes[i].setMp(this.heroes[i].getMaxMp());
                        this.heroes[i].setState(0);
                        this.heroes[i].resetFight();
                        this.heroes[i].setCastProgress(RandomUtil.range(10, 30));
                    }

                    // Enemies are reset in place rather than respawned, so enemies already removed
                    // by finishRound stay gone.
                    for (i = 0; i < this.enemies.length; i++) {
                        this.enemies[i].reset();
                    }

                    this.actionQueue = new int[0];
                    this.showHud = true;
                    this.targetSets = new Vector[0];

                    for (i = 0; i < this.targetSets.length; i++) {
                        this.targetSets[i] = new Vector();
                    }

                    this.turnQueue = new Vector();
                    this.menu.role = null;
                    stage = 1;
                    GameMain.getInstance().noteMenu.releaseResources();
                } else if (this.outcome == 2) {
                    this.outcome = 1;
                    this.stateTimer = System.currentTimeMillis();
                } else {
                    this.retreating = true;
                    this.stateTimer = System.currentTimeMillis();
                }
            }

            GameMain.getInstance().noteMenu.update();
        }

    }

    /**
     * Steps through the reward pages, three lines each, one page per 3000 ms or per press of key
     * mask 131136. For example, 7 lines give (7 + 2) / 3 = 3 pages. When pageCount reaches 0 the
     * battle is released and the game returns to the map.
     */
    private void finishBattle() {
        if (System.currentTimeMillis() - this.stateTimer > 3000L) {
            this.pageIndex += 3;
            --this.pageCount;
            if (this.pageCount <= 0) {
                this.snapshot.setRunning(true);
                GameMain.getInstance().fightWon = this.victory;
                this.releaseBattle();
                GameMain.exitToMap();
                // If any hero is at or above levelLimit, the snapshot is paused again and the
                // level-limit note is shown with the snapshot as its callback. The loop stops at
                // the first such hero.
                if (BattleRole.levelLimit != 0) {
                    for (int i = 0; i < this.heroes.length; i++) {
                        if (this.heroes[i].getEnergy() >= BattleRole.levelLimit) {
                            this.snapshot.setRunning(false);
                            GameMain.getInstance().noteMenu.reset();
                            GameMain.getInstance().noteMenu.setCallback(this.snapshot);
                            GameMain.getInstance().noteMenu.showLevelLimitDialog();
                            GameMain.showNoteScreen();
                            break;
                        }
                    }
                }

                this.snapshot = null;
                GameMain.playMusic(this.savedMusic);
            } else {
                this.stateTimer = System.currentTimeMillis();
            }
        } else if (GameCanvas.isKeyPressed(131136)) {
            // A press that empties pageCount within 500 ms of the last page change only lowers
            // pageCount and returns. A later press, or the 3000 ms timeout, then closes the
            // screen.
            --this.pageCount;
            if (this.pageCount <= 0 && System.currentTimeMillis() - this.stateTimer <= 500L) {
                return;
            }

            this.pageIndex += 3;
            if (this.pageCount <= 0) {
                this.snapshot.setRunning(true);
                GameMain.getInstance().fightWon = this.victory;
                this.releaseBattle();
                GameMain.exitToMap();
                if (BattleRole.levelLimit != 0) {
                    for (int i = 0; i < this.heroes.length; i++) {
                        if (this.heroes[i].getEnergy() >= BattleRole.levelLimit) {
                            this.snapshot.setRunning(false);
                            GameMain.getInstance().noteMenu.reset();
                            GameMain.getInstance().noteMenu.setCallback(this.snapshot);
                            GameMain.getInstance().noteMenu.showLevelLimitDialog();
                            GameMain.showNoteScreen();
                            break;
                        }
                    }
                }

                this.snapshot = null;
                GameMain.playMusic(this.savedMusic);
            } else {
                this.stateTimer = System.currentTimeMillis();
            }
        }

    }

    /**
     * Runs each frame at stage 13. It returns until every target has settled at getState() 0 or 7,
     * and only then is the turn closed.
     */
    private void finishRound() {
        int i;
        if (this.targets != null) {
            for (i = 0; i < this.targets.length; i++) {
                if (this.targets[i] != null && this.targets[i].getState() != 0 && this.targets[i].getState() != 7) {
                    return;
                }
            }

            this.targets = null;
        }

        if (this.target != null) {
            if (this.target.getState() != 0 && this.target.getState() != 7) {
                return;
            }

            this.target = null;
        }

        // The actor must also have settled at state 0 or 7. Until then finishRound runs again on
        // the next frame.
        if (this.actor.getState() == 0 || this.actor.getState() == 7) {
            this.endTurn();
            this.popTargets();
            this.actor = null;
            // Enemies that stay are copied in order into a new, shorter array. After that,
            // rebuildAllUnits has to run so tick and draw no longer see the released ones.
            Vector survivors = new Vector();

            for (i = 0; i < this.enemies.length; i++) {
                // Enemies at zero HP are removed unless their getState() is 8, which keeps them in
                // the array.
                if (this.enemies[i].getHp() <= 0 && this.enemies[i].getState() != 8) {
                    this.enemies[i].setState(7);
                    this.enemies[i].release();
                } else {
                    survivors.addElement(this.enemies[i]);
                }
            }

            this.enemies = new Enemy[survivors.size()];
            survivors.copyInto(this.enemies);
            // Downed heroes are marked before allUnits is rebuilt, so draw shows them in their
            // downed state.
            markDeadHeroes();
            this.rebuildAllUnits();
            i = 0;
            // Stage 2 starts whatever turn is now at the head of turnQueue. The victory and defeat
            // checks below may replace it with 12.
            stage = 2;
            if (!this.waitingAction) {
                this.showHud = true;
            }

            // Victory is checked before defeat, so clearing the last enemy wins even if every hero
            // is down.
            if (this.enemies.length == 0) {
                this.computeRewards();
                this.victory = true;
                stage = 12;
                GameMain.playMusic("/music/win.mid");
                this.waitingAction = false;
                this.stateTimer = System.currentTimeMillis();
            } else {
                // Defeat needs every hero at state 7. One hero still standing returns and keeps
                // the fight going.
                for (i = 0; i < this.heroes.length; i++) {
                    if (this.heroes[i].getState() != 7) {
                        return;
                    }
                }

                this.victory = false;
                stage = 12;
                this.waitingAction = false;
                this.stateTimer = System.currentTimeMillis();
                // When outcome is already 1, the note menu is skipped. paintOutcome shows the
                // failure box and checkOutcome closes on its timer.
                if (this.outcome != 1) {
                    this.floatingText = "";
                    this.retreating = false;
                    GameMain.getInstance().noteMenu.enterPage9();
                }

            }
        }
    }

    /**
     * Builds the reward lines shown by paintOutcome and applies experience, gold and drops at
     * once. Only heroes with HP above 0 get experience and the victory pose, while every hero's
     * starting level counts toward the gold rate.
     */
    private void computeRewards() {
        Vector lines = new Vector();
        this.expGained = new int[this.heroes.length];
        int gain = 0;
        int[] oldLevels = new int[this.heroes.length];
        int i;
        // The global experience and money multipliers are applied after the per-enemy division. A
        // boss fight forces both to 1.
        int expMultiple = GameMain.expMultiple;
        int moneyMultiple = GameMain.moneyMultiple;
        if (this.bossBattle) {
            expMultiple = 1;
            moneyMultiple = 1;
        }

        for (i = 0; i < this.heroes.length; i++) {
            oldLevels[i] = this.heroes[i].getEnergy();
            if (this.heroes[i].getHp() > 0) {
                this.heroes[i].setState(4);
                this.heroes[i].setRoleState(3);
                int canGainExp = 1;
                // A hero already at or above a nonzero levelLimit gains no experience but still
                // gets a line showing 0.
                if (BattleRole.levelLimit != 0 && this.heroes[i].getEnergy() >= BattleRole.levelLimit) {
                    canGainExp = 0;
                }

                if (canGainExp != 0) {
                    for (int e = 0; e < this.initialEnemies.length; ++e) {
                        int diff;
                        // Experience depends on the gap between the hero's getEnergy() and the
                        // enemy's getEnergy(). A hero above the enemy loses 10% per step, capped at
                        // 90%: exp 50 with a gap of 3 gives 50 * 10 * 7 / 100 = 35. A hero below
                        // gains 10% per step, capped at 50%: a gap of 2 gives 50 * 10 * 12 / 100 =
                        // 60. Integer division drops remainders before the multiplier is applied.
                        if (this.heroes[i].getEnergy() > this.initialEnemies[e].getEnergy()) {
                            diff = this.heroes[i].getEnergy() - this.initialEnemies[e].getEnergy();
                            if (diff >= 10) {
                                diff = 9;
                            }

                            gain = this.initialEnemies[e].getExp() * 10 * (10 - diff) / 100;
                            this.heroes[i].addExp(gain * expMultiple);
                            this.heroes[i].levelUpLoop();
                            this.expGained[i] += gain * expMultiple;
                        } else if (this.heroes[i].getEnergy() < this.initialEnemies[e].getEnergy()) {
                            diff = this.initialEnemies[e].getEnergy() - this.heroes[i].getEnergy();
                            if (diff > 5) {
                                diff = 5;
                            }

                            gain = this.initialEnemies[e].getExp() * 10 * (diff + 10) / 100;
                            this.heroes[i].addExp(gain * expMultiple);
                            this.heroes[i].levelUpLoop();
                            this.expGained[i] += gain * expMultiple;
                        } else {
                            gain = this.initialEnemies[e].getExp();
                            this.heroes[i].addExp(gain * expMultiple);
                            this.heroes[i].levelUpLoop();
                            this.expGained[i] += gain * expMultiple;
                        }
                    }
                }

                lines.addElement(new StringBuffer().append(this.heroes[i].getName()).append("获得经验 : ").append(this.expGained[i]).toString());
            }
        }

        // Compares against the levels saved before experience was added, so a hero who rose
        // several levels gets one line with the final level.
        for (i = 0; i < this.heroes.length; i++) {
            if (this.heroes[i].getEnergy() != oldLevels[i]) {
                lines.addElement(new StringBuffer().append(this.heroes[i].getName()).append("升到了").append(this.heroes[i].getEnergy()).append("级").toString());
            }
        }

        // Gold uses the highest starting getEnergy() of all heroes, downed ones included.
        int topLevel = oldLevels[0];

        for (i = 1; i < oldLevels.length; i++) {
            if (oldLevels[i] > topLevel) {
                topLevel = oldLevels[i];
            }
        }

        // The drop arrays are indexed like initialEnemies, and each starts at 0, meaning no drop,
        // until a roll succeeds.
        this.dropItems = new int[this.initialEnemies.length];
        this.dropEquips = new int[this.initialEnemies.length];
        this.dropMaterials = new int[this.initialEnemies.length];
        this.goldEarned = 0;

        // Gold follows the same gap rule as experience, with getGold() as the base. For example,
        // a gold base of 40 with the party 12 steps above gives 40 * 10 * 1 / 100 = 4.
        for (i = 0; i < this.initialEnemies.length; i++) {
            int value;
            if (topLevel > this.initialEnemies[i].getEnergy()) {
                value = topLevel - this.initialEnemies[i].getEnergy();
                if (value >= 10) {
                    value = 9;
                }

                gain = this.initialEnemies[i].getGold() * 10 * (10 - value) / 100;
                BattleRole.gold += gain * moneyMultiple;
                this.goldEarned += gain * moneyMultiple;
            } else if (topLevel < this.initialEnemies[i].getEnergy()) {
                value = this.initialEnemies[i].getEnergy() - topLevel;
                if (value > 5) {
                    value = 5;
                }

                gain = this.initialEnemies[i].getGold() * 10 * (value + 10) / 100;
                BattleRole.gold += gain * moneyMultiple;
                this.goldEarned += gain * moneyMultiple;
            } else {
                gain = this.initialEnemies[i].getGold();
                BattleRole.gold += gain * moneyMultiple;
                this.goldEarned += gain * moneyMultiple;
            }

            // A potion drops with a getPotionChance() percent chance. The equipment roll happens only
            // when no potion dropped. The material roll is separate, so one enemy can give two
            // items. A 0 in the drop arrays means nothing dropped.
            if (RandomUtil.nextInt(100) < this.initialEnemies[i].getPotionChance()) {
                GameMain.itemStore.addSorted(this.initialEnemies[i].getPotionId(), 1);
                this.dropItems[i] = this.initialEnemies[i].getPotionId();
                lines.addElement(new StringBuffer().append("获得 : ").append(PhysicRecord.getPhysicName(this.dropItems[i])).toString());
            } else {
                value = RandomUtil.nextInt(100);
                if (value < this.initialEnemies[i].getEquipChance()) {
                    GameMain.equipStore.add(this.initialEnemies[i].getEquipId(), 1);
                    this.dropEquips[i] = this.initialEnemies[i].getEquipId();
                    lines.addElement(new StringBuffer().append("获得 : ").append(EquipInfo.getName(this.dropEquips[i])).toString());
                }
            }

            value = RandomUtil.nextInt(99);
            if (value < this.initialEnemies[i].getMaterialChance()) {
                GameMain.itemStore.add(this.initialEnemies[i].getMaterialId(), 1);
                this.dropMaterials[i] = this.initialEnemies[i].getMaterialId();
                lines.addElement(new StringBuffer().append("获得 : ").append(PhysicRecord.getTaskName(this.dropMaterials[i])).toString());
            }
        }

        lines.addElement(new StringBuffer().append("获得金钱 : ").append(this.goldEarned).toString());
        this.resultLines = new String[lines.size()];
        lines.copyInto(this.resultLines);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        for (i = 0; i < this.resultLines.length; i++) {
            if (font.stringWidth(this.resultLines[i]) > this.resultWidth) {
                this.resultWidth = font.stringWidth(this.resultLines[i]);
            }
        }

        this.pageCount = (this.resultLines.length + 2) / 3;
        this.pageIndex = 0;
    }

    /**
     * Heroes at 0 HP or less have their fight state cleared. If one's getRoleId() equals
     * menu.roleId, skipTurn is turned off.
     */
    private void markDeadHeroes() {
        for (int i = 0; i < this.heroes.length; i++) {
            if (this.heroes[i].getHp() <= 0) {
                this.heroes[i].resetFight();
                this.heroes[i].setState(7);
                this.heroes[i].setRoleState(6);
                if (this.heroes[i].getRoleId() == this.menu.roleId) {
                    this.skipTurn = false;
                }
            }
        }

    }

    /**
     * Requires at least one entry, and both callers check for that. It drops the head by copying
     * the rest down, so {0, 2} becomes {2}.
     */
    private void removeFirstAction() {
        int[] queue = this.actionQueue;
        this.actionQueue = new int[queue.length - 1];
        if (queue.length > 1) {
            System.arraycopy(queue, 1, this.actionQueue, 0, this.actionQueue.length);
        }

    }

    /**
     * Runs each frame at stage 6 until the hero's skill animation ends. It then sorts the skill by
     * kind: escape attempts and steals show a message at stage 8, and other skills close the round
     * at stage 13. Round effects are applied in every case except the successful escape, which
     * leaves the battle at once.
     */
    private void handleSkillResult() {
        if (this.actor.getState() == 0) {
            StageScene controller;
            // paintSteal prints 逃跑失败 when getKind() is 7. The battle ends here only outside
            // boss fights when the caster isAutoFight(); it then gives no rewards and shows
            // no defeat screen. Otherwise the message shows for stage 8.
            if ((controller = this.actor.getController()).getKind() == 7) {
                if (!this.bossBattle && ((BattleRole) this.actor).isAutoFight()) {
                    ((BattleRole) this.actor).setAutoFight(false);
                    this.snapshot.setRunning(true);
                    this.releaseBattle();
                    GameMain.exitToMap();
                    GameMain.playMusic(this.savedMusic);
                    this.snapshot = null;
                    return;
                }

                stage = 8;
                this.stateTimer = System.currentTimeMillis();
            } else if (controller.getStatusEffect() == 8) {
                // isSkipAnim decides whether the steal worked. A success adds goldEarned and the
                // potions and equipment recorded in dropItems and dropEquips, and lists each one.
                if (((BattleRole) this.actor).isSkipAnim()) {
                    int i;
                    Vector lines = new Vector();
                    BattleRole.gold += this.goldEarned;

                    for (i = 0; i < this.dropItems.length; i++) {
                        if (this.dropItems[i] != 0) {
                            GameMain.itemStore.addSorted(this.dropItems[i], 1);
                            lines.addElement(new StringBuffer().append("偷取药品 ").append(PhysicRecord.getPhysicName(this.dropItems[i])).toString());
                        }

                        if (this.dropEquips[i] != 0) {
                            GameMain.equipStore.add(this.dropEquips[i], 1);
                            lines.addElement(new StringBuffer().append("偷取装备 ").append(EquipInfo.getName(this.dropEquips[i])).toString());
                        }
                    }

                    if (this.goldEarned != 0) {
                        lines.addElement(new StringBuffer().append("偷取金钱 ").append(this.goldEarned).toString());
                    }

                    this.resultLines = new String[lines.size()];
                    lines.copyInto(this.resultLines);
                    this.pageCount = (this.resultLines.length + 2) / 3;
                    this.pageIndex = 0;
                } else {
                    // A failed steal shows one fixed line on a single page.
                    this.resultLines = new String[1];
                    this.resultLines[0] = "偷取失败";
                    this.pageCount = 1;
                    this.pageIndex = 0;
                }

                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                for (int i = 0; i < this.resultLines.length; i++) {
                    if (font.stringWidth(this.resultLines[i]) > this.resultWidth) {
                        this.resultWidth = font.stringWidth(this.resultLines[i]);
                    }
                }

                // The message box is at least 120 pixels wide even for short lines.
                if (this.resultWidth < 120) {
                    this.resultWidth = 120;
                }

                this.stateTimer = System.currentTimeMillis();
                stage = 8;
            } else {
                // Ordinary skills close the round straight away. The controller is popped here
                // because draw no longer needs it after stage 6.
                stage = 13;
                this.actor.popController();
            }

            this.resolver.applyRoundEffects(this.actor);
        }
    }

    /**
     * Item use by a hero. The item's getEffectType() picks the effect. getPercent() is a percentage of the
     * receiver's maximum, and getAmount() is added flat. For example, max HP 200, percent 30 and
     * amount 50 restore 60 + 50 = 110.
     */
    private void applyAction() {
        if (this.actor.getState() != 6) {
            this.actor.setState(6);
        }

        PhysicRecord item = ((BattleRole) this.actor).getItem();
        int effectType = 0;
        // Effect 9 heals every live hero in the front target set. All other effects act on the
        // single front target, read as a hero.
        if ((effectType = item.getEffectType()) == 9) {
            BattleRole[] heroTargets = new BattleRole[this.copyFrontTargets().length];

            for (int i = 0; i < heroTargets.length; i++) {
                heroTargets[i] = (BattleRole) this.copyFrontTargets()[i];
            }

            this.targets = heroTargets;
            PhysicRecord groupItem = ((BattleRole) this.actor).getItem();
            effectType = groupItem.getEffectType();

            for (int i = 0; i < heroTargets.length; i++) {
                if (heroTargets[i] != null) {
                    switch (effectType) {
                        case 9:
                            if (heroTargets[i].getState() != 7) {
                                int base = 0;
                                int amount = 0;
                                base = heroTargets[i].getMaxHp() * groupItem.getPercent() / 100;
                                amount = base + groupItem.getAmount();
                                heroTargets[i].setHeal(amount);
                                heroTargets[i].addHp(amount);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            this.target = (BattleUnit) this.frontTarget();
            BattleRole user = (BattleRole) this.actor;
            BattleRole receiver = (BattleRole) this.target;
            PhysicRecord userItem = user.getItem();
            int amount = 0;
            // Effect codes with no case here have no effect, but the turn still goes to stage 7.
            switch (userItem.getEffectType()) {
                case 0:
                    if (receiver.getState() != 7) {
                        int base = receiver.getMaxHp() * userItem.getPercent() / 100;
                        int heal = base + userItem.getAmount();
                        receiver.setHeal(heal);
                        receiver.addHp(heal);
                    }
                    break;
                case 2:
                    if (receiver.getState() != 7) {
                        amount = receiver.getMaxMp() * userItem.getPercent() / 100;
                        amount += userItem.getAmount();
                        receiver.setHeal(amount);
                        receiver.addMp(amount);
                    }
                    break;
                case 3:
                    // Effect 3 also works on a downed hero: it is set back to state 0. It gets
                    // getPercent() percent of max HP and getAmount() percent of max MP, with no
                    // flat part.
                    if (receiver.getState() == 7) {
                        receiver.setState(0);
                    }

                    int hpAmount = receiver.getMaxHp() * userItem.getPercent() / 100;
                    int mpAmount = receiver.getMaxMp() * userItem.getAmount() / 100;
                    receiver.addHp(hpAmount);
                    receiver.addMp(mpAmount);
                    break;
                // Effect 4 restores both HP and MP by the same percentage plus amount, but only
                // the HP part is passed to setHeal. For example, max HP 200, max MP 50, percent 20
                // and amount 10 give +50 HP and +20 MP.
                case 4:
                    if (receiver.getState() != 7) {
                        amount = receiver.getMaxHp() * userItem.getPercent() / 100;
                        amount += userItem.getAmount();
                        int mpGain = receiver.getMaxMp() * userItem.getPercent() / 100;
                        mpGain += userItem.getAmount();
                        receiver.setHeal(amount);
                        receiver.addHp(amount);
                        receiver.addMp(mpGain);
                    }
                    break;
                // Effects 5 to 8 clear conditions: 5 removes buff 2, 6 removes buff 3, 7 removes
                // buff 9 and lifts the stun, and 8 resets all buffs.
                case 5:
                    receiver.removeBuff(2);
                    break;
                case 6:
                    receiver.removeBuff(3);
                    break;
                case 7:
                    receiver.removeBuff(9);
                    receiver.unstun();
                    break;
                case 8:
                    receiver.resetBuffs();
            }
        }

        // Stage 7 waits for the item animation before closing the turn.
        stage = 7;
    }

    /**
     * Painting order sets what overlaps: HUD frame, then the units, the hero bars, the stage
     * overlay, the banner text, and the command menu on top.
     */
    public final void draw(Graphics graphics) {
        this.hud.draw(graphics);
        // Under key 100, units are sorted by getPositionY() ascending, so larger values are
        // drawn later, on top.
        Utils.sort(this.allUnits, 0, this.allUnits.length - 1, false, 100, this);

        int i;
        for (i = 0; i < this.allUnits.length; i++) {
            // Enemies whose getState() is 7 are hidden. Heroes at 7 are still drawn.
            if (this.allUnits[i].getState() != 7 || this.allUnits[i].side != 2) {
                this.allUnits[i].draw(graphics);
            }
        }

        // The hero bars and HUD panels are drawn after all units, so they always cover the
        // sprites.
        if (this.showHud) {
            for (i = 0; i < this.heroes.length; i++) {
                this.heroes[i].paintBar(graphics);
                this.heroes[i].paintHud(graphics);
            }
        }

        switch (stage) {
            case 6:
            case 11:
                // Skill effects are drawn only while the actor is still in its skill state 2 and
                // its controller has reached phase 2. The effect is drawn at the single target or
                // at each non-null group target.
                if (this.turnQueue.size() > 0 && this.actor.getState() == 2) {
                    StageScene controller;
                    if ((controller = this.actor.getController()) != null) {
                        int rangeType;
                        if (controller.phase == 2 && (rangeType = controller.getTargetCount()) != 0) {
                            if (rangeType == 1) {
                                controller.renderAt(graphics, this.target.getX(), this.target.getY());
                            } else if (rangeType == 2 || rangeType == 3) {
                                for (int j = 0; j < this.targets.length; j++) {
                                    if (this.targets[j] != null) {
                                        controller.renderAt(graphics, this.targets[j].getX(), this.targets[j].getY());
                                    }
                                }

                                // Group skills with getKind() 2 shake the screen unless
                                // getPatternId() is 1 to 5 or 22.
                                if (controller.getKind() == 2 && controller.getPatternId() != 1 && controller.getPatternId() != 2 && controller.getPatternId() != 3 && controller.getPatternId() != 4 && controller.getPatternId() != 5 && controller.getPatternId() != 22) {
                                    this.hud.startShake();
                                }

                                controller.render(graphics);
                            }
                        }
                    }

                    // For an enemy caster, a one-line banner showing the caster's name, 使用 and the
                    // skill name is drawn over the backdrop inside a clip. The clip is then reset
                    // to the full screen so later drawing is not cut off.
                    if (this.actor.side == 2) {
                        graphics.setClip(0, this.lineHeight + 2, 240, this.lineHeight + 1);
                        graphics.drawImage(this.backdrop, 0, 2, 0);
                        graphics.setColor(-1);
                        graphics.drawString(new StringBuffer().append(this.actor.getName()).append("使用").append(this.actor.getController().getName()).toString(), 2, this.lineHeight + 2, 0);
                        graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                    }
                }
                break;
            case 7:
                this.drawTargetEffect(graphics);
                break;
            case 8:
                this.paintSteal(graphics);
                break;
            case 12:
                this.paintOutcome(graphics);
        }

        // The banner is centred below the skill-name strip, and it is cleared here in draw once
        // its 1500 ms have passed.
        if (!this.floatingText.equals("")) {
            graphics.setColor(-65536);
            graphics.drawString(this.floatingText, GameCanvas.getScreenWidth() / 2, (this.lineHeight << 1) + 10, 17);
            if (System.currentTimeMillis() - this.floatingTextTime > 1500L) {
                this.floatingText = "";
            }
        }

        // The menu is hidden once the battle is over, even if waitingAction were still set.
        if (this.waitingAction && stage != 12) {
            this.menu.paint(graphics);
        }

    }

    private void paintSteal(Graphics graphics) {
        graphics.setColor(-198);
        StageScene controller;
        if ((controller = this.actor.getController()).getKind() == 7) {
            GameMain.menuBox.paint(graphics, 50, 60, 140, 40, 1);
            graphics.drawString("逃跑失败", GameCanvas.getScreenWidth() / 2, 70, 17);
        } else if (controller.getStatusEffect() == 8) {
            GameMain.menuBox.paint(graphics, 20, 50, this.resultWidth + 20, 72, 1);
            int end;
            // The end index is capped at the line count so a short last page does not read past
            // the array.
            if ((end = this.pageIndex + 3) > this.resultLines.length) {
                end = this.resultLines.length;
            }

            for (int line = this.pageIndex; line < end; line++) {
                graphics.drawString(this.resultLines[line], 26, 56 + 20 * (line - this.pageIndex), 0);
            }
        }

    }

    /**
     * Only key 100 orders anything, by getPositionY(). reverse flips the order, and any other
     * key treats units as equal.
     */
    public final int compare(Object a, Object b, int key, boolean reverse) {
        BattleUnit first;
        BattleUnit second;
        if (key == 100) {
            first = (BattleUnit) a;
            second = (BattleUnit) b;
            if (first.getPositionY() < second.getPositionY()) {
                if (reverse) {
                    return 1;
                }

                return -1;
            }

            if (first.getPositionY() > second.getPositionY()) {
                if (reverse) {
                    return -1;
                }

                return 1;
            }
        }

        return 0;
    }

    /**
     * Enemies fill the front of allUnits and heroes follow. For example, 2 enemies and 3 heroes
     * give indices 0 to 1 for the enemies and 2 to 4 for the heroes. draw then re-sorts this array
     * by getPositionY every frame.
     */
    private void rebuildAllUnits() {
        this.allUnits = new BattleUnit[this.enemies.length + this.heroes.length];

        int index;
        for (index = 0; index < this.enemies.length; index++) {
            this.allUnits[index] = this.enemies[index];
        }

        index = this.enemies.length;

        while (index < this.allUnits.length) {
            this.allUnits[index] = this.heroes[index - this.enemies.length];
            ++index;
        }

    }

    /**
     * Draws the item effect 20 pixels above the target while the effect is in phase 2. Group items
     * of type 9 draw it over every non-null entry of targets.
     */
    private void drawTargetEffect(Graphics graphics) {
        StageScene effect = ((BattleRole) this.actor).getEffect();
        int itemType = ((BattleRole) this.actor).getItem().getEffectType();
        if (effect != null && effect.phase == 2) {
            if (itemType == 9) {
                for (int i = 0; i < this.targets.length; i++) {
                    if (this.targets[i] != null) {
                        effect.renderAt(graphics, this.targets[i].getX(), this.targets[i].getY() - 20);
                    }
                }
            } else {
                effect.renderAt(graphics, this.target.getX(), this.target.getY() - 20);
            }
        }

    }

    /**
     * At stage 12, a victory shows the current reward page like paintSteal. A timed defeat or a
     * retreat shows the 战斗失败 box, and anything else leaves the screen to noteMenu.
     */
    private void paintOutcome(Graphics graphics) {
        graphics.setColor(-198);
        if (this.victory) {
            GameMain.menuBox.paint(graphics, 20, 50, this.resultWidth + 20, 72, 1);
            int end;
            if ((end = this.pageIndex + 3) > this.resultLines.length) {
                end = this.resultLines.length;
            }

            for (int line = this.pageIndex; line < end; line++) {
                graphics.drawString(this.resultLines[line], 26, 56 + 20 * (line - this.pageIndex), 0);
            }
        } else if (this.outcome == 1) {
            GameMain.menuBox.paint(graphics, 50, 60, 140, 40, 1);
            graphics.drawString("战斗失败", GameCanvas.getScreenWidth() / 2, 70, 17);
        } else if (this.retreating) {
            GameMain.menuBox.paint(graphics, 50, 60, 140, 40, 1);
            graphics.drawString("战斗失败", GameCanvas.getScreenWidth() / 2, 70, 17);
        } else {
            // Here noteMenu paints the defeat choices that checkOutcome reads.
            GameMain.getInstance().noteMenu.paint(graphics);
        }

    }

    public final void onCommand(Animator animator, String command) {
    }

    /**
     * Clearing the flag lets the phase loops choose the next ready hero on the following tick, and
     * stops tick and draw from updating and painting the menu.
     */
    public final void clearWaitingAction(boolean value) {
        this.waitingAction = false;
    }

    /**
     * Only phase 2 reads this flag. The other phases keep picking turns whatever its value.
     */
    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final void setShowHud(boolean value) {
        this.showHud = value;
    }

    /**
     * Checked by phases 2 and 3 and by the end of an item turn at stage 7.
     */
    public final void setSkipTurn(boolean skipTurn) {
        this.skipTurn = skipTurn;
    }

    /**
     * Appending does not start the turn. Stage 2 plays the unit only once it reaches the head of
     * turnQueue.
     */
    public final void enqueueTurn(BattleUnit unit) {
        this.turnQueue.addElement(unit);
    }

    /**
     * Returns null when the queue is empty. The phase loops compare units with this value so the
     * acting unit is not queued twice.
     */
    private BattleUnit peekTurn() {
        if (this.turnQueue.size() > 0) {
            return (BattleUnit) this.turnQueue.elementAt(0);
        }

        return null;
    }

    /**
     * Requires a non-empty turnQueue. popAction runs on the head unit before it leaves the queue.
     */
    private void endTurn() {
        ((BattleUnit) this.turnQueue.elementAt(0)).popAction();
        this.turnQueue.removeElementAt(0);
    }

    /**
     * Target sets are added at the back and read and removed from index 0, so they are used in the
     * same order as turnQueue. Every enqueueTurn needs exactly one matching pushTargets, because
     * stage 2 and finishRound always pop one of each together.
     */
    public final void pushTargets(Object entry) {
        Vector[] old = this.targetSets;
        this.targetSets = new Vector[old.length + 1];

        for (int i = 0; i < old.length; i++) {
            this.targetSets[i] = old[i];
        }

        this.targetSets[old.length] = new Vector();
        this.targetSets[old.length].addElement(entry);
    }

    /**
     * Adds one target set with all the entries, in array order, at the back. Group actions later
     * read it back through copyFrontTargets. An empty array still adds a set, and frontTarget
     * would then fail on it.
     */
    public final void pushTargets(Object[] entries) {
        Vector[] old = this.targetSets;
        this.targetSets = null;
        this.targetSets = new Vector[old.length + 1];

        int i;
        for (i = 0; i < old.length; i++) {
            this.targetSets[i] = old[i];
        }

        this.targetSets[old.length] = new Vector();

        for (i = 0; i < entries.length; i++) {
            this.targetSets[old.length].addElement(entries[i]);
        }

    }

    /**
     * Returns a new array on every call, so callers that call it once per element build a fresh
     * copy each time. It needs at least one target set.
     */
    private Object[] copyFrontTargets() {
        Object[] entries = new Object[this.targetSets[0].size()];
        this.targetSets[0].copyInto(entries);
        return entries;
    }

    /**
     * Needs a front set with at least one entry. Single-target actions read only that first entry.
     */
    private Object frontTarget() {
        return this.targetSets[0].elementAt(0);
    }

    private void popTargets() {
        Vector[] old;
        // With no sets left this does nothing, so an extra pop cannot make the array length
        // negative.
        if ((old = this.targetSets).length > 0) {
            this.targetSets = null;
            this.targetSets = new Vector[old.length - 1];

            for (int i = 1; i < old.length; i++) {
                this.targetSets[i - 1] = old[i];
            }
        }

    }

    public static void setStage(int value) {
        stage = 2;
    }

    /**
     * Runs once on each exit path. hud and menu are dereferenced and then nulled, so
     * it must not run twice for the same battle.
     */
    private void releaseBattle() {
        Sprite.clearCache();
        this.waitingAction = false;
        this.hud.release();
        this.hud = null;

        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i].release();
        }

        this.enemies = null;
        this.initialEnemies = null;
        this.menu = null;

        for (int i = 0; i < this.heroes.length; i++) {
            // Each hero's battle state is reset before the shared fields are nulled. tick and draw
            // would fail on the nulled arrays, so this object is not used again after this call.
            this.heroes[i].resetBattle();
        }

        this.targetSets = null;
        this.resolver = null;
        this.turnQueue = null;
        this.allUnits = null;
        this.backdrop = null;
    }

    /**
     * Every exit path calls setRunning on this Animator, so it must be set before the fight can
     * end.
     */
    public final void setSnapshot(Animator snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * spawnPresetEnemies reads the value at introStep 16, so it has to be set before then to
     * affect the boss flag.
     */
    public final void setOutcome(int outcome) {
        this.outcome = outcome;
    }
}
