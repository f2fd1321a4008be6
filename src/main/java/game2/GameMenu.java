/*
 * Runs the in-game menu as a state machine over the int state: 0 is the slide-in launcher bar, 1
 * hero status, 2 equipment, 3 skills, 4 items, 5 tasks and 6 system settings. After construction,
 * open() loads the per-opening images and resets the launcher. The caller then drives update(),
 * which advances the slide animation and handles keys for the current state, and paint(Graphics),
 * which draws that state. Every panel built here is registered with setListener(this), so
 * selections come back through onAction, which builds the next screen's panels before changing
 * state; buildMainPanel returns to the launcher. mainList, activeList and popup are shared slots
 * whose contents change with the state, and release() drops them with the cached images when the
 * menu leaves for the map or title.
 */
package game2;

import KGame.GameCanvas;
import KGame.Graphics;
import KGame.Image;
import KGame.Sprite;
import app.menu.InfoPanel;
import app.menu.MenuScreen;
import battle2.BattleManager;
import game.data.BattleRole;
import game.data.EquipInfo;
import game.data.PhysicRecord;
import game.data.StageScene;
import quest.Task;
import ui.ButtonPainter;
import ui.Animator;
import ui.CommandListener;
import ui.ImageWidget;
import ui.Widget;
import ui.WidgetPanel;

/**
 * Listens to its own panels, since every MenuScreen it builds gets this object as listener.
 * heroIndex and itemIndex are reused per screen: in states 4 and 6 heroIndex holds the selected
 * top tab, in state 5 the param of the opened task, and in state 6 itemIndex holds the chosen save
 * slot row rather than an equipment slot.
 */
public final class GameMenu implements CommandListener {
	/** 当前画面状态 */
	private int state;
	/** 当前控角色的下标 */
	private int heroIndex;
	/** 当前控制的装备是哪一栏 */
	private int itemIndex;

	/**
	 * Holds a different id per screen: in state 2 the role id of the hero whose equipment is
	 * shown, used to skip rebuilding when the same hero is selected again; in state 3 the skill
	 * chosen for casting; in state 4 the item chosen for use. buildMainPanel resets it to 0.
	 */
	private int lastItemId;
	/** 开场的菜单面板 */
	private MenuScreen slideBar;
	/** 自动开始或者关闭菜单的计时器 */
	private int slideStep;
	/** 开场菜单是否正在关闭 */
	private boolean closing;
	/** 主菜单面板 */
	private MenuScreen mainList;
	/** 选项面板 */
	private MenuScreen activeList;
	/** 弹出窗口 */
	private MenuScreen popup;
	/** 角色的状态 */
	private InfoPanel heroSlots;
	/** 角色的信息栏 */
	private InfoPanel itemSlots;
	/** 物品/装备的说明 */
	private InfoPanel descriptionText;
	/** 角色状态面板，复用该变量 */
	private InfoPanel heroInfo;
	/** 角色的装备栏，复用该变量 */
	private MenuScreen itemListPanel;
	/** 存档栏目 */
	private MenuScreen saveListPanel;
	/** 为true时返回键直接关闭菜单 */
	public boolean closeOnBack;

	/**
	 * Filled when the object is created and fetched again by open(), so each opening works on the
	 * current party.
	 */
	private BattleRole[] heroes = GameMain.getInstance().getRoleArray();
	private Image soundIcon;
	private Image soundBar;
	private Image frameImage;
	private ButtonPainter listBackground;
	private ButtonPainter detailBackground;
	private Image portraitOne;
	private Image portraitTwo;
	private Image portraitThree;
	private Image headerImage;
	private Sprite heroSprite;
	private Sprite npcSpriteOne;
	private Sprite npcSpriteTwo;
	/** 显示音量调节 */
	private boolean sliderVisible;
	/** 详情模式 */
	private boolean detailMode;
	/** 详情页的下标 */
	private int detailTab;
	/**
	 * Message box raised in state 4 when an item would have no effect; while it is set, update()
	 * only waits for a dismiss key and the popup under it gets no input.
	 */
	private MenuScreen overlayPopup;
	/**
	 * Task shown by the task detail view; onAction case 5 sets it before detailMode turns on, and
	 * drawTasks reads it without a null check.
	 */
	private Task selectedTask;

	/**
	 * 构造菜单,需要将菜单中的固定信息计算出来
	 */
	public GameMenu() {
		// heroInfo and itemListPanel are built once here from the first hero and kept across
		// openings; release() does not clear them, and later screens only refresh their rows.
		heroInfo = new InfoPanel();
		heroInfo.buildGameInfo(heroes[0]);
		itemListPanel = new MenuScreen();
		// 设置角色装备栏的列表
		{
			// Five slots are read below, so the equipped-id array must hold at least five entries.
			int[] equippedIds = heroes[0].getEquippedIds();
			WidgetPanel menu = itemListPanel;
			final int L_MENU_RIGTH = 210;
			final int L_ITEM_HEIGHT = 29;
			final int L_ITEM_WIDTH = 25;
			final int L_ITEM_LEFT = 30;
			final int L_ITEM_SPACING = 25;
			final int L_ITEM_BOTTOM = 130;
			Image icon = GameMain.menuLabels;
			Animator animator = new Animator();
			// One animator is shared by all five slot widgets for their selection look.
			animator.setPainter(GameMain.menuWindow, 20 - 5, 8 - 2, L_MENU_RIGTH, L_ITEM_HEIGHT);

			ImageWidget first = new ImageWidget();
			first.setImage(icon, 0, 7, L_ITEM_WIDTH, 13);
			first.setAnimator(animator);
			// Widget ids are what onAction receives; these five slots use 10..14.
			first.setId(10);
			first.setPosition(L_ITEM_LEFT, L_ITEM_BOTTOM);
			first.setItemId(equippedIds[0]);
			first.setHint(EquipInfo.getName(equippedIds[0]));
			first.setTint(0xfffff712, 0xff749edd);
			first.setOffset(L_ITEM_LEFT + 60, L_ITEM_BOTTOM);
			menu.addChild(first);

			ImageWidget second = new ImageWidget();
			second.setImage(icon, 0, 8, L_ITEM_WIDTH, 13);
			second.setAnimator(animator);
			second.setId(11);
			second.setPosition(L_ITEM_LEFT, L_ITEM_BOTTOM + L_ITEM_SPACING);
			second.setItemId(equippedIds[1]);
			second.setHint(EquipInfo.getName(equippedIds[1]));
			second.setTint(0xfffff712, 0xff749edd);
			second.setOffset(L_ITEM_LEFT + 60, L_ITEM_BOTTOM + L_ITEM_SPACING);
			menu.addChild(second);

			ImageWidget third = new ImageWidget();
			third.setImage(icon, 0, 9, L_ITEM_WIDTH, 13);
			third.setAnimator(animator);
			third.setId(12);
			third.setPosition(L_ITEM_LEFT, L_ITEM_BOTTOM + L_ITEM_SPACING * 2);
			third.setItemId(equippedIds[2]);
			third.setHint(EquipInfo.getName(equippedIds[2]));
			third.setTint(0xfffff712, 0xff749edd);
			third.setOffset(L_ITEM_LEFT + 60, L_ITEM_BOTTOM + L_ITEM_SPACING * 2);
			menu.addChild(third);

			ImageWidget fourth = new ImageWidget();
			fourth.setImage(icon, 0, 10, L_ITEM_WIDTH, 13);
			fourth.setAnimator(animator);
			fourth.setId(13);
			fourth.setPosition(L_ITEM_LEFT, L_ITEM_BOTTOM + L_ITEM_SPACING * 3);
			fourth.setItemId(equippedIds[3]);
			fourth.setHint(EquipInfo.getName(equippedIds[3]));
			fourth.setTint(0xfffff712, 0xff749edd);
			fourth.setOffset(L_ITEM_LEFT + 60, L_ITEM_BOTTOM + L_ITEM_SPACING * 3);
			menu.addChild(fourth);

			ImageWidget fifth = new ImageWidget();
			fifth.setImage(icon, 0, 11, L_ITEM_WIDTH, 13);
			fifth.setAnimator(animator);
			fifth.setId(14);
			fifth.setPosition(L_ITEM_LEFT, L_ITEM_BOTTOM + L_ITEM_SPACING * 4);
			fifth.setItemId(equippedIds[4]);
			fifth.setHint(EquipInfo.getName(equippedIds[4]));
			fifth.setTint(0xfffff712, 0xff749edd);
			fifth.setOffset(L_ITEM_LEFT + 60, L_ITEM_BOTTOM + L_ITEM_SPACING * 4);
			menu.addChild(fifth);

			// The first pair of links moves between rows and wraps: up from the first slot reaches
			// the fifth, and down from the fifth reaches the first.
			first.setNeighbors(fifth, second, null, null);
			second.setNeighbors(first, third, null, null);
			third.setNeighbors(second, fourth, null, null);
			fourth.setNeighbors(third, fifth, null, null);
			fifth.setNeighbors(fourth, first, null, null);
			menu.setCurrent(first);
		}

		// Slot activations and focus moves arrive in onAction case 2 with ids 10 to 14.
		itemListPanel.setListener(this);

		// save the game menu
		{
			saveListPanel = new MenuScreen();

			// Save rows come from playerStore here and are refreshed with updateRows whenever the
			// settings screen shows them.
			saveListPanel.addRows(GameMain.playerStore, 74);
			saveListPanel.setListener(this);
		}
		// Backgrounds for list rows and detail panels; they are created once per object and
		// released in release().
		listBackground = new ButtonPainter(GameMain.menuDialogBox);
		detailBackground = new ButtonPainter(GameMain.shopWindowBg);
	}

	public final void open() {
		// Loaded on every opening because release() sets headerImage and frameImage to null.
		headerImage = Image.load("/menu/txdi.png");
		frameImage = Image.load("/menu/kuai2.png");
		// open() resets closeOnBack, so a caller that wants the back key to leave the menu
		// directly must set it after calling open().
		closeOnBack = false;
		heroes = GameMain.getInstance().getRoleArray();
		closing = false;
		// Starting slide speed: update() decrements before each scroll, so the bar moves 17, 16,
		// 15 pixels on its first steps and then 1 per step once slideStep bottoms out at 1.
		slideStep = 18;
		// A fresh one-item description panel is made per opening; every screen shows its help text
		// through setTitle on it.
		descriptionText = new InfoPanel();
		descriptionText.addItem(null, 24, 254, 192);
		buildMainPanel();
		// Each opening starts with focus on the first launcher icon.
		slideBar.selectAt(0);
		state = 0;
	}

