/*
 * Runs a curtain transition in which solid bars, each trailed by two thin stripes, move in from
 * opposite edges: mode 0 left and right, mode 1 top and bottom, mode 2 both at once. setMode picks
 * closing or opening and seeds offset from width or height, so it must follow configure. update
 * then moves offset by speed each frame. When the bars pass just beyond the centre or just beyond
 * the edges, it disables the manager, resumes the current script and clears transitionActive.
 */
package game.effect;

import KGame.Graphics;
import game2.GameMain;

/**
 * 滑动转场效果（卷轴效果）
 * 支持水平、垂直及十字形方向的滑入/滑出
 */
public final class SlideTransition extends BarScene {
    /** 方向模式：0=滑入，1=滑出 */
    private int slideMode;

    /**
     * 设置转场模式
     * @param mode 模式：0=滑入，1=滑出
     */
    public final void setMode(int mode) {
        slideMode = mode;
        if(slideMode == 0) {
            offset = 0;
            return;
        }
        if(slideMode == 1) {
            // Slide-out starts with the bars already meeting at half the configured dimension and
            // shrinks them back; the flash background stays off while it runs.
            GameMain.setFlashBackground(false);
            if(this.mode == 0) {
                offset = width * 1000 / 2;
                return;
            }
            if(this.mode == 1) {
                offset = height * 1000 / 2;

                return;
            }
            // Mode 2 is seeded from height, matching its slide-in end test, which also uses
            // height.
            if(this.mode == 2) offset = height * 1000 / 2;

        }
    }

    @Override
    public final void update() {
        if(slideMode == 0) {
            offset += speed;
            position = offset / 1000;
            if(mode == 0) {
                // Ends once the bars pass the centre by 2 px; width 240 ends at position 123. It
                // then resumes the script and clears transitionActive.
                if(position > width / 2 + 2) {
                    manager.disable(1);
                    GameMain.currentScript.setRunning(true);
                    // The flash background is restored only when a slide-in finishes; a slide-out
                    // leaves it off.
                    GameMain.setFlashBackground(true);
                    GameMain.transitionActive = false;
                    return;
                }
            }
            else if(mode == 1) {
                if(position > height / 2 + 2){
                    manager.disable(1);
                    GameMain.currentScript.setRunning(true);
                    GameMain.setFlashBackground(true);
                    GameMain.transitionActive = false;
                    return;
                }
            }
            else if(mode == 2 && position > height / 2 + 2) {
                manager.disable(1);
                GameMain.currentScript.setRunning(true);
                GameMain.setFlashBackground(true);
                GameMain.transitionActive = false;
                return;
            }
        }
        else if(slideMode == 1) {
            // Integer division truncates toward zero, so position drops below -2 only once offset
            // reaches -3000 or less; -2999 still gives -2.
            offset -= speed;

            position = offset / 1000;
            if(position < -2){
                manager.disable(1);
                GameMain.currentScript.setRunning(true);
                GameMain.transitionActive = false;
            }
        }
    }

    @Override
    public final void draw(Graphics g) {
        g.resetClip();
        g.setColor(Graphics.PALETTE_COLOR_0);
        int barSize;
        if(mode == 0) {
            // With width 240 and position 50, the solid bars cover 0-50 and 190-240, and the
            // stripes sit at 55-62 and 65-68 on the left and at 178-185 and 172-175 on the right.
            barSize = position;
            g.fillRect(0, 0, barSize, height);
            g.fillRect(barSize + 5, 0, 7, height);
            g.fillRect(barSize + 15, 0, 3, height);
            g.fillRect(width - barSize - 12, 0, 7, height);
            g.fillRect(width - barSize - 18, 0, 3, height);
            g.fillRect(width - barSize, 0, barSize, height);
        }
        else if(mode == 1) {
            barSize = position;
            g.fillRect(0, 0, width, barSize);
            g.fillRect(0, barSize + 5, width, 7);
            g.fillRect(0, barSize + 15, width, 3);
            g.fillRect(0, height - barSize - 12, width, 7);
            g.fillRect(0, height - barSize - 18, width, 3);
            g.fillRect(0, height - barSize, width, barSize);
        }
        else if(mode == 2) {
            // 水平方向比垂直方向移动得更快
            int barWidth = offset / 800;
            barSize = offset / 1000;
            g.fillRect(0, 0, barWidth, height);
            g.fillRect(barWidth + 5, 0, 7, height);
            g.fillRect(barWidth + 15, 0, 3, height);
            g.fillRect(width - barWidth - 12, 0, 7, height);
            g.fillRect(width - barWidth - 18, 0, 3, height);
            g.fillRect(width - barWidth, 0, barWidth, height);
            g.fillRect(0, 0, width, barSize);
            g.fillRect(0, barSize + 5, width, 7);
            g.fillRect(0, barSize + 15, width, 3);
            g.fillRect(0, height - barSize - 12, width, 7);
            g.fillRect(0, height - barSize - 18, width, 3);
            g.fillRect(0, height - barSize, width, barSize);
        }
    }
}
