/*
 * Drives a script-controlled front menu whose integer state selects what update reads from the
 * keys and what paint draws: 1 is the animated title with an option cursor, 3 the save-slot list,
 * 4 scrolling about text, 5 and 6 two confirmation screens. Script functions run through dispatch,
 * and the script calls back into onCommand to set sprites, colours, text and the state itself, or
 * to read the cursor and selection. Slot-list actions arrive through onAction from the menu
 * widgets. Title sprites are built lazily in paint from stored names, so reset can drop them and
 * paint rebuilds them.
 */
package game2;

import KGame.Graphics;
import KGame.GameCanvas;
import KGame.Image;
import KGame.KApp;
import KGame.Sprite;
import app.menu.InfoPanel;
import focus.NavNode;
import game.state.GameState;
import script.Animator;
import script.CommandHandler;
import ui.CommandListener;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;

public final class MenuScreen implements CommandListener, CommandHandler {
	private String aboutText;
	private int bgBlue;
	private String bgSpxName;
	private String bgSpxPath;
	private int bgX;
	private int bgY;
	private int bgGreen;
	private int bgRed;
	private int textBlue;
	private int textGreen;
	private int textRed;
	private Image aboutImage;
	private Animator channel;
	/**
	 * Option cursor, an action index of optionSprite; the script reads it through getOptionAction.
	 */
	private int cursor;
	private String url;
	/**
	 * Set to 100 when key 131136 is pressed on the title screen, just before "main" runs; the
	 * script reads it with getSelect.
	 */
	private int selected;
	/**
	 * Screen mode; values 1 to 7 have cases in update and paint, and any other value, such as 10
	 * from clearMenu, makes both do nothing.
	 */
	private int state;
	private InfoPanel textPanel;
	private int optionX;
	private int optionY;
	/**
	 * Mode 0 pairs keys 32800 and 65664 with half-split cursor movement; mode 1 pairs keys 8200
	 * and 16896 with plain wrapping.
	 */
	private int optionMode;
	private String optionName;
	private String optionPath;
	private int lineHeight;
	private GameMain owner;
	/**
	 * Only created by initSystemMenu, which also enters state 3, so state 3 painting has it;
	 * leaving state 3 through key 524288 drops it.
	 */
	private Sprite slotSprite;
	private app.menu.MenuScreen menu;
	/**
	 * When non-null it takes the keys and is painted over the slot list.
	 */
	private app.menu.MenuScreen subMenu;
	private int focusIndex;
	/**
	 * Zero or negative vertical shift of the about text, changed in lineHeight steps; 0 shows the
	 * top.
	 */
	private int scrollOffset;
	private int wrapWidth;
	private Sprite bgSprite;
	private Sprite optionSprite;
	private String moreMenuText;
	private int textAreaHeight;

	public MenuScreen(GameMain owner, String scriptUrl) {
		// Width at which about text wraps, leaving 20 pixels of margin.
		this.wrapWidth = GameCanvas.getScreenWidth() - 20;
		// Defaults before any setAboutShow: black background, white text.
		this.bgRed = this.bgGreen = this.bgBlue = 0;
		this.textRed = this.textGreen = this.textBlue = 255;
		this.owner = owner;
		this.url = scriptUrl;
		this.menu = new app.menu.MenuScreen();
		this.menu.addRows(GameMain.playerStore, 54);
		this.menu.setListener(this);
		// The script may call onCommand during this call, so the fields above are set before it
		// runs.
		this.dispatch("init");
	}

	public final void enterMenu() {
		this.dispatch("setMenu");
		this.cursor = 0;
		// Putting the option sprite on its last frame keeps paint from advancing it, since paint
		// steps it only until that frame.
		if (this.optionSprite != null) {
			this.optionSprite.setFrame(this.optionSprite.getFrameCount() - 1);
		}
	}

	/**
	 * Switches to state 6, whose keys either pause and stop the owner or return to the title and
	 * release the panel.
	 */
	public final void showText(String text) {
		this.state = 6;
		this.textPanel = new InfoPanel();
		this.textPanel.addItem(text, 25, 35, 126);
	}

