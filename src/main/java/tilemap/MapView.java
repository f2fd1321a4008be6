/*
 * Keeps a scrolling window over a TileMap by drawing map cells into an off-screen image that wraps
 * around, then copying that image to the screen in up to four pieces. After setOffset, updateView
 * compares the new cell position with the last one. Through drawCells it draws only the newly
 * exposed columns and rows, or the whole view on the first call or after a jump of a full view.
 * render then unwraps the buffer at the same offset. The package fields image, canvas,
 * bufferWidth, bufferHeight, viewCols and viewRows must be set before either call.
 */
package tilemap;

import KGame.Graphics;
import KGame.Image;

/**
 * Scrolling view that caches map cells in a wrap-around buffer image; bufferWidth and bufferHeight
 * here are that buffer's size, and canvas draws into it.
 */
public final class MapView {

    int offsetX;
    int offsetY;
    /**
     * Pixel offset seen by the previous updateView, or -1 before the first call.
     */
    private int lastX;
    private int lastY;
    /**
     * Cell position at the last redraw; -1 in both axes forces a full redraw.
     */
    private int lastCellX;
    private int lastCellY;
    Image image;
    int bufferWidth;
    int bufferHeight;
    int viewCols;
    int viewRows;
    Graphics canvas;
    private int clipX;
    private int clipY;
    private int screenWidth;
    private int screenHeight;
    private TileMap map;
    int cellWidth;
    int cellHeight;
    private int mapWidth;
    private int mapHeight;
    /**
     * When false, only layer 0 is drawn and layer 1 is never read.
     */
    boolean hasOverlay;

    /**
     * Reads sizes from layer 0 only and resets the last positions to -1, so calling it again makes
     * the next updateView redraw the whole view.
     */
    public final void init() {
        mapWidth = map.getLayer(0).width;
        mapHeight = map.getLayer(0).height;
        cellWidth = map.getLayer(0).cellWidth;
        cellHeight = map.getLayer(0).cellHeight;
        lastCellY = lastCellX = -1;
        lastX = lastY = -1;
    }

