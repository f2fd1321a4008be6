package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import testutil.Emulator;

/**
 * The title menu, played from the start: the MIDlet starts, keys go in through the platform's key events,
 * and each frame runs as the game loop runs it.
 */
public class TitleMenuTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameMain game;

    @Before
    public void start() throws Exception {
        Emulator.start();
        GameMain.gameEngine = null;
        game = new GameMain();
        game.startApp();
        // The test runs the frames itself.
        GameMain.gameEngine.stop();
        Thread.sleep(200);
        // The start-up sequence before the title ends at once, as its own end does.
        game.onEvent(0, 2, 0, 0);
        frame();
    }

    @After
    public void stop() {
        GameMain.gameEngine.stop();
    }

    private void frame() {
        GameMain.gameEngine.frame();
    }

    /** One press and release of a key, delivered by the platform's event thread, then a frame. */
    private void press(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        final Object done = new Object();
        synchronized (done) {
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(2000);
        }
        frame();
    }

    private int[] screen() {
        Image img = Image.createImage(240, 320);
        game.paint(new KGame.Graphics(img.getGraphics()));
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** A private field of o (of its class c; o null for a static field). */
    private static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Object title(String name) throws Exception {
        return field(MenuScreen.class, field(GameMain.class, game, "title"), name);
    }

    private int titleState() throws Exception {
        return ((Integer) title("state")).intValue();
    }

    @Test
    public void titleShowsAndKeysMoveBetweenOptions() throws Exception {
        assertEquals(1, titleState());
        int[] first = screen();
        press(DOWN);
        int[] second = screen();
        assertFalse(java.util.Arrays.equals(first, second));
        // Five options: four more steps down wrap to the first, one up comes back to the second.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertArrayEquals(first, screen());
        press(UP);
        press(DOWN);
        press(DOWN);
        assertArrayEquals(second, screen());
    }

    @Test
    public void aboutShowsTextScrollsAndBackReturns() throws Exception {
        int[] title = screen();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(4, titleState());
        int[] top = screen();
        press(DOWN);
        assertFalse(java.util.Arrays.equals(top, screen()));
        assertTrue(((Integer) title("scrollOffset")).intValue() < 0);
        press(UP);
        assertArrayEquals(top, screen());
        press(RIGHT_SOFT);
        assertEquals(1, titleState());
        press(UP);
        press(UP);
        assertArrayEquals(title, screen());
    }

    @Test
    public void loadGameListsThreeSlotsAndAnEmptyOneShowsItsMessage() throws Exception {
        press(DOWN);
        press(FIRE);
        assertEquals(3, titleState());
        app.menu.MenuScreen slots = (app.menu.MenuScreen) title("menu");
        assertEquals(3, slots.childCount());
        press(FIRE);
        app.menu.MenuScreen message = (app.menu.MenuScreen) title("subMenu");
        assertTrue(message != null);
        assertEquals("没有存档", message.getChild(0).getText());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(6, titleState());
        press(RIGHT_SOFT);
        assertEquals(1, titleState());
        press(FIRE);
        press(LEFT_SOFT);
        assertTrue(((Boolean) field(MIDlet.class, game, "destroyed")).booleanValue());
    }

    @Test
    public void newGameLeavesTheTitle() throws Exception {
        press(FIRE);
        assertEquals(1, ((Integer) field(GameMain.class, null, "mode")).intValue());
        assertEquals(3, game.getRoleArray().length);
    }
}