	/**
	 * 主面板的初始化
	 */
	private void buildMainPanel() {
		heroIndex = 0;
		itemIndex = 0;
		lastItemId = 0;

		if (slideBar == null) {
			slideBar = new MenuScreen();

			WidgetPanel menu = slideBar;
			// The bar sits 34 pixels above the screen bottom, so its placement follows the screen
			// height.
			final int L_MENU_BOTTOM = GameCanvas.getScreenHeight() - 34;
			final int L_MENU_RIGTH = 136;
			final int L_ITEM_HEIGHT = 43;
			final int L_ITEM_WIDTH = 13;
			final int L_ITEM_SPACING = 21;
			// Icons start left of the screen: with a 136-pixel bar the first sits at 9 - 136 =
			// -127 and each next one 21 pixels further right, the sixth at -22; update() brings
			// them in by raising the bar's offset.
			int L_ITEM_LEFT = 9 - L_MENU_RIGTH;
			menu.setView(GameMain.menuWindow, -L_MENU_RIGTH, L_MENU_BOTTOM - 9, L_MENU_RIGTH, L_ITEM_HEIGHT, 3);

			Animator animator = new Animator();
			// The shared fill animator marks whichever icon has focus.
			animator.setFill(0xff124764, 2, 6, 17, 37);

			Image icon = GameMain.launchIcons;

			ImageWidget first = new ImageWidget();
			first.setImage(icon, 0, 0, L_ITEM_WIDTH, 25);
			first.setAnimator(animator);
			// Launcher ids 0 to 5 pick the screen in onAction case 0: status, equipment, skills,
			// items, tasks and settings.
			first.setId(0);
			first.setPosition(L_ITEM_LEFT, L_MENU_BOTTOM);
			menu.addChild(first);
			L_ITEM_LEFT += L_ITEM_SPACING;

			ImageWidget second = new ImageWidget();
			second.setImage(icon, 1, 0, L_ITEM_WIDTH, 25);
			second.setAnimator(animator);
			second.setId(1);
			second.setPosition(L_ITEM_LEFT, L_MENU_BOTTOM);
			menu.addChild(second);
			L_ITEM_LEFT += L_ITEM_SPACING;

			ImageWidget third = new ImageWidget();
			third.setImage(icon, 2, 0, L_ITEM_WIDTH, 25);
			third.setAnimator(animator);
			third.setId(2);
			third.setPosition(L_ITEM_LEFT, L_MENU_BOTTOM);
			menu.addChild(third);
			L_ITEM_LEFT += L_ITEM_SPACING;

			ImageWidget fourth = new ImageWidget();
			fourth.setImage(icon, 3, 0, L_ITEM_WIDTH, 25);
			fourth.setAnimator(animator);
			fourth.setId(3);
			fourth.setPosition(L_ITEM_LEFT, L_MENU_BOTTOM);
			menu.addChild(fourth);
			L_ITEM_LEFT += L_ITEM_SPACING;

			ImageWidget fifth = new ImageWidget();
			fifth.setImage(icon, 4, 0, L_ITEM_WIDTH, 25);
			fifth.setAnimator(animator);
			fifth.setId(4);
			fifth.setPosition(L_ITEM_LEFT, L_MENU_BOTTOM);
			menu.addChild(fifth);
			L_ITEM_LEFT += L_ITEM_SPACING;

			ImageWidget sixth = new ImageWidget();
			sixth.setImage(icon, 5, 0, L_ITEM_WIDTH, 25);
			sixth.setAnimator(animator);
			sixth.setId(5);
			sixth.setPosition(L_ITEM_LEFT, L_MENU_BOTTOM);
			menu.addChild(sixth);

			// The second pair of links forms a ring, so moving right past the sixth icon wraps to
			// the first and left from the first reaches the sixth.
			first.setNeighbors(null, null, sixth, second);
			second.setNeighbors(null, null, first, third);
			third.setNeighbors(null, null, second, fourth);
			fourth.setNeighbors(null, null, third, fifth);
			fifth.setNeighbors(null, null, fourth, sixth);
			sixth.setNeighbors(null, null, fifth, first);
			menu.setCurrent(first);

			slideBar.setListener(this);
		}
		// Clears any help text left by the previous screen.
		descriptionText.setTitle("");
		state = 0;
	}

	public final void paint(Graphics g) {
		// Each state draws its own layout; popups are painted after the lists so they appear on
		// top.
		switch (state) {
		// 启动画面
		case 0:
			slideBar.paint(g);
			break;
		// 角色状态
		case 1:
			drawBackground(g);
			mainList.paint(g);
			drawHeader(g);
			// The first three status rows get a narrow 52-pixel box and the rest a 151-pixel box,
			// so heroSlots must hold at least three rows. Each row's label is frameImage cut down
			// to a 47 by 20 window by the clip.
			for (int i = 0; i < 3; i++) {
				int x = heroSlots.getItem(i).getX() - 10;
				int y = heroSlots.getItem(i).getY() - 4;
				GameMain.menuDialogBox.paint(g, x + 46, y, 52, 20);
				g.setClip(x, y, 47, 20);
				g.drawImage(frameImage, x, y, 0);
			}
			for (int i = 3; i < heroSlots.size(); i++) {
				int x = heroSlots.getItem(i).getX() - 10;
				int y = heroSlots.getItem(i).getY() - 4;
				listBackground.paint(g, x + 46, y, 151, 20);
				g.setClip(x, y, 47, 20);
				g.drawImage(frameImage, x, y, 0);
			}
			// Rows are painted after their boxes so the text sits above them.
			heroSlots.paintAll(g);
			g.drawImage(GameMain.leftSoftIcon, 6, GameCanvas.getScreenHeight() - 10, 36);
			g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, 40);

			break;
		// 角色装备画面
		case 2:
			drawBackground(g);
			// detailMode means the filtered equipment list is open, which replaces the hero header
			// and slot boxes with one larger panel.
			if (this.detailMode) {
				detailBackground.paint(g, 20, 20, 200, 215);
				GameMain.shopWindowBg.paint(g, 20, 250, 200, 60);
			} else {
				drawHeader(g);
				// Each slot row gets a 151-pixel box and a label cut from frameImage; boxes sit 10
				// pixels left and 3 up from the widget position.
				for (int i = 0; i < activeList.childCount(); i++) {
					int x = activeList.getChild(i).getX() - 10;
					int y = activeList.getChild(i).getY() - 3;
					GameMain.menuDialogBox.paint(g, x + 46, y, 151, 20);
					g.setClip(x, y, 47, 20);
					g.drawImage(frameImage, x, y, 0);
				}

				for (int i = 0; i < itemSlots.size(); i++) {
					int x = itemSlots.getItem(i).getX() - 10;
					int y = itemSlots.getItem(i).getY() - 3;
					listBackground.paint(g, x + 46, y, 57, 20);
					g.setClip(x, y, 47, 20);
					g.drawImage(frameImage, x, y, 0);
				}
				mainList.paint(g);
				itemSlots.paintAll(g);
			}

			GameMain.shopWindowBg.paint(g, 20, 250, 200, 60);
			activeList.paint(g);
			descriptionText.paintAll(g);
			// In this state popup is the level-too-low message.
			if (popup != null)
				popup.paint(g);
			g.drawImage(GameMain.leftSoftIcon, 6, GameCanvas.getScreenHeight() - 10, 36);
			g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, 40);
			break;
		// 角色战法画面
		case 3:
			drawBackground(g);
			drawHeader(g);
			detailBackground.paint(g, 20, 125, 200, 120);
			GameMain.shopWindowBg.paint(g, 20, 250, 200, 60);
			mainList.paint(g);

			for (int i = 0; i < itemSlots.size(); i++) {
				int x = itemSlots.getItem(i).getX() - 10;
				int y = itemSlots.getItem(i).getY() - 3;
				listBackground.paint(g, x + 46, y, 57, 20);
				g.setClip(x, y, 47, 20);
				g.drawImage(frameImage, x, y, 0);
			}
			itemSlots.paintAll(g);
			// activeList is null when the hero has no skills, so the list, arrows and description
			// are skipped. The up arrow shows when the first row is disabled, meaning it has
			// scrolled out of the window kept by scrollList, and the down arrow when the last row
			// is.
			if (activeList != null) {
				if (activeList.childCount() > 0) {
					Widget first = activeList.getChild(0);
					if (!first.isEnabled())
						g.drawImage(GameMain.upArrow, GameCanvas.getScreenWidth() / 2 - 8, 118, 0);
					if (!activeList.getChild(
							activeList.childCount() - 1).isEnabled()) {
						g.drawImage(GameMain.downArrow, GameCanvas.getScreenWidth() / 2 - 8, 245, 0);
					}
				}
				activeList.paint(g);
				descriptionText.paintAll(g);
			}

