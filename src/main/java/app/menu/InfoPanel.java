/*
 * Holds the labels for a menu screen in one list that builder methods fill and paintAll draws.
 * Each build or add method appends TextLabel objects in a fixed order. setRows, setPrompt and
 * setTitle later rewrite labels by list position, so they depend on which builder ran first.
 * paintAll skips labels whose enabled flag is false, which is how setPrompt hides a label.
 */
package app.menu;

import KGame.Graphics;

import ui.TextLabel;

import game.data.BattleRole;

import java.util.Vector;

import game2.GameMain;

import KGame.Image;

public final class InfoPanel {

    /**
     * Index is a list position; an out-of-range value makes Vector.elementAt throw.
     */
    public final TextLabel getItem(int index) {
        return (TextLabel) items.elementAt(index);
    }

    public final int size() {
        return items.size();
    }

    //构建GameInfoBar
    public final void buildGameInfo(BattleRole role) {
        // Appends ten labels. The first three get explicit positions, and the loop at the end
        // places the rest. That loop counts from absolute index 3, so the layout comes out as
        // intended only when the panel was empty before this call.
        Image pImage = GameMain.panelSheet;
        TextLabel label = new TextLabel();
        label.setImage(pImage, 0);
        label.setText(role.getName());
        label.setColor(-2286);
        label.setPosition(128, 46);
        label.setTextPosition(178, 46);
        add(label);   //加入容器
        label = new TextLabel();
        label.setImage(pImage, 13);
        label.setDigitText(String.valueOf(role.getState()));
        label.setPosition(128, 71);
        label.setTextPosition(178, 72);
        add(label);  //加入容器
        label = new TextLabel();
        label.setImage(pImage, 117);
        label.setDigitText(String.valueOf(BattleRole.gold));
        label.setPosition(128, 96);
        label.setTextPosition(168, 97);
        add(label);  //加入容器
        label = new TextLabel();
        label.setImage(pImage, 39);
        label.setDigitText(String.valueOf(role.getHp()) + "/" + String.valueOf(role.getMaxHp()));
        add(label);   //加入容器
        label = new TextLabel();
        label.setImage(pImage, 52);
        label.setDigitText(String.valueOf(role.getMp()) + "/" + String.valueOf(role.getMaxMp()));
        add(label); //加入容器
        //升级所需经验
        int expUplev = (3 + ((role.getState() - 1) / 15 << 1)) * role.getState() * role.getState() + 10;
        // Example for the experience target above: division binds before the shift. State 1 gives
        // (3 + 0) * 1 * 1 + 10 = 13. State 16 gives (3 + (15 / 15 << 1)) * 256 + 10 = 1290. The
        // multiplier grows by 2 every 15 states.
        label = new TextLabel();
        label.setImage(pImage, 26);
        label.setDigitText(String.valueOf(role.getExp()) + "/" + String.valueOf(expUplev));
        add(label); //加入容器
        label = new TextLabel();
        label.setImage(pImage, 65);
        label.setDigitText(String.valueOf(role.getRoleId()));
        add(label);  //加入容器
        label = new TextLabel();
        label.setImage(pImage, 78);
        label.setDigitText(String.valueOf(role.getDefenseValue()));
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 91);
        label.setDigitText(String.valueOf(role.getAttackTotal()));
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 104);
        label.setDigitText(String.valueOf(role.getLuck()));
        add(label);
        //从第4个标签起按行排列位置
        for (int i = 3; i < items.size(); i++) {
            // With ten labels, indices 3 to 9 land at y = 134, 159, ... 284, and each text sits
            // one pixel below its row.
            label = (TextLabel) items.elementAt(i);
            label.setPosition(30, 134 + 25 * (i - 3));
            label.setTextPosition(100, 134 + 25 * (i - 3) + 1);
        }
    }

    //设置标签对应的内容
    public final void setRows(String[] items) {
        // The parameter shadows the field, hence this.items. The array must hold at least as many
        // strings as there are labels, or it throws ArrayIndexOutOfBoundsException. Label 0 takes
        // plain text and the rest take digit text, matching buildGameInfo's name-then-numbers
        // order.
        for (int i = 0; i < this.items.size(); i++) {
            TextLabel tlabel = (TextLabel) this.items.elementAt(i);
            if (i == 0) {
                tlabel.setText(items[i]);
            } else {
                tlabel.setDigitText(items[i]);
            }
        }
    }

    /**
     * Appends a name label and a state label like the first two of buildGameInfo, at slightly
     * different coordinates.
     */
    public final void buildHeader(BattleRole currRole) {
        TextLabel label = new TextLabel();
        label.setImage(GameMain.panelSheet, 0);
        label.setPosition(129, 45);
        label.setText(currRole.getName());
        label.setColor(-2286);
        label.setTextPosition(179, 45);
        add(label);
        label = new TextLabel();
        label.setImage(GameMain.panelSheet, 13);
        label.setPosition(129, 70);
        label.setDigitText(String.valueOf(currRole.getState()));
        label.setTextPosition(179, 72);
        add(label);
    }

    /**
     * The last two labels carry btnA and btnB on the bottom row at y 230, with btnA on the right
     * at x 140 and btnB on the left at x 40.
     */
    public final void buildTitles(String btnA, String btnB) {
        Image pImage = GameMain.titleSheet;
        TextLabel label = new TextLabel();
        label.setImage(pImage, 0);
        label.setPosition(35, 20);
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 13);
        label.setPosition(113, 20);
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 26);
        label.setPosition(153, 20);
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 39);
        label.setPosition(192, 20);
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 65);
        label.setPosition(140, 230);
        label.setTextPosition(170, 233);
        label.setDigitText(btnA);
        add(label);
        label = new TextLabel();
        label.setImage(pImage, 52);
        label.setPosition(40, 230);
        label.setTextPosition(70, 233);
        label.setDigitText(btnB);
        add(label);
    }

    public final void setPrompt(String prompt, String itemName, boolean isHighLight) {
        // Needs at least six labels. Index 4 always gets the prompt. Index 5 gets the new name
        // only when highlighted, so a hidden label keeps its old text until it is shown again.
        TextLabel tlabel = (TextLabel) items.elementAt(4);
        tlabel.setDigitText(prompt);
        tlabel = (TextLabel) items.elementAt(5);
        if (isHighLight) {
            tlabel.enabled = true;
            tlabel.setDigitText(itemName);
        } else {
            tlabel.enabled = false;
        }
    }

    /**
     * addFooter and addHint use the same position and differ only in image sheet, so calling both
     * stacks the two labels.
     */
    public final void addFooter(String value) {
        TextLabel label = new TextLabel();
        label.setImage(GameMain.panelSheet, 52);
        label.setDigitText(value);
        label.setPosition(102, 220);
        label.setTextPosition(129, 223);
        add(label);
    }

    public final void setTitle(String title) {
        // Throws if no label has been added yet.
        TextLabel tlabel = (TextLabel) items.elementAt(0);
        tlabel.setAltText(title);
    }

    public final void addHint(String newItem) {
        TextLabel label = new TextLabel();
        label.setImage(GameMain.titleSheet, 26);
        label.setDigitText(newItem);
        label.setPosition(102, 220);
        label.setTextPosition(129, 223);
        add(label);
    }

    public final void addItem(String menuLabelValue, int x, int y, int wrapWidth) {
        TextLabel label = new TextLabel();
        // A null value leaves the alternate text unset instead of passing null on.
        if (menuLabelValue != null) {
            label.setAltText(menuLabelValue);
        }
        label.setColor(-1);
        label.setPosition(x, y);
        label.setStyle(wrapWidth);
        add(label);
    }

    public final void add(TextLabel newItem) {
        items.addElement(newItem);
    }

    public final void paintAll(Graphics g) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            TextLabel tlabel = (TextLabel) items.elementAt(i);
            if (tlabel.enabled) {
                // Offset 0, 0 means label positions are drawn exactly as set.
                tlabel.draw(g, 0, 0);
            }
        }
    }

    /**
     * Raw Vector; every accessor casts elements back to TextLabel.
     */
    private Vector items = new Vector();

}