    public MapView(TileMap tm) {
        map = tm;
        init();
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * clipX and clipY are always 0, so the screen area that render clips to starts at the origin.
     */
    public final void setClip(int w, int h) {
        clipX = 0;
        clipY = 0;
        screenWidth = w;
        screenHeight = h;
    }

    public final void updateView() {
        int curCellX = offsetX / cellWidth;
        int curCellY = offsetY / cellHeight;
        int prevCellX = lastX / cellWidth;
        int prevCellY = lastY / cellHeight;
        int workLeft;
        int workTop;
        int workRight;
        int workBot;

        // Moving within the same cell only records the pixel offset, because the buffer already
        // holds every cell of the view.
        if (curCellX == lastCellX && curCellY == lastCellY) {
            lastX = offsetX;
            lastY = offsetY;
            return;
        }

        // A move of at least a whole view in either axis leaves no cached cells to reuse, so the
        // full view is drawn.
        if ((lastCellX == -1 && lastCellY == -1)
                || Math.abs(curCellX - prevCellX) >= viewCols
                || Math.abs(curCellY - prevCellY) >= viewRows) {
            drawCells(curCellX, curCellY, curCellX + viewCols, curCellY + viewRows);
        } else {
            // Left/right columns
            int minCellX = (offsetX >= lastX) ? prevCellX : curCellX;
            int minCellY = (offsetY >= lastY) ? prevCellY : curCellY;
            // Adding both cells and subtracting the smaller one yields the larger one.
            int maxCellX = curCellX + prevCellX - minCellX;
            int maxCellY = curCellY + prevCellY - minCellY;
            int oldX2 = minCellX + viewCols;
            // Example with cellWidth 16 and viewCols 15: lastX 160 (cell 10) to offsetX 200 (cell
            // 12) gives oldX2 25 and a strip of columns 25 to 27 exclusive. These are the two
            // columns the new view 12..26 adds. Moving left, the strip runs from the new cell to
            // the old one.
            workLeft = lastX < offsetX ? oldX2 : minCellX;
            workRight = workLeft - minCellX + maxCellX;
            // With no horizontal cell change the strip would be empty. A horizontal pixel move
            // still widens it to one column: the view's last column when moving right, its first
            // when moving left.
            if (workLeft == workRight) {
                if (offsetX > lastX) {
                    workLeft--;
                } else if (offsetX < lastX) {
                    workRight++;
                }
            }
            // Both branches pick the current cell row, so the column strip spans the new view's
            // rows.
            workTop = lastY <= offsetY ? maxCellY : minCellY;
            workBot = workTop + viewRows;
            drawCells(workLeft, workTop, workRight, workBot);

            // Top/bottom rows
            workLeft = maxCellX;
            // The row strip covers only columns shared by the old and new views, because the
            // column strip already drew the rest.
            workRight = oldX2;
            // Moving down, the new rows run from prev+viewRows to cur+viewRows; moving up, from
            // cur to prev.
            workTop = lastY < offsetY ? minCellY + viewRows : minCellY;
            workBot = lastY < offsetY ? maxCellY + viewRows : maxCellY;
            if (workTop == workBot) {
                if (offsetY > lastY) {
                    workTop--;
                } else if (offsetY < lastY) {
                    workBot++;
                }
            }
            drawCells(workLeft, workTop, workRight, workBot);
        }
        // The cell position is recorded only after drawing, so the next call compares against what
        // the buffer holds.
        lastCellX = curCellX;
        lastCellY = curCellY;
        lastX = offsetX;
        lastY = offsetY;
    }

    public final void drawCells(int startX, int startY, int endX, int endY) {
        // Bounds are clamped to the map, and end bounds are exclusive.
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        if (endX > mapWidth) endX = mapWidth;
        if (endY > mapHeight) endY = mapHeight;
        // A strip lying wholly outside the map clamps to empty and draws nothing.
        if (startX == endX || startY == endY) return;

        // Reset clip to the whole buffer
        canvas.setClip(0, 0, bufferWidth, bufferHeight);

        for (int col = startX; col < endX; col++) {
            for (int row = startY; row < endY; row++) {
                // Buffer position wraps: col 25, cellWidth 16, bufferWidth 240 gives 400 % 240 =
                // 160.
                int x = (col * cellWidth) % bufferWidth;
                int y = (row * cellHeight) % bufferHeight;

                // ===== Layer 0 =====
                TileLayer layer0 = map.getLayer(0);
                int cw = layer0.cellWidth;
                int ch = layer0.cellHeight;
                int cellVal = layer0.cellAt(col, row);

                // Cell value layout: 0x2605 gives tileset field 2 (set index 1), low 9 bits 5
                // (frame 4) and bits 9 to 11 equal to 3 (flip).
                int tileSetIdx = (cellVal >> 12) & 0xF;
                // Filling keeps whatever an earlier cell left at this wrapped buffer position from
                // showing through.
                if (tileSetIdx == 0) {
                    canvas.setColor(0xFF0000FF);
                    canvas.fillRect(x, y, cw, ch);
                } else {
                    TileSet ts = map.getTileSet(tileSetIdx - 1);
                    int frameIdx = (cellVal & 0x1FF) - 1;
                    int flip = (cellVal >> 9) & 0x7;
                    // A tileset index with no set returned leaves the buffer cell as it was.
                    if (ts != null) {
                        ts.draw(canvas, x, y, frameIdx, flip);
                    }
                }

                // ===== Layer 1 (Overlay) =====
                if (hasOverlay) {
                    TileLayer layer1 = map.getLayer(1);
                    int cellVal1 = layer1.cellAt(col, row);

                    int tileSetIdx1 = (cellVal1 >> 12) & 0xF;
                    // Overlay cells with tileset field 0 are skipped, so layer 0 stays visible
                    // there.
                    if (tileSetIdx1 != 0) {
                        TileSet ts1 = map.getTileSet(tileSetIdx1 - 1);
                        int frameIdx1 = (cellVal1 & 0x1FF) - 1;
                        int flip1 = (cellVal1 >> 9) & 0x7;
                        if (ts1 != null) {
                            ts1.draw(canvas, x, y, frameIdx1, flip1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unwraps the buffer in four quadrants. Example: bufferWidth 240, offsetX 250 gives dx 10, so
     * buffer columns 10..239 land at screen 0..229 and columns 0..9 at 230..239.
     */
    public final void render(Graphics g) {
        int dx = offsetX % bufferWidth;
        int dy = offsetY % bufferHeight;

        int splitW = bufferWidth - dx;
        // remainW equals dx. When dx is 0, the right and bottom pieces have zero size and
        // drawStrip skips them.
        int remainW = bufferWidth - splitW;
        int splitH = bufferHeight - dy;
        int remainH = bufferHeight - splitH;

        // Each call draws the whole buffer image shifted so that the wanted piece sits inside that
        // piece's clip rectangle.
        drawStrip(g, 0, 0, splitW, splitH, -dx, -dy);
        drawStrip(g, splitW, 0, remainW, splitH, splitW, -dy);
        drawStrip(g, 0, splitH, splitW, remainH, -dx, splitH);
        drawStrip(g, splitW, splitH, remainW, remainH, splitW, splitH);
    }

    private void drawStrip(Graphics g, int x, int y, int w, int h,
                           int imgX, int imgY) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        // Pieces are trimmed to the screen size set by setClip and vanish when nothing is left.
        if (x + w > clipX + screenWidth) {
            w = clipX + screenWidth - x;
        }
        if (y + h > clipY + screenHeight) {
            h = clipY + screenHeight - y;
        }
        if (w <= 0 || h <= 0) return;

        // The graphics clip stays at this piece's rectangle after return.
        g.setClip(x, y, w, h);
        g.drawImage(image, imgX, imgY, 20);
    }
}