			// The target popup is drawn with each hero's HP and MP gauges beside it.
			if (popup != null) {
				popup.paint(g);
				drawHeroStats(g);
			}
			g.drawImage(GameMain.leftSoftIcon, 6, GameCanvas.getScreenHeight() - 10, 36);
			g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, 40);
			break;
		// 物品画面
		case 4:
			drawBackground(g);
			detailBackground.paint(g, 20, 56, 200, 180);
			GameMain.shopWindowBg.paint(g, 20, 250, 200, 60);
			// 按钮的显示
			for (int i = 0; i < mainList.childCount(); i++) {
				GameMain.menuDialogBox.paint(g,
						mainList.getChild(i).getX() - 18, mainList.getChild(i)
								.getY() - 3, 62, 20);
			}
			mainList.paint(g);

			// Same arrow rule as the skill screen, with the arrows at y 48 and 238 for the taller
			// item panel.
			if (activeList != null) {
				if (activeList.childCount() > 0) {
					Widget first = activeList.getChild(0);
					if (!first.isEnabled())
						g.drawImage(GameMain.upArrow, GameCanvas.getScreenWidth() / 2 - 8, 48, 0);
					if (!activeList.getChild(
							activeList.childCount() - 1).isEnabled()) {
						g.drawImage(GameMain.downArrow, GameCanvas.getScreenWidth() / 2 - 8, 238, 0);
					}
				}
				activeList.paint(g);
				descriptionText.paintAll(g);
			}

			if (popup != null) {
				popup.paint(g);
				// Items whose getPhysicClass is 3 show each hero's remaining uses instead of HP and
				// MP gauges.
				if (PhysicRecord.getPhysicClass(lastItemId) != 3) {
					drawHeroStats(g);
				} else {
					// Each hero's sprite is chosen by role id and loaded on first use; a role id
					// matching none of the three draws no sprite but still gets its text. Rows are
					// 60 pixels apart, so hero 2 is drawn at y 220.
					for (int i = 0; i < heroes.length; i++) {
						if (heroes[i].getRoleId() == BattleRole.heroIdA) {
							if (heroSprite == null) {
								heroSprite = new Sprite(
										"/syspic/zhujue1.sprite",
										"/syspic/zhujue1.png", null, null);
							}
							heroSprite.draw(g, 50, 100 + i * 60);
						} else if (heroes[i].getRoleId() == BattleRole.heroIdB) {
							if (npcSpriteOne == null) {
								npcSpriteOne = new Sprite("/npcpic/b.sprite",
										"/npcpic/b4.png", null, null);
							}
							npcSpriteOne.draw(g, 50, 100 + i * 60);
						} else if (heroes[i].getRoleId() == BattleRole.heroIdC) {
							if (npcSpriteTwo == null) {
								npcSpriteTwo = new Sprite("/npcpic/b.sprite",
										"/npcpic/b5.png", null, null);
							}
							npcSpriteTwo.draw(g, 50, 100 + i * 60);
						}
						g.setColor(0xff55b4e5);
						// The row whose popup widget has focus is drawn in the highlight colour;
						// popup needs at least as many children as there are heroes.
						if (popup.getCurrent()
								.equals(popup.getChild(i))) {
							g.setColor(0xfff8f5b5);
						}
						g.drawString("剩余", 120, 70 + i * 60, 0);
						g.drawString("" + heroes[i].getSpecialUses() + "次", 120,
								90 + i * 60, 0);
					}
				}
			}
			if (overlayPopup != null) {
				overlayPopup.paint(g);
			}
			g.drawImage(GameMain.leftSoftIcon, 6, GameCanvas.getScreenHeight() - 10, 36);
			g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, 40);
			break;
		// 任务画面
		case 5:
			drawTasks(g);
			return;

		// 系统设置画面
		case 6:
			drawSettings(g);
			break;
		}
	}

	// 绘制任务描述

	private void drawTasks(Graphics g) {
		// 绘制背景
		drawBackground(g);
		g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, 40);
		if (detailMode) {
			detailBackground.paint(g, 20, 30, 200, 33);
			GameMain.shopWindowBg.paint(g, 20, 70, 200, 220);
			// 绘制任务详情
			if (detailTab == 0) {
				g.setColor(0xffc9fff4);
				g.drawString(selectedTask.getTitle(), GameCanvas.getScreenWidth() / 2, 35, 17);
				g.setColor(0xff70ffe1);
				g.drawString(selectedTask.getNpcName(), 89, 93, 0);
				TextUtil.drawWrappedText(g, selectedTask.getNeedText(), 89, 116, 128,
						0);
				// rewardY starts at the last wrapped line of the requirement text: with lineCount
				// 3 and a 12-pixel font it is 116 + 2 * 12 = 140.
				int rewardY = 116 + (TextUtil.lineCount - 1) * GameMain.defaultFont.getHeight();
				int[] aims = selectedTask.getAim();
				// Progress line: aim-based tasks count their met aims, other tasks with a need
				// count show held over needed, and tasks with neither skip the line, which moves
				// the reward up by 23 pixels.
				if (aims.length != 0) {
					rewardY += 23;
					int progress = 0;
					for (int i = 0; i < aims.length; i++) {
						// Each aim entry packs two numbers as value / 100 and value % 100; 1203
						// becomes (12, 3). Progress counts the entries whose heldCountOf is
						// above 0.
						if (Task.heldCountOf(aims[i] / 100, aims[i] % 100) > 0) {
							progress++;
						}
					}
					g.drawString("" + progress + "/" + aims.length, 89, rewardY, 0);
				} else if (selectedTask.getNeedCount() != 0) {
					rewardY += 23;
					final String progressText = "" + (selectedTask.computeHeldCount()) + "/" + (selectedTask.getNeedCount());
					g.drawString(progressText, 89, rewardY, 0);
				}

				rewardY += 23;
				g.drawString(selectedTask.getRewardText(), 89, rewardY, 0);
				// Row labels are cut from the longLabels strip by a 56 by 13 clip and an image
				// offset: the label at y 93 shows strip rows 0 to 12, the one at y 116 (image
				// drawn at 90) rows 26 to 38, the progress label rows 39 to 51 and the reward
				// label rows 52 to 64, each following its text line.
				g.setClip(28, 93, 56, 13);
				g.drawImage(GameMain.longLabels, 28, 93, 0);
				g.setClip(28, 116, 56, 13);
				g.drawImage(GameMain.longLabels, 28, 90, 0);
				if ((aims.length != 0) || (selectedTask.getNeedCount() != 0)) {
					g.setClip(28, rewardY - 23, 56, 13);
					g.drawImage(GameMain.longLabels, 28, rewardY - 23 - 39, 0);
				}
				g.setClip(28, rewardY, 56, 13);
				g.drawImage(GameMain.longLabels, 28, rewardY - 52, 0);
				g.resetClip();
				// The right arrow points to the second page; update() switches detailTab between 0
				// and 1 on two key codes.
				GameMain.rightArrow.nextFrame();
				GameMain.rightArrow.draw(g, GameCanvas.getScreenWidth() - 11, GameCanvas.getScreenHeight() / 2);
			}
			// 绘制任务说明
			else {
				// The page title is a 56 by 13 window centred at y 38; because the image is drawn
				// at y -27 the window shows strip rows 65 to 77.
				g.setClip(GameCanvas.getScreenWidth() / 2 - 28, 38, 56, 13);
				g.drawImage(GameMain.longLabels, GameCanvas.getScreenWidth() / 2, -27, 17);

				g.setColor(0xff70ffe1);
				TextUtil.drawWrappedText(g, selectedTask.getDescription(), 31, 84, 180, 0);
				g.resetClip();
				GameMain.leftArrow.nextFrame();
				GameMain.leftArrow.draw(g, 11, GameCanvas.getScreenHeight() / 2);
			}
		} else {
			// Eight row boxes are laid out from the list's base row, 30 pixels higher, one
			// rowHeight apart.
			for (int i = 0; i < 8; i++) {
				GameMain.menuDialogBox.paint(g, 20,
						activeList.baseY - 30 + i
								* activeList.rowHeight, 200, 20);
			}

			if (activeList != null) {
				if (activeList.childCount() > 1) {
					if (!activeList.getChild(1).isEnabled())
						g.drawImage(GameMain.upArrow, GameCanvas.getScreenWidth() / 2 - 8, 27, 0);
					if (!activeList.getChild(activeList.childCount() - 1).isEnabled()) {
						g.drawImage(GameMain.downArrow, GameCanvas.getScreenWidth() / 2 - 8, 276, 0);
					}
				}
				activeList.paint(g);
			}

			// In this state popup is the description message opened for a task with no need count.
			if (popup != null)
				popup.paint(g);
			g.drawImage(GameMain.leftSoftIcon, 6, GameCanvas.getScreenHeight() - 10, 36);
		}
	}

	/**
	 * Draws the settings screen. On tabs 0 and 1 (held in heroIndex) it shows three save-slot
	 * boxes, the one at itemIndex in style 2, and a slot whose row text is not blank gets the hero
	 * sprite and the first hero's name; tab 2 shows one large box instead.
	 */
	private void drawSettings(Graphics g) {
		drawBackground(g);
		for (int i = 0; i < mainList.childCount(); i++) {
			GameMain.menuDialogBox.paint(g, mainList.getChild(i).getX() - 18, mainList.getChild(i).getY() - 3, 62, 20);
		}
		if (heroIndex != 2) {
			for (int i = 0; i < 3; i++) {
				int style = 1;
				if (itemIndex == i)
					style = 2;
				GameMain.shopWindowBg.paint(g, 20, 56 + i * 82, 200, 75, style);
				// trim() makes an all-space row count as empty; activeList must have at least
				// three rows here.
				if (!activeList.getChild(i).getText().trim().equals("")) {
					heroSprite.draw(g, 50, activeList.getChild(i).getY() + 20);
					g.setColor(0xff55b4e5);
					if (activeList.getCurrent().equals(activeList.getChild(i))) {
						g.setColor(0xfff8f5b5);
					}
					g.drawString(heroes[0].getName(), 40, activeList.getChild(i).getY() + 25, 0);
				}
			}
		} else {
			GameMain.shopWindowBg.paint(g, 20, 56, 200, 240);
		}
		mainList.paint(g);
		activeList.paint(g);
		if (popup != null) {
			popup.paint(g);
			// The slider is assembled from soundIcon by clipping: a left cap showing image columns
			// 0 to 6 at x 75, twelve 5-pixel middle pieces each showing columns 2 to 6 because the
			// image is drawn 2 pixels left of its clip, and a right cap showing columns 7 and 8 at
			// x 142.
			if (sliderVisible == true) {
				g.setClip(75, 140, 7, 12);
				g.drawImage(soundIcon, 75, 140, 0);
				for (int i = 0; i < 12; i++) {
					g.setClip(82 + i * 5, 140, 5, 12);
					g.drawImage(soundIcon, 80 + i * 5, 140, 0);
				}
				g.setClip(142, 140, 2, 12);
				g.drawImage(soundIcon, 135, 140, 0);
				// The fill is clipped to volume * 65 / 100 pixels, so volume 50 shows 32 pixels
				// and 100 shows 65; the eight bar images 9 pixels apart cover 72 pixels and the
				// clip trims them.
				g.setClip(77, 140, GameMain.volume * 65 / 100, 12);
				for (int i = 0; i < 8; i++) {
					g.drawImage(soundBar, 77 + i * 9, 141, 0);
				}
				TextUtil.drawRightDigits(GameMain.digitFont, g, String.valueOf(GameMain.volume), 160, 141);
			}
		}
		g.drawImage(GameMain.leftSoftIcon, 6, GameCanvas.getScreenHeight() - 10, 36);
		g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, 40);
	}

	/**
	 * Draws the header and the portrait of heroes[heroIndex], choosing one of three portraits by
	 * role id and caching each after its first load until release(); a role id matching none draws
	 * no portrait.
	 */
	private void drawHeader(Graphics g) {
		g.drawImage(headerImage, 4, 10, 0);
		final int heroId = heroes[this.heroIndex].getRoleId();
		// 绘制头像
		if (heroId == BattleRole.heroIdA) {
			if (portraitOne == null) {
				portraitOne = RoleSprites.getRoleImage(1);
			}
			g.drawImage(portraitOne, 10, 24, 0);
		} else if (heroId == BattleRole.heroIdB) {
			if (portraitTwo == null) {
				portraitTwo = RoleSprites.getRoleImage(2);
			}
			g.drawImage(portraitTwo, 10, 24, 0);
		} else if (heroId == BattleRole.heroIdC) {
			if (portraitThree == null) {
				portraitThree = RoleSprites.getRoleImage(3);
			}
			g.drawImage(portraitThree, 10, 24, 0);
		}
		// 左右切换角色的箭头
		if (heroes.length > 1) {
			final int h = GameCanvas.getScreenHeight() / 2;
			GameMain.rightArrow.nextFrame();
			GameMain.rightArrow.draw(g, GameCanvas.getScreenWidth() - 11, h);
			GameMain.leftArrow.nextFrame();
			GameMain.leftArrow.draw(g, 11, h);
		}
	}

	/**
	 * 绘制人物状态 生命 / 魔法
	 */
	private void drawHeroStats(Graphics g) {
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].getRoleId() == BattleRole.heroIdA) {
				if (heroSprite == null) {
					heroSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
				}
				heroSprite.draw(g, 50, 100 + i * 60);

			} else if (heroes[i].getRoleId() == BattleRole.heroIdB) {
				if (npcSpriteOne == null) {
					npcSpriteOne = new Sprite("/npcpic/b.sprite", "/npcpic/b4.png", null, null);
				}
				npcSpriteOne.draw(g, 50, 100 + i * 60);
			} else if (heroes[i].getRoleId() == BattleRole.heroIdC) {
				if (npcSpriteTwo == null) {
					npcSpriteTwo = new Sprite("/npcpic/b.sprite", "/npcpic/b5.png", null, null);
				}
				npcSpriteTwo.draw(g, 50, 100 + i * 60);
			}
			// Gauge lengths scale current over max to the gauge image width with integer division:
			// HP 30 of 120 on a 40-pixel gauge gives 10 pixels. Max HP and max MP must be non-zero
			// since they are divisors.
			final int mpGauge = (heroes[i].getMp() * GameMain.mpGauge.getWidth()) / heroes[i].getMaxMp();
			final int hpGauge = (heroes[i].getHp() * GameMain.hpGauge.getWidth()) / heroes[i].getMaxHp();

			g.drawImage(GameMain.gaugeFrame, 87, 70 + i * 60 - 1, 0);
			// hpGauge is drawn on the HP gauge row; mpGauge is drawn on the row below.
			g.setClip(88, 70 + i * 60, hpGauge, 4);
			g.drawImage(GameMain.hpGauge, 88, 70 + i * 60, 0);

			// The clip is widened to the whole screen after each gauge so later drawing is not cut
			// to the gauge window.
			g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

			g.drawImage(GameMain.gaugeFrame, 87, 90 + i * 60 - 1, 0);
			g.setClip(88, 90 + i * 60, mpGauge, 4);
			g.drawImage(GameMain.mpGauge, 88, 90 + i * 60, 0);

			g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

			final String hpText = heroes[i].getHp() + "/" + heroes[i].getMaxHp();
			final String mpText = heroes[i].getMp() + "/" + heroes[i].getMaxMp();
			TextUtil.drawDigits(GameMain.digitFont, g, hpText, 98, 76 + i * 60, 7, 9);
			TextUtil.drawDigits(GameMain.digitFont, g, mpText, 98, 96 + i * 60, 7, 9);
		}
	}

	/**
	 * 绘制菜单的背景
	 */
	private static void drawBackground(Graphics g) {
		final int w = GameCanvas.getScreenWidth();
		final int h = GameCanvas.getScreenHeight();
		final int x = 0;
		final int y = 0;

		GameMain.menuBoxOutline.paint(g, x, y, w, h);
	}

	/**
	 * Advances the current state by one step: runs the launcher slide animation and routes keys to
	 * whichever panel owns input, overlay first, then popup, then lists. Key code 524288 serves as
	 * the back key on every screen, returning toward the launcher or, with closeOnBack, out of the
	 * menu.
	 */
	public final void update() {
		switch (state) {
		// 开场菜单
		case 0: {
			// Slide-in phase: while the bar is short of its view width it scrolls by a shrinking
			// step, and keys are ignored until it arrives.
			if (slideBar.getOffsetX() < slideBar.viewWidth) {
				if (!closing) {
					slideStep--;
					if (slideStep <= 0) {
						slideStep = 1;
					}
					slideBar.scrollBy(slideStep);
				}
			} else {
				// The last step can overshoot, so the offset is snapped to exactly the view width.
				if (slideBar.getOffsetX() != slideBar.viewWidth) {
					slideBar.setOffsetX(slideBar.viewWidth);
				}
				if (!closing) {
					// Any of these three key codes starts the slide-out; other input goes to the
					// launcher, which reports selections through onAction.
					if (GameCanvas.isKeyPressed(524288)
							|| GameCanvas.isKeyPressed(4)
							|| GameCanvas.isKeyPressed(262144)) {
						if (!closing) {
							// Starts the slide-out. slideStep restarts at 0 so the steps below go -1,
							// -2, -3 and the bar accelerates out of view.
							closing = true;
							slideStep = 0;
						} else {
							closing = false;
						}
					} else {
						slideBar.handleKeys();
					}
				}

			}
			// Slide-out: the step grows by one each call, so after n calls the bar has moved back
			// n(n+1)/2 pixels, 120 after 15. Once the offset drops below 0 the menu exits to the
			// map and drops its resources.
			if (closing) {
				slideStep--;
				slideBar.scrollBy(slideStep);
				if (slideBar.getOffsetX() < 0) {
					GameMain.exitToMap();
					release();
					slideBar.setOffsetX(0);
				}
			}
			break;
		}
		// 角色状态界面
		case 1: {
			// mainList is the hero ring here; moving along it reaches onAction case 1, which swaps
			// the status rows.
			mainList.handleKeys();
			if (GameCanvas.isKeyPressed(524288)) {
				buildMainPanel();
			}
			break;
		}

		case 2: {
			if (popup == null) {
				// Only one of popup or activeList gets keys in a pass, so an open popup blocks the
				// list beneath it.
				activeList.handleKeys();
			} else {
				popup.handleKeys();
			}

			// The hero ring takes keys only while the slot list shows; in detailMode heroes cannot
			// be switched.
			if (!detailMode) {
				mainList.handleKeys();
				if (GameCanvas.isKeyPressed(524288)) {
					buildMainPanel();
					DbReader.closeDb();
				}
			} else {
				// Back in detailMode closes the popup first; with no popup it returns to the slot
				// list and shows the description of the slot itemIndex points at.
				if (GameCanvas.isKeyPressed(524288)) {
					if (popup != null) {
						popup = null;
					} else {
						activeList = itemListPanel;
						int[] equippedIds = heroes[heroIndex].getEquippedIds();
						descriptionText.setTitle(EquipInfo.getDescription(equippedIds[itemIndex]));
						detailMode = false;
					}
				}
			}
			break;
		}
		case 3: {
			if (popup != null) {
				popup.handleKeys();
				// Back with the target popup open closes only the popup and stays on the skill
				// screen.
				if (GameCanvas.isKeyPressed(524288)) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					heroSlots = null;
					break;
				}
			} else {
				mainList.handleKeys();
				if (activeList != null) {
					activeList.handleKeys();
				}
				// Back from the skill list releases its widgets, returns to the launcher and
				// closes the database reader.
				if (GameCanvas.isKeyPressed(524288)) {
					if (activeList != null) {
						activeList.releaseItems();
						activeList = null;
					}
					buildMainPanel();
					DbReader.closeDb();
				}
			}
			break;
		}
		case 4: {
			// The overlay closes on either key code, and nothing else reaches the panels while it
			// is up.
			if (overlayPopup != null) {
				if (GameCanvas.isKeyPressed(131136)) {
					overlayPopup = null;
				} else if (GameCanvas.isKeyPressed(524288)) {
					overlayPopup = null;
				}
			} else if (popup != null) {
				popup.handleKeys();
				if (GameCanvas.isKeyPressed(524288)) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					break;
				}
			} else {
				mainList.handleKeys();
				if (activeList != null) {
					activeList.handleKeys();
				}
				// Leaving the item screen releases the list's widgets, returns to the launcher and
				// closes the database reader.
				if (GameCanvas.isKeyPressed(524288)) {
					if (activeList != null) {
						activeList.releaseItems();
					}
					buildMainPanel();
					DbReader.closeDb();
				}
			}
			break;
		}

		case 5: {
			// The task popup is only dismissed here; it never gets handleKeys.
			if (popup != null) {
				if (GameCanvas.isKeyPressed(524288)) {
					popup = null;
				} else if (GameCanvas.isKeyPressed(131136)) {
					popup = null;
				}
			} else if (detailMode) {
				// On a detail page two key codes flip between the requirement page (0) and the
				// description page (1), and back returns to the list.
				if (GameCanvas.isKeyPressed(32800)) {
					detailTab = 0;
				} else if (GameCanvas.isKeyPressed(65664)) {
					detailTab = 1;
				} else if (GameCanvas.isKeyPressed(524288)) {
					detailMode = false;
				}
			} else {
				activeList.handleKeys();
				if (GameCanvas.isKeyPressed(524288)) {
					// With closeOnBack set, leaving the task list closes the whole menu instead of
					// returning to the slide-in bar.
					if (closeOnBack) {
						GameMain.exitToMap();
						release();
					} else {
						buildMainPanel();
					}
				} else if (GameCanvas.isKeyPressed(256)) {
					if (closeOnBack) {
						GameMain.exitToMap();
						release();
					}
				}
			}
			break;
		}
		case 6: {
			// popup.handleKeys and the back check run first; the slider keys below are read in the
			// same pass, and volume changes only while sliderVisible is set.
			if (popup != null) {
				popup.handleKeys();
				if (GameCanvas.isKeyPressed(524288)) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
				}
				if (sliderVisible) {
					if (GameCanvas.isKeyRepeated(32800)) {
						// Volume stays in 0 to 100. Going below 0 or above 100 clamps without
						// calling setVolume, so holding a key at a limit changes nothing.
						GameMain.volume--;
						if (GameMain.volume < 0) {
							GameMain.volume = 0;
						} else {
							GameMain.setVolume(GameMain.volume);
						}
					} else if (GameCanvas.isKeyRepeated(65664)) {
						GameMain.volume++;
						if (GameMain.volume > 100) {
							GameMain.volume = 100;
						} else {
							GameMain.setVolume(GameMain.volume);
						}
						// Stepping up from 0 to 1 replays the current music so the change can
						// be heard.
						if (GameMain.volume == 1) {
							GameMain.playSound(GameMain.getCurrentMusic());
						}
					}
				}
			} else {
				mainList.handleKeys();
				activeList.handleKeys();
				if (GameCanvas.isKeyPressed(524288)) {
					// Either way the settings images are dropped; openSettings loads them again
					// before drawSettings next needs them.
					if (closeOnBack != false) {
						GameMain.exitToMap();
						release();
						soundIcon = null;
						soundBar = null;
						heroSprite = null;
					} else {
						soundIcon = null;
						soundBar = null;
						heroSprite = null;
						buildMainPanel();
					}
				}
			}
		}
		}
	}

	/**
	 * Routes widget events for the current state. Type 1 acts on the chosen widget; types 2 and 3
	 * come when focus moves within a vertical list, and types 4 and 5 when it moves along the top
	 * bar or hero ring. The id is the widget's id or row key, and param carries the row's item
	 * or task id.
	 */
	public final void onAction(int type, int id, int param) {
		switch (state) {

		case 0: {
			// Only activation (type 1) of a launcher icon does anything; focus moves along the bar
			// are ignored.
			if (type == 1) {
				// 角色状态
				if (id == 0) {
					heroIndex = 0;
					// A new hero ring is built on each entry, while the launcher panel itself is
					// kept.
					mainList = new MenuScreen();
					mainList.buildRing(heroes);
					mainList.setListener(this);

					// 设置角色状态选项页
					heroSlots = heroInfo;
					String[] content = heroes[0].getStatusStrings();
					heroSlots.setRows(content);
					state = 1;
				}
				// 角色装备系统
				else if (id == 1) {
					heroIndex = 0;
					itemIndex = 0;
					mainList = new MenuScreen();
					mainList.buildRing(heroes);
					mainList.setListener(this);

					// itemSlots is a fresh header panel for the first hero.
					itemSlots = new InfoPanel();
					itemSlots.buildHeader(heroes[0]);
					// 装备信息
					int[] equippedIds = heroes[0].getEquippedIds();
					// The slot list is the panel built in the constructor; setItemValues reloads
					// it for heroes[0] and selectAt(0) moves focus to the first slot.
					activeList = itemListPanel;
					activeList.setItemValues(heroes[0]);
					activeList.selectAt(0);
					descriptionText.setTitle(EquipInfo.getDescription(equippedIds[0]));
					detailMode = false;
					// Remembering the role id lets case 2 skip rebuilding when the ring reports
					// the same hero again.
					lastItemId = heroes[0].getRoleId();
					state = 2;
				}
				// 角色战法界面
				else if (id == 2) {
					heroIndex = 0;
					itemIndex = 0;
					mainList = new MenuScreen();
					mainList.buildRing(heroes);
					mainList.setListener(this);

					itemSlots = new InfoPanel();
					itemSlots.buildHeader(heroes[0]);
					// 显示第一个角色的战法
					int[] skillIds = heroes[0].getSkillSet().getKeys();

					// activeList stays null when the hero has no skills; paint and update both
					// check for that.
					activeList = null;
					descriptionText.setTitle(null);
					if (skillIds.length > 0) {
						activeList = new MenuScreen();
						activeList.buildIconList(skillIds);
						activeList.setListener(this);
						activeList.enableKeyRepeat();
						String description = StageScene
								.lookupDescription(skillIds[0]);
						descriptionText.setTitle(description);
					}
					state = 3;

				}
				// 物品界面
				else if (id == 3) {
					heroIndex = 0;
					itemIndex = 0;
					// The item screen gets three tabs, ids 0 to 2, that come back through case 4
					// as type 4 or 5 with the tab id.
					mainList = new MenuScreen();
					{
						WidgetPanel menu = mainList;
						final int L_MENU_RIGTH = 65;
						final int L_ITEM_HEIGHT = 29;
						final int L_ITEM_WIDTH = 25;
						final int L_ITEM_SPACING = 70;
						final int L_ITEM_TOP = 28;
						final int L_ITEM_LEFT = 38;

						Image icon = GameMain.menuLabels;
						Animator animator = new Animator();
						animator.setPainter(
								GameMain.menuWindow,
								20, 8, L_MENU_RIGTH,
								L_ITEM_HEIGHT);

						ImageWidget first = new ImageWidget();
						first.setImage(icon, 0, 0, L_ITEM_WIDTH, 13);
						first.setId(0);
						first.setPosition(L_ITEM_LEFT, L_ITEM_TOP);
						first.setAnimator(animator);
						menu.addChild(first);

						ImageWidget second = new ImageWidget();
						second.setImage(icon, 0, 1, L_ITEM_WIDTH, 13);
						second.setId(1);
						second.setPosition(L_ITEM_LEFT + L_ITEM_SPACING, L_ITEM_TOP);
						second.setAnimator(animator);
						menu.addChild(second);

						ImageWidget third = new ImageWidget();
						third.setImage(icon, 0, 2, L_ITEM_WIDTH, 13);
						third.setId(2);
						third.setPosition(L_ITEM_LEFT + L_ITEM_SPACING * 2, L_ITEM_TOP);
						third.setAnimator(animator);
						menu.addChild(third);

						first.setNeighbors(null, null, third,
								second);
						second.setNeighbors(null, null, first,
								third);
						third.setNeighbors(null, null, second,
								first);

						menu.setCurrent(first);
					}
					mainList.setListener(this);
					// Items start on the sorted item store; keys and counts are read separately
					// and must line up by index.
					int[] itemIds = GameMain.itemStore.getSortedKeys();
					String[] countTexts = TextUtil.toStringArray(GameMain.itemStore.getSortedCounts());

					activeList = null;
					descriptionText.setTitle("");
					if (itemIds.length > 0) {
						activeList = new MenuScreen();
						activeList.buildTypedList(0, itemIds, countTexts, 7);
						activeList.setListener(this);
						activeList.enableKeyRepeat();
						descriptionText.setTitle(PhysicRecord.getPhysicDesc(itemIds[0]));
					}
					state = 4;
				}
				// 加载所有事迹
				else if (id == 4) {
					openTasks();
				}
				// 系统设置(存档/读档/音量调节)
				else if (id == 5) {
					openSettings();
				}
			}
			break;
		}

		case 1: {
			if (type == 4 || type == 5) {
				// Rows are rebuilt only when the focused hero changes. Every ring widget is
				// disabled and the current one enabled, so only the focused hero appears active.
				if (id != heroIndex) {
					heroIndex = id;
					for (int i = 0; i < mainList
							.childCount(); i++) {
						mainList.getChild(i).disable();
					}
					mainList.getCurrent()
							.enable();

					String[] content = heroes[id]
							.getStatusStrings();
					heroSlots.setRows(content);
				}
			}
			break;
		}

		case 2: {
			if (type == 4 || type == 5) {
				if (id == 0 || id == 1
						|| id == 2) {
					// Heroes are compared by role id rather than index here; selecting the same
					// hero again keeps the current slot list.
					if (lastItemId != heroes[id]
							.getRoleId()) {
						for (int i = 0; i < heroes.length; i++) {
							mainList.getChild(i)
									.disable();
						}
						mainList.getCurrent()
								.enable();

						String[] content = heroes[id]
								.getStatusStrings();
						itemSlots.setRows(content);

						// 设置道具选项页
						int[] equippedIds = heroes[id]
								.getEquippedIds();
						activeList
								.setItemValues(heroes[id]);
						activeList.selectAt(0);
						descriptionText.setTitle(EquipInfo.getDescription(equippedIds[0]));

						lastItemId = heroes[id]
								.getRoleId();
						heroIndex = id;
						itemIndex = 0;
					}

				}
			} else if (type == 2 || type == 3) {
				// Focus moved within the slot list (10 to 19) or onto the unequip row (99): the
				// help text follows, with param as the equipment id.
				if (id >= 10 && id < 20 || id == 99) {
					if (id == 99) {
						descriptionText.setTitle("卸下当前装备");
						return;
					}
					descriptionText.setTitle(EquipInfo.getDescription(param));
					break;
				}

				// Rows of the filtered equipment list carry ids from 100; id - 100 is the row
				// index scrollList needs.
				if (id >= 100 && id <= 200) {
					scrollList(type, id - 100);
					descriptionText.setTitle(EquipInfo
							.getDescription(param));
					break;
				}
			} else if (type == 1) {
				if (id >= 10 && id < 20) {
					// Slot widgets carry ids 10..14, so id - 10 gives the slot index 0..4.
					itemIndex = id - 10;
					BattleRole hero = heroes[heroIndex];

					// 获取装备的分类号
					int[] equipment = GameMain.equipStore.getIdsOfType(itemIndex);

					// 匹配装备属性,与角色的attribute相对应的小分类
					int roleId = hero.getRoleId();
					int subType = hero.getSubtype();
					int[] filteredItems = new int[0];
					for (int i = 0; i < equipment.length; i++) {
						int group = EquipInfo.getGroupOf(equipment[i]);
						if (group == roleId
								|| group == subType || group == 5) {
							filteredItems = TextUtil.extendArray(
									filteredItems, 1);
							filteredItems[filteredItems.length - 1] = equipment[i];
						}
					}

					// 获取装备的个数信息
					equipment = GameMain.equipStore
							.getIdsOfType(itemIndex);
					int[] counts = GameMain.equipStore
							.getCountsOfType(itemIndex);
					int[] filteredCounts = new int[0];
					// The loop runs over counts and indexes equipment with the same i, so both
					// arrays must have the same length.
					for (int i = 0; i < counts.length; i++) {
						int group = EquipInfo
								.getGroupOf(equipment[i]);
						if (group == roleId
								|| group == subType
								|| group == 5) {
							int[] copy = new int[filteredCounts.length + 1];
							for (int j = 0; j < filteredCounts.length; j++) {
								copy[j] = filteredCounts[j];
							}
							filteredCounts = copy;
							filteredCounts[filteredCounts.length - 1] = counts[i];
						}
					}
					String[] countTexts = TextUtil
							.toStringArray(filteredCounts);

					// 设置需要显示的装备数组
					activeList = new MenuScreen();
					activeList
							.buildNamedList(filteredItems, countTexts);
					activeList.setListener(this);
					activeList.enableKeyRepeat();
					descriptionText.setTitle("卸下当前装备");
					detailMode = true;
				} else if (id == 99) {
					// itemIndex still holds the slot chosen when the list was opened.
					int itemId = heroes[heroIndex]
							.getEquippedIds()[itemIndex];
					// 卸下装备
					heroes[heroIndex]
							.unequipItem(itemId);

					// Back to the slot list with refreshed values and no help text.
					activeList = itemListPanel;
					activeList
							.setItemValues(heroes[heroIndex]);
					descriptionText.setTitle(null);
					detailMode = false;
				} else if (id >= 100) {
					// An item can be equipped only when the hero's level is at least the item's
					// level; otherwise a message popup opens and the list stays open.
					if (heroes[heroIndex]
							.getState() >= EquipInfo
							.getLevelOf(param)) {
						heroes[heroIndex]
								.equipItem(param);
						int[] equippedIds = heroes[heroIndex]
								.getEquippedIds();

						activeList = itemListPanel;
						activeList
								.setItemValues(heroes[heroIndex]);
						descriptionText.setTitle(EquipInfo.getDescription(equippedIds[itemIndex]));
						detailMode = false;
						break;
					}
					// Reached only when the level check fails, since the success path breaks.
					popup = new MenuScreen();
					popup.showMessage("你的等级不够");
					popup.setListener(this);
				} else {
					// id 30 closes the popup; other ids do nothing.
					if (id == 30) // 放弃
					{
						popup = null;
					}
				}
			}
			break;
		}
		case 3: {
			if (type == 2 || type == 3) {
				if (id >= 100 && id <= 200) {
					scrollList(type, id - 100);
					descriptionText.setTitle(StageScene.lookupDescription(param));
					break;
				}

				// Moving within the target popup, where id - 30 is the hero index, redraws the
				// frame highlight for the skill's target count starting at the focused hero.
				if (id >= 30 && id <= 40) {
					int healType = StageScene.lookupTargetCount(lastItemId);
					popup.applyFrameStyles(healType, id - 30);
					break;
				}
			} else if (type == 1) {
				if (id >= 100) {
					int healType = 0;
					// Field 4 of the skill's magic.db row decides whether it can be cast here:
					// only values whose hundreds part is 1, such as 150, open the target popup,
					// and others return without one. The field must parse as an int or parseInt
					// throws.
					if (Integer.parseInt(DbReader.lookupField(
							"/gamedb/magic.db", String
									.valueOf(param), 4)) / 100 == 1) {
						healType = StageScene
								.lookupTargetCount(param);
						popup = new MenuScreen();
						popup.buildSlots(heroes);
						popup.applyFrameStyles(healType,
								0);
						popup.setListener(this);
						// The chosen skill is remembered for the cast step that follows.
						lastItemId = param;
					} else {
						return;
					}
				} else if (id >= 30 && id < 40
						&& heroes[heroIndex].getMp() >= StageScene.lookupMpCost(lastItemId)) {
					heroes[heroIndex].addMp(-StageScene.lookupMpCost(lastItemId));
					int healType = StageScene.lookupTargetCount(lastItemId);
					if (healType == 1) {
						// Heals a share of max HP. For example, max HP 250 with lookupPower
						// 40 heals 250 * 40 / 100 = 100.
						int heal = (heroes[id - 30].getMaxHp() * StageScene.lookupPower(lastItemId)) / 100;
						heroes[id - 30].addHp(heal);
						break;
					} else if (healType == 2) {
						// Two-target heal: the chosen hero and the next one, wrapping to hero 0.
						// With three heroes and target 2, teammate is 0.
						int target = id - 30;
						int teammate = id - 30 + 1;

						// 超出队伍时回到第一个角色
						if (teammate >= heroes.length) {
							teammate = 0;
						}

						int healAmount = (heroes[target].getMaxHp() * StageScene.lookupPower(lastItemId)) / 100;
						heroes[target]
								.addHp(healAmount);

						// With one hero the teammate wraps to the target itself, so this check
						// keeps that hero from being healed twice.
						if (heroes.length > 1) {
							healAmount = (heroes[teammate].getMaxHp() * StageScene.lookupPower(lastItemId)) / 100;
							heroes[teammate]
									.addHp(healAmount);
						}
						break;
					}

					else {
						for (int i = 0; i < heroes.length; i++) {
							int healAmount = (heroes[i].getMaxHp() * StageScene.lookupPower(lastItemId)) / 100;
							heroes[i]
									.addHp(healAmount);
						}
						break;
					}
				}
			} else if (type == 4 || type == 5) {
				// Switching hero rebuilds the skill list and help text for that hero; no same-hero
				// check is made here.
				if (id == 0 || id == 1 || id == 2) {
					for (int i = 0; i < heroes.length; i++) {
						mainList.getChild(i).disable();
					}
					mainList.getCurrent().enable();
					itemSlots.setRows(heroes[id].getStatusStrings());
					int[] skillIds = heroes[id].getSkillSet().getKeys();

					activeList = null;
					descriptionText.setTitle("");
					if (skillIds.length > 0) {
						activeList = new MenuScreen();
						activeList.buildIconList(skillIds);
						activeList.setListener(this);
						activeList.enableKeyRepeat();
						String description = StageScene
								.lookupDescription(skillIds[0]);
						descriptionText.setTitle(description);
					}
					heroIndex = id;
					break;
				}
			}

			break;
		}

		case 4: {
			if (type == 2 || type == 3) {
				if (id >= 100) {
					scrollList(type, id - 100);
					// The help text source depends on the tab held in heroIndex: 0 items, 1
					// equipment, 2 task items.
					if (heroIndex == 0) {
						descriptionText.setTitle(PhysicRecord.getPhysicDesc(param));
					} else if (heroIndex == 1) {
						descriptionText.setTitle(EquipInfo.getDescription(param));
					} else if (heroIndex == 2) {
						descriptionText.setTitle(PhysicRecord.getTaskDesc(param));
					}
					break;
				}
			} else if (type == 1) {
				// Items can only be used from tab 0.
				if (heroIndex == 0) {
					if (id >= 100) {
						int targetType = PhysicRecord.getPhysicType(param);
						popup = new MenuScreen();
						popup.buildSlots(heroes);
						// Type 9 items are used on every hero, so the popup gets frame style 3;
						// other types use style 1 on one hero.
						if (targetType != 9) {
							popup.applyFrameStyles(1, 0);
						} else {
							popup.applyFrameStyles(3, 0);
						}
						popup.setListener(this);
						lastItemId = param;
						itemIndex = id - 400;
						break;
					}
					if (id >= 30 && id < 40) {
						// An item is refused when it would do nothing: type 0 needs HP below max,
						// 2 needs MP below max, 4 is refused only when both are full, and 9 only
						// when every hero has full HP. Other types are never refused.
						boolean full = false;
						int targetType = PhysicRecord.getPhysicType(lastItemId);
						switch (targetType) {
						case 0:
							if (heroes[id - 30].getHp() >= heroes[id - 30].getMaxHp()) {
								full = true;
							}
							break;
						case 2:
							if (heroes[id - 30].getMp() >= heroes[id - 30].getMaxMp()) {
								full = true;
							}
							break;
						case 4:
							if (heroes[id - 30].getHp() >= heroes[id - 30].getMaxHp()
									&& heroes[id - 30].getMp() >= heroes[id - 30].getMaxMp()) {
								full = true;
							}
							break;
						case 9:
							full = true;
							for (int i = 0; i < heroes.length; i++) {
								if (heroes[i].getHp() < heroes[i].getMaxHp()) {
									full = false;
								}
							}
							break;
						default:
							break;
						}
						if (!full) {
							if (targetType == 9) {
								for (int i = 0; i < heroes.length; i++) {
									heroes[i].useItem(lastItemId);
								}
							} else {
								heroes[id - 30].useItem(lastItemId);
							}
							// One unit is taken from the sorted store and counts are re-read;
							// while the item remains, the list keeps its rows and scroll window
							// and only its count texts change.
							GameMain.itemStore.subtractSorted(lastItemId, 1);
							int[] itemIds = GameMain.itemStore.getSortedKeys();
							String[] countTexts = TextUtil.toStringArray(GameMain.itemStore.getSortedCounts());
							if (itemIds.length > 0) {
								activeList.setItemTexts(countTexts);
							}
							// 物品用完后重建列表
							if (GameMain.itemStore.getSortedCount(lastItemId) <= 0) {
								if (popup != null) {
									popup.releaseItems();
									popup = null;
								}
								activeList = null;
								descriptionText.setTitle("");
								if (itemIds.length > 0) {
									activeList = new MenuScreen();
									activeList.buildTypedList(0, itemIds, countTexts, 7);
									activeList.setListener(this);
									activeList.enableKeyRepeat();
									descriptionText.setTitle(PhysicRecord.getPhysicDesc(GameMain.itemStore.getSortedKeys()[0]));
								}
							}
							break;
						}
						// Reached only when full is true.
						overlayPopup = new MenuScreen();
						overlayPopup.showMessage("人物此状态已满");
						overlayPopup.setListener(this);
					}
				}
			} else if (type == 4 || type == 5) {
				// Tab 0 lists the sorted item store as list type 0.
				if (id == 0) {
					int[] itemIds = GameMain.itemStore
							.getSortedKeys();
					String[] countTexts = TextUtil
							.toStringArray(GameMain.itemStore
									.getSortedCounts());

					activeList = null;
					descriptionText.setTitle("");
					if (itemIds.length > 0) {
						activeList = new MenuScreen();
						activeList
								.buildTypedList(0, itemIds, countTexts, 7);
						activeList.setListener(this);
						activeList.enableKeyRepeat();
						descriptionText.setTitle(PhysicRecord.getPhysicDesc(itemIds[0]));
					}
					heroIndex = id;
					break;
				}
				// Tab 1 lists all equipment as list type 1; heroIndex records the tab so focus
				// moves pick the right help text.
				if (id == 1) {
					int[] equipment = GameMain.equipStore
							.getIds();
					String[] countTexts = TextUtil
							.toStringArray(GameMain.equipStore
									.getCounts());

					activeList = null;
					descriptionText.setTitle("");
					if (equipment.length > 0) {
						activeList = new MenuScreen();
						activeList.buildTypedList(1, equipment,
								countTexts, 7);
						activeList.setListener(this);
						activeList.enableKeyRepeat();
						descriptionText.setTitle(EquipInfo.getDescription(equipment[0]));
					}
					heroIndex = id;
					break;
				}
				if (id == 2) {
					// Tab 2 reads the item store's unsorted keys and counts and shows task
					// descriptions.
					int[] items = GameMain.itemStore.getKeys();
					String[] countTexts = TextUtil
							.toStringArray(GameMain.itemStore.getCounts());

					activeList = null;
					descriptionText.setTitle("");
					if (items.length > 0) {
						activeList = new MenuScreen();
						activeList.buildTypedList(2, items,
								countTexts, 7);
						activeList.setListener(this);
						activeList.enableKeyRepeat();
						descriptionText.setTitle(PhysicRecord.getTaskDesc(items[0]));
					}
					heroIndex = id;
					break;
				}

			}

			break;
		}
		case 5: {
			if (type == 1) {
				if (id >= 100) {
					// heroIndex is reused to hold the task's param; detailTab is not reset, so the
					// page last viewed is shown.
					heroIndex = param;
					detailMode = true;
					selectedTask = GameMain.taskManager.findTask(param);
				} else if (id == 99) {
					// Row 99 always opens task 0. A task with no need count gets only a message
					// popup; otherwise it opens the detail view like the other rows.
					selectedTask = GameMain.taskManager.findTask(0);
					if (selectedTask.getNeedCount() == 0) {
						popup = new MenuScreen();
						popup.showMessage(selectedTask.getDescription());
						popup.setListener(this);
						return;
					}
					heroIndex = param;
					detailMode = true;
				}
			}

			if ((type == 2 || type == 3)) {
				if (id >= 100) {
					scrollList(type, id - 100);
				}
			}
			break;
		}

		case 6: {
			// Focus moves in the save list keep itemIndex on the focused slot, row id minus 10.
			if (type == 2 || type == 3) {
				if (id >= 10 && id < 20) {
					itemIndex = id - 10;
					break;
				}
			} else if (type == 1) {
				// Any activation hides the slider first; only id 20 turns it back on.
				sliderVisible = false;
				if (id >= 10 && id < 20) {
					popup = new MenuScreen();
					if (heroIndex == 0) {
						itemIndex = id - 10;
						// Slot 2 is the autosave and shows a message instead of the save prompt.
						// Other slots get a two-option popup, 50 to cancel and 51 to save.
						if (itemIndex == 2) {
							popup.showMessage("此为自动存档");
						} else {
							final int L_ITEM_WIDTH = 25;
							Image icon = GameMain.menuLabels;
							final int ITEM_LEFT = GameCanvas.getScreenWidth() / 2 - 12;
							ButtonPainter bgPainter = new ButtonPainter();
							bgPainter.setGradient(new int[]{0xff90f8e8,
									0xff082038}, 0xff3194c8);
							popup.setView(bgPainter, ITEM_LEFT - 19, 145, 64,
									54, 1);

							Animator animator = new Animator();
							animator.setFill(0xff184870, 17, 3, 61, 20);

							ImageWidget option1 = new ImageWidget();
							option1.setImage(icon, 0, 5, L_ITEM_WIDTH,
									13);
							option1.setId(50);
							option1.setAnimator(animator);
							option1.setPosition(ITEM_LEFT, 155);
							popup.addChild(option1);

							ImageWidget option2 = new ImageWidget();
							option2.setImage(icon, 0, 3, L_ITEM_WIDTH,
									13);
							option2.setId(51);
							option2.setPosition(ITEM_LEFT, 175);
							option2.setAnimator(animator);
							popup.addChild(option2);

							option1.setNeighbors(option2, option2, null,
									null);
							option2.setNeighbors(option1, option1, null,
									null);

							popup.setCurrent(option1);
						}
					} else if (heroIndex == 1) {
						// 存档/读档子菜单
						itemIndex = id - 10;
						// A slot whose row text is empty has no save; otherwise confirmation
						// buttons appear.
						if (!activeList.getChild(itemIndex).getText()
								.equals("")) {
							popup.buildConfirmButtons();
						} else {
							popup.showMessage("没有存档");
						}
					}
					popup.setListener(this);
					return;
				} else if (id == 20) {
					// 音量调节
					popup = new MenuScreen();
					ButtonPainter bgPainter = new ButtonPainter();
					bgPainter.setGradient(new int[]{0xff90f8e8,
							0xff082038}, 0xff3194c8);
					popup.setView(bgPainter, 62, 127, 118,
							37, 1);
					{
						ImageWidget item = new ImageWidget();
						item.setId(80);
						popup.addChild(item);
						popup.setCurrent(item);
					}
					popup.setListener(this);
					sliderVisible = true;
					break;
				} else if (id == 21) {
					// Quit confirmation: option 70 goes back, 71 leaves the game.
					popup = new MenuScreen();
					{
						final int L_ITEM_WIDTH = 25;
						Image icon = GameMain.menuLabels;
						final int ITEM_LEFT = GameCanvas.getScreenWidth() / 2 - 12;
						ButtonPainter bgPainter = new ButtonPainter();
						bgPainter.setGradient(new int[]{0xff90f8e8,
								0xff082038}, 0xff3194c8);
						popup.setView(bgPainter, ITEM_LEFT - 19, 170, 64,
								54, 1);

						Animator animator = new Animator();
						animator.setFill(0xff184870, 17, 3, 61, 20);

						ImageWidget option1 = new ImageWidget();
						option1.setImage(icon, 0, 5, L_ITEM_WIDTH,
								13);
						option1.setId(70);
						option1.setPosition(ITEM_LEFT, 180);
						option1.setAnimator(animator);
						popup.addChild(option1);

						ImageWidget option2 = new ImageWidget();
						option2.setImage(icon, 0, 15, L_ITEM_WIDTH,
								13);
						option2.setId(71);
						option2.setPosition(ITEM_LEFT, 200);
						option2.setAnimator(animator);
						popup.addChild(option2);

						option1.setNeighbors(option2, option2, null,
								null);
						option2.setNeighbors(option1, option1, null,
								null);

						popup.setCurrent(option1);
					}
					popup.setListener(this);
					break;
				} else if (id == 22) {
					// Battle option popup: options 90 and 91 set BattleManager.phase to 3 or 2.
					popup = new MenuScreen();
					final int L_ITEM_WIDTH = 25;
					Image icon = GameMain.menuLabels;
					final int ITEM_LEFT = GameCanvas.getScreenWidth() / 2 - 12;
					ButtonPainter bgPainter = new ButtonPainter();
					bgPainter.setGradient(new int[]{0xff90f8e8,
							0xff082038}, 0xff3194c8);
					popup.setView(bgPainter, ITEM_LEFT - 19, 150, 64,
							54, 1);

					Animator animator = new Animator();
					animator.setFill(0xff184870, 17, 3, 61, 20);

					ImageWidget option1 = new ImageWidget();
					option1.setImage(icon, 0, 16, L_ITEM_WIDTH,
							13);
					option1.setId(90);
					option1.setPosition(ITEM_LEFT, 160);
					option1.setAnimator(animator);
					popup.addChild(option1);

					ImageWidget option2 = new ImageWidget();
					option2.setImage(icon, 0, 17, L_ITEM_WIDTH,
							13);
					option2.setId(91);
					option2.setPosition(ITEM_LEFT, 180);
					option2.setAnimator(animator);
					popup.addChild(option2);

					option1.setNeighbors(option2, option2, null,
							null);
					option2.setNeighbors(option1, option1, null,
							null);

					popup.setCurrent(option1);

					popup.setListener(this);
					break;
				} else if (id == 30) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					break;
				}
				// 取消存档
				else if (id == 50) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					break;
				}// 存档
				else if (id == 51) {
					// Saves player data to the slot, refreshes the rows so the slot shows as used,
					// then stores the map scene's state under the slot index as a string, such as
					// "0".
					GameMain.playerStore.saveSlot(itemIndex);
					activeList.updateRows(GameMain.playerStore);
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					GameMain.getInstance()
							.getMapScene()
							.saveState(String
									.valueOf(itemIndex));
					break;
				}// 取消读档
				else if (id == 60) {
					popup = null;
					break;
				}// 读档
				else if (id == 61) {
					// Player data is loaded before the map scene state of the same slot, and the
					// map name is taken from the slot before leaving for the map and releasing the
					// menu.
					GameCanvas.resetKeyState();
					GameMain.clearScript(null);
					GameMain.playerStore.loadSlot(itemIndex);
					GameMain.getInstance()
							.getMapScene()
							.loadState(String
									.valueOf(itemIndex));
					GameMain.mapName = GameMain.playerStore
							.getSlotName(itemIndex);

					GameMain.exitToMap();
					release();
				}// 关闭音量调节
				else if (id == 80) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					sliderVisible = false;
				}// 后退
				else if (id == 70) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					break;
				}
				// 离开游戏
				else if (id == 71) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					GameMain.clearScript(null);
					// Quitting leaves for the title through exitToTitle before the menu drops its
					// resources.
					GameMain.getInstance().exitToTitle();
					release();
				} else if (id == 90) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					BattleManager.phase = 3;
					break;
				} else if (id == 91) {
					if (popup != null) {
						popup.releaseItems();
						popup = null;
					}
					BattleManager.phase = 2;
					break;
				}
			} else if (type == 4 || type == 5) {
				// With closeOnBack set, the top bar cannot switch tabs here.
				if (!closeOnBack) {
					if (id == 0 || id == 1) {
						// Tabs 0 and 1 share saveListPanel; the rows are refreshed, focus returns
						// to the first slot, and heroIndex tells drawSettings and onAction whether
						// saving (0) or loading (1) is active.
						activeList = saveListPanel;
						activeList.updateRows(GameMain.playerStore);
						activeList.selectAt(0);
						heroIndex = id;
						itemIndex = 0;
						break;
					}
					if (id == 2) {
						// The system tab holds volume (id 20), battle (22) and quit (21).
						// Selecting battle or quit opens popups whose options carry ids 90/91
						// and 70/71.
						activeList = new MenuScreen();
						WidgetPanel menu = activeList;
						ButtonPainter bgPainter = new ButtonPainter();
						bgPainter.setColors(0xff2277a7, 0xff2277a7, 0xff2277a7);
						final int ITEM_LEFT = GameCanvas.getScreenWidth() / 2 - 12;
						Animator animator = new Animator();
						animator.setPainter(bgPainter, ITEM_LEFT - 22, 4, 196, 23);

						ImageWidget volumeItem = new ImageWidget();
						volumeItem.setImage(GameMain.menuLabels, 0, 14, 25, 13);
						volumeItem.setId(20);
						volumeItem.setPosition(ITEM_LEFT, 130);
						volumeItem.setAnimator(animator);
						menu.addChild(volumeItem);

						final int WIDE_ITEM_LEFT = GameCanvas.getScreenWidth() / 2 - 24;
						Animator wideAnimator = new Animator();
						wideAnimator.setPainter(bgPainter, WIDE_ITEM_LEFT - 22, 4, 196, 23);

						ImageWidget battleItem = new ImageWidget();
						battleItem.setImage(GameMain.longLabels, 0, 8, 49, 13);
						battleItem.setId(22);
						battleItem.setPosition(WIDE_ITEM_LEFT, 160);
						battleItem.setAnimator(wideAnimator);
						menu.addChild(battleItem);

						ImageWidget quitItem = new ImageWidget();
						quitItem.setImage(GameMain.longLabels, 0, 6, 49, 13);
						quitItem.setId(21);
						quitItem.setPosition(WIDE_ITEM_LEFT, 190);
						quitItem.setAnimator(wideAnimator);
						menu.addChild(quitItem);

						volumeItem.setNeighbors(quitItem, battleItem, null, null);
						battleItem.setNeighbors(volumeItem, quitItem, null, null);
						quitItem.setNeighbors(battleItem, volumeItem, null, null);
						menu.setCurrent(volumeItem);
						activeList.setListener(this);
						heroIndex = id;
						itemIndex = 0;
						break;
					}
				}
			}
			break;
		}
		}
	}

	/**
	 * Keeps a scrolling window over activeList by enabling only the rows inside it; visibleCount is
	 * the window size, and type 3 moves forward, type 2 backward. The arrows in paint read the
	 * enabled flag of the first and last rows, so that flag must always match what is on screen.
	 */
	private void scrollList(int type, int itemKey) {
		// Callers pass id - 100, so row widgets must carry ids of 100 plus their position.
		int length = activeList.childCount();
		int offset = activeList.visibleCount;
		if (type == 3) {
			// A forward move onto row 0 means focus wrapped from the bottom: every row is laid out
			// again from baseY and only the first visibleCount stay enabled. With 10 rows and 7
			// visible, rows 0 to 6 show and 7 to 9 are disabled.
			if (itemKey == 0) {
				// 选中第一项时
				if (offset >= length) {
					offset = length;
				}

				for (int i = 0; i < length; i++) {
					ImageWidget item = activeList
							.getChild(i);
					item.setPosition(item.getX(),
							activeList.baseY + activeList.rowHeight
									* i);
					item.setOffset(
							item.getOffsetX(),
							activeList.hintBaseY
									+ activeList.rowHeight * i);
					item.enable();
					if (i >= offset) {
						item.disable();
					}
				}

			} else {
				ImageWidget item = activeList
						.getChild(itemKey);
				// A disabled row means focus stepped just below the window: the row takes the
				// place of the one above, the top row of the window is disabled, and the rows
				// between move up one rowHeight. With 7 visible, moving to row 7 disables row 0
				// and row 7 lands where row 6 was.
				if (!item.isEnabled()) {
					item.enable();
					ImageWidget prevItem = activeList
							.getChild(itemKey - 1);
					item.setPosition(prevItem.getX(), prevItem.getY());
					item.setOffset(prevItem.getOffsetX(), prevItem
							.getOffsetY());

					activeList.getChild(itemKey - offset)
							.disable();
					for (int i = itemKey - offset; i < itemKey; i++) {
						ImageWidget row = activeList
								.getChild(i);
						row.setPosition(row.getX(), row.getY()
								- activeList.rowHeight);
						row.setOffset(row.getOffsetX(), row
								.getOffsetY()
								- activeList.rowHeight);
					}
				}
			}
		} else if (type == 2) {
			// A backward move onto the last row means focus wrapped from the top, so rows are laid
			// out to show the last visibleCount. With 10 rows and 7 visible, offset is 3, rows 0
			// to 2 are disabled and row 9 sits at baseY plus six rowHeights; with fewer rows than
			// the window, offset is 0 and all show.
			if (itemKey == length - 1) {
				offset = (length - offset);
				if (offset <= 0) {
					offset = 0;
				}

				for (int i = 0; i < length; i++) {
					ImageWidget item = activeList
							.getChild(i);
					item.setPosition(item.getX(),
							activeList.baseY + activeList.rowHeight
									* (i - offset));
					item
							.setOffset(item.getOffsetX(),
									activeList.hintBaseY
											+ activeList.rowHeight
											* (i - offset));
					item.enable();
					if (i < offset) {
						item.disable();
					}
				}

			} else {
				ImageWidget item = activeList
						.getChild(itemKey);
				// Focus stepped just above the window: the row takes the place of the one below,
				// the bottom row of the window is disabled, and the rows between move down one
				// rowHeight. With rows 3 to 9 visible, moving to row 2 disables row 9.
				if (!item.isEnabled()) {
					item.enable();
					activeList.getChild(itemKey + offset).disable();
					ImageWidget nextItem = activeList
							.getChild(itemKey + 1);
					item.setPosition(nextItem.getX(), nextItem.getY());
					item.setOffset(nextItem.getOffsetX(), nextItem
							.getOffsetY());

					for (int i = itemKey + 1; i < itemKey + offset; i++) {
						ImageWidget row = activeList
								.getChild(i);
						row.setPosition(row.getX(), row.getY()
								+ activeList.rowHeight);
						row.setOffset(row.getOffsetX(), row
								.getOffsetY()
								+ activeList.rowHeight);
					}
				}
			}
		}
	}

	/**
	 * 打开系统设置面板(存档、读档、音量调节)。
	 */
	public final void openSettings() {

		{
			// Enters settings on the save tab. soundIcon, soundBar and heroSprite are loaded here
			// because drawSettings uses them without null checks.
			heroIndex = 0;
			itemIndex = 0;
			// The three settings tabs carry ids 0 to 2, matched by onAction case 6 as type 4 or 5.
			mainList = new MenuScreen();
			{
				WidgetPanel menu = mainList;
				final int L_MENU_RIGTH = 65;
				final int L_ITEM_HEIGHT = 29;
				final int L_ITEM_WIDTH = 25;
				final int L_ITEM_SPACING = 70;
				final int L_ITEM_TOP = 28;
				final int L_ITEM_LEFT = 38;

				Image icon = GameMain.menuLabels;
				Animator animator = new Animator();
				animator.setPainter(GameMain.menuWindow,
						20, 8, L_MENU_RIGTH, L_ITEM_HEIGHT);

				ImageWidget first = new ImageWidget();
				first.setImage(icon, 0, 3, L_ITEM_WIDTH, 13);
				first.setId(0);
				first.setPosition(L_ITEM_LEFT, L_ITEM_TOP);
				first.setAnimator(animator);
				menu.addChild(first);

				ImageWidget second = new ImageWidget();
				second.setImage(icon, 0, 4, L_ITEM_WIDTH, 13);
				second.setId(1);
				second.setPosition(L_ITEM_LEFT + L_ITEM_SPACING, L_ITEM_TOP);
				second.setAnimator(animator);
				menu.addChild(second);

				ImageWidget third = new ImageWidget();
				third.setImage(icon, 0, 6, L_ITEM_WIDTH, 13);
				third.setId(2);
				third.setPosition(L_ITEM_LEFT + L_ITEM_SPACING * 2, L_ITEM_TOP);
				third.setAnimator(animator);
				menu.addChild(third);

				first.setNeighbors(null, null, third, second);
				second.setNeighbors(null, null, first, third);
				third.setNeighbors(null, null, second, first);

				menu.setCurrent(first);
			}
			mainList.setListener(this);
			// saveListPanel from the constructor is reused with its rows refreshed from
			// playerStore.
			activeList = saveListPanel;
			activeList.updateRows(GameMain.playerStore);
			activeList.selectAt(0);
			soundIcon = Image
					.load("/menu/sound.png");
			soundBar = Image
					.load("/menu/soundBar.png");
			heroSprite = new Sprite(
					"/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null,
					null);
			state = 6;
		}
	}

	/**
	 * Moves the hero ring focus and heroIndex without rebuilding the screen's rows; mainList must
	 * already hold a ring with that index.
	 */
	public final void selectHero(int heroIndex) {
		mainList.selectAt(heroIndex);
		this.heroIndex = heroIndex;
	}

	/**
	 * Entry point to the task list; with closeOnBack set by the caller, back leaves the menu
	 * instead of returning to the launcher. detailTab starts on the requirement page.
	 */
	public final void openTasks() {
		activeList = new MenuScreen();
		activeList.buildListMenu(GameMain.taskManager);
		activeList.enableKeyRepeat();
		activeList.setListener(this);
		detailMode = false;
		detailTab = 0;
		state = 5;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Drops per-opening panels, cached images and sprites, and resets the launcher offset to 0 so
	 * the next opening slides in from off screen. slideBar, heroInfo, itemListPanel and
	 * saveListPanel are kept for reuse.
	 */
	private void release() {
		if (mainList != null) {
			mainList.releaseItems();
			mainList = null;
		}
		activeList = null;
		if (popup != null) {
			popup.releaseItems();
			popup = null;
		}
		listBackground.release();
		detailBackground.release();
		heroSlots = null;
		itemSlots = null;
		Sprite.clearCache();
		slideBar.setOffsetX(0);
		soundIcon = null;
		soundBar = null;
		frameImage = null;
		portraitOne = null;
		portraitTwo = null;
		portraitThree = null;
		headerImage = null;
		heroSprite = null;
		npcSpriteOne = null;
		npcSpriteTwo = null;
	}
}
