package game.effect;

import KGame.Graphics;

/**
 * 场景基类
 * 定义场景的基本接口和行为
 */
public abstract class Scene {
    /** 所属的场景管理器 */
    protected SceneManager manager;

    /**
     * 设置场景管理器
     * @param manager 场景管理器实例
     */
    public final void setManager(SceneManager manager) {
        this.manager = manager;
    }

    /**
     * 更新场景逻辑
     */
    public abstract void update();

    /**
     * 绘制场景
     * @param g 图形对象
     */
    public abstract void draw(Graphics g);
}
