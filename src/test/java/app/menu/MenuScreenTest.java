package app.menu;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import KGame.GameCanvas;
import KGame.Graphics;
import testutil.Emulator;
import ui.CommandListener;

public class MenuScreenTest implements CommandListener {

    /** A canvas that takes key codes as the device sends them. */
    private static final class Keys extends GameCanvas {
        protected void draw(Graphics g) {
        }

        void tap(int code) {
            keyPressed(code);
            keyReleased(code);
        }
    }

    private static Keys keys;
    private final MenuScreen menu = new MenuScreen();
    private final StringBuffer log = new StringBuffer();

    @BeforeClass
    public static void boot() {
        Emulator.start();
        keys = new Keys();
    }

    public void onAction(int type, int id, int param) {
        log.append(type).append(' ').append(id).append(' ').append(param).append(';');
    }

    /** One frame: the key goes down and up, the keys are latched, the menu reads them. */
    private void frame(int code) {
        keys.tap(code);
        GameCanvas.updateKeys();
        menu.handleKeys();
    }

    private String take() {
        String s = log.toString();
        log.setLength(0);
        return s;
    }

    @Test
    public void keysMoveTheFocusOverTheLinkedRows() {
        // Three rows in a vertical ring: ids 100-102, item ids 7-9.
        menu.buildTypedList(3, new int[] {7, 8, 9}, new String[] {"", "", ""}, 6);
        menu.setListener(this);
        frame(Canvas.KEY_NUM8);
        assertEquals("3 101 8;", take());
        frame(Canvas.KEY_NUM2);
        frame(Canvas.KEY_NUM2);
        assertEquals("2 100 7;2 102 9;", take());
        // No left or right neighbour: the focus stays, the press is still reported.
        frame(Canvas.KEY_NUM6);
        assertEquals("5 102 9;", take());
        assertEquals(menu.getChild(2), menu.getCurrent());
    }

    @Test
    public void confirmReportsTheRowIdAndItemId() {
        menu.buildTypedList(3, new int[] {7, 8, 9}, new String[] {"", "", ""}, 6);
        menu.setListener(this);
        frame(Canvas.KEY_NUM8);
        take();
        frame(Canvas.KEY_NUM5);
        frame(-6);
        assertEquals("1 101 8;1 101 8;", take());
    }

    @Test
    public void yesNoDialogReportsBothAnswers() {
        menu.showYesNoDialog(20, "?");
        menu.setListener(this);
        frame(Canvas.KEY_NUM5);
        assertEquals("1 20 0;", take());
        frame(Canvas.KEY_NUM6);
        frame(Canvas.KEY_NUM5);
        assertEquals("5 21 0;1 21 0;", take());
    }

    @Test
    public void paintSkipsReleasedRowsAnimatorsAndStateTwoDrawsNothing() {
        Graphics g = new Graphics(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // A released list (its rows dropped their animator) may still be painted.
        menu.buildTypedList(3, new int[] {7, 8, 9}, new String[] {"", "", ""}, 6);
        menu.releaseItems();
        menu.paint(g);
        // Under the current row, an animator in state 2 paints nothing.
        ui.Animator none = new ui.Animator();
        none.setState(2);
        menu.getChild(0).setAnimator(none);
        menu.paint(g);
    }
}
