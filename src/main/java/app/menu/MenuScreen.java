/*
 * Builds the game's menus and dialogues by appending ImageWidget children to the inherited
 * children list. Each builder sets the children's ids, positions, tints and animators, then links
 * them to their neighbours through setNeighbors. handleKeys then moves the current widget along
 * those links and reports each move or confirmation to the listener through notifyChoice. Builders
 * never remove children, so counts, indexes and links include whatever the panel already held. The
 * public layout fields baseY, rowHeight, hintBaseY and visibleCount are overwritten or added to by
 * each list builder.
 */
package app.menu;

import KGame.Image;
import KGame.GameCanvas;

import ui.ButtonPainter;

import ui.Animator;
import ui.ImageWidget;
import ui.Widget;
import ui.WidgetPanel;

import quest.Task;
import quest.TaskList;

import game.data.EquipInfo;
import game.data.SaveManager;
import game.data.BattleRole;
import game.data.PhysicRecord;
import game.data.StageScene;

import game2.GameMain;

import javax.microedition.lcdui.Font;

/**
 * A panel of selectable ImageWidget items. Builders append children without removing existing
 * ones, give each an id that the key handler reports, and link neighbours for navigation.
 */
public final class MenuScreen extends WidgetPanel {

    /**
     * Keys act once per press.
     */
    private static final int MODE_NORMAL = 0;
    /**
     * Direction keys repeat while held.
     */
    private static final int MODE_REPEAT = 1;

    /**
     * Current key handling mode.
     */
    private int mode = MODE_NORMAL;
    /**
     * Key holding repeat counter.
     */
    private int repeatCount;

    /**
     * Switch to repeating key handling.
     */
    public final void enableKeyRepeat() {
        // After this call, handleKeys reads direction keys with isKeyRepeated and paces them with
        // repeatCount. Nothing in this class sets the mode back to normal.
        mode = MODE_REPEAT;
    }

    /**
     * Frame the items in the menu window and add an image item below them.
     */
    public final void layoutHeader(Image image, int width, int height, int row, int id) {
        final int spacing = 20;
        // Centres a box of the given width: with a screen width of 240 and a width of 100, startX
        // is 70.
        int startX = GameCanvas.getScreenWidth() / 2 - width / 2;
        // Each existing child adds 20 to the window height, so the ribbon lands below them. With 3
        // children and height of 15, the view is 95 high and the ribbon sits at y 140.
        int lift = children.size() * spacing;
        this.setView(GameMain.menuWindow, startX, 70, 69, lift + height + spacing, 3);

        Animator cyan = new Animator();
        // The fill's last argument reuses the 20 spacing, the same step each child adds to the
        // window height.
        cyan.setFill(0xFF124764, 6, 3, 61, spacing);

        ImageWidget ribbon = new ImageWidget();
        // Which part of the image is drawn depends only on the caller's row, width and height.
        ribbon.setImage(image, 0, row, width, height);
        ribbon.setId(id);
        // The ribbon is drawn 10 right of the window's left edge.
        ribbon.setPosition(startX + 10, lift + 80);
        ribbon.setAnimator(cyan);
        this.addChild(ribbon);
        // Relinks every child, including the rows added earlier, into one vertical ring and makes
        // the first child current, so any earlier selection is replaced.
        this.relinkItems();
    }

