package entity;

import KGame.Graphics;
import KGame.Sprite;

/**
 * A thing on the map: a sprite drawn at a pixel position, the bottom-centre of its tile (the sprite's origin).
 */
public class GameObject {

    protected Sprite sprite;
    protected int x;
    protected int y;
    protected int minX;
    protected int minY;

    public final void setSprite(Sprite s) {
        sprite = s;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    /**
     * Draws the sprite (if any) at the position less the view offset ox, oy.
     */
    public void paint(Graphics g, int ox, int oy) {
        if (sprite != null) {
            sprite.draw(g, x - ox, y - oy);
        }
    }
}
