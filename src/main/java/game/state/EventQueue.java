/*
 * Plays queued events one after another: each is either an image shown for a delay in milliseconds
 * or a sprite animation that runs a set number of loops. update moves to the next index once
 * QueuedEvent.isFinished reports true, and render draws the current event, optionally over a solid
 * background colour. When the last event finishes, the listener receives state with code 2. At
 * least one event must be added before update or render, and neither may be called after release.
 */
package game.state;

import KGame.EventListener;
import KGame.Graphics;
import KGame.GameCanvas;

import java.util.Vector;

/**
 * 事件队列管理类
 * 依次播放定时图像和精灵动画
 */
public final class EventQueue {
    /** 下一个设置背景色的事件索引 */
    private int cursor = 0;

    /** 事件列表 */
    private Vector items = new Vector();

    /** 完成回调监听器 */
    private EventListener listener;

    /** 完成时传给监听器的状态值 */
    private int state;

    /** 当前播放的事件索引 */
    private int current;

    /**
     * 设置完成回调监听器
     * @param listener 事件监听器
     */
    public final void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * 设置完成时回报的状态值
     */
    public final void setPhase() {
        state = 9;
    }

    /**
     * 添加定时图像事件
     * @param imgFile 图像文件名
     * @param delay 显示时长（毫秒）
     * @param x X坐标
     * @param y Y坐标
     */
    public final void addItem(String imgFile, int delay, int x, int y) {
        QueuedEvent item = new QueuedEvent(imgFile, null, delay, x, y);
        items.addElement(item);
    }

    /**
     * 添加精灵动画事件
     * @param x X坐标
     * @param y Y坐标
     * @param loop 循环次数
     */
    public final void addMedia(String spritePath, String pngPath, int x, int y, int loop) {
        QueuedEvent item = new QueuedEvent(spritePath, pngPath, null, null, x, y, loop);
        items.addElement(item);
    }

    /**
     * 为下一个事件设置背景颜色
     * @param red 颜色第一分量
     * @param green 颜色第二分量
     * @param blue 颜色第三分量
     */
    public final void setBackgroundColor(int red, int green, int blue) {
        if(cursor < items.size()) {
            QueuedEvent item = (QueuedEvent)items.elementAt(cursor);
            item.fillBackground = true;
            item.red = red;
            item.green = green;
            item.blue = blue;

            // Colours attach to events in call order, one per call; calls beyond the number of
            // added events are ignored.
            cursor++;
        }
    }

    /**
     * 更新队列（每帧调用）
     */
    public final void update() {
        QueuedEvent item = (QueuedEvent)items.elementAt(current);
        if(item.type == 1) {
            // The test is strictly greater: with delay 1000, an image started at t is done at the
            // first update at t+1001 or later.
            if(!item.done && (System.currentTimeMillis() - item.startTime) > item.delay) item.done = true;
        }
        else if(item.type == 2) {
            item.player.update();
        }
        if(item.isFinished()) {

            if(current < items.size() - 1) {
                current++;
                // An image's start time was set when it was built, so it is reset here to time its
                // delay from when it becomes current.
                resetStartTime(current);
            }
            else {
                // current stays on the last event, so the listener is called again on every later
                // update while that event remains finished.
                listener.onEvent(state, 2, 0, 0);
            }
        }
    }

    /**
     * 重置项目开始时间
     * @param index 项目索引
     */
    public final void resetStartTime(int index) {
        ((QueuedEvent)items.elementAt(index)).startTime = System.currentTimeMillis();
    }

    /**
     * 绘制当前事件
     * @param g 图形对象
     */
    public final void render(Graphics g) {
        QueuedEvent item = (QueuedEvent)items.elementAt(current);
        if(item.fillBackground) {
            g.setColor(item.red, item.green, item.blue);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        if(item.type == 1) {
            g.resetClip();
            g.drawImage(item.image, item.imageX, item.imageY, 3);
        }
        else if (item.type == 2){
            item.player.draw(g);
        }
    }

    /**
     * 释放队列资源
     */
    public final void release() {
        int size = items.size();

        for(int i = 0; i < size; i++) {
            QueuedEvent item = (QueuedEvent) items.elementAt(i);
            item.image = null;
            item.player = null;
        }
        items.removeAllElements();
        items = null;
    }
}
