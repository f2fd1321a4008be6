/*
 * Shows a scrollable task list and a two-page task detail view, working together with a script
 * navigator. initTaskList builds the list and enters state 1. A pick in the list arrives at
 * onAction, which stores the task id and runs the navigator's "main" procedure. The script reads
 * selected and pendingTaskId back through onCommand and calls setTask, which switches to the
 * detail view in state 2, where keys confirm or back out. render and update dispatch on state, and
 * reset returns to state 0 and sets the navigator running again.
 */
package game2;

import app.menu.MenuScreen;
import ui.ButtonPainter;
import quest.Task;
import script.CommandHandler;
import ui.Animator;
import ui.CommandListener;
import ui.ImageWidget;

public final class TaskMenuScreen implements CommandListener, CommandHandler {
    private MenuScreen taskList;
    private MenuScreen popup;
    /**
     * The script reads this through getSelect: 0 when nothing is chosen, 100 after picking a task
     * not yet held, and 101 after confirming in the detail view.
     */
    private int selected;
    /**
     * Id of the task picked in the list but not yet confirmed; -1 means none.
     */
    private int pendingTaskId;
    /**
     * Must be set before a task is picked or confirmed, because onAction and update run its "main"
     * procedure; reset clears it.
     */
    script.Animator navigator;
    private ButtonPainter panel;
    private Task task;
    /**
     * 0 shows the summary page of the detail view, 1 shows the description page.
     */
    private int detailTab;
    /**
     * 0 is idle (render and update do nothing), 1 is the task list, and 2 is the task details.
     */
    private int state = 0;

    public TaskMenuScreen() {
        state = 0;
    }

    /**
     * taskIds and taskNames are read in parallel and must be the same length. Item ids start at
     * 100, and onAction relies on this to map index-100 to a row.
     */
    public final void initTaskList(int[] taskIds, String[] taskNames) {
        taskList = new MenuScreen();
        MenuScreen menu = taskList;
        Animator anim = new Animator();
        // One Animator instance is shared by every row built below.
        anim.setPainter(GameMain.menuWindow, KGame.GameCanvas.getScreenWidth() / 2 - 15, 6, 210, 29);
        menu.baseY = 40;
        menu.rowHeight = 30;
        for (int i = 0; i < taskIds.length; i++) {
            ImageWidget item = new ImageWidget();
            item.setItemId(taskIds[i]);
            item.setText(taskNames[i]);
            item.setTint(-2286, -9134371);
            item.setId(i + 100);
            // Rows stack from baseY 40 in 30-pixel steps. With 12 tasks, row i sits at y 40+30i,
            // from 40 to 370, and only rows 0–7 (y 40–250) start enabled.
            item.setPosition(KGame.GameCanvas.getScreenWidth() / 2, menu.baseY + menu.rowHeight * i);
            item.setAnchors(17, 0);
            item.setAnimator(anim);
            // Only the first 8 rows start visible. visibleCount counts those visible rows and is
            // later used as the window size.
            if (i >= 8) {
                item.disable();
            } else {
                menu.visibleCount++;
            }
            menu.addChild(item);
        }
        menu.relinkItems();
        taskList.setListener(this);
        panel = new ButtonPainter(GameMain.shopWindowBg);
        detailTab = 0;
        // Starts with no pending task and selected at 0; state 1 makes render and update treat the
        // screen as the list.
        pendingTaskId = -1;
        selected = 0;
        state = 1;
    }

