/*
 * Plays the game through GameDriver from start-up, through the three transitions that take town to
 * field and back, the timed message and a MIDlet pause, checking static GameMain and GameFlags
 * state and private fields read by reflection. takeEvent() and arriveAt() are paired: takeEvent
 * walks from (2,2) onto an event tile and expects a transition to start, and arriveAt steps frames
 * until the named map is up with no transition or loader left. Each test builds its own driver,
 * and stop() shuts it down.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import game.effect.BarScene;
import game.effect.SlideTransition;
import game.effect.StripeScene;
import game.state.GameState;
import testutil.GameDriver;

/**
 * Played from the start: the start-up sequence, the town's map changes to "field" with each kind of
 * transition (events 6, 7, 8 at (3,17), (3,18), (3,19)), the timed message, and pausing the MIDlet.
 */
public class SceneChangeTest {

    /**
     * Set by each test, because the start-up test builds it with false and the others with the
     * default.
     */
    private GameDriver d;

    @After
    public void stop() throws Exception {
        d.stop();
    }

    private static Object field(Class c, Object o, String name) throws Exception {
        return GameDriver.field(c, o, name);
    }

    private Object scene() throws Exception {
        // sceneManager is static in GameMain, hence the null instance, and its current scene tells
        // which transition runs.
        return field(game.effect.SceneManager.class, field(GameMain.class, null, "sceneManager"), "current");
    }

    /** Frames (with time for the map loader and the timers) until the map named is shown and no transition runs. */
    private void arriveAt(String map) throws Exception {
        // The wait ends on the first frame where the map name matches, no transition is active and
        // mapLoader is null. It is capped at 400 passes, each with a pause of 5 ms or more.
        for (int i = 0; i < 400 && !(map.equals(GameMain.mapName) && !GameMain.transitionActive
                && field(GameMain.class, d.game, "mapLoader") == null); i++) {
            Thread.sleep(5);
            d.frame();
        }
        assertEquals(map, GameMain.mapName);
        assertFalse(GameMain.transitionActive);
        // Every arrival here, in town or field, lands on (2,2).
        assertEquals(2, d.hero().getTileX());
        assertEquals(2, d.hero().getTileY());
    }

    /** From (2,2) of town down column 2 to the row, then one step right onto the event tile there. */
    private void takeEvent(int row) throws Exception {
        // From (2,2), row 17 is 15 steps down, and the step right lands on column 3, where the
        // event tiles are.
        d.walk(GameDriver.DOWN, row - 2);
        d.walk(GameDriver.RIGHT, 1);
        // The transition must start on that step, and arriveAt then waits for it to finish.
        assertTrue(GameMain.transitionActive);
    }

    @Test
    public void startUpSequenceThenTitle() throws Exception {
        // GameDriver(false) starts in mode 7. Frames are stepped with 20 ms pauses, at most 200
        // times, until the mode changes, and it must end on the title in mode 0.
        d = new GameDriver(false);
        assertEquals(7, d.mode());
        for (int i = 0; i < 200 && d.mode() == 7; i++) {
            Thread.sleep(20);
            d.frame();
        }
        assertEquals(0, d.mode());
        assertEquals(1, ((Integer) field(MenuScreen.class, field(GameMain.class, d.game, "title"), "state")).intValue());
    }

    @Test
    public void eachTransitionChangesTheMapAndFieldLeadsBack() throws Exception {
        d = new GameDriver();
        d.newGame();
        int[] rows = { 17, 18, 19 };
        // Rows and scene classes pair by index: the event on row 17 must open with a slide, 18
        // with stripes and 19 with bars.
        Class[] opening = { SlideTransition.class, StripeScene.class, BarScene.class };
        for (int i = 0; i < 3; i++) {
            takeEvent(rows[i]);
            arriveAt("field");
            assertEquals(opening[i], scene().getClass());
            // field's event 0 at (3,4) leads back behind a slide.
            d.walk(GameDriver.DOWN, 2);
            // From field's (2,2), two down and one right reach (3,4).
            d.walk(GameDriver.RIGHT, 1);
            arriveAt("town");
        }
    }

    @Test
    public void closedStripesCoverTheScreenDownToItsLastRow() throws Exception {
        // Ten pairs of stripes, each a twentieth of the screen high, fill it.
        d = new GameDriver();
        // configure gets the width, a stripe height of h / 20 and 0, and setCount(10) closes all
        // ten pairs.
        int w = KGame.GameCanvas.getScreenWidth(), h = KGame.GameCanvas.getScreenHeight();
        StripeScene stripes = new StripeScene();
        stripes.configure(w, h / 20, 0);
        stripes.setCount(10);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(w, h);
        stripes.draw(new KGame.Graphics(screen.getGraphics()));
        int[] rgb = new int[1];
        // Integer division in h / 20 can shorten each stripe, so the pixel read is the middle of
        // the last row, and with the alpha masked off it must be 0.
        screen.getRGB(rgb, 0, 1, w / 2, h - 1, 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void timedMessageClosesByItselfAndTheScriptGoesOn() throws Exception {
        d = new GameDriver();
        d.newGame();
        takeEvent(19);
        arriveAt("field");
        ScrollText message = (ScrollText) field(GameMain.class, d.game, "scrollText");
        assertTrue(message.active);
        // Label 12 stays 0 while the message is up, and the script sets it one frame after the
        // message closes.
        assertEquals(0, GameState.mainLabels[12]);
        // Frames are stepped every 20 ms for up to three seconds without any key, so the message
        // must close by itself.
        long end = System.currentTimeMillis() + 3000;
        while (message.active && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            d.frame();
        }
        assertFalse(message.active);
        d.frame();
        assertEquals(1, GameState.mainLabels[12]);
    }

    @Test
    public void pauseStopsTheMusicAndResumeStartsItAgain() throws Exception {
        d = new GameDriver();
        d.newGame();
        takeEvent(17);
        arriveAt("field");
        // Pausing drops the MidiPlayer's private player to null and sets the paused flag, and
        // resuming builds a started player again.
        assertEquals(Player.STARTED, player().getState());
        MIDletBridge.getMIDletAccess(d.game).pauseApp();
        assertEquals(null, player());
        assertTrue(GameFlags.isPaused());
        MIDletBridge.getMIDletAccess(d.game).startApp();
        assertFalse(GameFlags.isPaused());
        assertEquals(Player.STARTED, player().getState());
        assertEquals("/music/win.mid", field(MidiPlayer.class, MidiPlayer.getInstance(), "currentSong"));
        // Once stopped, the same song starts again when it is asked for.
        MidiPlayer.getInstance().stop();
        // playSound with the name of the stopped song must start it again rather than take it as
        // already playing.
        GameMain.playSound("/music/win.mid");
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void aMapLoaderIsLoadedOnlyOnceItHasTheMapsName() throws Exception {
        d = new GameDriver();
        d.newGame();
        MapLoader loader = new MapLoader("field", "field");
        // loaded may never be true while data is null, and within 200 pauses of 10 ms data must
        // become "field".
        assertTrue(!loader.loaded || loader.data != null);
        for (int i = 0; i < 200 && !loader.loaded; i++) {
            Thread.sleep(10);
        }
        assertEquals("field", loader.data);
    }

    private static Player player() throws Exception {
        // player is private to MidiPlayer, and it is null after a pause.
        return (Player) field(MidiPlayer.class, MidiPlayer.getInstance(), "player");
    }
}
