package entity;

/**
 * A game object that walks tile by tile. getTileX/getTileY give the tile it stands on or walks to.
 */
public class Actor extends GameObject {

    /** Pixel size of a map tile; the map engine sets it when it loads a map. */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /** Pixels a walking actor moves each frame. */
    private static final int SPEED = 4;

    private int tileX;
    private int tileY;
    private boolean walking;

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    /** Puts the actor on a tile at once. */
    public final void setTile(int tx, int ty) {
        tileX = tx;
        tileY = ty;
        x = tx * tileWidth + tileWidth / 2;
        y = ty * tileHeight + tileHeight;
        walking = false;
    }

    /** 4 down, 5 left, 6 up, 7 right: also the sprite's walking action. */
    public final void setDirection(int dir) {
        if (sprite != null && sprite.getAction() != dir) {
            sprite.setAction(dir);
        }
    }

    public final void startWalk() {
        walking = true;
    }

    public final void walkTo(int tx, int ty) {
        tileX = tx;
        tileY = ty;
    }

    public final boolean isWalking() {
        return walking;
    }

    public final void setMin(int mx, int my) {
        minX = mx;
        minY = my;
    }

    /**
     * One frame: a walking actor moves SPEED pixels toward its tile and its sprite animates; on the tile it
     * stops.
     */
    public final void update() {
        if (!walking) {
            return;
        }
        int targetX = tileX * tileWidth + tileWidth / 2;
        int targetY = tileY * tileHeight + tileHeight;
        x += step(targetX - x);
        y += step(targetY - y);
        if (sprite != null) {
            sprite.nextFrame();
        }
        if (x == targetX && y == targetY) {
            walking = false;
        }
    }

    private static int step(int d) {
        if (d > SPEED) {
            return SPEED;
        }
        if (d < -SPEED) {
            return -SPEED;
        }
        return d;
    }
}