	private void dispatch(String function) {
		// A new script channel is opened on every call, replacing the previous one, and the named
		// function is then called on it.
		this.channel = GameMain.openScript(this.url, this);
		this.channel.call(function, false);
	}

	public final void update() {
		switch (this.state) {
			case 1: {
				if (this.optionSprite != null) {
					if (this.optionMode == 0) {
						// In mode 0 each key walks one half of the actions; with 12 actions this
						// key steps 11 down to 6, then 5 gets 6 added and becomes 11, and 0 going
						// to -1 also wraps to 11.
						if (GameCanvas.isKeyPressed(32800)) {
							this.cursor--;
							if (this.cursor < 0) {
								this.cursor = this.optionSprite.getActionCount() - 1;
							} else if (this.cursor < this.optionSprite.getActionCount() / 2) {
								this.cursor += 6;
							}

							this.optionSprite.setAction(this.cursor);
						} else if (GameCanvas.isKeyPressed(65664)) {
							System.out.println("     " + this.cursor);
							this.cursor++;
							if (this.cursor > this.optionSprite.getActionCount() - 1) {
								this.cursor = 0;
							} else if (this.cursor >= this.optionSprite.getActionCount() / 2) {
								this.cursor -= 6;
							}

							this.optionSprite.setAction(this.cursor);
						}
					} else if (this.optionMode == 1) {
						if (GameCanvas.isKeyPressed(8200)) {
							this.cursor--;
							if (this.cursor < 0) {
								this.cursor = this.optionSprite.getActionCount() - 1;
							}

							this.optionSprite.setAction(this.cursor);
						} else if (GameCanvas.isKeyPressed(16896)) {
							this.cursor++;
							if (this.cursor > this.optionSprite.getActionCount() - 1) {
								this.cursor = 0;
							}

							this.optionSprite.setAction(this.cursor);
						}
					}
				}

				// The selection code is stored before main runs so the script can read it back
				// with getSelect.
				if (GameCanvas.isKeyPressed(131136)) {
					this.selected = 100;
					this.dispatch("main");
				}

				return;
			}
			case 2:
				return;
			case 3: {
				// An open sub-menu captures all keys, so key 524288 leaves state 3 only while no
				// sub-menu is shown.
				if (this.subMenu != null) {
					this.subMenu.handleKeys();
				} else {
					this.menu.handleKeys();
					if (GameCanvas.isKeyPressed(524288)) {
						this.state = 1;
						this.slotSprite = null;
					}
				}

				return;
			}
			case 4: {
				if (GameCanvas.isKeyPressed(524288)) {
					this.state = 1;
				}

				// atBottom comes from the last paint, so scrolling down works only while more text
				// lies below the visible area; scrolling up stops at offset 0.
				if (this.atBottom && GameCanvas.isKeyPressed(16896)) {
					this.scrollOffset -= this.lineHeight;
				}

				if (this.scrollOffset < 0 && GameCanvas.isKeyPressed(8200)) {
					this.scrollOffset += this.lineHeight;
				}

				return;
			}
			case 5: {
				// Key 262144 pauses then stops the owner; key 524288 returns to the title state.
				if (GameCanvas.isKeyPressed(262144)) {
					this.owner.onPause();
					this.owner.onStop();
				}

				if (GameCanvas.isKeyPressed(524288)) {
					this.state = 1;
				}

				return;
			}
			case 6: {
				if (GameCanvas.isKeyPressed(262144)) {
					this.owner.onPause();
					this.owner.onStop();
				}

				if (GameCanvas.isKeyPressed(524288)) {
					this.textPanel = null;
					this.state = 1;
				}
				return;
			}
			case 7:
				return;
		}

	}

