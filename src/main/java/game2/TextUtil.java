/*
 * Static drawing helpers: digits cut from an image strip by clipping and wrapped text, plus small
 * array and sprite-loading utilities. drawDigits and drawRightDigits pass each character to
 * drawDigit as its offset from '0'. drawWrappedText records how many lines it drew in lineCount,
 * which callers read right after the call.
 */
package game2;

import java.util.Random;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    public static int lineCount;

    static {
        new Random();
    }

    public static void drawDigits(KGame.Image image, KGame.Graphics g, String str, int x, int y, int digitWidth, int digitHeight) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            drawDigit(image, g, chars[i] - '0', x + i * digitWidth, y, digitWidth, digitHeight);
        }
    }

    /**
     * Characters below '0' arrive negative: '/' gives -1 and '+' gives -5, both mapped to cell 10,
     * and '-' gives -3, mapped to cell 11. The clip exposes one cell and the strip is shifted left
     * by digit*digitWidth, so digit 7 in 7-pixel cells draws the image 49 pixels left of x.
     */
    public static void drawDigit(KGame.Image image, KGame.Graphics g, int digit, int x, int y, int digitWidth, int digitHeight) {
        if (digit == -1) {
            digit = 10;
        } else if (digit == -5) {
            digit = 10;
        } else if (digit == -3) {
            digit = 11;
        }
        g.setClip(x, y, digitWidth, digitHeight);
        g.drawImage(image, x - digit * digitWidth, y, 0x10 | 0x04);
        g.setClip(0, 0, KGame.GameCanvas.getScreenWidth(), KGame.GameCanvas.getScreenHeight());
    }

    /**
     * Draws from the last character backwards: the last one goes at x 160 and each earlier one 7
     * pixels further left, on row 141 with 7x9 cells. For "250" the 0, 5 and 2 land at 160, 153
     * and 146.
     */
    public static void drawRightDigits(KGame.Image image, KGame.Graphics g, String str, int x, int y) {
        char[] chars = str.toCharArray();
        int rightX = 160;
        int offset = 0;
        for (int i = chars.length - 1; i >= 0; i--) {
            drawDigit(image, g, chars[i] - '0', rightX - offset * 7, 141, 7, 9);
            offset++;
        }
    }

    /**
     * Returns a copy one slot longer. The extra last slot holds value.
     */
    public static final int[] extendArray(int[] array, int value) {
        int[] newArray = new int[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = value;
        return newArray;
    }

    public static final String[] toStringArray(int[] array) {
        if (array != null) {
            String[] textArray = new String[array.length];
            for (int i = 0; i < textArray.length; i++) {
                textArray[i] = String.valueOf(array[i]);
            }
            return textArray;
        } else {
            return null;
        }
    }

    public static final KGame.Sprite loadSprite(String spritePath, String pngPath) {
        String[] paths = {spritePath, pngPath};
        byte[][] data = KGame.ResourceLoader.loadBytes(paths);
        // When loadBytes returns null, both byte arrays stay null, yet a Sprite is still built
        // with the two paths.
        if (data == null) {
            data = new byte[2][];
        }
        return new KGame.Sprite(paths[0], paths[1], data[0], data[1]);
    }

    public static final void drawWrappedText(KGame.Graphics g, String fullStr, int x, int y, int width, int anchor) {
        g.resetClip();
        // Widths are measured with the small system font, whatever font g holds. lineCount
        // restarts at 1 on each call, so an empty string draws nothing and leaves it at 1.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int len = fullStr.length();
        int h = font.getHeight() + 1;
        int w = 0;
        int lineStart = 0;
        int offsetY = 0;
        lineCount = 1;
        for (int i = 0; i < len; i++) {
            // "/n" in the text forces a line break
            if (i < len - 1 && fullStr.substring(i, i + 2).equals("/n")) {
                g.drawSubstring(fullStr, lineStart, i - lineStart, x, y + offsetY, anchor);
                // Skip the two marker characters so they are not drawn; the loop steps past the second.
                i++;
                lineStart = i + 1;
                offsetY += h;
                lineCount++;
                w = 0;
                continue;
            }
            w += font.stringWidth(fullStr.substring(i, i + 1));
            // Once the running width reaches width, the line is drawn up to but not including this
            // character, which then starts the next line. With 8-pixel characters and width 128,
            // the 16th character brings w to 128, so 15 characters fit on a line.
            if (w >= width) {
                g.drawSubstring(fullStr, lineStart, i - lineStart, x, y + offsetY, anchor);
                lineStart = i;
                offsetY += h;
                lineCount++;
                w = font.stringWidth(fullStr.substring(i, i + 1));
            }
            // The last character flushes whatever is left of the current line.
            if (i == len - 1) {
                g.drawSubstring(fullStr, lineStart, (i - lineStart) + 1, x, y + offsetY, anchor);
            }
        }
    }
}
