package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.data.BattleRole;
import testutil.GameDriver;

/**
 * The note screen as a player meets it on the map of a new game: key 3 opens its page view (pages 1, 6
 * and 7), the notice board at (16,3) its help page, and after a fight that brings a hero to the level limit the limit dialog shows.
 */
public class NoteSceneTest {

    private static final int KEY_3 = '3';

    private GameDriver d;
    private int limit;

    @Before
    public void start() throws Exception {
        limit = BattleRole.levelLimit;
        d = new GameDriver();
        d.newGame();
    }

    @After
    public void stop() throws Exception {
        d.stop();
        BattleRole.levelLimit = limit;
    }

    private int noteState() {
        return d.game.noteMenu.getState();
    }

    @Test
    public void key3OpensThePagesAndBackReturnsToTheMap() throws Exception {
        d.tap(KEY_3);
        assertEquals(2, d.mode());
        assertEquals(0, noteState());
        int[] pages = { 1, 6, 7 };
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                d.tap(GameDriver.DOWN);
            }
            d.tap(GameDriver.FIRE);
            assertEquals(pages[i], noteState());
            d.tap(GameDriver.RIGHT_SOFT);
            assertEquals(0, noteState());
        }
        d.tap(KEY_3);
        assertEquals(1, d.mode());
    }

    /** The open page painted with its note text set to text, as setNoteString sets it. */
    private int[] pageWith(String text) throws Exception {
        java.lang.reflect.Field note = NoteScene.class.getDeclaredField("noteText");
        note.setAccessible(true);
        note.set(d.game.noteMenu, text);
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        d.game.noteMenu.paint(new KGame.Graphics(img.getGraphics()));
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void aPageBreaksItsTextAtEveryLineBreakMarker() throws Exception {
        d.tap(KEY_3);
        d.tap(GameDriver.FIRE);
        assertEquals(1, noteState());
        // Two markers in a row leave an empty line, and one at the very end draws nothing.
        assertArrayEquals(pageWith("ab/n /ncd"), pageWith("ab/n/ncd"));
        assertArrayEquals(pageWith("ab"), pageWith("ab/n"));
    }

    @Test
    public void theNoticeBoardOpensTheHelpPageAndBackReturnsToTheMap() throws Exception {
        d.walk(GameDriver.RIGHT, 14);
        d.walk(GameDriver.DOWN, 1);
        assertEquals(2, d.mode());
        assertEquals(7, noteState());
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(1, d.mode());
    }

    @Test
    public void anSmsPurchaseIsAnsweredUnpaidAndGrantsNothing() throws Exception {
        d.tap(KEY_3);
        d.tap(GameDriver.FIRE);
        assertEquals(1, noteState());
        d.tap(GameDriver.LEFT_SOFT);
        Thread.sleep(500);
        d.frames(5);
        // The send began from page 1 and was answered unpaid: its failure shows, fire brings the page back,
        // and the limit stays.
        assertEquals(1, ((Integer) GameDriver.field(NoteScene.class, d.game.noteMenu, "sendState")).intValue());
        assertEquals(5, noteState());
        d.tap(GameDriver.FIRE);
        assertEquals(1, noteState());
        assertNull(GameDriver.field(NoteScene.class, d.game.noteMenu, "pendingSend"));
        assertFalse(((Boolean) GameDriver.field(NoteScene.class, d.game.noteMenu, "sendResult")).booleanValue());
        assertEquals(limit, BattleRole.levelLimit);
        assertEquals(limit, GameMain.staticLevelLimit);
    }

    @Test
    public void aFightThatBringsAHeroToTheLimitShowsTheLimitDialog() throws Exception {
        BattleRole hero = d.game.getRoleArray()[0];
        BattleRole.levelLimit = hero.getEnergy() + 1;
        // Experience just short of the next level: any win lifts the hero to the limit.
        hero.addExp(3 * hero.getEnergy() * hero.getEnergy() + 10);
        d.walk(GameDriver.RIGHT, 1);
        d.walk(GameDriver.DOWN, 5);
        assertEquals(4, d.mode());
        for (int i = 0; i < 100 && d.game.introStep <= 20; i++) {
            d.frame();
        }
        // The fight is won at once, as BattleManager's own victory does: rewards, then the result pages.
        battle2.BattleManager battle = (battle2.BattleManager) GameDriver.field(GameMain.class, d.game, "battle");
        java.lang.reflect.Method rewards = battle2.BattleManager.class.getDeclaredMethod("computeRewards");
        rewards.setAccessible(true);
        rewards.invoke(battle);
        java.lang.reflect.Field stage = battle2.BattleManager.class.getDeclaredField("stage");
        stage.setAccessible(true);
        stage.setInt(null, 12);
        java.lang.reflect.Field victory = battle2.BattleManager.class.getDeclaredField("victory");
        victory.setAccessible(true);
        victory.setBoolean(battle, true);
        for (int i = 0; i < 20 && d.mode() == 4; i++) {
            Thread.sleep(300);
            d.frame();
            d.tap(GameDriver.FIRE);
        }
        assertEquals(BattleRole.levelLimit, hero.getEnergy());
        assertEquals(2, d.mode());
        assertEquals(11, noteState());
        // No leaves the dialog for the map.
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(1, d.mode());
    }
}