	public final void paint(Graphics g) {
		switch (this.state) {
			case 1: {
				// Background and option sprites are rebuilt here from the stored names after reset
				// nulls them.
				if (this.bgSprite == null) {
					this.bgSprite = new Sprite(this.bgSpxName, this.bgSpxPath, null, null);
				}

				this.bgSprite.nextFrame();
				this.bgSprite.draw(g, this.bgX, this.bgY);
				if (this.optionSprite == null) {
					this.optionSprite = new Sprite(this.optionName, this.optionPath, null, null);
					// A newly built sprite starts on its last frame, so the check below leaves it
					// still.
					this.optionSprite.setFrame(this.optionSprite.getFrameCount() - 1);
				}

				// the option sprite stops on its last frame
				if (this.optionSprite.getFrame() + 1 != this.optionSprite.getFrameCount()) {
					this.optionSprite.nextFrame();
				}

				this.optionSprite.draw(g, this.optionX, this.optionY);
				return;
			}
			case 2:
				return;
			case 3: {
				int width = GameCanvas.getScreenWidth();
				int height = GameCanvas.getScreenHeight();
				GameMain.menuBoxOutline.paint(g, 0, 0, width, height);
				g.drawImage(GameMain.leftSoftIcon, 13, height - 13, 36);
				g.drawImage(GameMain.rightSoftIcon, width - 13, height - 13, 40);

				// Three fixed slot boxes 82 pixels apart starting at y 36; the focused row uses
				// style 2.
				for (int row = 0; row < 3; ++row) {
					int style = 1;
					if (this.focusIndex == row) {
						style = 2;
					}

					GameMain.shopWindowBg.paint(g, 20, 36 + row * 82, 200, 75, style);
					// Rows with blank text get only the box; filled rows also get the slot sprite
					// and a label whose colour changes when the row is the menu's current child.
					if (!this.menu.getChild(row).getText().trim().equals("")) {
						this.slotSprite.draw(g, 50, this.menu.getChild(row).getY() + 20);
						g.setColor(-11160347);
						if (this.menu.getCurrent().equals(this.menu.getChild(row))) {
							g.setColor(-461387);
						}

						g.drawString("关心", 40, this.menu.getChild(row).getY() + 25, 0);
					}
				}
				this.menu.paint(g);
				if (this.subMenu != null) {
					this.subMenu.paint(g);
				}
				return;
			}
			case 4: {
				if (this.aboutImage != null) {
					g.drawImage(this.aboutImage, 0, 0, 0);
				} else {
					g.setColor(this.bgRed, this.bgGreen, this.bgBlue);
					g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				}

				g.setColor(this.textRed, this.textGreen, this.textBlue);
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				// lineHeight and, below, atBottom are stored here for update to use when
				// scrolling.
				this.lineHeight = font.getHeight() + 2;
				int length = this.aboutText.length();
				int lineWidth = 0;
				int lineStart = 0;
				int lineOffset = 0;
				int baseY = 50 + this.scrollOffset;
				this.textAreaHeight = 220;
				// Lines that fit in the 220-pixel area; with lineHeight 14, 220 / 14 gives 15.
				int visibleLines = this.textAreaHeight / this.lineHeight;

				// Text outside y 50 to 270 is clipped, so scrolled lines are hidden above and
				// below the area.
				g.setClip(0, 0 + 50, GameCanvas.getScreenWidth(), this.textAreaHeight);

				for (int index = 0; index < length; ++index) {
					// "/n" in the text starts a new line
					if (index < length - 1 && this.aboutText.substring(index, index + 2).equals("/n")) {
						g.drawSubstring(this.aboutText, lineStart, index - lineStart, 10, baseY + lineOffset, 0);
						// The loop steps past the marker's second character, so neither is drawn.
						index++;
						lineStart = index + 1;
						lineOffset += this.lineHeight;
						lineWidth = 0;
						continue;
					}

					lineWidth += font.stringWidth(this.aboutText.substring(index, index + 1));
					// The character that reaches wrapWidth is not drawn on this line; it starts
					// the next one and its width seeds lineWidth.
					if (lineWidth >= this.wrapWidth) {
						g.drawSubstring(this.aboutText, lineStart, index - lineStart, 10, baseY + lineOffset, 0);
						lineStart = index;
						lineOffset += this.lineHeight;
						lineWidth = font.stringWidth(this.aboutText.substring(index, index + 1));
					}

					// The final character flushes the remaining line; text ending in a "/n" marker
					// has nothing left, as the marker branch skips this check.
					if (index == length - 1) {
						g.drawSubstring(this.aboutText, lineStart, index - lineStart + 1, 10, baseY + lineOffset, 0);
					}
				}

				g.resetClip();
				if (this.scrollOffset < 0) {
					g.drawImage(GameMain.upArrow, GameCanvas.getScreenWidth() / 2, 45, 33);
				}

				// With 15 visible lines of 14 pixels, atBottom holds while the last line's offset
				// plus the negative scroll is at least 210, and the down arrow is shown.
				if (lineOffset + this.scrollOffset >= visibleLines * this.lineHeight) {
					this.atBottom = true;
					g.drawImage(GameMain.downArrow, GameCanvas.getScreenWidth() / 2, this.textAreaHeight + 50 + 5, 17);
				} else {
					this.atBottom = false;
				}

				g.drawImage(GameMain.rightSoftIcon, GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 40);
				return;
			}
			case 5: {
				g.setColor(-16777216);
				g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				g.setColor(-1);
				g.drawString("是否链接网站退出游戏", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 33);
				g.drawString("是", 5, GameCanvas.getScreenHeight() - 5, 36);
				g.drawString("否", GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 40);
				return;
			}
			case 6: {
				g.setColor(-16777216);
				g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				g.setColor(-1);
				g.drawString("是否退出游戏", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 33);
				g.drawString("是", 5, GameCanvas.getScreenHeight() - 5, 36);
				g.drawString("否", GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 40);
				break;
			}
			case 7: {
				return;
			}
		}

	}

