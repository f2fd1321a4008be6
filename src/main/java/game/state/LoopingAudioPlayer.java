package game.state;

import KGame.Graphics;

/**
 * 循环精灵动画播放器
 * 支持动画的重复播放功能
 */
public final class LoopingAudioPlayer extends AudioPlayerBase {
    /** 播放状态标志 */
    protected boolean playing;

    /** 绘制X坐标 */
    private int offsetX;

    /** 绘制Y坐标 */
    private int offsetY;

    /** 总帧数 */
    private int frameCount;

    /** 已播放到最后一帧的标志 */
    private boolean awaitingLoop;

    /** 剩余重复次数 */
    private int repeatsLeft;

    /**
     * 创建精灵并设置绘制位置
     * @param spritePath 第一个资源文件名
     * @param pngPath 第二个资源文件名
     * @param spriteData 第一个资源数据
     * @param pngData 第二个资源数据
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     */
    public final void open(String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y) {
        open(spritePath, pngPath, spriteData, pngData);
        // The frame count is cached here. setAction refreshes it, because switching to another
        // action can change the number of frames.
        frameCount = sprite.getFrameCount();
        offsetX = x;
        offsetY = y;
    }

    /**
     * 设置循环次数并启动播放
     * @param times 循环次数（-1表示无限循环）
     */
    public final void setRepeat(int times) {
        // -1 loops forever. With 0, playing becomes true, yet update neither advances frames nor
        // ever clears playing.
        repeatsLeft = times;
        playing = true;
    }

    /**
     * 更新播放状态（每帧调用）
     */
    public final void update() {
        if(!playing) return;

        if(repeatsLeft == -1) {
            sprite.nextFrame();
            return;
        }

        if(repeatsLeft > 0) {
            sprite.nextFrame();

            // Reaching the last frame only arms the flag. A repeat is counted once the sprite
            // wraps back to frame 0. For example, with 2 repeats, playback stops on the second
            // wrap.
            if(sprite.getFrame() + 1 >= frameCount) {
                awaitingLoop = true;
            }
        }

        if(awaitingLoop && sprite.getFrame() == 0) {
            awaitingLoop = false;
            repeatsLeft--;

            if(repeatsLeft < 1) {
                playing = false;
            }
        }
    }

    /**
     * 停止播放
     */
    public final void stop() {
        playing = false;
    }

    /**
     * 绘制播放器（使用预设位置）
     * @param g 图形对象
     */
    public final void draw(Graphics g) {
        // Nothing is drawn once playback stops, so a finished animation vanishes.
        if(!playing) return;
        g.resetClip();
        sprite.draw(g, offsetX, offsetY);
    }

    /**
     * 在指定位置绘制
     * @param g 图形对象
     * @param x X坐标
     * @param y Y坐标
     */
    public final void drawAt(Graphics g, int x, int y) {
        if(!playing) return;
        g.resetClip();
        sprite.draw(g, x, y);
    }

    @Override
    public final void setAction(int action) {
        super.setAction(action);
        frameCount = sprite.getFrameCount();
    }
}
