package testutil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import focus.NavNode;
import game2.GameMain;

/**
 * The whole game, booted headless (Emulator), with the frames run by the test: keys go in through the
 * platform's key events and each frame runs as the game loop runs it.
 */
public final class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final GameMain game;
    private final Object loop;
    private final Method frame;

    /** Starts the MIDlet on the title screen. */
    public GameDriver() throws Exception {
        this(true);
    }

    /** Starts the MIDlet; skipStartUp ends the start-up sequence at once, as its own end does. */
    public GameDriver(boolean skipStartUp) throws Exception {
        Emulator.start();
        // An earlier test in this JVM may have left the scripts paused (GameMain.onPause, e.g. on exit).
        script.ScriptManager.getInstance().resume();
        Field engine = GameMain.class.getField("gameEngine");
        engine.set(null, null);
        game = new GameMain();
        // Threads the game starts (MapLoader) find its resources through the current MIDlet, as under the emulator.
        MIDletBridge.setCurrentMIDlet(game);
        Method startApp = GameMain.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(game);
        loop = engine.get(null);
        stop();
        frame = loop.getClass().getDeclaredMethod("frame");
        frame.setAccessible(true);
        Thread.sleep(200);
        if (skipStartUp) {
            game.onEvent(0, 2, 0, 0);
        }
        frame();
    }

    public void stop() throws Exception {
        Method stop = loop.getClass().getDeclaredMethod("stop");
        stop.setAccessible(true);
        stop.invoke(loop);
    }

    public void frame() throws Exception {
        frame.invoke(loop);
    }

    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key goes down (release false) or up, delivered by the platform's event thread. */
    public void key(int code, boolean release) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        if (release) {
            display.keyReleased(code);
        } else {
            display.keyPressed(code);
        }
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
    }

    /** One press and release of a key, then a frame. */
    public void press(int code) throws Exception {
        key(code, false);
        key(code, true);
        frame();
    }

    /**
     * A press as a player makes it: down for one frame, up on the next (lists in repeat mode act only on a
     * fresh press, after a frame with the keys released).
     */
    public void tap(int code) throws Exception {
        key(code, false);
        frame();
        key(code, true);
        frame();
    }

    /** GameMain's mode: 0 title, 1 map, 4 battle, ... */
    public int mode() throws Exception {
        return ((Integer) field(GameMain.class, null, "mode")).intValue();
    }

    /** New game from the title; returns once the map "town" has loaded and its main script placed the party. */
    public void newGame() throws Exception {
        press(FIRE);
        for (int i = 0; i < 200 && (field(GameMain.class, game, "mapLoader") != null || mode() != 1); i++) {
            Thread.sleep(10);
            frame();
        }
        frame();
    }

    public NavNode hero() {
        return (NavNode) NavNode.getStack().elementAt(0);
    }

    /** Holds a direction key until the hero has walked steps tiles (or the map stops him), then lets go. */
    public void walk(int code, int steps) throws Exception {
        int x = hero().getTileX();
        int y = hero().getTileY();
        key(code, false);
        for (int i = 0; i < 400 && Math.abs(hero().getTileX() - x) + Math.abs(hero().getTileY() - y) < steps; i++) {
            frame();
        }
        key(code, true);
        for (int i = 0; i < 100 && hero().isWalking(); i++) {
            frame();
        }
        frame();
    }

    /** A field of o (of its class c; o null for a static field), private ones too. */
    public static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