	public final void onAction(int type, int id, int value) {
		switch (this.state) {
			case 1:
			case 2:
				return;
			case 3:
				// Ids 10 to 19 map to slot index id - 10; only state 3 reacts, every other state
				// ignores the action.
				if (type == 1) {
					if (id >= 10 && id < 20) {
						this.subMenu = new app.menu.MenuScreen();
						this.focusIndex = id - 10;
						// A slot with text gets confirm buttons; an empty one gets a message
						// sub-menu instead.
						if (!this.menu.getChild(this.focusIndex).getText().equals("")) {
							this.subMenu.buildConfirmButtons();
						} else {
							this.subMenu.showMessage("没有存档");
						}

						this.subMenu.setListener(this);
					} else if (id == 30) {
						this.subMenu = null;
					} else if (id == 60) {
						this.subMenu = null;
					} else if (id == 61) {
						// Slot data is loaded first, then key state is cleared, then the map scene
						// state for that slot and the map name are set before switching to the
						// map; reset then frees the menu sprites.
						GameMain.playerStore.loadSlot(this.focusIndex);
						GameCanvas.resetKeyState();
						this.owner.getMapScene().loadState(String.valueOf(this.focusIndex));
						GameMain.mapName = GameMain.playerStore.getSlotName(this.focusIndex);
						GameMain.exitToMap();
						this.reset();
						this.subMenu = null;
					}
				} else if (type == 2 || type == 3) {
					// Types 2 and 3 only move the highlighted box that paint draws with style 2.
					if (id >= 10 && id < 20) {
						this.focusIndex = id - 10;
					}
				}
			default:
				break;
		}

	}

	private void reset() {
		this.aboutImage = null;
		Sprite.clearCache();
		this.slotSprite = null;
		this.bgSprite = null;
		this.optionSprite = null;
	}

