package game2;

import KGame.GameCanvas;
import KGame.Graphics;

/**
 * The full-screen canvas and the game loop: a thread that runs frames at a fixed rate, each frame latching
 * the keys, updating GameMain and painting it. The game counts its timings in frames.
 */
final class GameLoop extends GameCanvas implements Runnable {

    /** 20 frames a second. */
    private static final int FRAME_TIME = 50;

    private volatile boolean running;

    void start() {
        running = true;
        new Thread(this).start();
    }

    /** Ends the loop after the current frame. */
    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            long left = FRAME_TIME - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One frame; once the loop is stopped (the MIDlet may have ended in update) nothing is painted. */
    void frame() {
        GameCanvas.updateKeys();
        GameMain.getInstance().update();
        if (running) {
            repaint();
            serviceRepaints();
        }
    }

    protected void draw(Graphics g) {
        GameMain.getInstance().paint(g);
    }
}
