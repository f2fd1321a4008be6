package KGame;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An animated sprite: frames grouped in actions, cut from one PNG.
 *
 * The .sprite file is UTF-8 text: a line "A" starts the next action; a line "F x y w h ax ay" adds a frame to
 * the current action (source rectangle in the PNG, drawn at the position minus (ax, ay)); '#' starts a comment.
 */
public class Sprite {

    /** Parsed .sprite files (int[action][frame][6]) and images, by path. */
    private static Hashtable definitions = new Hashtable();
    private static Hashtable images = new Hashtable();

    private int[][][] actions;
    private Image image;
    private int action;
    private int frame;
    private int x;
    private int y;
    private boolean visible = true;
    private boolean looping = true;

    /**
     * A null data array means the file is read from its path. A missing .sprite file gives a sprite
     * with no actions, which draws nothing.
     */
    public Sprite(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
        actions = (int[][][]) definitions.get(spritePath);
        if (actions == null) {
            if (spriteData == null) {
                byte[][] data = ResourceLoader.loadBytes(new String[] { spritePath });
                spriteData = data == null ? new byte[0] : data[0];
            }
            actions = parse(spriteData);
            definitions.put(spritePath, actions);
        }
        image = (Image) images.get(pngPath);
        if (image == null) {
            image = Image.load(pngPath, pngData);
            images.put(pngPath, image);
        }
    }

    /** A copy sharing the frames and image, with its own action, frame, position and flags. */
    public Sprite(Sprite src) {
        actions = src.actions;
        image = src.image;
        action = src.action;
        frame = src.frame;
        x = src.x;
        y = src.y;
        visible = src.visible;
        looping = src.looping;
    }

    /** Empties the cache; sprites already built keep working. */
    public static void clearCache() {
        definitions.clear();
        images.clear();
    }

    private static int[][][] parse(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(data);
        }
        Vector actionList = new Vector();
        Vector frames = null;
        String[] lines = Utils.split(text, '\n');
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.equals("A")) {
                frames = new Vector();
                actionList.addElement(frames);
            } else if (line.startsWith("F") && frames != null) {
                int[] f = new int[6];
                int pos = 1;
                for (int i = 0; i < 6; i++) {
                    while (line.charAt(pos) == ' ' || line.charAt(pos) == '\t') {
                        pos++;
                    }
                    int next = pos;
                    while (next < line.length() && line.charAt(next) != ' ' && line.charAt(next) != '\t') {
                        next++;
                    }
                    f[i] = Integer.parseInt(line.substring(pos, next));
                    pos = next;
                }
                frames.addElement(f);
            }
        }
        int[][][] result = new int[actionList.size()][][];
        for (int a = 0; a < result.length; a++) {
            Vector v = (Vector) actionList.elementAt(a);
            result[a] = new int[v.size()][];
            v.copyInto(result[a]);
        }
        return result;
    }

    /** The frames of the current action (none if the action is not in the file). */
    private int[][] frames() {
        return action < actions.length ? actions[action] : new int[0][];
    }

    public int getActionCount() {
        return actions.length;
    }

    /** Starts an action at its first frame. */
    public void setAction(int action) {
        this.action = action;
        frame = 0;
    }

    public int getAction() {
        return action;
    }

    /** Frames of the current action. */
    public int getFrameCount() {
        return frames().length;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /** One tick: the next frame; after the last, frame 0 when looping (the default), else the last stays. */
    public void nextFrame() {
        frame++;
        if (frame >= getFrameCount()) {
            frame = looping ? 0 : frame - 1;
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Width of the current frame. */
    public int getWidth() {
        int[][] f = frames();
        return frame < f.length ? f[frame][2] : 0;
    }

    /** Height of the current frame. */
    public int getHeight() {
        int[][] f = frames();
        return frame < f.length ? f[frame][3] : 0;
    }

    /** While false, draw does nothing. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Draws the current frame at the sprite's own position. */
    public void draw(Graphics g) {
        draw(g, x, y);
    }

    /** Draws the current frame at x,y; the own position is left unchanged. */
    public void draw(Graphics g, int x, int y) {
        int[][] f = frames();
        if (!visible || frame >= f.length) {
            return;
        }
        int[] r = f[frame];
        g.drawRegion(image, r[0], r[1], r[2], r[3], 0, x - r[4], y - r[5], 20);
    }
}
