package KGame;

/**
 * The one full-screen canvas: screen size, and the key state as a bit set latched once a frame.
 *
 * Key bits (a query is true if any bit of its mask matches; mask -1 is any key): digit n is 1 << (n + 1),
 * '*' 0x800, '#' 0x1000, up 0x2000, down 0x4000, left 0x8000, right 0x10000, fire 0x20000,
 * left soft key 0x40000, right soft key (and the clear key) 0x80000.
 *
 * The game loop calls updateKeys() at the start of each frame; paint hands the frame to draw(Graphics).
 */
public abstract class GameCanvas extends javax.microedition.lcdui.Canvas {

    private static GameCanvas instance;

    /** Keys pressed / released since the last latch, keys down now. */
    private static int pending;
    private static int upPending;
    private static int down;
    /** Latched for this frame. */
    private static int pressed;
    private static int released;

    protected GameCanvas() {
        setFullScreenMode(true);
        instance = this;
    }

    /** The screen width; 240 until the canvas exists (field initialisers read it early). */
    public static int getScreenWidth() {
        return instance == null ? 240 : instance.getWidth();
    }

    /** The screen height; 320 until the canvas exists. */
    public static int getScreenHeight() {
        return instance == null ? 320 : instance.getHeight();
    }

    /** True on the one frame a key of the mask went down. */
    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True on the press frame and on every frame a key of the mask is held. */
    public static boolean isKeyRepeated(int mask) {
        return ((down | pressed) & mask) != 0;
    }

    /** True on the frame a key went up. */
    public static boolean isReleased() {
        return released != 0;
    }

    /** Drops all key state. */
    public static synchronized void resetKeyState() {
        pending = upPending = pressed = released = down = 0;
    }

    /** Latches the keys for this frame; the game loop calls it once a frame. */
    public static synchronized void updateKeys() {
        pressed = pending;
        released = upPending;
        pending = upPending = 0;
    }

    /** The key bits of a MIDP key code: digit, '*', '#', soft keys and game action. */
    private int keyBits(int code) {
        int bits = 0;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            bits = 1 << (code - KEY_NUM0 + 1);
        } else if (code == KEY_STAR) {
            bits = 1 << 11;
        } else if (code == KEY_POUND) {
            bits = 1 << 12;
        } else if (code == -6) {
            bits = 0x40000;
        } else if (code == -7 || code == -8) {
            bits = 0x80000;
        }
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case UP:
            bits |= 0x2000;
            break;
        case DOWN:
            bits |= 0x4000;
            break;
        case LEFT:
            bits |= 0x8000;
            break;
        case RIGHT:
            bits |= 0x10000;
            break;
        case FIRE:
            bits |= 0x20000;
            break;
        }
        return bits;
    }

    protected void keyPressed(int code) {
        int bits = keyBits(code);
        synchronized (GameCanvas.class) {
            pending |= bits;
            down |= bits;
        }
    }

    protected void keyReleased(int code) {
        int bits = keyBits(code);
        synchronized (GameCanvas.class) {
            down &= ~bits;
            upPending |= bits;
        }
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        draw(new Graphics(g));
    }

    /** Draws one frame. */
    protected abstract void draw(Graphics g);
}