    public final void render(KGame.Graphics g) {
        switch (state) {
            case 1:
                GameMain.menuBoxOutline.paint(g, 0, 0, KGame.GameCanvas.getScreenWidth(), KGame.GameCanvas.getScreenHeight());
                // Eight row backgrounds are drawn whatever the task count, one for each slot of
                // the 8-row window.
                for (int i = 0; i < 8; i++) {
                    GameMain.menuDialogBox.paint(g, 20, taskList.baseY + i * taskList.rowHeight, 200, 20);
                }
                if (taskList != null) {
                    if (taskList.childCount() > 0) {
                        // A disabled first or last row means rows are hidden above or below the
                        // window, so an up or down arrow is drawn.
                        if (!taskList.getChild(0).isEnabled()) {
                            g.drawImage(GameMain.upArrow, KGame.GameCanvas.getScreenWidth() / 2 - 8, 27, 0);
                        }
                        if (!taskList.getChild(taskList.childCount() - 1).isEnabled()) {
                            g.drawImage(GameMain.downArrow, KGame.GameCanvas.getScreenWidth() / 2 - 8, 276, 0);
                        }
                    }
                    taskList.paint(g);
                }
                if (popup != null) {
                    popup.paint(g);
                }
                g.drawImage(GameMain.leftSoftIcon, 6, KGame.GameCanvas.getScreenHeight() - 10, 32 | 4);
                g.drawImage(GameMain.rightSoftIcon, KGame.GameCanvas.getScreenWidth() - 6, KGame.GameCanvas.getScreenHeight() - 10, 32 | 8);
                return;
            case 2:
                int sw = KGame.GameCanvas.getScreenWidth();
                int sh = KGame.GameCanvas.getScreenHeight();
                GameMain.menuBoxOutline.paint(g, 0, 0, sw, sh);
                panel.paint(g, 20, 30, 200, 33);
                GameMain.shopWindowBg.paint(g, 20, 70, 200, 220);
                if (detailTab == 0) {
                    g.setColor(-3538956);
                    g.drawString(task.getTitle(), sw / 2, 35, 0x10 | 0x01);
                    g.setColor(-9371679);
                    g.drawString(task.getNpcName(), 89, 77 + 16, 0);
                    TextUtil.drawWrappedText(g, task.getNeedText(), 89, 116, 128, 0);
                    // drawWrappedText leaves its line count in TextUtil.lineCount, so this line
                    // must follow that call. With 3 lines and a 12-pixel font, nextY is 116+24 =
                    // 140, the progress row goes to 163 and the reward to 186.
                    int nextY = 116 + (TextUtil.lineCount - 1) * GameMain.defaultFont.getHeight();
                    int[] aims = task.getAim();
                    if (aims.length != 0) {
                        nextY += 23;
                        int count = 0;
                        for (int i = 0; i < aims.length; i++) {
                            // Each aim packs two values as a*100+b, so 1203 gives 12 and 3. An aim
                            // counts when heldCountOf returns above 0.
                            if (Task.heldCountOf(aims[i] / 100, aims[i] % 100) > 0) {
                                count++;
                            }
                        }
                        g.drawString("" + count + "/" + aims.length, 89, nextY, 0);
                    } else if (task.getNeedCount() != 0) {
                        nextY += 23;
                        g.drawString("" + task.computeHeldCount() + "/" + task.getNeedCount(), 89, nextY, 0);
                    }
                    int rewardY = nextY + 23;
                    g.drawString(task.getRewardText(), 89, rewardY, 0);
                    // longLabels is a strip of 13-pixel-high labels. Clipping a 56x13 window and
                    // shifting the image up by 0, 26, 39 or 52 shows one label per field.
                    g.setClip(28, 93, 56, 13);
                    g.drawImage(GameMain.longLabels, 28, 93, 0);
                    g.setClip(28, 116, 56, 13);
                    g.drawImage(GameMain.longLabels, 28, 116 - 26, 0);
                    // The third label appears only when one of the progress branches above drew a
                    // row.
                    if (aims.length != 0 || task.getNeedCount() != 0) {
                        g.setClip(28, nextY, 56, 13);
                        g.drawImage(GameMain.longLabels, 28, nextY - 39, 0);
                    }
                    g.setClip(28, rewardY, 56, 13);
                    g.drawImage(GameMain.longLabels, 28, rewardY - 52, 0);
                    g.resetClip();
                    GameMain.rightArrow.nextFrame();
                    GameMain.rightArrow.draw(g, sw - 11, sh / 2);
                } else {
                    // Page 1 shows one label in the title bar, then the task description wrapped
                    // to 180 pixels.
                    g.setClip(sw / 2 - 28, 38, 56, 13);
                    g.drawImage(GameMain.longLabels, sw / 2, -27, 0x10 | 0x01);
                    g.setColor(-9371679);
                    TextUtil.drawWrappedText(g, task.getDescription(), 31, 84, 180, 0);
                    g.resetClip();
                    GameMain.leftArrow.nextFrame();
                    GameMain.leftArrow.draw(g, 11, sh / 2);
                }
                // Each 25x13 clip exposes one part of menuLabels, selected by the upward shift of
                // 169 or 65.
                g.setClip(7, sh - 23, 25, 13);
                g.drawImage(GameMain.menuLabels, 7, sh - 23 - 169, 0);
                g.setClip(210, sh - 23, 25, 13);
                g.drawImage(GameMain.menuLabels, 210, sh - 23 - 65, 0);
                // The clip goes back to the full screen so later drawing is not confined to the
                // last label.
                g.setClip(0, 0, sw, sh);
                return;
        }
    }