    /**
     * Build the three save slot rows.
     */
    public final void addRows(SaveManager saves, int baseY) {
        // All three arrays must hold at least three entries, or indexing them throws.
        String[] levels = saves.getLevels();
        String[] playTimes = saves.getPlayTimes();
        ImageWidget w0 = new ImageWidget();
        w0.setText(levels[0] + " " + playTimes[0]);
        // Ids 10, 11 and 12 tell the listener which slot was chosen.
        w0.setId(10);
        w0.setPosition(89, baseY);
        w0.setHint(saves.getSlotNames()[0]);
        // Each hint sits 22 below its row.
        w0.setOffset(89, baseY + 22);
        w0.setTint(0xFFF8F5B5, 0xFF55B4E5);
        this.addChild(w0);

        ImageWidget w1 = new ImageWidget();
        w1.setText(levels[1] + " " + playTimes[1]);
        w1.setId(11);
        // Rows are 82 apart, so the third row sits at 164, twice that step.
        w1.setPosition(89, baseY + 82);
        w1.setHint(saves.getSlotNames()[1]);
        w1.setOffset(89, baseY + 82 + 22);
        w1.setTint(0xFFF8F5B5, 0xFF55B4E5);
        this.addChild(w1);

        ImageWidget w2 = new ImageWidget();
        w2.setText(levels[2] + " " + playTimes[2]);
        w2.setId(12);
        w2.setPosition(89, baseY + 164);
        w2.setHint(saves.getSlotNames()[2]);
        w2.setOffset(89, baseY + 164 + 22);
        w2.setTint(0xFFF8F5B5, 0xFF55B4E5);
        this.addChild(w2);
        // The first two links form a wrapping vertical cycle of three rows, so moving past the
        // last slot returns to the first.
        w0.setNeighbors(w2, w1, null, null);
        w1.setNeighbors(w0, w2, null, null);
        w2.setNeighbors(w1, w0, null, null);
        // Unlike most builders, this one does not call relinkItems, so the links set just above
        // stay as they are.
        this.setCurrent(w0);
    }

    /** Refresh the save slot texts. */
    public final void updateRows(SaveManager saves) {
        String[] levels = saves.getLevels();
        String[] playTimes = saves.getPlayTimes();
        // Child i is written with slot i's data, so this only fits a panel built by addRows alone.
        // Arrays shorter than childCount throw.
        for (int i = 0; i < this.childCount(); ++i) {
            ImageWidget r = this.getChild(i);
            r.setText(levels[i] + " " + playTimes[i]);
            r.setHint(saves.getSlotNames()[i]);
        }
    }

    /**
     * Build the two image buttons of a confirm panel.
     */
    public final void buildConfirmButtons() {
        Image frame = GameMain.menuLabels;
        // Sits 12 left of the screen centre, about half the 25-pixel width of the button images.
        int midX = GameCanvas.getScreenWidth() / 2 - 12;
        ButtonPainter button = new ButtonPainter();
        button.setGradient(new int[]{0xFF90F8E8, 0xFF082038}, 0xFF3194C8);
        // The button background starts 19 left of the buttons and spans both of them.
        this.setView(button, midX - 19, 145, 64, 54, 1);
        Animator pulse = new Animator();
        pulse.setFill(0xFF184870, 17, 3, 61, 20);
        ImageWidget yes = new ImageWidget();
        yes.setImage(frame, 0, 5, 25, 13);
        // Ids 60 and 61 let the listener tell the two buttons apart.
        yes.setId(60);
        // Both buttons share one Animator instance.
        yes.setAnimator(pulse);
        yes.setPosition(midX, 155);
        this.addChild(yes);
        ImageWidget no = new ImageWidget();
        no.setImage(frame, 0, 4, 25, 13);
        no.setId(61);
        no.setAnimator(pulse);
        no.setPosition(midX, 175);
        this.addChild(no);
        // Each button points to the other in both of its first two links, so either vertical key
        // toggles between them.
        yes.setNeighbors(no, no, null, null);
        no.setNeighbors(yes, yes, null, null);
        this.setCurrent(yes);
    }

