/*
 * Runs a shop screen with a three-entry main menu and buy and sell lists, where the player raises
 * or lowers a count on each row before confirming. loadItems builds the buy catalog ids for a
 * category from the physic, task or equip database. openBuyMode or openSellMode turns those ids,
 * or the player's stores, into itemList rows, and onAction, registered as listener on the menus
 * and dialogs, dispatches key events on mode. Count presses change only a working copy of gold,
 * which is written to BattleRole.gold and the item or equip stores when the confirm dialog answers
 * yes. drawScreen paints the open list, and reset releases the lists, dialog, arrow images and
 * cached database.
 */
package game2;

import KGame.Graphics;
import KGame.Image;
import KGame.GameCanvas;
import game.data.BattleRole;
import game.data.EquipInfo;
import game.data.PhysicRecord;
import app.menu.InfoPanel;
import app.menu.MenuScreen;
import ui.Animator;
import ui.CommandListener;
import ui.ImageWidget;
import ui.WidgetPanel;

public final class ShopMenu implements CommandListener {
    /**
     * Main menu mode. onAction switches on mode and has branches only for MAIN, LIST and ITEM.
     */
    static final int M_MODE_MAIN = 0;
    // Buying from the shop catalog
    static final int M_MODE_LIST = 1;
    // Selling from the player's inventory
    private static final int M_MODE_ITEM = 2;
    /**
     * Entered from the third main-menu entry. onAction has no branch for this value.
     */
    static final int M_MODE_EXC = 3;

