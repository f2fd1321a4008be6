/*
 * Loads a tile sheet image plus a binary description of its frames, and draws single tiles out of
 * the sheet. fromBytes takes both from byte arrays, while fromResource reads a class resource and
 * a matching .png image. Both parse the same layout and return null on a missing image, a header
 * mismatch or an I/O error. draw maps a frame index through frameOrder to a tile, whose position
 * in the sheet follows from the column count and tile size.
 */
package tilemap;

import KGame.DataReader;
import KGame.Graphics;
import KGame.Image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileSet {

    Image image;
    private int tileWidth;
    private int tileHeight;
    private int columns;
    Frame[] frames;
    /**
     * Maps frame index to tile index. resetOrder fills it with the identity, so frame i draws tile
     * i unless the array is changed.
     */
    int[] frameOrder;

    private TileSet(Image image, int tileWidth, int tileHeight, int columns, Frame[] frames) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.frames = frames;
        // Sized to the frame count, so draw accepts frame indices only below frames.length.
        frameOrder = new int[frames.length];
        resetOrder();
    }

    public static TileSet fromBytes(byte[] pack, byte[] png) {
        InputStream is = new ByteArrayInputStream(pack);
        try {
            Image img = Image.load("", png);
            // When the image cannot be made, parsing stops before any of pack is read.
            if (img == null) {
                return null;
            }
            // header magic
            if (1112753492 == DataReader.readInt(is, 0)) {
                // The header int must equal this fixed value and the next short must be 1;
                // otherwise null is returned with nothing more read.
                if (1 == DataReader.readShort(is)) {
                    int tileW = DataReader.readSize(is, 1);
                    int tileH = DataReader.readSize(is, 1);
                    int columns = DataReader.readSize(is, 1);
                    // The fourth size value is read only to advance the stream.
                    DataReader.readSize(is, 1);
                    int n = DataReader.readInt(is, 1);
                    Frame[] frames = new Frame[n];
                    // Each frame record holds two kept shorts, three skipped shorts, then a count
                    // m and m ints. An m of 0 leaves parts null rather than empty.
                    for (int i = 0; i < n; i++) {
                        int first = DataReader.readShort(is);
                        int second = DataReader.readShort(is);
                        DataReader.readShort(is);
                        DataReader.readShort(is);
                        DataReader.readShort(is);
                        int m = DataReader.readShort(is);
                        int[] parts = null;
                        if (m != 0) {
                            parts = new int[m];
                            for (int j = 0; j < m; j++) {
                                parts[j] = DataReader.readInt(is, 1);
                            }
                        }
                        frames[i] = new Frame(first, second, parts);
                    }
                    return new TileSet(img, tileW, tileH, columns, frames);
                }
            }
            return null;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every path, including the early null returns, since they
            // happen inside the try.
            try {
                is.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    /**
     * Parses the same layout as fromBytes, with data from the resource resName and the image from
     * resName plus ".png". A missing resource returns null before any image is loaded.
     */
    public static TileSet fromResource(String resName) {
        InputStream is = TileSet.class.getResourceAsStream(resName);
        if (is == null) {
            return null;
        }
        try {
            Image img = Image.load(resName + ".png", null);
            if (img == null) {
                return null;
            }
            if (1112753492 == DataReader.readInt(is, 0)) {
                if (1 == DataReader.readShort(is)) {
                    int tileW = DataReader.readSize(is, 1);
                    int tileH = DataReader.readSize(is, 1);
                    int columns = DataReader.readSize(is, 1);
                    DataReader.readSize(is, 1);
                    int n = DataReader.readInt(is, 1);
                    Frame[] frames = new Frame[n];
                    for (int i = 0; i < n; i++) {
                        int first = DataReader.readShort(is);
                        int second = DataReader.readShort(is);
                        DataReader.readShort(is);
                        DataReader.readShort(is);
                        DataReader.readShort(is);
                        int m = DataReader.readShort(is);
                        int[] parts = null;
                        if (m != 0) {
                            parts = new int[m];
                            for (int j = 0; j < m; j++) {
                                parts[j] = DataReader.readInt(is, 1);
                            }
                        }
                        frames[i] = new Frame(first, second, parts);
                    }
                    return new TileSet(img, tileW, tileH, columns, frames);
                }
            }
            return null;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    private void resetOrder() {
        for (int idx = 0; idx < frameOrder.length; idx++) {
            frameOrder[idx] = idx;
        }
    }

    /**
     * Returns null when frames is null or the index is negative or past the end.
     */
    public final Frame getFrame(int idx) {
        if (frames == null) {
            return null;
        }
        if (idx >= 0 && idx < frames.length) {
            return frames[idx];
        }
        return null;
    }

    public final void draw(Graphics g, int drawX, int drawY, int frameIdx, int flip) {
        // Indices past the last frame draw nothing.
        if (frameIdx > frameOrder.length - 1) {
            return;
        }
        int tileId = frameOrder[frameIdx];
        // The caller's clip is saved here and restored after drawing, so this narrowing does not
        // carry over to later draws such as the next cell in drawCells.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Tiles are laid out row by row: tile 17 with 8 columns and 16-pixel tiles is read from
        // (16, 32).
        int srcX = (tileId % columns) * tileWidth;
        int srcY = (tileId / columns) * tileHeight;
        // clipRect intersects with the caller's clip, limiting painting to this tile's cell inside
        // the caller's area.
        g.clipRect(drawX, drawY, tileWidth, tileHeight);
        // flip is passed straight through as drawRegion's transform argument.
        g.drawRegion(image, srcX, srcY, tileWidth, tileHeight, flip, drawX, drawY, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