    /**
     * Build the task list: a title item followed by the task rows.
     */
    public final void buildListMenu(TaskList data) {
        Animator view = new Animator();
        // One Animator is shared by the header and every row.
        view.setPainter(GameMain.menuWindow, GameCanvas.getScreenWidth() / 2 - 15, 6, 210, 29);
        Task[] tasks = data.getTasks();
        ImageWidget head = new ImageWidget();
        // Task 0 becomes the header, so an empty task array throws here.
        head.setItemId(tasks[0].getTaskId());
        head.setText(tasks[0].getTitle());
        head.setTint(0xFFFFF712, 0xFF749EDD);
        // The header's id is 99 and the rows use i + 100, so row ids start at 101.
        head.setId(99);
        head.setPosition(GameCanvas.getScreenWidth() / 2, 40);
        head.setAnchors(17, 0);
        head.setAnimator(view);
        this.addChild(head);
        // Row i is placed at 70 + 30 * (i - 1): task 1 at 70 and task 3 at 130.
        baseY = 70;
        rowHeight = 30;
        int i = 1;
        // Starts at 1 because task 0 is the header. The loop is bounded by taskCount, not by the
        // length of the array.
        for (; i < data.taskCount(); ++i) {
            ImageWidget item = new ImageWidget();
            item.setItemId(tasks[i].getTaskId());
            item.setText(tasks[i].getTitle());
            item.setTint(0xFFFFF712, 0xFF749EDD);
            item.setId(i + 100);
            item.setPosition(GameCanvas.getScreenWidth() / 2, baseY + rowHeight * (i - 1));
            item.setAnchors(17, 0);
            item.setAnimator(view);
            // Only tasks 1 to 7 are enabled and counted in visibleCount; later rows are added
            // disabled.
            if (i >= 8) {
                item.disable();
            } else {
                // Adds to whatever visibleCount already held.
                ++visibleCount;
            }
            this.addChild(item);
        }
        // The count includes any children that were present before this call. The links do not
        // wrap: the first child has no link above and the last has no link below.
        int count = children.size();
        if (count > 1) {
            ((ImageWidget) children.elementAt(0)).setNeighbors(null,
                (ImageWidget) children.elementAt(1), null, null);
            ((ImageWidget) children.elementAt(count - 1))
                .setNeighbors((ImageWidget) children.elementAt(count - 2), null, null, null);
        } else if (count == 1) {
            ((ImageWidget) children.elementAt(0)).setNeighbors(null, null, null, null);
        }
        // Each middle child links to its previous and next child.
        for (i = 1; i < count - 1; ++i) {
            ((ImageWidget) children.elementAt(i))
                .setNeighbors((ImageWidget) children.elementAt(i - 1),
                    (ImageWidget) children.elementAt(i + 1), null, null);
        }
        if (count > 0) {
            this.setCurrent((ImageWidget) children.elementAt(0));
        }
    }

    /**
     * Build one centred row per id.
     */
    public final void buildIconList(int[] ids) {
        ButtonPainter button = new ButtonPainter();
        // All three colours are the same blue.
        button.setColors(0xFF2277A7, 0xFF2277A7, 0xFF2277A7);
        Animator view = new Animator();
        view.setPainter(button, GameCanvas.getScreenWidth() / 2 - 22, 2, 196, 20);
        // Rows start at y 132 and are 30 apart, so index 2 sits at 192.
        baseY = 132;
        rowHeight = 30;
        for (int i = 0; i < ids.length; ++i) {
            ImageWidget item = new ImageWidget();
            item.setItemId(ids[i]);
            item.setText(StageScene.lookupName(ids[i]));
            item.setTint(0xFFFFF712, 0xFF749EDD);
            // Ids start at 100 and follow the order of the ids array.
            item.setId(i + 100);
            item.setPosition(GameCanvas.getScreenWidth() / 2, baseY + rowHeight * i);
            item.setAnchors(17, 0);
            item.setAnimator(view);
            // Only the first four rows are enabled.
            if (i >= 4) {
                item.disable();
            } else {
                ++visibleCount;
            }
            this.addChild(item);
        }
        // Unlike the task list, these rows wrap around vertically.
        this.relinkItems();
    }

    /**
     * Build one slot per role inside the menu box.
     */
    public final void buildSlots(BattleRole[] data) {
        this.setView(GameMain.menuBox, 22, 58, 158, 188, 3);
        for (int i = 0; i < data.length; ++i) {
            ImageWidget slot = new ImageWidget();
            slot.setId(i + 30);
            // Slots are 60 apart from y 66, with ids starting at 30.
            slot.setPosition(30, 66 + i * 60);
            // Slots get no image or text here. setItemValues writes item ids and hints onto the
            // children by index.
            this.addChild(slot);
        }
        // The slots form a vertical ring with slot 0 selected.
        this.relinkItems();
    }

