package game.state;

import KGame.Image;

/**
 * 队列事件数据类
 * 表示事件队列中的单个事件项
 */
final class QueuedEvent {
    /** 图像绘制X坐标 */
    int imageX;

    /** 图像绘制Y坐标 */
    int imageY;

    /** 显示的图像 */
    Image image;

    /** 事件开始时间戳 */
    long startTime;

    /** 图像显示时长（毫秒） */
    int delay;

    /** 事件类型：1=定时图像, 2=精灵动画 */
    int type;

    /** 关联的动画播放器 */
    LoopingAudioPlayer player;

    /** 事件完成标志 */
    boolean done;

    /** 是否先用背景色填充屏幕 */
    boolean fillBackground;

    /** 背景颜色第一分量 */
    int red;

    /** 背景颜色第二分量 */
    int green;

    /** 背景颜色第三分量 */
    int blue;

    /**
     * 创建定时图像事件
     * @param imgFile 图像文件名
     * @param imgData 未使用
     * @param delay 显示时长（毫秒）
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     */
    public QueuedEvent(String imgFile, byte[] imgData, int delay, int x, int y) {
        try {
            // On failure the exception is printed and swallowed. type then stays 0, isFinished
            // returns true, and the queue skips the item.
            image = Image.load(imgFile, null);
            // EventQueue resets this when the item becomes current.
            startTime = System.currentTimeMillis();
            this.delay = delay;
            type = 1;
            imageX = x;
            imageY = y;
            type = 1;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建精灵动画事件
     * @param repeats 循环次数
     */
    public QueuedEvent(String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y, int repeats) {
        player = new LoopingAudioPlayer();
        player.open(spritePath, pngPath, null, null, x, y);
        player.setRepeat(repeats);
        type = 2;
    }

    /**
     * 检查事件是否完成
     * @return 是否完成
     */
    final boolean isFinished() {
        if(type == 1) {
            return done;
        }
        if(type == 2) {
            // An item created with -1 repeats never finishes.
            if(!player.playing) return true;
            return false;
        }
        // Any type other than 1 or 2 counts as finished.
        return true;
    }
}