	@Override
	public final void onCommand(Animator script, String command) {
		if (command.equals("setAboutShow")) {
			// Values come off the script in a fixed order: text, text blue, green and red, image
			// path, then background blue, green and red.
			this.aboutText = script.popString();

			this.textBlue = script.popInt();
			this.textGreen = script.popInt();
			this.textRed = script.popInt();
			String imagePath = script.popString();
			// A blank image path makes the about screen fill with the background colour instead.
			if (imagePath.trim().equals("")) {
				this.aboutImage = null;
			} else {
				this.aboutImage = Image.load(imagePath);
			}
			this.bgBlue = script.popInt();
			this.bgGreen = script.popInt();
			this.bgRed = script.popInt();
			// Each about screen opens scrolled to the top.
			this.atBottom = false;
			this.scrollOffset = 0;
			this.state = 4;
		} else if (command.equals("setMoreMenu")) {
			// When false, the owner is paused and stopped before the request; both branches end in
			// openUrl, which exits the application.
			boolean keepRunning = script.popBoolean();
			this.moreMenuText = script.popString();
			if (keepRunning) {
				openUrl(this.moreMenuText);
			} else {
				this.owner.onPause();
				this.owner.onStop();
				openUrl(this.moreMenuText);
			}
		} else {
			String spxPath;
			final String spxName;
			int firstValue;
			int secondValue;
			if (command.equals("setSealPlace")) {
				firstValue = script.popInt();
				int sealValue = script.popInt();
			} else if (command.equals("initSystemMenu")) {
				// The slot sprite is created together with entering state 3, which paint needs for
				// filled rows.
				this.slotSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
				this.menu.updateRows(GameMain.playerStore);
				this.menu.selectAt(0);
				this.state = 3;
			} else if (command.equals("setMenuBgSpx")) {
				// Popped order is y, x, sprite path, sprite name; name and path are kept so paint
				// can rebuild the sprite after reset.
				int bgYValue = script.popInt();
				secondValue = script.popInt();
				spxPath = script.popString();
				spxName = script.popString();
				this.bgSprite = new Sprite(spxName, spxPath, null, null);
				this.bgSpxName = spxName;
				this.bgSpxPath = spxPath;
				this.bgX = secondValue;
				this.bgY = bgYValue;
			} else if (command.equals("setOptionSpx")) {
				// Popped order is mode, y, x, sprite path, sprite name; name and path are kept for
				// rebuilding after reset.
				firstValue = script.popInt();
				secondValue = script.popInt();
				int thirdValue = script.popInt();
				spxPath = script.popString();
				spxName = script.popString();
				this.optionSprite = new Sprite(spxName, spxPath, null, null);
				this.optionSprite.setFrame(this.optionSprite.getFrameCount() - 1);
				this.optionName = spxName;
				this.optionPath = spxPath;
				this.optionX = thirdValue;
				this.optionY = secondValue;
				this.optionMode = firstValue;
			} else if (command.equals("getSelect")) {
				script.pushInt(this.selected);
			} else if (command.equals("getOptionAction")) {
				script.pushInt(this.cursor);
			} else if (command.equals("initGame")) {
				GameState.loadConfig();
				// Clears the navigation stack and records the start time before the owner is
				// started.
				NavNode.getStack().removeAllElements();
				GameMain.gameTime = System.currentTimeMillis();
				this.owner.onStart();
			} else if (command.equals("clearMenu")) {
				this.reset();
				// State 10 has no case in update or paint, so the screen stays idle until the
				// script sets another state.
				this.state = 10;
			} else if (command.equals("setState")) {
				this.state = script.popInt();
			} else if (command.equals("getState")) {
				script.pushInt(this.state);
			}
		}

	}

	/**
	 * Exits the application whether or not the platform request succeeds; the engine is stopped
	 * first when present.
	 */
	private static void openUrl(final String target) {
		try {
			KApp.getInstance().platformRequest(target);
			if (GameMain.gameEngine != null) {
				GameMain.gameEngine.stop();
			}

			KApp.exit();
		} catch (ConnectionNotFoundException e) {
			if (GameMain.gameEngine != null) {
				GameMain.gameEngine.stop();
			}
			KApp.exit();
			e.printStackTrace();
		}

	}

	/**
	 * Written by paint in state 4 and read by update to allow scrolling down.
	 */
	private boolean atBottom;
}