    /**
     * Apply frame styling across all items.
     */
    public final void applyFrameStyles(int kind, int index) {
        // idx is the item after index, wrapping to 0 after the last: with 4 children, index 3
        // gives 0 and index 1 gives 2.
        int idx = (this.childCount() - 1 == index ? -1 : index) + 1;
        for (int i = 0; i < this.childCount(); ++i) {
            Widget item = this.getChild(i);
            Animator style = new Animator();
            if (kind == 1) {
                // Each item gets a fresh Animator, which replaces any animator a builder shared
                // among the rows.
                style.setFill(0xFF55B4E5, 3, 3, 148, 58);
            } else if (kind == 2) {
                // Under kind 2, only the child at idx also gets the alternate colour.
                if (idx == i) {
                    style.setFill(0xFF55B4E5, 3, 3, 148, 58);
                    style.setAltColor(0xFF55B4E5);
                } else {
                    style.setFill(0xFF55B4E5, 3, 3, 148, 58);
                }
            } else if (kind == 3) {
                style.setFill(0xFF55B4E5, 3, 3, 148, 58);
                style.setAltColor(0xFF55B4E5);
            }
            // Kind 1 gives every item the plain frame and kind 3 gives every item the alt frame.
            // Any other kind leaves a fresh Animator with no fill set.
            item.setAnimator(style);
        }
    }

    /**
     * Show the equipped item ids and names on the slots.
     */
    public final void setItemValues(BattleRole data) {
        // Child i receives equipped id i, so ids must not be longer than the child list.
        int[] ids = data.getEquippedIds();
        for (int i = 0, len = ids.length; i < len; ++i) {
            ImageWidget w = this.getChild(i);
            w.setItemId(ids[i]);
            w.setHint(EquipInfo.getName(ids[i]));
        }
    }

    /**
     * Build a header image followed by one named row per equipment id.
     */
    public final void buildNamedList(int[] ids, String[] hints) {
        ButtonPainter painter = new ButtonPainter();
        painter.setColors(0xFF2277A7, 0xFF2277A7, 0xFF2277A7);
        Animator view = new Animator();
        // The header and every row share one painter-backed Animator.
        view.setPainter(painter, 6, 2, 196, 20);
        baseY = 27;
        // Hints sit 2 below their rows.
        hintBaseY = 29;
        rowHeight = 25;
        ImageWidget head = new ImageWidget();
        head.setImage(GameMain.longLabels, 0, 7, 49, 13);
        // The item id -1 sets the header apart from the rows, which carry equipment ids.
        head.setItemId(-1);
        head.setAnimator(view);
        // The header's id is 99 and the rows use i + 101, so ids carry on after the header.
        head.setId(99);
        head.setPosition(28, baseY);
        this.addChild(head);
        int i = 0;
        for (; i < ids.length; ++i) {
            ImageWidget item = new ImageWidget();
            item.setItemId(ids[i]);
            item.setText(EquipInfo.getName(ids[i]));
            item.setTint(0xFFFFF712, 0xFF749EDD);
            item.setAnimator(view);
            item.setHint(hints[i]);
            // Hints are right-hand labels at x 215: the first row's hint sits at y 54 and the row
            // itself at 52.
            item.setOffset(215, hintBaseY + rowHeight * (i + 1));
            item.setAnchors(0, 24);
            item.setId(i + 1 + 100);
            // Row 0 sits one rowHeight below the header at y 27, at 52.
            item.setPosition(28, baseY + rowHeight * (i + 1));
            // Only the first seven rows are enabled. hints must be at least as long as ids.
            if (i >= 7) {
                item.disable();
            } else {
                ++visibleCount;
            }
            this.addChild(item);
        }
        // The links are built the same non-wrapping way as in buildListMenu.
        int count = children.size();
        if (count > 1) {
            ((ImageWidget) children.elementAt(0)).setNeighbors(null,
                (ImageWidget) children.elementAt(1), null, null);
            ((ImageWidget) children.elementAt(count - 1))
                .setNeighbors((ImageWidget) children.elementAt(count - 2), null, null, null);
        } else if (count == 1) {
            ((ImageWidget) children.elementAt(0)).setNeighbors(null, null, null, null);
        }
        for (i = 1; i < count - 1; ++i) {
            ((ImageWidget) children.elementAt(i))
                .setNeighbors((ImageWidget) children.elementAt(i - 1),
                    (ImageWidget) children.elementAt(i + 1), null, null);
        }
        // The header is selected first.
        if (count > 0) {
            this.setCurrent((ImageWidget) children.elementAt(0));
        }
    }

