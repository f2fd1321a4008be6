package battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.data.BattleRole;
import game2.GameMain;
import testutil.GameDriver;

/**
 * Fights started from the map "town" as a player meets them: event 2 at (3,7) is a random fight with
 * role.db enemies 1-2 (each drops a wolf fang, task item 20, for certain), event 3 at (3,8) the preset boss
 * fight. The party starts on (2,2).
 */
public class BattleTest {

    private GameDriver d;

    @Before
    public void start() throws Exception {
        d = new GameDriver();
        d.newGame();
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    private BattleManager battle() throws Exception {
        return (BattleManager) GameDriver.field(GameMain.class, d.game, "battle");
    }

    /** Presses fire every few frames until the fight is over (attack, its target, the result pages). */
    private void fightWithAttacks() throws Exception {
        for (int i = 0; i < 3000 && d.mode() == 4; i++) {
            d.frames(3);
            d.press(GameDriver.FIRE);
        }
        assertEquals(1, d.mode());
    }

    @Test
    public void randomFightWonWithAttacksPaysExperienceGoldAndADrop() throws Exception {
        BattleRole hero = d.game.getRoleArray()[0];
        int exp = hero.getTagValue();
        int gold = BattleRole.level;
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);
        assertEquals(4, d.mode());
        fightWithAttacks();
        assertTrue(d.game.fightWon);
        assertTrue(hero.getTagValue() > exp);
        assertTrue(BattleRole.level > gold);
        assertTrue(GameMain.itemStore.getCount(20) > 0);
    }
}
