/*
 * Drives the title menu through GameDriver and checks it two ways: by reading the private state of
 * GameMain's title screen through reflection, and by comparing whole rendered frames pixel for
 * pixel. Each test starts a fresh GameMain at the title, and each press ends with one frame. The
 * state values asserted are 1 for the option list, 3 for the save slots, 4 for the about text and
 * 6 for the exit question.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testutil.GameDriver;

/**
 * The title menu, played from the start: the MIDlet starts, keys go in through the platform's key events,
 * and each frame runs as the game loop runs it.
 */
public class TitleMenuTest {

    private GameDriver d;

    @Before
    public void start() throws Exception {
        d = new GameDriver();
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    /**
     * Paints the current frame into an offscreen 240×320 image through the game's KGame.Graphics
     * wrapper and returns its pixels row by row, so two frames can be compared with Arrays.equals.
     */
    private int[] screen() {
        Image img = Image.createImage(240, 320);
        d.game.paint(new KGame.Graphics(img.getGraphics()));
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /**
     * Reads a private field, declared on MenuScreen itself, of the object held in GameMain's
     * private "title" field.
     */
    private Object title(String name) throws Exception {
        return GameDriver.field(MenuScreen.class, GameDriver.field(GameMain.class, d.game, "title"), name);
    }

    private int titleState() throws Exception {
        return ((Integer) title("state")).intValue();
    }

    @Test
    public void titleShowsAndKeysMoveBetweenOptions() throws Exception {
        assertEquals(1, titleState());
        int[] first = screen();
        d.press(GameDriver.DOWN);
        int[] second = screen();
        assertFalse(java.util.Arrays.equals(first, second));
        // Five options: four more steps down wrap to the first, one up comes back to the second.
        for (int i = 0; i < 4; i++) {
            d.press(GameDriver.DOWN);
        }
        assertArrayEquals(first, screen());
        // From the first option, UP wraps to the fifth, then the two DOWN presses land on the
        // first and then the second, so the frame must match the one saved after the first DOWN.
        d.press(GameDriver.UP);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        assertArrayEquals(second, screen());
    }

    @Test
    public void aboutShowsTextScrollsAndBackReturns() throws Exception {
        int[] title = screen();
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(4, titleState());
        int[] top = screen();
        d.press(GameDriver.DOWN);
        assertFalse(java.util.Arrays.equals(top, screen()));
        assertTrue(((Integer) title("scrollOffset")).intValue() < 0);
        d.press(GameDriver.UP);
        assertArrayEquals(top, screen());
        // RIGHT_SOFT leaves the about text with the cursor still on the third option, so two UP
        // presses bring back the frame drawn at start.
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, titleState());
        d.press(GameDriver.UP);
        d.press(GameDriver.UP);
        assertArrayEquals(title, screen());
    }

    @Test
    public void loadGameListsThreeSlotsAndAnEmptyOneShowsItsMessage() throws Exception {
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(3, titleState());
        app.menu.MenuScreen slots = (app.menu.MenuScreen) title("menu");
        assertEquals(3, slots.childCount());
        // FIRE on the first of the three slots; with record stores kept in memory that slot holds
        // no save, so a message list opens in subMenu.
        d.press(GameDriver.FIRE);
        app.menu.MenuScreen message = (app.menu.MenuScreen) title("subMenu");
        assertTrue(message != null);
        assertEquals("没有存档", message.getChild(0).getText());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        for (int i = 0; i < 3; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(6, titleState());
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, titleState());
        // After the cancel the cursor is still on the fourth option, so FIRE asks again and
        // LEFT_SOFT answers yes, which sets the MIDlet's private destroyed flag.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(((Boolean) GameDriver.field(MIDlet.class, d.game, "destroyed")).booleanValue());
    }

    @Test
    public void newGameLeavesTheTitle() throws Exception {
        d.press(GameDriver.FIRE);
        assertEquals(1, d.mode());
        assertEquals(3, d.game.getRoleArray().length);
    }
}