    /**
     * Build selectable rows from skills or items.
     */
    public final void buildTypedList(int type, int[] ids, String[] hints,
                                     int visibleLimit) {
        ButtonPainter painter = new ButtonPainter();
        painter.setColors(0xFF2277A7, 0xFF2277A7, 0xFF2277A7);
        Animator view = new Animator();
        view.setPainter(painter, 6, 2, 196, 20);
        // Rows start at y 63 with hints at 65, 25 apart.
        baseY = 63;
        hintBaseY = 65;
        rowHeight = 25;
        for (int i = 0; i < ids.length; ++i) {
            ImageWidget w = new ImageWidget();
            w.setItemId(ids[i]);
            // Type 0 shows physic names, 1 equipment names and 2 task names. Any other type leaves
            // the text unset.
            if (type == 0) {
                w.setText(PhysicRecord.getPhysicName(ids[i]));
            } else if (type == 1) {
                w.setText(EquipInfo.getName(ids[i]));
            } else if (type == 2) {
                w.setText(PhysicRecord.getTaskName(ids[i]));
            }
            // hints must be at least as long as ids.
            w.setHint(hints[i]);
            w.setTint(0xFFFFF712, 0xFF749EDD);
            // The hint's y tracks the row: row 2's hint sits at 65 + 50 = 115.
            w.setOffset(215, hintBaseY + rowHeight * i);
            w.setAnchors(0, 24);
            w.setId(i + 100);
            w.setPosition(28, baseY + rowHeight * i);
            w.setAnimator(view);
            // Rows from visibleLimit on are added disabled; the rows before it count toward
            // visibleCount.
            if (i >= visibleLimit) {
                w.disable();
            } else {
                ++visibleCount;
            }
            this.addChild(w);
        }
        // The rows form a wrapping vertical ring with row 0 current.
        this.relinkItems();
    }

    /**
     * Build hidden items linked left and right in a ring, showing the first.
     */
    public final void buildRing(BattleRole[] data) {
        // An empty array makes widgets[0] throw further down.
        ImageWidget[] widgets = new ImageWidget[data.length];
        for (int i = 0; i < data.length; ++i) {
            widgets[i] = new ImageWidget();
            // The id is the role index, so reports name the role shown.
            widgets[i].setId(i);
            // Every item shares one position, so the enabled item alone stands for the current
            // role.
            widgets[i].setPosition(0, 10);
            widgets[i].disable();
            this.addChild(widgets[i]);
        }
        for (int i = 0; i < data.length; ++i) {
            // Indexes wrap: with 3 roles, role 0's left is 2 and role 2's right is 0.
            int left = i - 1;
            int right = i + 1;
            if (left < 0) {
                left = data.length - 1;
            }
            if (right > data.length - 1) {
                right = 0;
            }
            // Only the last two links are set, so vertical keys find no neighbour.
            widgets[i].setNeighbors(null, null, widgets[left], widgets[right]);
        }
        // Only the first item is enabled, and it becomes the current item.
        widgets[0].enable();
        this.setCurrent(widgets[0]);
    }

