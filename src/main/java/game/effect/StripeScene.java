/*
 * Draws 2×count alternating rows, each height tall: even rows shrink from the right as position
 * grows, and odd rows move their left edge rightward. BarScene's update ends the transition.
 */
package game.effect;

import KGame.Graphics;
import game2.GameMain;

/**
 * 条纹转场效果
 * 创建交错移动的水平条纹效果
 */
public final class StripeScene extends BarScene {
    public StripeScene() {
        GameMain.setFlashBackground(false);
    }

    @Override
    public final void draw(Graphics g) {
        g.resetClip();
        g.setColor(Graphics.PALETTE_COLOR_0);
        for(int i = 0; i < count; i++) {
            g.fillRect(0, (i << 1) * height, width - position, height);
        }

        for(int i = 0; i < count; i++) {
            g.fillRect(0 + position, (i << 1) * height + height, width - position, height);
        }
    }
}
