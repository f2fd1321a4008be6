package KGame;

import javax.microedition.lcdui.Font;

/**
 * The graphics context every screen draws through: a thin wrapper over one MIDP Graphics.
 */
public final class Graphics {

    /** The fixed 8-colour palette (0xRRGGBB); colour 0 fills the transition bars. */
    public static final int PALETTE_COLOR_0 = 0x000000;
    public static final int PALETTE_COLOR_1 = 0xFFFFFF;
    public static final int PALETTE_COLOR_2 = 0xFF0000;
    public static final int PALETTE_COLOR_3 = 0x00FF00;
    public static final int PALETTE_COLOR_4 = 0x0000FF;
    public static final int PALETTE_COLOR_5 = 0xFFFF00;
    public static final int PALETTE_COLOR_6 = 0x00FFFF;
    public static final int PALETTE_COLOR_7 = 0xFF00FF;

    private final javax.microedition.lcdui.Graphics g;

    /**
     * Wraps g with the small system font (the one the text-wrapping code measures with) and a full-screen clip.
     */
    public Graphics(javax.microedition.lcdui.Graphics g) {
        this.g = g;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        resetClip();
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    /** The components come from scripts; MIDP throws outside 0..255. */
    public void setColor(int r, int g, int b) {
        this.g.setColor(r & 0xFF, g & 0xFF, b & 0xFF);
    }

    public int getColor() {
        return g.getColor();
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public int getClipX() {
        return g.getClipX();
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }

    /** Clips to the whole screen. */
    public void resetClip() {
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** A null image draws nothing. */
    public void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img.img, x, y, anchor);
        }
    }

    /** transform is MIDP's Sprite.TRANS_* number; a null image draws nothing. */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img != null) {
            g.drawRegion(img.img, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
        g.drawSubstring(s, offset, len, x, y, anchor);
    }

    public void drawChar(char c, int x, int y, int anchor) {
        g.drawChar(c, x, y, anchor);
    }
}