    /**
     * Build rows showing a name, a count and a value divided by the divisor.
     */
    public final void buildValueList(int type, int[] ids, int[] counts, int divisor) {
        Animator view = new Animator();
        view.setPainter(GameMain.menuWindow, 10, 6, 204, 30);
        String[] values = new String[ids.length];
        for (int i = 0; i < values.length; ++i) {
            if (type == 0) {
                // Integer division truncates: a price of 250 with a divisor of 100 shows "2". A
                // divisor of 0 throws ArithmeticException.
                values[i] = PhysicRecord.getPhysicPrice(ids[i]) / divisor + "";
            } else if (type == 4) {
                values[i] = PhysicRecord.getTaskReward(ids[i]) / divisor + "";
            } else {
                // Any type other than 0 or 4 is priced as equipment. The same split picks the row
                // text below.
                values[i] = EquipInfo.getPriceOf(ids[i]) / divisor + "";
            }
        }
        baseY = 53;
        hintBaseY = 54;
        rowHeight = 30;
        for (int i = 0; i < ids.length; ++i) {
            ImageWidget item = new ImageWidget();
            item.setItemId(ids[i]);
            if (type == 0) {
                item.setText(PhysicRecord.getPhysicName(ids[i]));
            } else if (type == 4) {
                item.setText(PhysicRecord.getTaskName(ids[i]));
            } else {
                item.setText(EquipInfo.getName(ids[i]));
            }
            item.setTint(0xFFFFF712, 0xFF749EDD);
            // counts must be at least as long as ids.
            item.setSuffix(counts[i] + "");
            item.setHint(values[i]);
            item.setAnchors(0, 24);
            item.setAnimator(view);
            // The value hint is drawn at x 140, 1 below its row.
            item.setOffset(140, hintBaseY + rowHeight * i);
            item.setId(i + 100);
            item.setPosition(28, baseY + rowHeight * i);
            // Rows 0 to 5 are enabled and the seventh row onwards is disabled.
            if (i > 5) {
                item.disable();
            } else {
                ++visibleCount;
            }
            this.addChild(item);
        }
        // The rows form a wrapping vertical ring with the first row current.
        this.relinkItems();
    }