    public final void update() {
        switch (state) {
            case 1:
                // While a popup is open it takes the keys: 524288 or 131136 closes it, and the
                // list gets no input that frame.
                if (popup != null) {
                    if (KGame.GameCanvas.isKeyPressed(524288)) {
                        popup = null;
                        return;
                    } else if (KGame.GameCanvas.isKeyPressed(131136)) {
                        popup = null;
                        return;
                    }
                } else {
                    // The list handles keys first; then 524288 leaves for the map, clearing
                    // selected and resetting the screen.
                    taskList.handleKeys();
                    if (KGame.GameCanvas.isKeyPressed(524288)) {
                        selected = 0;
                        GameMain.exitToMap();
                        reset();
                        return;
                    }
                }
                return;
            case 2:
                if (KGame.GameCanvas.isKeyPressed(32768 | 32)) {
                    detailTab = 0;
                } else if (KGame.GameCanvas.isKeyPressed(65536 | 128)) {
                    detailTab = 1;
                } else if (KGame.GameCanvas.isKeyPressed(524288)) {
                    state = 1;
                    GameMain.taskManager.removeTask(pendingTaskId);
                    pendingTaskId = -1;
                    selected = 0;
                } else if (KGame.GameCanvas.isKeyPressed(262144)) {
                    // runProcedure has to run before reset, because reset sets navigator to null;
                    // the script sees selected as 101.
                    selected = 101;
                    navigator.runProcedure("main");
                    GameMain.exitToMap();
                    reset();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns to idle, releases the panel made in initTaskList (so initTaskList must have run),
     * and sets the navigator running before dropping it.
     */
    private void reset() {
        state = 0;
        panel.release();
        if (navigator != null) {
            navigator.setRunning(true);
            navigator = null;
        }
    }

    /**
     * Action 1 is a pick on a row (index 100 or more). If data names a task already in
     * taskManager, a popup saying the task is already accepted appears and the script is not run.
     */
    public final void onAction(int action, int index, int data) {
        if (action == 1) {
            if (index >= 100) {
                if (GameMain.taskManager.findTask(data) == null) {
                    // pendingTaskId and selected are set before runProcedure because the script
                    // reads them back through getTaskId and getSelect.
                    pendingTaskId = data;
                    selected = 100;
                    navigator.runProcedure("main");
                } else {
                    popup = new MenuScreen();
                    popup.showMessage("此任务已接受");
                    popup.setListener(this);
                }
            }
        } else if ((action == 3 || action == 2) && index >= 100) {
            // scroll the visible window of list rows up (3) or down (2)
            int slot = index - 100;
            int total = taskList.childCount();
            int visibleCount = taskList.visibleCount;
            if (action == 3) {
                // Slot 0 means focus wrapped back to the first row, so the window is reset to the
                // top. With 12 rows and a window of 8, rows 0–7 are laid out from baseY and
                // enabled, and rows 8–11 are stacked below and disabled.
                if (slot == 0) {
                    int shown = visibleCount;
                    if (visibleCount >= total) {
                        shown = total;
                    }
                    for (int i = 0; i < total; i++) {
                        ImageWidget item = taskList.getChild(i);
                        item.setPosition(item.getX(), taskList.baseY + taskList.rowHeight * i);
                        item.setOffset(item.getOffsetX(), taskList.hintBaseY + taskList.rowHeight * i);
                        item.enable();
                        if (i >= shown) {
                            item.disable();
                        }
                    }
                } else if (!(taskList.getChild(slot)).isEnabled()) {
                    ImageWidget item = taskList.getChild(slot);
                    item.enable();
                    ImageWidget prev = taskList.getChild(slot - 1);
                    item.setPosition(prev.getX(), prev.getY());
                    item.setOffset(prev.getOffsetX(), prev.getOffsetY());
                    taskList.getChild(slot - visibleCount).disable();
                    for (int i = slot - visibleCount; i < slot; i++) {
                        ImageWidget up = taskList.getChild(i);
                        up.setPosition(up.getX(), up.getY() - taskList.rowHeight);
                        up.setOffset(up.getOffsetX(), up.getOffsetY() - taskList.rowHeight);
                    }
                }
            } else if (action == 2) {
                // Focus wrapped to the last row, so the window is pinned to the end. For example,
                // with 12 items and a window of 8, hidden is 4, so row 4 sits at baseY and rows 0-3
                // are hidden above it.
                if (slot == total - 1) {
                    int hidden = total - visibleCount;
                    if (hidden <= 0) {
                        hidden = 0;
                    }
                    for (int i = 0; i < total; i++) {
                        ImageWidget item = taskList.getChild(i);
                        item.setPosition(item.getX(), taskList.baseY + taskList.rowHeight * (i - hidden));
                        item.setOffset(item.getOffsetX(), taskList.hintBaseY + taskList.rowHeight * (i - hidden));
                        item.enable();
                        if (i < hidden) {
                            item.disable();
                        }
                    }
                } else if (!(taskList.getChild(slot)).isEnabled()) {
                    ImageWidget item = taskList.getChild(slot);
                    item.enable();
                    taskList.getChild(slot + visibleCount).disable();
                    ImageWidget next = taskList.getChild(slot + 1);
                    item.setPosition(next.getX(), next.getY());
                    item.setOffset(next.getOffsetX(), next.getOffsetY());
                    for (int i = slot + 1; i < slot + visibleCount; i++) {
                        ImageWidget down = taskList.getChild(i);
                        down.setPosition(down.getX(), down.getY() + taskList.rowHeight);
                        down.setOffset(down.getOffsetX(), down.getOffsetY() + taskList.rowHeight);
                    }
                }
            }
        }
    }

    /**
     * Handles commands from the script; names it does not recognize are ignored.
     */
    public final void onCommand(script.Animator run, String name) {
        if (name.equals("getSelect")) {
            run.pushInt(selected);
        } else if (name.equals("getTaskId")) {
            run.pushInt(pendingTaskId);
        } else if (name.equals("setTask")) {
            int taskId = run.popInt();
            // detailTab is not reset here, so the detail view opens on the page that was last
            // shown.
            task = GameMain.taskManager.findTask(taskId);
            state = 2;
        } else if (name.equals("quitTaskMenu")) {
            GameMain.exitToMap();
            reset();
        } else {
            if (name.equals("setHiht")) {
                String msg = run.popString();
                popup = new MenuScreen();
                popup.showMessage(msg);
                popup.setListener(this);
            }
        }
    }
}
