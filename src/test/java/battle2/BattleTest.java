package battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.data.BattleRole;
import game.data.StageScene;
import game2.GameMain;
import testutil.GameDriver;

/**
 * Fights started from the map "town" as a player meets them: event 2 at (3,7) is a random fight with
 * role.db enemies 1-2 (each drops a wolf fang, task item 20, for certain), event 3 at (3,8) the preset boss
 * fight. The party starts on (2,2).
 */
public class BattleTest {

    private GameDriver d;
    private javax.microedition.lcdui.Image screen;

    @Before
    public void start() throws Exception {
        d = new GameDriver();
        screen = javax.microedition.lcdui.Image.createImage(240, 320);
        d.newGame();
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    private BattleManager battle() throws Exception {
        return (BattleManager) GameDriver.field(GameMain.class, d.game, "battle");
    }

    /** A frame, painted as the game loop paints it (damage numbers and the vanishing count down in draw). */
    private void frame() throws Exception {
        d.frame();
        if (d.mode() == 4) {
            d.game.paint(new KGame.Graphics(screen.getGraphics()));
        }
    }

    /** Presses fire every few frames until the fight is over (attack, its target, the result pages). */
    private void fightWithAttacks() throws Exception {
        for (int i = 0; i < 3000 && d.mode() == 4; i++) {
            frame();
            frame();
            d.key(GameDriver.FIRE, false);
            d.key(GameDriver.FIRE, true);
            frame();
        }
        assertEquals(1, d.mode());
    }

    /** Runs frames until a hero's command menu is open on its main ring; returns the menu. */
    private BattleMenu waitForMenu() throws Exception {
        for (int i = 0; i < 2000; i++) {
            frame();
            BattleMenu menu = (BattleMenu) GameDriver.field(BattleManager.class, battle(), "menu");
            if (menu != null && menu.role != null && ((Integer) GameDriver.field(BattleMenu.class, menu, "state")).intValue() == 1) {
                return menu;
            }
        }
        throw new AssertionError("no hero menu");
    }

    private void press(int code) throws Exception {
        d.key(code, false);
        d.key(code, true);
        frame();
    }

    @Test
    public void randomFightWonWithAttacksPaysExperienceGoldAndADrop() throws Exception {
        BattleRole hero = d.game.getRoleArray()[0];
        int exp = hero.getExp();
        int gold = BattleRole.gold;
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);
        assertEquals(4, d.mode());
        fightWithAttacks();
        assertTrue(d.game.fightWon);
        assertTrue(hero.getExp() > exp);
        assertTrue(BattleRole.gold > gold);
        assertTrue(GameMain.itemStore.getCount(20) > 0);
    }

    @Test
    public void aSkillAndAnItemInAFight() throws Exception {
        // The bronze sword teaches sword energy (magic.db 1: 5 MP, one enemy); one herb (physic.db 1: +50 HP).
        BattleRole[] heroes = d.game.getRoleArray();
        for (int i = 0; i < heroes.length; i++) {
            GameMain.equipStore.add(20, 1);
            heroes[i].equipItem(20);
        }
        GameMain.itemStore.addSorted(1, 1);
        heroes[0].setHp(heroes[0].getMaxHp() - 60);
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);

        // Skill: left on the ring, the first skill, its first enemy.
        BattleRole caster = waitForMenu().role;
        int mp = caster.getMp();
        press(GameDriver.LEFT);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        for (int i = 0; i < 200 && caster.getMp() == mp; i++) {
            frame();
        }
        assertEquals(mp - 5, caster.getMp());