    /**
     * Display the yes-or-no dialogue.
     */
    public final void showYesNoDialog(int type, String text) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        char[] chars = text.toCharArray();
        int charCount = chars.length;
        // Each line takes the font height plus one pixel of gap.
        int lineHeight = 1 + font.getHeight();
        int currentWidth = 0;
        int textHeight = lineHeight;
        // Estimates the wrapped line count. Character widths are summed, and when the sum reaches
        // 170 a new line starts with that character. With 12-pixel characters, 14 fill 168 and the
        // 15th makes 180, so a second line begins at 12.
        for (int i = 0; i < charCount; ++i) {
            if ((currentWidth += font.charWidth(chars[i])) >= 170) {
                textHeight += lineHeight;
                currentWidth = font.charWidth(chars[i]);
            }
        }
        // The box height is a 17 margin plus the text height plus one more line for the buttons.
        this.setView(GameMain.menuBox, 25, 80, 190, 17 + textHeight + lineHeight, 1);
        Animator flash = new Animator();
        // The highlight is a square one pixel larger than a line.
        flash.setFill(0xFF3196BA, 1, 1, lineHeight + 1, lineHeight + 1);
        ImageWidget yes = new ImageWidget();
        yes.setText("\u662f");
        yes.setTint(0xFFFFF876, 0xFF185A84);
        // Ids 20 and 21 tell the listener which answer was chosen.
        yes.setId(20);
        // Both buttons sit on the row just below the text, 30 apart.
        yes.setPosition(150, 90 + textHeight);
        yes.setAnimator(flash);
        this.addChild(yes);
        ImageWidget no = new ImageWidget();
        no.setText("\u5426");
        no.setTint(0xFFFFF876, 0xFF185A84);
        no.setId(21);
        no.setPosition(180, 90 + textHeight);
        no.setAnimator(flash);
        this.addChild(no);
        ImageWidget message = new ImageWidget();
        message.setText(text);
        message.setTint(0xFFFFFFFF, 0xFFFFFFFF);
        message.setId(22);
        // Wraps at 170, the same width the height estimate used.
        message.setWrapWidth(170);
        message.setPosition(35, 89);
        this.addChild(message);
        // Each button is linked only through the last two links, pointing to the other, so
        // horizontal keys toggle.
        yes.setNeighbors(null, null, no, no);
        no.setNeighbors(null, null, yes, yes);
        // The message is never linked, so keys only move between the two buttons.
        this.setCurrent(yes);
    }

    /**
     * Display the info dialogue.
     */
    public final void showMessage(String text) {
        // The text width allowed is the screen width less a 60 margin and 12 of padding: 168 on a
        // 240-wide screen.
        int maxLineWidth = GameCanvas.getScreenWidth() - 60 - 12;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        char[] chars = text.toCharArray();
        int currentWidth = 0;
        int boxHeight = 30;
        int charCount = chars.length;
        int lineHeight = 1 + font.getHeight();
        int width;
        int x;
        // Short text shrinks the box to the text width plus 12 and centres it.
        if (maxLineWidth >= font.stringWidth(text)) {
            width = font.stringWidth(text);
            x = (GameCanvas.getScreenWidth() - (width + 12)) / 2;
        } else {
            // Long text keeps the full width and adds one lineHeight to the 30-high box for each
            // wrap, using the same measuring rule as showYesNoDialog.
            for (int i = 0; i < charCount; ++i) {
                if ((currentWidth += font.charWidth(chars[i])) >= maxLineWidth) {
                    boxHeight += lineHeight;
                    currentWidth = font.charWidth(chars[i]);
                }
            }
            width = maxLineWidth;
            // A left edge of 30 is half of the 60 margin.
            x = 30;
        }
        this.setView(GameMain.menuWindow, x, 98, width + 12, boxHeight, 1);
        ImageWidget label = new ImageWidget();
        label.setText(text);
        label.setWrapWidth(maxLineWidth);
        label.setId(30);
        // The label sits 6 inside the box.
        label.setPosition(x + 6, 104);
        label.setTint(0xFFFFFF3A, 0xFFFFFF3A);
        this.addChild(label);
        // The label has no neighbours, so direction keys report id 30 without moving.
        this.setCurrent(label);
    }

    /**
     * Update widget labels one by one.
     */
    public final void setItemTexts(String[] data) {
        // Null data leaves every hint unchanged.
        if (data != null) {
            for (int i = 0; i < children.size(); ++i) {
                // Children beyond the data array, or with null entries, get an empty hint.
                if (i < data.length && data[i] != null) {
                    ((ImageWidget) children.elementAt(i)).setHint(data[i]);
                } else {
                    ((ImageWidget) children.elementAt(i)).setHint("");
                }
            }
        }
    }

    /**
     * Build a 2-column item grid list.
     */
    public final void buildItemGrid(String[] data, int[] ids, int kind) {
        int i = 0;
        for (; i < data.length; ++i) {
            // Kind 0 skips ids whose physic class is 3. Other kinds keep every entry. data and ids
            // are read in parallel.
            if (kind != 0 || PhysicRecord.getPhysicClass(ids[i]) != 3) {
                ImageWidget w = new ImageWidget();
                w.setItemId(ids[i]);
                w.setText(data[i]);
                w.setTint(0xFFFFF876, 0xFFA9E2FF);
                this.addChild(w);
            }
        }
        rowHeight = 24;
        // The count includes any children that were present before this call.
        int count = children.size();
        for (i = 0; i < count; ++i) {
            ImageWidget child = (ImageWidget) children.elementAt(i);
            // The first six cells, three rows of two, are enabled.
            if (i > 5) {
                child.disable();
            } else {
                ++visibleCount;
            }
            // Ids are taken from final positions, so skipped entries leave no gaps.
            child.setId(i + 100);
            // Two columns sit at x 20 and 115, with rows 24 apart from y 248: index 3 goes to x
            // 115, y 272.
            child.setPosition(20 + 95 * (i % 2), 248 + rowHeight * (i / 2));
            // The first two links step by 2 within a column and the last two by 1, without
            // wrapping. A step by 1 crosses rows, so index 1 links to index 2.
            child.setNeighbors(i - 2 < 0 ? null : (ImageWidget) children.elementAt(i - 2),
                i + 2 >= count ? null : (ImageWidget) children.elementAt(i + 2),
                i - 1 < 0 ? null : (ImageWidget) children.elementAt(i - 1),
                i + 1 >= count ? null : (ImageWidget) children.elementAt(i + 1));
        }
        if (count > 0) {
            this.setCurrent((ImageWidget) children.elementAt(0));
        }
    }

    /**
     * Move the selection or confirm it on key input.
     */
    public final void handleKeys() {
        // The cast is safe on null because current is checked on the next line.
        ImageWidget w = (ImageWidget) current;
        if (current != null) {
            if (mode == MODE_NORMAL) {
                // Keys are tested in order, so only the first matching mask acts in a frame. Codes
                // 2 to 5 move the selection.
                if (GameCanvas.isKeyPressed(8200)) {
                    notifyChoice(2, w.getLeft());
                } else if (GameCanvas.isKeyPressed(16896)) {
                    notifyChoice(3, w.getRight());
                } else if (GameCanvas.isKeyPressed(32800)) {
                    notifyChoice(4, w.getTop());
                } else if (GameCanvas.isKeyPressed(65664)) {
                    notifyChoice(5, w.getBottom());
                } else if (GameCanvas.isKeyPressed(131136)
                    || GameCanvas.isKeyPressed(262144)) {
                    // Confirming reports code 1 with the current widget itself.
                    notifyChoice(1, w);
                }
            } else if (mode == MODE_REPEAT) {
                // Direction keys act on the first frame of a hold and again once repeatCount
                // passes 12, which gives a delay before repeating. Confirm still needs a fresh
                // press.
                if (repeatCount == 0 || repeatCount > 12) {
                    if (GameCanvas.isKeyRepeated(8200)) {
                        notifyChoice(2, w.getLeft());
                    } else if (GameCanvas.isKeyRepeated(16896)) {
                        notifyChoice(3, w.getRight());
                    } else if (GameCanvas.isKeyRepeated(32800)) {
                        notifyChoice(4, w.getTop());
                    } else if (GameCanvas.isKeyRepeated(65664)) {
                        notifyChoice(5, w.getBottom());
                    } else if (GameCanvas.isKeyPressed(131136)
                        || GameCanvas.isKeyPressed(262144)) {
                        notifyChoice(1, w);
                    }
                }
                // repeatCount grows while isKeyRepeated(-1) holds and is reset to 0 on release.
                if (GameCanvas.isKeyRepeated(-1)) {
                    ++repeatCount;
                } else if (GameCanvas.isReleased()) {
                    repeatCount = 0;
                }
            }
        }
    }

    /**
     * Select the given item, if any, and report the code for the current item.
     */
    private void notifyChoice(int code, Widget w) {
        // With no neighbour in that direction, the selection stays put but the listener is still
        // told about the press. listener must be set.
        if (w == null) {
            listener.onAction(code, current.getId(), current.getItemId());
        } else {
            // The selection moves first, so the reported ids are those of the new current widget.
            this.setCurrent(w);
            listener.onAction(code, current.getId(), current.getItemId());
        }
    }

    /**
     * Release every item.
     */
    public final void releaseItems() {
        // Calls release on each child but leaves the children in the list.
        for (int i = 0; i < children.size(); ++i) {
            ((ImageWidget) children.elementAt(i)).release();
        }
    }

    /**
     * Link the items into a vertical ring and select the first.
     */
    public final void relinkItems() {
        // The ring wraps: with 3 children, 0 links to 2 and 1, 1 links to 0 and 2, and 2 links to
        // 1 and 0. Only the first two links are set.
        int count = children.size();
        if (count > 1) {
            ((ImageWidget) children.elementAt(0))
                .setNeighbors((ImageWidget) children.elementAt(count - 1),
                    (ImageWidget) children.elementAt(1), null, null);
            ((ImageWidget) children.elementAt(count - 1))
                .setNeighbors((ImageWidget) children.elementAt(count - 2),
                    (ImageWidget) children.elementAt(0), null, null);
        } else if (count == 1) {
            ((ImageWidget) children.elementAt(0)).setNeighbors(null, null, null, null);
        }
        for (int i = 1; i < count - 1; ++i) {
            ((ImageWidget) children.elementAt(i))
                .setNeighbors((ImageWidget) children.elementAt(i - 1),
                    (ImageWidget) children.elementAt(i + 1), null, null);
        }
        // The first child becomes current, which replaces any earlier selection.
        if (count > 0) {
            this.setCurrent((ImageWidget) children.elementAt(0));
        }
    }

    /**
     * Vertical offset of the list.
     */
    public int baseY;

    /**
     * Y-distance between rows.
     */
    public int rowHeight;

    /**
     * Vertical offset of the row hints.
     */
    public int hintBaseY;

    /**
     * Number of rows currently visible.
     */
    public int visibleCount = 0;
}
