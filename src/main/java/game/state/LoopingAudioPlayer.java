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
    private boolean flag;

    /** 剩余重复次数 */
    private int repeatsLeft;

    /**
     * 创建精灵并设置绘制位置
     * @param imgFile 第一个资源文件名
     * @param palFile 第二个资源文件名
     * @param imgData 第一个资源数据
     * @param palData 第二个资源数据
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     */
    public final void open(String imgFile, String palFile, byte[] imgData, byte[] palData, int x, int y) {
        open(imgFile, palFile, imgData, palData);
        // The frame count is cached here. setVolume refreshes it, because switching to another
        // action can change the number of frames.
        frameCount = player.getFrameCount();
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
            player.nextFrame();
            return;
        }

        if(repeatsLeft > 0) {
            player.nextFrame();

            // Reaching the last frame only arms the flag. A repeat is counted once the sprite
            // wraps back to frame 0. For example, with 2 repeats, playback stops on the second
            // wrap.
            if(player.getFrame() + 1 >= frameCount) {
                flag = true;
            }
        }

        if(flag && player.getFrame() == 0) {
            flag = false;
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
        player.draw(g, offsetX, offsetY);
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
        player.draw(g, x, y);
    }

    @Override
    public final void setVolume(int volume) {
        super.setVolume(volume);
        frameCount = player.getFrameCount();
    }
}
