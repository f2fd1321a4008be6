package tilemap;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import KGame.GameCanvas;
import KGame.Graphics;
import KGame.Image;
import focus.NavNode;
import game.state.GameState;
import script.Animator;
import script.CommandHandler;
import script.ScriptManager;
import testutil.Emulator;

/**
 * The shipped map "town" (src/main/resources/map/town.txt, script town.s) played through the game's key
 * state: its main procedure places the party on (2,2); event 0 is at (4,3), event 1 at (8,5).
 */
public class MapSceneTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

    /** The canvas whose key events feed GameCanvas's key state. */
    static class Keys extends GameCanvas {
        protected void draw(Graphics g) {
        }

        void press(int code) {
            keyPressed(code);
        }

        void release(int code) {
            keyReleased(code);
        }
    }

    static Keys keys;
    static Image screen;
    MapScene scene;

    @BeforeClass
    public static void boot() {
        Emulator.start();
        // lcdui reads images through the current MIDlet's class; without one it finds no resource.
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
            new javax.microedition.midlet.MIDlet() {
                protected void startApp() {
                }

                protected void pauseApp() {
                }

                protected void destroyApp(boolean unconditional) {
                }
            };
        }
        keys = new Keys();
        screen = Image.create(240, 320);
        ScriptManager.getInstance().registerHandler(new GameState(), "GameState");
    }

    @Before
    public void enterTown() {
        // The map commands as GameMain answers them: setPlace(x, y).
        scene = new MapScene(new CommandHandler() {
            public void onCommand(Animator a, String command) {
                if (command.equals("setPlace")) {
                    int y = a.popInt();
                    scene.placeParty(a.popInt(), y);
                }
            }
        });
        scene.load("town");
        scene.setParty(3);
        scene.start();
        GameCanvas.resetKeyState();
    }

    /** Game-loop frames: latch the keys, update, paint. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.updateKeys();
            scene.update();
            scene.paint(screen.getGraphics());
        }
    }

    /** One key press and release, then time for a whole step. */
    void step(int code) {
        keys.press(code);
        frames(1);
        keys.release(code);
        frames(10);
    }

    static void assertTiles(int[] expected) {
        Vector party = NavNode.getStack();
        int[] actual = new int[party.size() * 2];
        for (int i = 0; i < party.size(); i++) {
            actual[2 * i] = ((NavNode) party.elementAt(i)).getTileX();
            actual[2 * i + 1] = ((NavNode) party.elementAt(i)).getTileY();
        }
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }

    @Test
    public void arrowKeysWalkTheHeroFollowersFollowAndAWallBlocks() {
        assertTiles(new int[] { 2, 2, 2, 2, 2, 2 });
        step(RIGHT);
        step(RIGHT);
        assertTiles(new int[] { 4, 2, 3, 2, 2, 2 });
        step(UP);
        assertTiles(new int[] { 4, 1, 4, 2, 3, 2 });
        // Row 0 is wall.
        step(UP);
        assertTiles(new int[] { 4, 1, 4, 2, 3, 2 });
    }

    @Test
    public void steppingOnAnEventTileRunsItsProcedure() {
        GameState.mainLabels[1] = 0;
        scene.placeParty(4, 2);
        step(DOWN);
        assertTiles(new int[] { 4, 3, 4, 2, 4, 2 });
        assertEquals(1, GameState.mainLabels[1]);
    }

    @Test
    public void fireRunsTheEventTheHeroFaces() {
        GameState.mainLabels[2] = 0;
        scene.placeParty(8, 4);
        // A new party faces down, toward event 1 at (8,5).
        step(FIRE);
        assertTiles(new int[] { 8, 4, 8, 4, 8, 4 });
        assertEquals(1, GameState.mainLabels[2]);
    }

    @Test
    public void loadStatePutsThePartyBack() {
        step(RIGHT);
        step(DOWN);
        scene.saveState("1");
        step(DOWN);
        step(DOWN);
        scene.loadState("1");
        assertTiles(new int[] { 3, 3, 3, 2, 2, 2 });
        frames(1);
    }
}
