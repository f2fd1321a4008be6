package game.state;

import KGame.Sprite;

/**
 * 精灵动画播放基类
 * 封装精灵的创建与动作切换
 */
public abstract class AudioPlayerBase {
    /** 精灵渲染对象 */
    protected Sprite player;

    /**
     * 创建精灵
     * @param imgFile 第一个资源文件名
     * @param palFile 第二个资源文件名
     * @param imgData 第一个资源数据
     * @param palData 第二个资源数据
     */
    public final void open(String imgFile, String palFile, byte[] imgData, byte[] palData) {
        // Replaces any earlier sprite, and every sprite created here loops.
        player = new Sprite(imgFile, palFile, imgData, palData);
        player.setLooping(true);
    }

    /**
     * 切换精灵动作
     * @param volume 动作编号
     */
    public void setVolume(int volume) {
        // Requires open to have run first, otherwise player is still null.
        player.setAction(volume);
    }

}
