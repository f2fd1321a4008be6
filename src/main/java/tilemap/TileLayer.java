package tilemap;

/**
 * A grid of width x height cells of cellWidth x cellHeight pixels. A cell value holds the tile set + 1 in
 * bits 12-15 (0 = none), the drawRegion transform in bits 9-11 and the frame + 1 in bits 0-8.
 */
public final class TileLayer {

    int width;
    int height;
    int cellWidth;
    int cellHeight;
    int[] cells;

    TileLayer(int width, int height, int cellWidth, int cellHeight) {
        this.width = width;
        this.height = height;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        cells = new int[width * height];
    }

    public final int cellAt(int col, int row) {
        return cells[row * width + col];
    }
}