        // Item: right on the ring, the herb, the first hero.
        waitForMenu();
        int hp = heroes[0].getHp();
        press(GameDriver.RIGHT);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        assertEquals(0, GameMain.itemStore.getSortedCount(1));
        for (int i = 0; i < 200 && heroes[0].getHp() <= hp; i++) {
            frame();
        }
        assertTrue(heroes[0].getHp() > hp);
        fightWithAttacks();
    }

    @Test
    public void twoEnemiesDownedByOneSpecialVanishAndTheFightEnds() throws Exception {
        // Both vanish at once on the shared vanish sprite (Enemy state 8); the round closes only after both.
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);
        for (int i = 0; i < 12 && battleEnemies() != 2; i++) {
            fightWithAttacks();
            d.walk(GameDriver.UP, 1);
            d.walk(GameDriver.DOWN, 1);
        }
        BattleMenu menu = waitForMenu();
        menu.role.setSpecialUses(1);
        battle().enemies[0].setHp(1);
        battle().enemies[1].setHp(1);
        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        for (int i = 0; i < 600 && d.mode() == 4 && battle().enemies.length > 0; i++) {
            frame();
        }
        assertTrue(d.mode() != 4 || battle().enemies.length == 0);
    }

    private int battleEnemies() throws Exception {
        for (int i = 0; i < 30 && d.game.introStep <= 20; i++) {
            frame();
        }
        return battle().enemies.length;
    }

    /** A random fight with two enemies standing (a third is downed and gone), both too strong to fall. */
    private void fightTwoEnemies() throws Exception {
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);
        for (int i = 0; i < battleEnemies(); i++) {
            battle().enemies[i].setMaxHp(9999);
            battle().enemies[i].setHp(9999);
        }
        if (battle().enemies.length > 2) {
            down(battle().enemies[2]);
        }
        for (int i = 0; i < 20 && battle().enemies.length > 2; i++) {
            waitForMenu();
            press(GameDriver.FIRE);
            press(GameDriver.FIRE);
        }
        assertEquals(2, battle().enemies.length);
    }

    private static void down(Enemy enemy) {
        enemy.setHp(0);
        enemy.setState(7);
    }

    /**
     * Once the turns queued before it have played (an open menu holds the gauges), the hero whose menu is open
     * picks the special (down on the ring, fire: magic.db 4, every enemy). Its queued skill is returned, for the
     * caller to change before the turn plays it.
     */
    private StageScene special() throws Exception {
        BattleMenu menu = waitForMenu();
        for (int i = 0; i < 600 && battle().turnQueue.size() > 0; i++) {
            frame();
            // A steal's message stays up for a second.
            Thread.sleep(5);
        }
        BattleRole hero = menu.role;
        hero.setSpecialUses(1);
        press(GameDriver.DOWN);
        menu.onAction(1, 4, 0);
        return hero.getController();
    }

    private static void set(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Gold plus potions (a wolf's herb, a bandit's physic.db 2) plus bronze swords. */
    private static int loot() {
        return BattleRole.gold + GameMain.itemStore.getSortedCount(1) + GameMain.itemStore.getSortedCount(2)
                + GameMain.equipStore.getCount(20);
    }

    @Test
    public void aGroupStealPaysOnceAndPassesOverADownedEnemy() throws Exception {
        // The special made a steal that never misses (status 8, chance 100): each enemy gives a herb, a
        // bronze sword or gold. First both enemies stand, then the second is down when the steal plays.
        fightTwoEnemies();
        for (int standing = 2; standing > 0; standing--) {
            StageScene steal = special();
            set(steal, "statusEffect", 8);
            set(steal, "chance", 100);
            if (standing == 1) {
                down(battle().enemies[1]);
            }
            int loot = loot();
            for (int i = 0; i < 200 && loot() == loot; i++) {
                frame();
            }
            assertTrue(loot() > loot);
        }
    }

    @Test
    public void aPairSkillWithItsFirstEnemyDownedHitsTheOtherOnce() throws Exception {
        fightTwoEnemies();
        BattleRole hero = waitForMenu().role;
        set(special(), "targetCount", 2);
        down(battle().enemies[0]);
        Enemy other = battle().enemies[1];
        int hp = other.getHp();
        for (int i = 0; i < 600 && hero.getSpecialUses() > 0; i++) {
            hp = other.getHp();
            frame();
        }
        assertEquals(0, hero.getSpecialUses());
        assertEquals(hp + other.getSubStatus(), other.getHp());
    }

    @Test
    public void enemiesWhoseOnlySkillEveryAllyAlreadyHoldsStillCastIt() throws Exception {
        // Each enemy always casts (no attacks) and knows only magic.db 2, heal one ally (effect kind 0),
        // while every enemy already holds an effect of that kind.
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);
        int[] heal = {2, 2, 2};
        for (int i = 0; i < battleEnemies(); i++) {
            Enemy enemy = battle().enemies[i];
            set(enemy, "skillsRare", heal);
            set(enemy, "skillsUncommon", heal);
            set(enemy, "skillsCommon", heal);
            set(enemy, "attackChance", 0);
            enemy.addBuff(0, 99, 0);
            enemy.setMaxHp(9999);
            enemy.setHp(5000);
        }
        boolean healed = false;
        for (int i = 0; i < 1000 && !healed; i++) {
            frame();
            press(GameDriver.FIRE);
            for (int j = 0; j < battle().enemies.length; j++) {
                healed |= battle().enemies[j].getHp() > 5000;
            }
        }
        assertTrue(healed);
    }

    @Test
    public void presetBossFightFromTheMapResumesItsScript() throws Exception {
        d.walk(GameDriver.DOWN, 6);
        d.walk(GameDriver.RIGHT, 1);
        assertEquals(4, d.mode());
        for (int i = 0; i < 30 && d.game.introStep <= 20; i++) {
            frame();
        }
        assertEquals(1, battle().enemies.length);
        assertEquals(3, battle().enemies[0].getRoleId());
        assertEquals("/music/boss.mid", GameMain.getCurrentMusic());
        fightWithAttacks();
        // The script went on after the fight and wrote main label 3: 1 won, 2 lost (a loss goes on here).
        assertEquals(d.game.fightWon ? 1 : 2, game.state.GameState.mainLabels[3]);
        assertEquals("/music/town.mid", GameMain.getCurrentMusic());
    }

    @Test
    public void aLostFightGivenUpRetreatsToTheTitle() throws Exception {
        BattleRole[] heroes = d.game.getRoleArray();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].setHp(1);
        }
        // First the notice board at (16,3): a page read on the map must not turn the give-up into a return to the map.
        d.walk(GameDriver.RIGHT, 14);
        d.walk(GameDriver.DOWN, 1);
        press(GameDriver.RIGHT_SOFT);
        assertEquals(1, d.mode());
        d.walk(GameDriver.DOWN, 1);
        d.walk(GameDriver.LEFT, 13);
        d.walk(GameDriver.DOWN, 3);
        // Enemies the attacks cannot down in time: the fight is lost, not won.
        for (int i = 0; i < battleEnemies(); i++) {
            battle().enemies[i].setMaxHp(9999);
            battle().enemies[i].setHp(9999);
        }
        for (int i = 0; i < 3000 && d.game.noteMenu.getState() != 9; i++) {
            frame();
            frame();
            press(GameDriver.FIRE);
        }
        assertEquals(9, d.game.noteMenu.getState());
        // The note menu offers the (paid) revive; right soft declines it, and a key leaves for the title.
        press(GameDriver.RIGHT_SOFT);
        press(GameDriver.FIRE);
        assertEquals(0, d.mode());
        // The note screen takes keys again in the next game: key 3's page view opens its first page.
        d.newGame();
        d.tap('3');
        d.tap(GameDriver.FIRE);
        assertEquals(1, d.game.noteMenu.getState());
    }
}
