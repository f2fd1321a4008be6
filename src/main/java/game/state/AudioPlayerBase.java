package game.state;

import KGame.Sprite;

/**
 * 精灵动画播放基类
 * 封装精灵的创建与动作切换
 */
public abstract class AudioPlayerBase {
    /** 精灵渲染对象 */
    protected Sprite sprite;

    /**
     * 创建精灵
     * @param spritePath 第一个资源文件名
     * @param pngPath 第二个资源文件名
     * @param spriteData 第一个资源数据
     * @param pngData 第二个资源数据
     */
    public final void open(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
        // Replaces any earlier sprite, and every sprite created here loops.
        sprite = new Sprite(spritePath, pngPath, spriteData, pngData);
        sprite.setLooping(true);
    }

    /**
     * 切换精灵动作
     * @param action 动作编号
     */
    public void setAction(int action) {
        // Requires open to have run first, otherwise sprite is still null.
        sprite.setAction(action);
    }

}
