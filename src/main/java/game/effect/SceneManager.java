package game.effect;

import KGame.Graphics;

/**
 * 场景管理器
 * 管理当前活动的场景并处理场景切换
 */
public final class SceneManager {
    /** 是否启用场景 */
    private boolean enabled;

    /** 当前活动场景 */
    private Scene current;

    /**
     * 设置是否启用场景
     * @param enabled 是否启用
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 设置当前场景
     * @param scene 场景实例
     */
    public final void setScene(Scene scene) {
        // Setting a scene does not enable it; setEnabled(true) is still needed. A null scene
        // throws here.
        scene.setManager(this);
        current = scene;
    }

    /**
     * 更新当前活动场景
     */
    public final void update() {
        // A disabled manager skips both update and draw, so a finished transition stops drawing at
        // once.
        if(!enabled) return;
        current.update();
    }

    /**
     * 绘制当前活动场景
     * @param g 图形对象
     */
    public final void draw(Graphics g) {
        if(!enabled) return;
        current.draw(g);
    }

    /**
     * 禁用场景
     * @param code 未使用
     */
    public final void disable(int code) {
        enabled = false;
    }
}