    /**
     * Any event at or above this value is treated as a row event, which keeps row events apart
     * from the dialog commands 20, 21 and 30 that are tested below it.
     */
    private static final int CMD_MODE = 100;
    /**
     * Passed to showYesNoDialog as the yes command, and the confirm branches in onAction apply the
     * purchase or sale when it arrives.
     */
    private static final int CMD_CONFIRM_YES = 20;
    /**
     * Only compared in onAction, where it closes the dialog the same way event 30 does.
     */
    private static final int CMD_CONFIRM_NO = 21;
    /**
     * Working copy of BattleRole.gold. Each count change updates it, and it is written back only
     * on confirm.
     */
    private int gold;
    /**
     * Picks the onAction branch: openBuyMode sets LIST, openSellMode sets ITEM, and buildMenu and
     * reset set MAIN.
     */
    public int mode = M_MODE_MAIN;
    GameMain game;
    /**
     * Buy catalog for category 0. It starts as ids 0 to 8, and loadItems replaces it.
     */
    private int[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Buy catalog for categories 1 to 3, set by loadItems. openBuyMode reads it, so loadItems must
     * run first for those categories.
     */
    private int[] equipIds = null;
    /**
     * Sell id arrays built by openSellMode. Index i matches row i of itemList and counts, so the
     * sell confirm loop can map each row to its id.
     */
    private int[] itemSellIds = null;
    private int[] equipSellIds = null;
    /**
     * Total price of the counts chosen in buy mode, shown in priceLabel. Sell mode shows 0 in its
     * place.
     */
    private int spent;
    private int[] taskSellIds = null;
    /**
     * Buy catalog for category 4, set by loadItems.
     */
    private int[] taskIds;
    /**
     * Row index of the cursor, recovered from the event in the cursor branches. The count handlers
     * change counts at this index.
     */
    private int selected;
    /**
     * 0 is physic items, 4 is task items, and 1 to 3 are equipment filters. Only loadItems sets
     * it, and every price, description and store lookup reads it.
     */
    private int category;
    MenuScreen itemList;
    MenuScreen menuPanel;
    MenuScreen dialog;
    /**
     * One chosen quantity per itemList row, kept from 0 to 9 by the wrap rules in onAction. It is
     * recreated zeroed each time a list is opened.
     */
    private int[] counts;
    script.Animator animator;
    private InfoPanel descLabel;
    /**
     * The active arrow images are drawn beside the current row. The count handlers swap in the
     * second image, and opening a list restores the first.
     */
    Image leftArrowActive;
    Image rightArrowActive;
    Image leftArrow1;
    private Image leftArrow2;
    Image rightArrow1;
    private Image rightArrow2;
    private InfoPanel priceLabel;

    /**
     * gold and spent are still 0 here, so the price label starts at 0 and 0. buildMenu then
     * creates the main menu panel.
     */
    public ShopMenu(GameMain game) {
        this.descLabel = new InfoPanel();
        this.game = game;
        this.descLabel.addItem("", 24, 254, 192);
        this.priceLabel = new InfoPanel();
        this.priceLabel.buildTitles(String.valueOf(gold), String.valueOf(spent));
        buildMenu();
    }

    /**
     * Must run before a list is drawn, because openBuyMode and openSellMode copy leftArrow1 and
     * rightArrow1 into the active arrows that drawScreen paints. It also needs menuPanel, which
     * the constructor's buildMenu creates.
     */
    public final void loadArrows() {
        this.leftArrow1 = Image.load("/menu/left1.png");
        this.leftArrow2 = Image.load("/menu/left2.png");
        this.rightArrow1 = Image.load("/menu/right1.png");
        this.rightArrow2 = Image.load("/menu/right2.png");

        Animator animator1 = new Animator();
        animator1.setFill(-15579292, 8, 3, 42, 20);
        this.menuPanel.selectAt(0);
    }

    /**
     * Drops any list and dialog and returns to MAIN mode. The main panel is built only on the
     * first call and kept across later calls.
     */
    public final void buildMenu() {
        if (this.itemList != null) {
            this.itemList.releaseItems();
            this.itemList = null;
        }
        if (this.dialog != null) {
            this.dialog.releaseItems();
            this.dialog = null;
        }
        this.descLabel.setTitle("");
        if (this.menuPanel == null) {
            this.menuPanel = new MenuScreen();
            WidgetPanel menuPanel = this.menuPanel;
            Image image = GameMain.shopLabels;
            // Centers the menu window: on a 240-wide screen menuX is 108 and the entries sit at x
            // 120.
            int menuX = GameCanvas.getScreenWidth() / 2 - 12;
            menuPanel.setView(GameMain.menuWindow, menuX, 100, 50, 76, 3);
            Animator animator = new Animator();
            animator.setFill(-15579292, 8, 3, 42, 20);
            // The three entries share one animator and carry ids 0, 1 and 2, matching the event
            // values that onAction's MAIN branch tests.
            ImageWidget buy = new ImageWidget();
            buy.setImage(image, 0, 0, 25, 13);
            buy.setId(0);
            buy.setPosition(menuX + 12, 110);
            buy.setAnimator(animator);
            menuPanel.addChild(buy);
            ImageWidget sell = new ImageWidget();
            sell.setImage(image, 0, 1, 25, 13);
            sell.setId(1);
            sell.setPosition(menuX + 12, 130);
            sell.setAnimator(animator);
            menuPanel.addChild(sell);
            ImageWidget exc = new ImageWidget();
            exc.setImage(image, 0, 2, 25, 13);
            exc.setId(2);
            exc.setPosition(menuX + 12, 150);
            exc.setAnimator(animator);
            menuPanel.addChild(exc);
            // The first two neighbors of each entry are the previous and next entries in the ring
            // buy, sell, exc, so navigation wraps at both ends.
            buy.setNeighbors(exc, sell, null, null);
            sell.setNeighbors(buy, exc, null, null);
            exc.setNeighbors(sell, buy, null, null);
            menuPanel.setCurrent(buy);
            this.menuPanel.setListener(this);
        }
        this.mode = M_MODE_MAIN;
    }

    /**
     * Builds a buy catalog by reading the id column (field 0) and a group column of one database,
     * keeping ids whose group lies in min..max inclusive. Both columns are read whole, so row i of
     * one matches row i of the other.
     */
    public final void loadItems(int category, int min, int max) {
        this.category = category;
        if (category == 0) {
            String[] groupCol = DbReader.readColumn("/gamedb/physic.db", 7);
            String[] idCol = DbReader.readColumn("/gamedb/physic.db", 0);
            int[] itemIds = new int[0];
            for (int i = 0; i < groupCol.length; i++) {
                // Every group and id cell must hold an integer, because parseInt throws on null or
                // other text.
                int group = Integer.parseInt(groupCol[i]);
                if (group >= min && group <= max) {
                    // The array grows by one per match, so for rows in groups 1, 3 and 2 with
                    // range 2..3, it ends holding the ids of the second and third rows, in file
                    // order.
                    itemIds = TextUtil.extendArray(itemIds, 1);
                    itemIds[itemIds.length - 1] = Integer.parseInt(idCol[i]);
                }
            }
            this.itemIds = itemIds;
        } else if (category == 4) {
            String[] groupCol = DbReader.readColumn("/gamedb/task.db", 3);
            String[] idCol = DbReader.readColumn("/gamedb/task.db", 0);
            int[] taskIdList = new int[0];
            for (int i = 0; i < groupCol.length; i++) {
                int group = Integer.parseInt(groupCol[i]);
                if (group >= min && group <= max) {
                    taskIdList = TextUtil.extendArray(taskIdList, 1);
                    taskIdList[taskIdList.length - 1] = Integer.parseInt(idCol[i]);
                }
            }
            this.taskIds = taskIdList;
        } else {
            String[] groupCol = DbReader.readColumn("/gamedb/equip.db", 3);
            String[] idCol = DbReader.readColumn("/gamedb/equip.db", 0);
            int[] eqIds = new int[0];
            for (int i = 0; i < groupCol.length; i++) {
                int equipId;
                int group;
                // Category 1 keeps equipment of type 0, category 2 keeps every other type, and
                // category 3 keeps all types. Any other category yields an empty list.
                if (category == 1) {
                    equipId = Integer.parseInt(idCol[i]);
                    // The type test runs first, so the group cell is parsed only for rows of the
                    // wanted type.
                    if (EquipInfo.getTypeOf(equipId) == 0 && (group = Integer.parseInt(groupCol[i])) >= min && group <= max) {
                        eqIds = TextUtil.extendArray(eqIds, 1);
                        eqIds[eqIds.length - 1] = equipId;
                    }
                } else if (category == 2) {
                    equipId = Integer.parseInt(idCol[i]);
                    if (EquipInfo.getTypeOf(equipId) != 0 && (group = Integer.parseInt(groupCol[i])) >= min && group <= max) {
                        eqIds = TextUtil.extendArray(eqIds, 1);
                        eqIds[eqIds.length - 1] = equipId;
                    }
                } else if (category == 3) {
                    equipId = Integer.parseInt(idCol[i]);
                    if ((group = Integer.parseInt(groupCol[i])) >= min && group <= max) {
                        eqIds = TextUtil.extendArray(eqIds, 1);
                        eqIds[eqIds.length - 1] = equipId;
                    }
                }
            }
            this.equipIds = eqIds;
        }
    }

    /**
     * Dereferences itemList and counts, so it can be used only after openBuyMode or openSellMode
     * has built a list. Each frame draws the outline, six row boxes, the footer and the soft keys,
     * then the list, labels, counts, arrows and any dialog.
     */
    public final void drawScreen(Graphics graphics) {
        int w = GameCanvas.getScreenWidth();
        int h = GameCanvas.getScreenHeight();
        GameMain.menuBoxOutline.paint(graphics, 0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            // Row boxes start at y 52 and step by 30, giving boxes at 52, 82, 112, 142, 172 and
            // 202.
            GameMain.menuDialogBox.paint(graphics, 20, 52 + i * 30, 200, 20);
        }
        GameMain.shopWindowBg.paint(graphics, 20, 250, 200, 60);
        graphics.drawImage(GameMain.leftSoftIcon, 6, h - 10, 36);
        graphics.drawImage(GameMain.rightSoftIcon, w - 6, h - 10, 40);
        // A disabled first row means the list is scrolled away from the top, so the up arrow
        // shows. A disabled last row means more rows lie below.
        if (this.itemList.childCount() > 0) {
            if (!this.itemList.getChild(0).isEnabled()) {
                graphics.drawImage(GameMain.upArrow, GameCanvas.getScreenWidth() / 2 - 8, 42, 0);
            }
            if (!this.itemList.getChild(this.itemList.childCount() - 1).isEnabled()) {
                graphics.drawImage(GameMain.downArrow, GameCanvas.getScreenWidth() / 2 - 8, 228, 0);
            }
        }
        this.itemList.paint(graphics);
        this.priceLabel.paintAll(graphics);
        this.descLabel.paintAll(graphics);
        // Counts are drawn only for enabled rows, at each row's offset y, and the current row uses
        // a second color.
        for (int i = 0; i < this.counts.length; i++) {
            int y = this.itemList.getChild(i).getOffsetY();
            if (this.itemList.getChild(i).isEnabled()) {
                graphics.setColor(-11160347);
                if (this.itemList.getChild(i) == this.itemList.getCurrent()) {
                    graphics.setColor(-16776863);
                }
                graphics.drawString(String.valueOf(this.counts[i]), 164, y, 0);
            }
        }
        if (this.itemList.getCurrent() != null) {
            // The arrows at x 158 and 174 bracket the count that is drawn at x 164.
            graphics.drawImage(this.leftArrowActive, 158, this.itemList.getCurrent().getY() + 5, 0);
            graphics.drawImage(this.rightArrowActive, 174, this.itemList.getCurrent().getY() + 5, 0);
        }
        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }

    /**
     * type is the key kind: 1 is select, 2 and 3 move the cursor, 4 lowers a count, 5 raises one.
     * event is CMD_MODE plus a row index, or a dialog command. itemId is the item id of that row and
     * is used for price and description lookups.
     */
    public final void onAction(int type, int event, int itemId) {
        switch (this.mode) {
            case M_MODE_MAIN:
                if (type == 1) {
                    if (event == 0) {
                        openBuyMode();
                    } else if (event == 1) {
                        openSellMode();
                    } else if (event == 2) {
                        this.itemList = null;
                        this.mode = M_MODE_EXC;
                    }
                }
                break;

            case M_MODE_LIST:
                if (type == 4 || type == 5) {
                    if (event >= CMD_MODE) {
                        int price;
                        // Physic items use their price, task items use their reward value, and
                        // equipment uses its price.
                        if (this.category == 0) {
                            price = PhysicRecord.getPhysicPrice(itemId);
                        } else if (this.category == 4) {
                            price = PhysicRecord.getTaskReward(itemId);
                        } else {
                            price = EquipInfo.getPriceOf(itemId);
                        }
                        if (type == 4) {
                            // Below zero the count wraps to 9, unless the gold cannot cover it
                            this.spent -= price;
                            this.gold += price;
                            this.counts[this.selected] = this.counts[this.selected] - 1;
                            // Undo the single step, then jump to 9. With price 10, gold 50 and
                            // count 0, one press gives count 9, spent 90 and gold -40. That is
                            // negative, so the 9 is undone and count stays 0 with gold back at 50.
                            if (this.counts[this.selected] < 0) {
                                this.spent += price;
                                this.gold -= price;
                                this.counts[this.selected] = 9;
                                this.spent += price * 9;
                                this.gold -= price * 9;
                                if (this.gold < 0) {
                                    this.spent -= price * 9;
                                    this.gold += price * 9;
                                    this.counts[this.selected] = 0;
                                }
                            }
                            priceLabel.setPrompt(String.valueOf(this.gold), String.valueOf(this.spent), true);
                            // The pressed image stays until openBuyMode or openSellMode restores
                            // the first image.
                            leftArrowActive = leftArrow2;
                        } else if (type == 5) {
                            // Above 9 the count wraps back to zero
                            this.spent += price;
                            this.gold -= price;
                            // A step the gold cannot pay for is undone, and the count is left as
                            // it was.
                            if (this.gold < 0) {
                                this.spent -= price;
                                this.gold += price;
                            } else {
                                this.counts[this.selected] = this.counts[this.selected] + 1;
                                // Wrapping refunds all ten units. With price 10, count 9 and spent
                                // 90, the press takes spent to 100, and the wrap subtracts 10 and
                                // 90 to bring it back to 0.
                                if (this.counts[this.selected] > 9) {
                                    this.spent -= price;
                                    this.gold += price;
                                    this.counts[this.selected] = 0;
                                    this.spent -= price * 9;
                                    this.gold += price * 9;
                                }
                            }
                            priceLabel.setPrompt(String.valueOf(this.gold), String.valueOf(this.spent), true);
                            rightArrowActive = rightArrow2;
                        }
                    }
                } else if (type == 2 || type == 3) {
                    if (event >= CMD_MODE) {
                        // Recovers the row index from the event, scrolls so that row is visible,
                        // and shows the description for itemId.
                        this.selected = event - CMD_MODE;
                        moveCursor(type, this.selected);
                        String itemDesc;
                        if (this.category == 0) {
                            itemDesc = PhysicRecord.getPhysicDesc(itemId);
                        } else if (this.category == 4) {
                            itemDesc = PhysicRecord.getTaskDesc(itemId);
                        } else {
                            itemDesc = EquipInfo.getDescription(itemId);
                        }
                        this.descLabel.setTitle(itemDesc);
                    }
                } else if (type == 1) {
                    if (event >= CMD_MODE) {
                        // The confirm dialog opens only if some count is above zero; otherwise
                        // select does nothing.
                        boolean hasItems = false;
                        for (int i = 0; i < this.counts.length; i++) {
                            if (this.counts[i] > 0) {
                                hasItems = true;
                                break;
                            }
                        }
                        if (hasItems) {
                            this.dialog = new MenuScreen();
                            this.dialog.showYesNoDialog(CMD_CONFIRM_YES, "确定破解所选物品吗?");
                            this.dialog.setListener(this);
                        }
                    } else if (event == CMD_CONFIRM_YES) {
                        // The list is dropped before the stores change. openBuyMode below rebuilds
                        // it, so the owned counts it shows include the purchase.
                        this.itemList = null;
                        this.descLabel.setTitle("");
                        // Row i maps to index i of the catalog array for the category, which is
                        // the same array openBuyMode listed.
                        for (int i = 0; i < this.counts.length; i++) {
                            if (this.counts[i] > 0) {
                                if (this.category == 0) {
                                    GameMain.itemStore.addSorted(this.itemIds[i], this.counts[i]);
                                } else if (this.category == 4) {
                                    GameMain.itemStore.add(this.taskIds[i], this.counts[i]);
                                } else {
                                    GameMain.equipStore.add(this.equipIds[i], this.counts[i]);
                                }
                            }
                        }
                        // Gold is committed once, here, from the working copy that the count
                        // presses already reduced.
                        BattleRole.gold = this.gold;
                        openBuyMode();
                        // The result message replaces the confirm dialog and stays in dialog until
                        // a CMD_CONFIRM_NO or 30 event releases it.
                        this.dialog = new MenuScreen();
                        this.dialog.showMessage("gamesite.example(S破解)");
                        this.dialog.setListener(this);
                    } else if (event == CMD_CONFIRM_NO) {
                        if (this.dialog != null) {
                            this.dialog.releaseItems();
                            this.dialog = null;
                        }
                    } else if (event == 30) {
                        if (this.dialog != null) {
                            this.dialog.releaseItems();
                            this.dialog = null;
                        }
                    }
                }
                break;

            case M_MODE_ITEM:
                if (type == 4 || type == 5) {
                    if (event >= CMD_MODE) {
                        // Items sell for half their price
                        int halfPrice;
                        if (this.category == 0) {
                            // Integer division rounds down, so a price of 15 sells for 7.
                            halfPrice = PhysicRecord.getPhysicPrice(itemId) / 2;
                        } else if (this.category == 4) {
                            halfPrice = PhysicRecord.getTaskReward(itemId) / 2;
                        } else {
                            halfPrice = EquipInfo.getPriceOf(itemId) / 2;
                        }
                        if (type == 4) {
                            this.gold -= halfPrice;
                            this.counts[this.selected] = this.counts[this.selected] - 1;
                            // Going below zero wraps to the smaller of 9 and the owned count,
                            // crediting that many halves. Owning 4 at half price 5, a press on
                            // count 0 gives count 4 and raises gold by 20.
                            if (this.counts[this.selected] < 0) {
                                this.gold += halfPrice;
                                this.counts[this.selected] = 9;
                                if (this.category == 0) {
                                    // The owned count is the sorted count for physic items, the
                                    // plain count for task items, and the equip store count
                                    // otherwise.
                                    if (this.counts[this.selected] > GameMain.itemStore.getSortedCount(itemId)) {
                                        this.counts[this.selected] = GameMain.itemStore.getSortedCount(itemId);
                                    }
                                } else if (this.category == 4) {
                                    if (this.counts[this.selected] > GameMain.itemStore.getCount(itemId)) {
                                        this.counts[this.selected] = GameMain.itemStore.getCount(itemId);
                                    }
                                } else if (this.counts[this.selected] > GameMain.equipStore.getCount(itemId)) {
                                    this.counts[this.selected] = GameMain.equipStore.getCount(itemId);
                                }
                                this.gold += halfPrice * this.counts[this.selected];
                            }
                            priceLabel.setPrompt(String.valueOf(this.gold), "0", false);
                            leftArrowActive = leftArrow2;
                        } else if (type == 5) {
                            // Each step credits half the price. If the count passes what the
                            // player owns, the whole row is cleared: owning 2 at half price 5,
                            // with count 2 and gold g+10, a press gives count 0 and gold g.
                            this.gold += halfPrice;
                            this.counts[this.selected] = this.counts[this.selected] + 1;
                            int maxCount = 0;
                            if (this.category == 0) {
                                maxCount = GameMain.itemStore.getSortedCount(itemId);
                            } else if (this.category == 4) {
                                maxCount = GameMain.itemStore.getCount(itemId);
                            } else {
                                maxCount = GameMain.equipStore.getCount(itemId);
                            }
                            if (this.counts[this.selected] > maxCount) {
                                this.counts[this.selected] = maxCount;
                                this.gold -= halfPrice;
                                this.gold -= halfPrice * this.counts[this.selected];
                                this.counts[this.selected] = 0;
                            }
                            // Owning more than 9 still wraps at 10 back to zero, removing all ten
                            // credited halves.
                            if (this.counts[this.selected] > 9) {
                                this.gold -= halfPrice;
                                this.gold -= halfPrice * 9;
                                this.counts[this.selected] = 0;
                            }
                            priceLabel.setPrompt(String.valueOf(this.gold), "0", false);
                            rightArrowActive = rightArrow2;
                        }
                    }
                } else if (type == 2 || type == 3) {
                    if (event >= CMD_MODE) {
                        this.selected = event - CMD_MODE;
                        moveCursor(type, this.selected);
                        String itemDesc;
                        if (this.category == 0) {
                            itemDesc = PhysicRecord.getPhysicDesc(itemId);
                        } else if (this.category == 4) {
                            itemDesc = PhysicRecord.getTaskDesc(itemId);
                        } else {
                            itemDesc = EquipInfo.getDescription(itemId);
                        }
                        this.descLabel.setTitle(itemDesc);
                    }
                } else if (type == 1) {
                    if (event >= CMD_MODE) {
                        boolean hasItems = false;
                        for (int i = 0; i < this.counts.length; i++) {
                            if (this.counts[i] > 0) {
                                hasItems = true;
                                break;
                            }
                        }
                        if (hasItems) {
                            this.dialog = new MenuScreen();
                            this.dialog.showYesNoDialog(CMD_CONFIRM_YES, "确定出售所选物品吗?");
                            this.dialog.setListener(this);
                        }
                    } else if (event == CMD_CONFIRM_YES) {
                        // Each chosen count is subtracted from the store through the sell id
                        // arrays that openSellMode built, whose index i matches row i.
                        this.itemList = null;
                        this.descLabel.setTitle("");
                        for (int i = 0; i < this.counts.length; i++) {
                            if (this.counts[i] > 0) {
                                if (this.category == 0) {
                                    GameMain.itemStore.subtractSorted(this.itemSellIds[i], this.counts[i]);
                                } else if (this.category == 4) {
                                    GameMain.itemStore.subtract(this.taskSellIds[i], this.counts[i]);
                                } else {
                                    GameMain.equipStore.remove(this.equipSellIds[i], this.counts[i]);
                                }
                            }
                        }
                        // Gold is committed from the working copy that the count presses already
                        // raised.
                        BattleRole.gold = this.gold;
                        // Rebuilds the list from the stores after the subtraction, with all counts
                        // back at zero.
                        openSellMode();
                        this.dialog = new MenuScreen();
                        this.dialog.showMessage("出售成功");
                        this.dialog.setListener(this);
                    } else if (event == CMD_CONFIRM_NO) {
                        if (this.dialog != null) {
                            this.dialog.releaseItems();
                            this.dialog = null;
                        }
                    } else if (event == 30) {
                        if (this.dialog != null) {
                            this.dialog.releaseItems();
                            this.dialog = null;
                        }
                    }
                }
                break;
        }
    }

    // Scrolls the list up (type 3) or down (type 2), jumping to the other end when the cursor wraps
    private void moveCursor(int type, int selected) {
        int idx = 0;
        int totalItems = this.itemList.childCount();
        // Enabled rows are the ones placed inside the window, and disabled rows are placed outside
        // it. drawScreen draws counts only for enabled rows.
        int visibleCount = this.itemList.visibleCount;
        if (type == 3) {
            // Whenever row 0 becomes current under type 3, the list is laid out again from the
            // top.
            if (selected == 0) {
                // This is the smaller of visibleCount and the item count. With 6 visible rows and 4
                // items, all 4 are enabled.
                int firstHiddenIdx = visibleCount >= totalItems ? totalItems : visibleCount;
                for (idx = 0; idx < firstHiddenIdx; idx++) {
                    ImageWidget item = this.itemList.getChild(idx);
                    item.setPosition(item.getX(), this.itemList.baseY + (this.itemList.rowHeight * idx));
                    item.setOffset(item.getOffsetX(), this.itemList.hintBaseY + (this.itemList.rowHeight * idx));
                    item.enable();
                }
                // Rows past the window are placed below it at their natural y and disabled.
                for (idx = firstHiddenIdx; idx < totalItems; idx++) {
                    ImageWidget item = this.itemList.getChild(idx);
                    item.setPosition(item.getX(), this.itemList.baseY + (this.itemList.rowHeight * idx));
                    item.setOffset(item.getOffsetX(), this.itemList.hintBaseY + (this.itemList.rowHeight * idx));
                    item.disable();
                }
            } else if (!this.itemList.getChild(selected).isEnabled()) {
                this.itemList.getChild(selected).enable();
                this.itemList.getChild(selected - visibleCount).disable();
                for (idx = 0; idx < totalItems; idx++) {
                    ImageWidget item = this.itemList.getChild(idx);
                    item.setPosition(item.getX(), item.getY() - this.itemList.rowHeight);
                    item.setOffset(item.getOffsetX(), item.getOffsetY() - this.itemList.rowHeight);
                }
            }
        } else if (type == 2) {
            // When the last row becomes current under type 2, the list is laid out so that its
            // final rows fill the window.
            if (selected == totalItems - 1) {
                // disableCount is how many leading rows fall above the window. With 10 rows and 6
                // visible it is 4, so rows 0 to 3 get negative offsets and rows 4 to 9 fill the
                // window.
                int disableCount = totalItems - visibleCount;
                // When there are fewer rows than the window holds, no row is hidden.
                if (disableCount <= 0) {
                    disableCount = 0;
                }
                for (idx = 0; idx < disableCount; idx++) {
                    ImageWidget item = this.itemList.getChild(idx);
                    item.setPosition(item.getX(), this.itemList.baseY + (this.itemList.rowHeight * (idx - disableCount)));
                    item.setOffset(item.getOffsetX(), this.itemList.hintBaseY + (this.itemList.rowHeight * (idx - disableCount)));
                    item.disable();
                }
                for (idx = disableCount; idx < totalItems; idx++) {
                    ImageWidget item = this.itemList.getChild(idx);
                    item.setPosition(item.getX(), this.itemList.baseY + (this.itemList.rowHeight * (idx - disableCount)));
                    item.setOffset(item.getOffsetX(), this.itemList.hintBaseY + (this.itemList.rowHeight * (idx - disableCount)));
                    item.enable();
                }
            } else if (!this.itemList.getChild(selected).isEnabled()) {
                this.itemList.getChild(selected).enable();
                this.itemList.getChild(selected + visibleCount).disable();
                for (idx = 0; idx < totalItems; idx++) {
                    ImageWidget item = this.itemList.getChild(idx);
                    item.setPosition(item.getX(), item.getY() + this.itemList.rowHeight);
                    item.setOffset(item.getOffsetX(), item.getOffsetY() + this.itemList.rowHeight);
                }
            }
        }
    }

    /**
     * Builds the sell list from what the player owns in the current category, with counts at zero
     * and gold taken from BattleRole.gold. All three sell id arrays are reset first, so only the
     * array for the current category holds ids afterwards.
     */
    public final void openSellMode() {
        this.selected = 0;
        this.spent = 0;
        this.gold = BattleRole.gold;
        this.itemList = new MenuScreen();
        int[] amounts = new int[0];
        this.itemSellIds = new int[0];
        this.equipSellIds = new int[0];
        this.taskSellIds = new int[0];
        int[] itemIds;
        if (this.category == 0) {
            int[] storeIds = GameMain.itemStore.getSortedKeys();
            int[] storeCounts = GameMain.itemStore.getSortedCounts();
            for (int i = 0; i < storeIds.length; i++) {
                // Item 14 is never offered for sale
                if (storeIds[i] != 14) {
                    this.itemSellIds = TextUtil.extendArray(this.itemSellIds, 1);
                    this.itemSellIds[this.itemSellIds.length - 1] = storeIds[i];
                    amounts = TextUtil.extendArray(amounts, 1);
                    amounts[amounts.length - 1] = storeCounts[i];
                }
            }
            itemIds = this.itemSellIds;
        } else if (this.category == 4) {
            // Task items list every key and count of the item store as they are.
            this.taskSellIds = GameMain.itemStore.getKeys();
            amounts = GameMain.itemStore.getCounts();
            itemIds = this.taskSellIds;
        } else {
            int[] storeIds = GameMain.equipStore.getIds();
            int[] storeCounts = GameMain.equipStore.getCounts();
            for (int i = 0; i < storeIds.length; i++) {
                if (this.category == 1) {
                    if (EquipInfo.getTypeOf(storeIds[i]) == 0) {
                        this.equipSellIds = TextUtil.extendArray(this.equipSellIds, 1);
                        this.equipSellIds[this.equipSellIds.length - 1] = storeIds[i];
                        amounts = TextUtil.extendArray(amounts, 1);
                        amounts[amounts.length - 1] = storeCounts[i];
                    }
                } else if (this.category == 2) {
                    if (EquipInfo.getTypeOf(storeIds[i]) != 0) {
                        this.equipSellIds = TextUtil.extendArray(this.equipSellIds, 1);
                        this.equipSellIds[this.equipSellIds.length - 1] = storeIds[i];
                        amounts = TextUtil.extendArray(amounts, 1);
                        amounts[amounts.length - 1] = storeCounts[i];
                    }
                } else if (this.category == 3) {
                    // Category 3 lists every equipment id with its count.
                    this.equipSellIds = storeIds;
                    amounts = storeCounts;
                }
            }
            itemIds = this.equipSellIds;
        }
        this.itemList.buildValueList(this.category, itemIds, amounts, 2);
        this.itemList.setListener(this);
        this.itemList.enableKeyRepeat();
        // counts is sized from the rows the list actually built, and onAction and drawScreen index
        // counts by row.
        this.counts = new int[this.itemList.childCount()];
        this.priceLabel.setPrompt(String.valueOf(this.gold), "0", false);
        // An empty list leaves the description unchanged.
        if (this.counts.length > 0) {
            String itemDesc;
            if (this.category == 0) {
                itemDesc = PhysicRecord.getPhysicDesc(itemIds[0]);
            } else if (this.category == 4) {
                itemDesc = PhysicRecord.getTaskDesc(itemIds[0]);
            } else {
                itemDesc = EquipInfo.getDescription(itemIds[0]);
            }
            this.descLabel.setTitle(itemDesc);
        }
        this.leftArrowActive = this.leftArrow1;
        this.rightArrowActive = this.rightArrow1;
        this.mode = M_MODE_ITEM;
    }

    /**
     * Opens buy mode from the catalog that loadItems last built, showing how many of each item the
     * player owns. Counts start at zero and gold at BattleRole.gold. The description is set only
     * when there is at least one row.
     */
    public final void openBuyMode() {
        this.selected = 0;
        this.spent = 0;
        this.gold = BattleRole.gold;
        int[] itemIds;
        // Owned counts are looked up for each catalog id: the sorted count for physic items, the
        // plain count for task items, and the equip count otherwise.
        int[] ownedCounts = new int[0];
        if (this.category == 0) {
            itemIds = this.itemIds;
            for (int i = 0; i < itemIds.length; i++) {
                ownedCounts = TextUtil.extendArray(ownedCounts, 1);
                ownedCounts[ownedCounts.length - 1] = GameMain.itemStore.getSortedCount(itemIds[i]);
            }
        } else if (this.category == 4) {
            itemIds = this.taskIds;
            for (int i = 0; i < itemIds.length; i++) {
                ownedCounts = TextUtil.extendArray(ownedCounts, 1);
                ownedCounts[ownedCounts.length - 1] = GameMain.itemStore.getCount(itemIds[i]);
            }
        } else {
            itemIds = this.equipIds;
            for (int i = 0; i < itemIds.length; i++) {
                ownedCounts = TextUtil.extendArray(ownedCounts, 1);
                ownedCounts[ownedCounts.length - 1] = GameMain.equipStore.getCount(itemIds[i]);
            }
        }
        this.itemList = new MenuScreen();
        this.itemList.buildValueList(this.category, itemIds, ownedCounts, 1);
        this.itemList.setListener(this);
        this.itemList.enableKeyRepeat();
        this.counts = new int[this.itemList.childCount()];
        // spent is shown as 0 because it was reset above, and gold shows the player's current
        // total.
        this.priceLabel.setPrompt(String.valueOf(this.gold), String.valueOf(this.spent), true);
        if (this.counts.length > 0) {
            String itemDesc;
            if (this.category == 0) {
                itemDesc = PhysicRecord.getPhysicDesc(itemIds[0]);
            } else if (this.category == 4) {
                itemDesc = PhysicRecord.getTaskDesc(itemIds[0]);
            } else {
                itemDesc = EquipInfo.getDescription(itemIds[0]);
            }
            this.descLabel.setTitle(itemDesc);
        }
        this.leftArrowActive = this.leftArrow1;
        this.rightArrowActive = this.rightArrow1;
        this.mode = M_MODE_LIST;
    }

    /**
     * Leaves the shop by releasing the list and dialog, closing the database cached by
     * DbReader.lookupField, and dropping the arrow images. loadArrows must run again before a list
     * is drawn.
     */
    public final void reset() {
        if (this.itemList != null) {
            this.itemList.releaseItems();
            this.itemList = null;
        }
        if (this.dialog != null) {
            this.dialog.releaseItems();
            this.dialog = null;
        }
        DbReader.closeDb();
        this.descLabel.setTitle("");
        this.mode = M_MODE_MAIN;
        this.leftArrow1 = null;
        this.leftArrow2 = null;
        this.rightArrow1 = null;
        this.rightArrow2 = null;
    }
}
