package game.state;

import script.Animator;
import script.CommandHandler;

/**
 * 角色信息实体
 * 存储角色的名称和位置信息
 */
public final class CharacterInfo implements CommandHandler {
    /** 角色名称 */
    private String name;

    /** X坐标位置 */
    private int x;

    /** Y坐标位置 */
    private int y;

    /** 命令处理器引用 */
    public Animator handler;

    /**
     * 设置角色名称
     * @param name 角色名称
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * 获取角色名称
     * @return 角色名称
     */
    public final String getName() {
        return name;
    }

    /**
     * 设置位置坐标
     * @param x X坐标
     * @param y Y坐标
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 获取X坐标
     * @return X坐标值
     */
    public final int getX() {
        return x;
    }

    /**
     * 获取Y坐标
     * @return Y坐标值
     */
    public final int getY() {
        return y;
    }

    /**
     * Script commands are accepted but ignored. Name and position change only through the setters.
     */
    @Override
    public final void onCommand(Animator handler, String param) {
    }
}
