package app.menu;

import KGame.Graphics;

import ui.TextLabel;

import game.data.BattleRole;

import java.util.Vector;

import game2.GameMain;

import KGame.Image;

/**
 * Labels are kept in the order they were added. setRows, setPrompt and setTitle find labels by
 * that index, so the order of add calls matters.
 */
public final class InfoPanel {

    public final TextLabel getItem(int label) {
        return (TextLabel) items.elementAt(label);
    }

    public final int size() {
        return items.size();
    }

    //构建GameInfoBar
    public final void buildGameInfo(BattleRole role) {
        Image pImage = GameMain.panelSheet;
        TextLabel MenuLabel;
        (MenuLabel = new TextLabel()).setImage(pImage, 0);
        MenuLabel.setText(role.getName());
        MenuLabel.setColor(-2286);
        MenuLabel.setPosition(128, 46);
        MenuLabel.setTextPosition(178, 46);
        add(MenuLabel);   //加入容器
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 13);
        MenuLabel.setShadowText(String.valueOf(role.getState()));
        MenuLabel.setPosition(128, 71);
        MenuLabel.setTextPosition(178, 72);
        add(MenuLabel);  //加入容器
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 117);
        MenuLabel.setShadowText(String.valueOf(BattleRole.gold));
        MenuLabel.setPosition(128, 96);
        MenuLabel.setTextPosition(168, 97);
        add(MenuLabel);  //加入容器
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 39);
        // No position is set here. The loop at the end places this label and every one after it.
        MenuLabel.setShadowText(String.valueOf(role.getHp()) + "/" + String.valueOf(role.getMaxHp()));
        add(MenuLabel);   //加入容器
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 52);
        MenuLabel.setShadowText(String.valueOf(role.getMp()) + "/" + String.valueOf(role.getMaxMp()));
        add(MenuLabel); //加入容器
        //升级所需经验
        int expUplev = (3 + ((role.getState() - 1) / 15 << 1)) * role.getState() * role.getState() + 10;
        // For example, level 1 needs (3+0)*1*1+10 = 13, level 15 needs 3*225+10 = 685, and level
        // 16 needs (3+2)*256+10 = 1290. The factor grows by 2 every 15 levels.
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 26);
        MenuLabel.setShadowText(String.valueOf(role.getExp()) + "/" + String.valueOf(expUplev));
        add(MenuLabel); //加入容器
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 65);
        MenuLabel.setShadowText(String.valueOf(role.getRoleId()));
        add(MenuLabel);  //加入容器
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 78);
        MenuLabel.setShadowText(String.valueOf(role.getDefenseValue()));
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 91);
        MenuLabel.setShadowText(String.valueOf(role.getAttackTotal()));
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 104);
        MenuLabel.setShadowText(String.valueOf(role.getLuck()));
        add(MenuLabel);
        //从第4个标签起按行排列位置
        for (int i = 3; i < items.size(); i++) {
            MenuLabel = (TextLabel) items.elementAt(i);
            // Index 3 is the HP label only if the panel was empty before this call. Each row is 25
            // px apart, so index 9 (luck) lands at y=284, with its text one pixel lower.
            MenuLabel.setPosition(30, 134 + 25 * (i - 3));
            MenuLabel.setTextPosition(100, 134 + 25 * (i - 3) + 1);
        }
    }

    //设置标签对应的内容
    public final void setRows(String[] items) {
        // The array needs at least as many entries as there are labels, or indexing fails. The
        // parameter shadows the field, so the field is reached through this.
        for (int i = 0; i < this.items.size(); i++) {
            TextLabel tlabel = (TextLabel) this.items.elementAt(i);
            if (i == 0) {
                // Entry 0 replaces the first label's name. Every later entry replaces a value.
                tlabel.setText(items[i]);
            } else {
                tlabel.setShadowText(items[i]);
            }
        }
    }

    public final void buildHeader(BattleRole currRole) {
        TextLabel MenuLabel = new TextLabel();
        MenuLabel.setImage(GameMain.panelSheet, 0);
        MenuLabel.setPosition(129, 45);
        MenuLabel.setText(currRole.getName());
        MenuLabel.setColor(-2286);
        MenuLabel.setTextPosition(179, 45);
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(GameMain.panelSheet, 13);
        MenuLabel.setPosition(129, 70);
        MenuLabel.setShadowText(String.valueOf(currRole.getState()));
        MenuLabel.setTextPosition(179, 72);
        add(MenuLabel);
    }

    public final void buildTitles(String btnA, String btnB) {
        Image pImage = GameMain.titleSheet;
        TextLabel MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 0);
        MenuLabel.setPosition(35, 20);
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 13);
        MenuLabel.setPosition(113, 20);
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 26);
        MenuLabel.setPosition(153, 20);
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 39);
        MenuLabel.setPosition(192, 20);
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 65);
        MenuLabel.setPosition(140, 230);
        MenuLabel.setTextPosition(170, 233);
        MenuLabel.setShadowText(btnA);
        add(MenuLabel);
        MenuLabel = new TextLabel();
        MenuLabel.setImage(pImage, 52);
        MenuLabel.setPosition(40, 230);
        MenuLabel.setTextPosition(70, 233);
        MenuLabel.setShadowText(btnB);
        add(MenuLabel);
    }

    public final void setPrompt(String prompt, String itemName, boolean isHighLight) {
        // This needs at least six labels. After buildTitles, index 4 is the btnA label and index 5
        // is the btnB label.
        TextLabel tlabel = (TextLabel) items.elementAt(4);
        tlabel.setShadowText(prompt);
        tlabel = (TextLabel) items.elementAt(5);
        if (isHighLight) {
            tlabel.enabled = true;
            tlabel.setShadowText(itemName);
        } else {
            // The old value is kept. paintAll just skips this label while it is disabled.
            tlabel.enabled = false;
        }
    }

    public final void addFooter(String value) {
        TextLabel MenuLabel = new TextLabel();
        MenuLabel.setImage(GameMain.panelSheet, 52);
        MenuLabel.setShadowText(value);
        MenuLabel.setPosition(102, 220);
        MenuLabel.setTextPosition(129, 223);
        add(MenuLabel);
    }

    public final void setTitle(String title) {
        TextLabel tlabel = (TextLabel) items.elementAt(0);
        tlabel.setAltText(title);
    }

    public final void addHint(String newItem) {
        TextLabel MenuLabel = new TextLabel();
        MenuLabel.setImage(GameMain.titleSheet, 26);
        MenuLabel.setShadowText(newItem);
        MenuLabel.setPosition(102, 220);
        MenuLabel.setTextPosition(129, 223);
        add(MenuLabel);
    }

    public final void addItem(String menuLabelValue, int x, int y, int textLabelKey) {
        TextLabel MenuLabel = new TextLabel();
        // With null, the label keeps whatever text TextLabel starts with.
        if (menuLabelValue != null) {
            MenuLabel.setAltText(menuLabelValue);
        }
        MenuLabel.setColor(-1);
        MenuLabel.setPosition(x, y);
        MenuLabel.setStyle(textLabelKey);
        add(MenuLabel);
    }

    public final void add(TextLabel newItem) {
        items.addElement(newItem);
    }

    public final void paintAll(Graphics g) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            TextLabel tlabel = (TextLabel) items.elementAt(i);
            if (tlabel.enabled) {
                // Labels are drawn in add order with no offset, so their set positions are used as
                // they are.
                tlabel.draw(g, 0, 0);
            }
        }
    }

    private Vector items = new Vector();

}
