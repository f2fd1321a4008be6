/*
 * Drives a bar transition on a fixed-point clock: update adds speed to offset each frame and
 * divides by 1000 to get position in pixels, and draw paints count bars that each lose position
 * pixels from their right side. Once position passes the width (mode 0) or the height (other
 * modes) by more than one pixel, the manager is disabled, the current script resumes and
 * transitionActive is cleared.
 */
package game.effect;

import KGame.Graphics;
import game2.GameMain;

/**
 * 条纹转场效果基类
 * 创建移动的条纹转场效果
 */
public class BarScene extends Scene {
    /** 条纹数量 */
    protected int count;

    /** 宽度 */
    protected int width;

    /** 高度 */
    protected int height;

    /** 移动速度（放大1000倍的定点数） */
    protected int speed;

    /** 当前偏移量（放大1000倍的定点数） */
    protected int offset;

    /** 当前条纹位置（实际像素值） */
    protected int position;

    /** 转场模式：0=水平，其他=垂直 */
    protected int mode;

    /**
     * 设置条纹数量
     * @param count 条纹数量
     */
    public final void setCount(int count) {
        this.count = count;
    }

    /**
     * 配置转场参数
     * @param width 宽度
     * @param height 高度
     * @param type 转场类型
     */
    public final void configure(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.mode = type;
    }

    /**
     * 设置移动速度
     * @param spd 基础速度值
     */
    public final void setSpeed(int spd) {
        // The base value is raised by 7000, so setSpeed(0) moves 7 px per frame.
        this.speed = spd + 7000;
    }

    @Override
    public void update() {
        offset += speed;
        position = offset / 1000;
        if(mode == 0) {
            // With width 240 and speed 7000, position reaches 242 on frame 35 and the transition
            // ends.
            if(position > width + 1) {
                manager.setEnabled(false);
                GameMain.currentScript.setRunning(true);
                GameMain.transitionActive = false;
                return;
            }
        }
        else if(position > height + 1) {
            manager.setEnabled(false);
            GameMain.currentScript.setRunning(true);
            GameMain.transitionActive = false;
        }
    }

public void draw(Graphics g) {
        g.resetClip();
        g.setColor(Graphics.PALETTE_COLOR_0);

        for(int i = 0; i < count; i++) {
            g.fillRect(i * width, 0, width - position, height);
        }
    }
}
