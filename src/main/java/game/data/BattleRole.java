/*
 * BattleRole is a player-side battle unit that reads its stats and sprite paths from the role
 * database, then plays its sprite actions and its floating heal and damage numbers frame by frame.
 * tick picks the sprite action from mode, draw paints the sprite and the numbers, and paintHud and
 * paintBar paint the HP/MP text and a cast bar that tickCast fills. Levels are kept in energy and
 * grow through levelUp, whose stat gains depend on the role id. Equipping moves items between
 * GameMain.equipStore and the role's slots and adds or removes their bonuses. The effects and
 * items queues exist only between enterFight or resetFight and resetBattle, and loadImages must
 * run before the HUD is painted.
 */
package game.data;

import KGame.RandomUtil;
import KGame.Graphics;
import KGame.Image;
import KGame.ResourceLoader;
import KGame.Sprite;
import KGame.GameCanvas;
import battle2.BattleManager;
import battle2.BattleUnit;
import game2.DbReader;
import game2.GameMain;
import game2.TextUtil;

import java.util.Vector;

public final class BattleRole extends BattleUnit {

	/**
	 * Counts finished loops in mode 1, from 0 to 4; tick sets it back to 0 on the fifth.
	 */
	public int stepCount;
	/**
	 * Chooses what tick does each frame, from 0 to 7; unknown values do nothing.
	 */
	private int mode;
	private boolean autoFight;
	private boolean skipAnim;
	private int subtype;
	private int specialSkillId;
	private int energyRemainder;
	/**
	 * Starts at 10; hasSpecialUses, consumeSpecialUse, addEnergyRemainder and item type 10 read or
	 * change it.
	 */
	private int specialUses = 10;
	/**
	 * Cast bar fill: 40 is full, and tickCast moves it to 41 once it reports the bar full.
	 */
	private int castProgress;
	private boolean castReady;
	private int castAccumulator;
	private int statusEffect;
	/**
	 * Set to 13 by resetDelay and counted down by tick in mode 3; while above 0, the newest damage
	 * number stays hidden.
	 */
	private int delayTicks;
	/**
	 * Damage slot that onDamage filled last; -1 once the delay is over, which lets that slot be
	 * drawn.
	 */
	private int activeIndex;
	/**
	 * Sprite position captured in setSlot; heal and damage numbers are placed from it.
	 */
	private int originX;
	private int originY;
	private int spriteWidth;
	private int spriteHeight;
	private int digitX;
	/**
	 * Number of heal characters shown so far; starts at 2 so that the sign and the first digit
	 * appear together.
	 */
	private int digitCount;
	/**
	 * Static, so every role shares the same gold value.
	 */
	public static int gold = 0;
	/**
	 * levelUpLoop stops at this level; 0 removes this limit, but maxLevel still applies.
	 */
	public static int levelLimit = 15;
	public static int maxLevel = 50;
	/**
	 * Role ids that have their own growth tables in levelUp; any other role gains no stats there.
	 */
	public static int heroIdA = 86;
	public static int heroIdB = 87;
	public static int heroIdC = 88;
	private int loopsLeft;
	/**
	 * Queue of action values held in an array; addAction and popAction replace it with a copy one
	 * element longer or shorter.
	 */
	private int[] actionQueue;
	/**
	 * The damage arrays below run in parallel, one index per damage slot, so up to five damage
	 * numbers can float at once.
	 */
	private int[] damageX = new int[5];
	private int[] damageValues = new int[5];
	/**
	 * Per slot, per character: the y of each digit and its frame timer, for up to five characters.
	 */
	private int[][] damageY = new int[5][];
	private int[] damageLimit = new int[5];
	private int[][] damageTimers = new int[5][];
	private int[] damageDigits = new int[5];
	private int[] digitY;
	private int[] digitTimers;
	private int[] healBarValues;
	private int[] healBarY;
	private boolean animCycleDone;
	private Image bgImage;
	private Vector effects;
	private Vector items;
	private SortedIntSet skillSet;
	private int[] equippedIds;
	private StageScene currentEffect;
	private static int textColor;
	private static int textHighlight;
	/**
	 * HUD columns start 13 px from the left and are 76 px apart per slot, so slot 2 starts at x
	 * 165.
	 */
	private int hudOffsetX = 13;
	private int slotSpacing = 76;
	/**
	 * Computed when the object is made, from the screen height at that time.
	 */
	private int hudY = GameCanvas.getScreenHeight() - 40;
	private static Image barFillImage;
	private static Image barImage;
	private static Image barFrameImage;
	private String spritePath;
	private String pngPath;

	/**
	 * Every equipment slot starts at -1, which the equip code reads as empty; side 1 puts the unit
	 * on the player side.
	 */
	public BattleRole() {
		this.skillSet = new SortedIntSet();
		this.equippedIds = new int[] { -1, -1, -1, -1, -1 };
		this.setSide(1);
	}

	/**
	 * Both files are loaded in one call. If loading fails, the sprite is still built, with null
	 * data. loopsLeft starts at 1 so that checkLoopEnd reports the first full animation loop.
	 */
	private void loadSprite(String spritePath, String pngPath) {
		System.out.println("   " + spritePath);
		System.out.println("   " + pngPath);
		String[] files = new String[2];
		files[0] = spritePath;
		files[1] = pngPath;
		byte[][] data = new byte[2][];
		byte[][] loaded = ResourceLoader.loadBytes(files);
		// If loading returns null, both entries stay null.
		if (loaded != null) {
			data = loaded;
		}

		this.sprite = new Sprite(spritePath, pngPath, data[0], data[1]);
		this.sprite.setLooping(true);
		this.sprite.setAction(0);
		this.loopsLeft = 1;
	}

	/**
	 * Only slots 0 to 2 move the sprite; another value keeps its current position. The origin and
	 * frame size are captured afterwards, and the heal, damage and bar anchors are rebuilt from
	 * them, so the sprite must already exist.
	 */
	public final void setSlot(int slot) {
		this.slot = slot;
		if (this.sprite != null) {
			if (this.slot == 0) {
				this.sprite.setPosition(185, 170);
			} else if (this.slot == 1) {
				this.sprite.setPosition(210, 220);
			} else if (this.slot == 2) {
				this.sprite.setPosition(210, 120);
			}

			this.originX = this.getX();
			this.originY = this.getY();
			this.spriteWidth = this.getFrameWidth();
			this.spriteHeight = this.getFrameHeight();
			this.onHeal();
			this.onDamage();
			this.initHealBars();
		}

	}

	/**
	 * Column 2 packs two values. For example, 305 gives level 5 (energy = 305 % 100) and subtype = 3
	 * (305 / 100). The reader is closed only after every field and the sprite files have been
	 * read.
	 */
	public final void setupRole(int roleId) {
		this.roleId = roleId;
		String key = String.valueOf(roleId);
		this.name = DbReader.lookupField("/gamedb/role.db", key, 1);
		this.maxHp = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 5))).intValue();
		this.maxMp = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 6))).intValue();
		// HP and MP start full at the values read just above.
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		this.energy = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 2))).intValue() % 100;
		this.subtype = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 2))).intValue() / 100;
		this.exp = 0;
		this.attack = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 7))).intValue();
		this.defense = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 8))).intValue();
		this.agility = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 9))).intValue();
		this.strength = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 10))).intValue();
		this.luck = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 11))).intValue();
		this.focus = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 12))).intValue();
		this.specialSkillId = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 16))).intValue();
		this.spritePath = DbReader.lookupField("/gamedb/role.db", key, 13);
		this.pngPath = DbReader.lookupField("/gamedb/role.db", key, 14);
		this.loadSprite(this.spritePath, this.pngPath);
		DbReader.closeDb();
	}

	/**
	 * Static images shared by all roles; call this before paintHud or paintBar, which draw them
	 * without a null check.
	 */
	public static void loadImages() {
		textColor = 7;
		textHighlight = 9;
		barImage = Image.load("/fightUI/jindu.png");
		barFrameImage = Image.load("/fightUI/jindukuang.png");
		barFillImage = Image.load("/fightUI/xuelan.png");
	}

	/**
	 * Calling setSlot again refreshes the position and number anchors. onReset clears
	 * castProgress, so the random start from RandomUtil.range(0, 39) has to come after it. A role
	 * with 0 HP or less enters with 1 HP.
	 */
	public final void enterFight() {
		this.setSlot(this.slot);
		this.bgImage = Image.load("/fightUI/" + this.roleId + ".png");
		this.effects = new Vector();
		this.items = new Vector();
		this.actionQueue = new int[0];
		this.resetBuffs();
		this.onReset();
		this.castProgress = RandomUtil.range(0, 39);
		this.mode = 0;
		this.sprite.setAction(0);
		this.stepCount = 0;
		if (this.getHp() <= 0) {
			this.setHp(1);
		}

	}

	/**
	 * Same queue and buff reset as enterFight, but the slot, portrait and HP are left as they are,
	 * and the cast bar starts at 0.
	 */
	public final void resetFight() {
		this.effects = new Vector();
		this.items = new Vector();
		this.actionQueue = new int[0];
		this.resetBuffs();
		this.onReset();
		this.castProgress = 0;
		this.mode = 0;
		this.stepCount = 0;
	}

	/**
	 * Reloads only the sprite, subtype, special skill id and name; the current stats and level are kept.
	 */
	public final void loadRoleData(int roleId) {
		this.roleId = roleId;
		String key = String.valueOf(roleId);
		this.spritePath = DbReader.lookupField("/gamedb/role.db", key, 13);
		this.pngPath = DbReader.lookupField("/gamedb/role.db", key, 14);
		this.loadSprite(this.spritePath, this.pngPath);
		this.subtype = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 2))).intValue() / 100;
		this.specialSkillId = (Integer.valueOf(DbReader.lookupField("/gamedb/role.db", key, 16))).intValue();
		this.name = DbReader.lookupField("/gamedb/role.db", key, 1);
		DbReader.closeDb();
	}

	public final void setSpecialUses(int value) {
		this.specialUses = value;
	}

	public final int getSpecialUses() {
		return this.specialUses;
	}

	/**
	 * Each state checks the current action before setting it. setRoleState also resets loopsLeft,
	 * so setting the action every frame would restart the animation and stop checkLoopEnd from
	 * ever firing.
	 */
	public final void tick() {
        this.sprite.nextFrame();
        switch (this.mode) {
            case 0:
				// below 30% of max HP the role uses action 5
				if (this.getHp() < this.getMaxHp() * 3 / 10) {
					if (this.sprite.getAction() != 5) {
						this.setRoleState(5);
					}
				} else if (this.sprite.getAction() != 0) {
					this.setRoleState(0);
				}
				break;
			case 1:
				// Mode 1 plays actions 7, 8, 1, 7 and 8, one full loop each, then goes back to
				// mode 0 and action 0.
				if (this.stepCount == 0 && this.sprite.getAction() != 7) {
					this.setRoleState(7);
				}

				if (this.checkLoopEnd()) {
					++this.stepCount;
					// At 5 the counter goes back to 0, so none of the step checks below match on
					// that frame.
					if (this.stepCount == 5) {
						this.stepCount = 0;
						this.mode = 0;
						if (this.sprite.getAction() != 0) {
							this.setRoleState(0);
						}
					}

					if (this.stepCount == 1) {
						if (this.sprite.getAction() != 8) {
							this.setRoleState(8);
						}
					} else if (this.stepCount == 2) {
						if (this.sprite.getAction() != 1) {
							this.setRoleState(1);
						}
					} else if (this.stepCount == 3) {
						if (this.sprite.getAction() != 7) {
							this.setRoleState(7);
						}
					} else if (this.stepCount == 4 && this.sprite.getAction() != 8) {
						this.setRoleState(8);
					}
				}
				break;
			case 2:
				// The first element of effects acts as the controller, so effects must be
				// non-empty here. The role stays in mode 2 until the controller's phase reaches 1,
				// and the controller is ticked every frame, including the frame the mode ends.
				if(this.loopsLeft > 0 && this.sprite.getAction() != 2){
					setRoleState(2);
					this.getController().phase = 2;
				}
				if(this.getController().phase == 1){
					setRoleState(0);
					this.mode = 0;
				}
				getController().tick();
				break;
			case 3:
				// After the delay from resetDelay, action 4 plays once, then the role goes back to
				// mode 0. Damage numbers are not cleared while the mode is 3.
				--this.delayTicks;
				if (this.delayTicks <= 0) {
					this.activeIndex = -1;
					if (this.sprite.getAction() != 4) {
						this.setRoleState(4);
					}

					if (this.checkLoopEnd()) {
						this.mode = 0;
						this.delayTicks = 0;
						this.setRoleState(0);
					}
				}
				break;
			case 4:
				// Mode 4 holds action 3 until something else changes the mode.
				if (this.sprite.getAction() != 3) {
					this.setRoleState(3);
				}
				break;
			case 5:
			default:
				break;
			case 6:
				// currentEffect must have been set by addItem before entering mode 6.
				if (this.sprite.getAction() != 2) {
					this.setRoleState(2);
					this.currentEffect.phase = 2;
				}

				if (this.currentEffect.phase == 1) {
					this.mode = 0;
				}

				this.currentEffect.tick();
				break;
			case 7:
				// Mode 7 holds action 6; useItem type 3 is a path out of it.
				if (this.sprite.getAction() != 6) {
					this.setRoleState(6);
				}
		}

	}

	/**
	 * 13 ticks pass before mode 3 plays action 4 and the newest damage number appears.
	 */
	public final void resetDelay() {
		this.delayTicks = 13;
	}

	/**
	 * The heal text is the sign plus the digits. digitY has five entries, so the text holds at
	 * most four digits. Character 0 never moves. Each later character rises 1 px per frame for
	 * three frames, then sinks back to its anchor, and the next character appears when the last
	 * one shown has passed three frames. For example, +25 shows '+' and '2' first, then '5' on the
	 * fourth frame.
	 */
	public final void draw(Graphics g) {
		this.sprite.draw(g);
		if (this.getHeal() > 0) {
			char[] chars = ("+" + String.valueOf(this.getHeal())).toCharArray();
			int length = chars.length;

			// each character is drawn as a cell of the digit image, counted from '0'
			for (int index = 0; index < this.digitCount; ++index) {
				TextUtil.drawDigit(BattleManager.dashuImage, g, chars[index] - 48, this.digitX + index * 11, this.digitY[index], BattleManager.dashuWidth, BattleManager.dashuHeight);
			}

			for (int index = 1; index < this.digitCount; ++index) {
				this.digitTimers[index]++;
				if (this.digitTimers[index] > 3) {
					this.digitY[index]++;
					if (this.digitY[index] >= this.originY - this.spriteHeight - BattleManager.dashuHeight) {
						this.digitY[index] = this.originY - this.spriteHeight - BattleManager.dashuHeight;
					}
				}
			}

			if (this.digitTimers[this.digitCount - 1] > 3) {
				if (this.digitCount == length) {
					if (this.digitTimers[this.digitCount - 1] > 18) {
						// The last character is held for more than 18 frames; then the anchors are
						// rebuilt and the heal is cleared, which ends the drawing.
						this.onHeal();
						this.setHeal(0);
					}
				} else {
					++this.digitCount;
				}
			} else {
				--this.digitY[this.digitCount - 1];
			}
		}

		//受伤
		if (this.damageValues.length > 0) {
			paintDamageDigits(g);
		}

	}
	/**
	 * Draws each damage slot that is not 0, using the same rise-and-sink reveal as the heal text.
	 * The values are negative, so character 0 is the minus sign. The slot in activeIndex is
	 * skipped until delayTicks runs out.
	 */
	private void paintDamageDigits(Graphics g) {
		if (this.delayTicks <= 0) {
			this.activeIndex = -1;
			if (this.getStatus() < 0 && this.isCritical()) {
				g.drawImage(BattleManager.frenzyImage, this.originX, this.originY - this.getFrameHeight() / 3, 33);
			}
		}

		for (int slot = 0; slot < this.damageValues.length; ++slot) {
			if (this.damageValues[slot] != 0 && slot != this.activeIndex) {
				char[] chars = String.valueOf(this.damageValues[slot]).toCharArray();
				int length = chars.length;

				for (int digit = 0; digit < this.damageDigits[slot]; ++digit) {
					TextUtil.drawDigit(BattleManager.dashuImage, g, chars[digit] - 48, this.damageX[slot] + digit * 11, this.damageY[slot][digit], BattleManager.dashuWidth, BattleManager.dashuHeight);
				}

				for (int digit = 1; digit < this.damageDigits[slot]; ++digit) {
					this.damageTimers[slot][digit]++;
					if (this.damageTimers[slot][digit] > 3) {
						this.damageY[slot][digit]++;
						if (this.damageY[slot][digit] >= this.damageLimit[slot]) {
							this.damageY[slot][digit] = this.damageLimit[slot];
						}
					}
				}

				if (this.damageTimers[slot][this.damageDigits[slot] - 1] > 3) {
					if (this.damageDigits[slot] >= length) {
						// While mode is 3 the number stays on screen. Clearing it also clears the
						// critical flag and the status that produced it.
						if (this.damageTimers[slot][this.damageDigits[slot] - 1] > 18 && this.mode != 3) {
							this.damageValues[slot] = 0;
							this.setCritical(false);
							this.setStatus(0);
						}
					} else {
						this.damageDigits[slot]++;
					}
				} else {
					--this.damageY[slot][this.damageDigits[slot] - 1];
				}
			}
		}
	}

	/**
	 * Anchors heal characters at the left edge of the sprite's frame, one digit height above its
	 * top, for example originX 185 and width 40 give x 165.
	 */
	public final void onHeal() {
		this.digitX = this.originX - this.spriteWidth / 2;
		this.digitY = new int[5];
		this.digitTimers = new int[5];

		for(int index = 0; index < this.digitY.length; ++index) {
			this.digitY[index] = this.originY - this.spriteHeight - BattleManager.dashuHeight;
			this.digitTimers[index] = 0;
		}

		this.digitCount = 2;
	}

	/**
	 * Only a negative status counts as a hit. It takes the first free slot; when all five are
	 * busy, activeIndex stays 0 and slot 0 is overwritten. Each slot is drawn 4 px further right
	 * and 10 px higher than the one before, so slot 2 sits 8 px right and 20 px above slot 0.
	 */
	public final void onDamage() {
		if (this.getStatus() < 0) {
			this.activeIndex = 0;

			for(int slot = 0; slot < this.damageValues.length; ++slot) {
				if (this.damageValues[slot] == 0) {
					this.activeIndex = slot;
					break;
				}
			}

			this.damageValues[this.activeIndex] = this.getStatus();
			this.damageY[this.activeIndex] = new int[5];
			this.damageTimers[this.activeIndex] = new int[5];

			for(int digit = 0; digit < this.damageY[this.activeIndex].length; ++digit) {
				this.damageX[this.activeIndex] = this.originX - this.spriteWidth / 2 + 4 * this.activeIndex;
				this.damageLimit[this.activeIndex] = this.originY - this.spriteHeight - 10 * this.activeIndex - BattleManager.dashuHeight;
				this.damageY[this.activeIndex][digit] = this.damageLimit[this.activeIndex];
				this.damageTimers[this.activeIndex][digit] = 0;
			}
			// Two characters are shown at once: the minus sign and the first digit.
			this.damageDigits[this.activeIndex] = 2;
		}
	}

	public final void initHealBars() {
		this.healBarValues = new int[2];
		this.healBarY = new int[2];
		for (int index = 0; index < this.healBarValues.length; ++index) {
			this.healBarValues[index] = this.originY;
			this.healBarY[index] = 0;
		}
	}

	/**
	 * Calls levelUp once for each level from the current one up to the target, for example level 5
	 * to 8 gives three calls. No experience is used, and a target at or below the current level
	 * does nothing.
	 */
	public final void advanceTo(int targetLevel) {
		for (int current = this.energy; current < targetLevel; ++current) {
			this.levelUp();
		}
	}

	/**
	 * Sets the level directly, with no stat changes.
	 */
	public final void setLevelIndex(int value) {
		this.energy = value;
	}

	/**
	 * HP and MP text sit 11 px apart in this slot's column, for example slot 1 draws at x 13 + 6 +
	 * 76 = 95.
	 */
	public final void paintHud(Graphics g) {
		g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		g.drawImage(barFillImage, 7, GameCanvas.getScreenHeight() - 30, 0);
		int textX = this.hudOffsetX + 6 + this.slotSpacing * this.slot;
		int textY = this.hudY + 10;
		String text = String.valueOf(this.getHp()) + "/" + this.getMaxHp();
		TextUtil.drawDigits(GameMain.digitFont, g, text, textX, textY, textColor, textHighlight);
		text = String.valueOf(this.getMp()) + "/" + this.getMaxMp();
		TextUtil.drawDigits(GameMain.digitFont, g, text, textX, textY + 11, textColor, textHighlight);
	}

	public final void paintBar(Graphics g) {
		if (this.bgImage != null) {
			g.drawImage(this.bgImage, this.hudOffsetX + 15 + this.slotSpacing * this.slot - 5, this.hudY - 29, 0);
		}

		g.drawImage(barFrameImage, this.hudOffsetX + this.slotSpacing * this.slot, this.hudY, 0);
		// The clip width is the bar width scaled by castProgress / 40, for example progress 20 on
		// a 60 px bar shows 30 px. The clip is reset to the full screen afterwards, so later
		// drawing is not cut.
		g.setClip(this.hudOffsetX + 1 + this.slotSpacing * this.slot, this.hudY + 1, this.castProgress * barImage.getWidth() / 40, barImage.getHeight());
		g.drawImage(barImage, this.hudOffsetX + 1 + this.slotSpacing * this.slot, this.hudY + 1, 0);
		g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	/**
	 * Each tick adds the speed total plus 50, and progress advances once per 100 gained. With a
	 * total of 0, that is one step every two ticks. Reaching 40 returns true once: progress moves
	 * on to 41, so it never equals 40 again until a reset.
	 */
	public final boolean tickCast() {
		this.castAccumulator += this.getSpeedTotal() + 50;
		// A step needs strictly more than 100. Only one step is taken per tick, and any excess
		// stays in the accumulator.
		if (this.castAccumulator > 100) {
			this.castAccumulator -= 100;
			++this.castProgress;
		}

		if (this.castProgress == 40) {
			this.castProgress = 41;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Also clears the ready flag set by setCastReady.
	 */
	public final void onReset() {
		this.castProgress = 0;
		this.castReady = false;
	}

	public final void setCastReady() {
		this.castReady = true;
	}

	public final void setCastProgress(int value) {
		this.castProgress = value;
	}

	public final boolean isCastReady() {
		return this.castReady;
	}

	public final boolean hasSpecialUses() {
		return this.specialUses > 0;
	}

	public final void consumeSpecialUse() {
		--this.specialUses;
	}

	/**
	 * The remainder reaches 100 to give one more special use, and anything above 100 is dropped.
	 * For example, 80 + 50 gives +1 and a remainder of 0.
	 */
	public final void addEnergyRemainder(int amount) {
		this.energyRemainder += amount;
		if (this.energyRemainder >= 100) {
			++this.specialUses;
			this.energyRemainder = 0;
		}

	}

	public final int getEnergyRemainder() {
		return this.energyRemainder;
	}

	public final void setEnergyRemainder(int value) {
		this.energyRemainder = value;
	}

	/**
	 * Below maxLevel, experience has no cap. At maxLevel 50 the cap is (3 + (49 / 15 << 1)) * 2500
	 * + 10 = 9 * 2500 + 10 = 22510.
	 */
	public final void addExp(int amount) {
		exp += amount;
		if (this.energy >= maxLevel) {
			// experience is capped at what the max level would need
			int cap = (3 + ((maxLevel - 1) / 15 << 1)) * maxLevel * maxLevel + 10;
			if (exp > cap) {
				exp = cap;
			}
		}

	}

	/**
	 * Levels up again while experience stays strictly above the need, and the need is subtracted
	 * each time. The shift binds after the division, so the multiplier grows by 2 every 15 levels.
	 * For example, level 5 needs 3 * 25 + 10 = 85, so 100 experience gives level 6 with 15 left.
	 * Level 16 needs 5 * 256 + 10 = 1290.
	 */
	public final void levelUpLoop() {
		if (this.energy < maxLevel && (this.energy < levelLimit || levelLimit == 0)) {
			// experience needed for the next level
			int expNeeded = (3 + ((this.getEnergy() - 1) / 15 << 1)) * this.getEnergy() * this.getEnergy() + 10;
			if (this.exp > expNeeded) {
				this.exp -= expNeeded;
				this.levelUp();
				this.levelUpLoop();
			}
		}
	}

	/**
	 * The gains are chosen by energy / 20, which covers levels 0–19, 20–39, 40–59 and 60–79; at 80
	 * and above no stats change. For example, heroIdA at level 25 uses case 1: +8 max HP and +7
	 * attack. A role that gains stats has HP and MP refilled to the new maximums, and the level is
	 * always increased by one.
	 */
	public final void levelUp() {
		switch(this.energy / 20) {
		case 0:
			if (this.getRoleId() != heroIdA) {
				if (this.getRoleId() != heroIdB) {
					if (this.getRoleId() == heroIdC) {
						this.maxHp += 5;
						this.maxMp += 4;
						this.hp = this.maxHp;
						this.mp = this.maxMp;
						this.attack += 6;
						this.defense += 2;
					}
				} else {
					this.maxHp += 5;
					this.maxMp += 4;
					this.hp = this.maxHp;
					this.mp = this.maxMp;
					this.attack += 5;
					this.defense += 1;
				}
			} else {
				this.maxHp += 6;
				this.maxMp += 5;
				this.hp = this.maxHp;
				this.mp = this.maxMp;
				this.attack += 4;
				this.defense += 2;
			}
			break;
		case 1:
			if (this.getRoleId() != heroIdA) {
				if (this.getRoleId() != heroIdB) {
					if (this.getRoleId() == heroIdC) {
						this.maxHp += 10;
						this.maxMp += 7;
						this.hp = this.maxHp;
						this.mp = this.maxMp;
						this.attack += 5;
						this.defense += 2;
					}
				} else {
					this.maxHp += 9;
					this.maxMp += 6;
					this.hp = this.maxHp;
					this.mp = this.maxMp;
					this.attack += 6;
					this.defense += 4;
				}
			} else {
				this.maxHp += 8;
				this.maxMp += 5;
				this.hp = this.maxHp;
				this.mp = this.maxMp;
				this.attack += 7;
				this.defense += 3;
			}
			break;
		case 2:
			if (this.getRoleId() != heroIdA) {
				if (this.getRoleId() != heroIdB) {
					if (this.getRoleId() == heroIdC) {
						this.maxHp += 13;
						this.maxMp += 9;
						this.hp = this.maxHp;
						this.mp = this.maxMp;
						this.attack += 8;
						this.defense += 5;
					}
				} else {
					this.maxHp += 12;
					this.maxMp += 8;
					this.hp = this.maxHp;
					this.mp = this.maxMp;
					this.attack += 6;
					this.defense += 3;
				}
			} else {
				this.maxHp += 14;
				this.maxMp += 7;
				this.hp = this.maxHp;
				this.mp = this.maxMp;
				this.attack += 7;
				this.defense += 4;
			}
			break;
		case 3:
			if (this.getRoleId() != heroIdA) {
				if (this.getRoleId() != heroIdB) {
					if (this.getRoleId() == heroIdC) {
						this.maxHp += 17;
						this.maxMp += 14;
						this.hp = this.maxHp;
						this.mp = this.maxMp;
						this.attack += 5;
						this.defense += 4;
					}
				} else {
					this.maxHp += 18;
					this.maxMp += 15;
					this.hp = this.maxHp;
					this.mp = this.maxMp;
					this.attack += 6;
					this.defense += 6;
				}
			} else {
				this.maxHp += 16;
				this.maxMp += 13;
				this.hp = this.maxHp;
				this.mp = this.maxMp;
				this.attack += 7;
				this.defense += 5;
			}
		}

		++this.energy;
	}

	public final int getState() {
		return this.mode;
	}

	public final void setState(int value) {
		this.mode = value;
	}

	/**
	 * Stores the id without applying the item's bonuses.
	 */
	public final void setEquipSlot(int slot, int itemId) {
		this.equippedIds[slot] = itemId;
	}

	/**
	 * Returns the role's own array, so changes made by the caller change the equipment.
	 */
	public final int[] getEquippedIds() {
		return this.equippedIds;
	}

	/**
	 * The slot is the item's type; -1 means it cannot be equipped, and nothing happens. An item
	 * already in that slot is unequipped first, which returns it to equipStore and removes its
	 * bonuses. Then the new bonuses are added and one copy leaves equipStore. Max HP and MP rise,
	 * but current HP and MP do not.
	 */
	public final void equipItem(int itemId) {
		int slot = EquipInfo.getTypeOf(itemId);
		if (slot != -1) {
			if (this.equippedIds[slot] != -1) {
				this.unequipItem(this.equippedIds[slot]);
			}

			this.equippedIds[slot] = itemId;
			EquipInfo info = new EquipInfo();
			info.load(itemId);
			this.maxHp += info.getMaxHp();
			this.maxMp += info.getMaxMp();
			this.skillSet.add(info.getSkillId());
			this.addAttack(info.getAttack());
			this.addDefense(info.getDefense());
			this.addAgility(info.getAgility());
			this.addStrength(info.getStrength());
			this.addFocus(info.getCritical());
			this.addLuck(info.getLuck());
			this.addRage(0);
			GameMain.equipStore.remove(itemId, 1);
		}

	}

	/**
	 * Acts on the first slot that holds the id; an id that is not equipped changes nothing.
	 * Current HP and MP are lowered to the new maximums when they are above them.
	 */
	public final void unequipItem(int itemId) {
		if (itemId != -1) {
			for(int slot = 0; slot < this.equippedIds.length; ++slot) {
				if (this.equippedIds[slot] == itemId) {
					GameMain.equipStore.add(itemId, 1);
					EquipInfo info = new EquipInfo();
					info.load(itemId);
					this.maxHp -= info.getMaxHp();
					if (this.hp > this.maxHp) {
						this.hp = this.maxHp;
					}

					this.maxMp -= info.getMaxMp();
					if (this.mp > this.maxMp) {
						this.mp = this.maxMp;
					}

					this.skillSet.remove(info.getSkillId());
					this.addAttack(-info.getAttack());
					this.addDefense(-info.getDefense());
					this.addAgility(-info.getAgility());
					this.addStrength(-info.getStrength());
					this.addFocus(-info.getCritical());
					this.addLuck(-info.getLuck());
					this.addRage(0);
					this.equippedIds[slot] = -1;
					break;
				}
			}
		}

	}

	/**
	 * The effect is chosen by the item's type, column 2 of physic.db. Type 1 and types not listed
	 * do nothing.
	 */
	public final void useItem(int itemId) {
		int type = PhysicRecord.getPhysicType(itemId);
		PhysicRecord record = new PhysicRecord();
		record.load(itemId);
        switch (type) {
            case 0:
				// Percentage plus flat amount. For example, maxHp 200, percent 25 and amount 30
				// give 50 + 30 = 80.
				addHp(this.getMaxHp() * record.getPercent() / 100 + record.getAmount());
				break;
			case 2:
				addMp(this.getMaxMp() * record.getPercent() / 100 + record.getAmount());
				break;
			case 3:
				// Type 3 in mode 7 sets mode 0 and restores amount percent of max MP. HP is always
				// restored by percent of max HP, with no flat amount.
				if (this.mode == 7) {
					this.mode = 0;
					addMp(this.getMaxMp() * record.getAmount() / 100);
				}

				addHp(this.getMaxHp() * record.getPercent() / 100);
				break;
			case 4:
				int hpGain = this.getMaxHp() * record.getPercent() / 100 + record.getAmount();
				int mpGain = this.getMaxMp() * record.getPercent() / 100 + record.getAmount();
				addHp(hpGain);
				addMp(mpGain);
				break;
			case 5:
				removeBuff(2);
				break;
			case 6:
				removeBuff(3);
				break;
			case 7:
				removeBuff(9);
				unstun();
				break;
			case 8:
				resetBuffs();
				break;
			case 9:
				addHp(this.getMaxHp() * record.getPercent() / 100 + record.getAmount());
				break;
			case 10:
				++this.specialUses;
		}

	}

	public final void addSkillId(int id) {
		this.skillSet.add(id);
	}

	public final SortedIntSet getSkillSet() {
		return this.skillSet;
	}

	public final int[] getSkillIds() {
		return this.skillSet.getKeys();
	}

	/**
	 * Effects form a queue: addEffect appends, getController reads the head, and popController
	 * releases and removes it. effects must be non-null.
	 */
	public final void addEffect(int effectId) {
		StageScene effect = new StageScene();
		effect.load(effectId);
		this.effects.addElement(effect);
	}

	public final void setEffectType(int value) {
		this.statusEffect = value;
	}

	public final int getEffectType() {
		return this.statusEffect;
	}

	public final StageScene getController() {
		return (StageScene)this.effects.elementAt(0);
	}

	public final void popController() {
		if (this.effects.size() > 0) {
			((StageScene)this.effects.elementAt(0)).release();
			this.effects.removeElementAt(0);
		}

	}

	/**
	 * The record is queued for getItem. Type 3 loads effect 3, the other listed types load
	 * effect 0, and any other type keeps the previous currentEffect.
	 */
	public final void addItem(int itemId) {
		PhysicRecord record = new PhysicRecord();
		record.load(itemId);
		int type = PhysicRecord.getPhysicType(itemId);
		this.items.addElement(record);
        switch (type) {
            case 0:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
            	this.currentEffect = new StageScene();
				this.currentEffect.load(0);
				this.currentEffect.setupEffect(BattleManager.skillSprite);
				break;

			case 3:
				this.currentEffect = new StageScene();
				this.currentEffect.load(3);
				this.currentEffect.setupEffect(BattleManager.skillSprite);
				break;
			case 9:
				this.currentEffect = new StageScene();
				this.currentEffect.load(0);
				this.currentEffect.setupEffect(BattleManager.skillSprite);
		}

	}

	/**
	 * Reads the head of the items queue; an empty queue makes elementAt throw.
	 */
	public final PhysicRecord getItem() {
		return (PhysicRecord)this.items.elementAt(0);
	}

	public final void removeItem() {
		if (this.items.size() > 0) {
			this.items.removeElementAt(0);
		}

	}

	public final StageScene getEffect() {
		return this.currentEffect;
	}

	/**
	 * effects and items become null here, so effect and item calls need enterFight or resetFight
	 * first.
	 */
	public final void resetBattle() {
		this.bgImage = null;
		this.effects = null;
		this.items = null;
		this.actionQueue = new int[0];
		this.resetBuffs();
		this.setStatus(0);
	}

	/**
	 * After this, tick and draw need a new sprite from setupRole or loadRoleData.
	 */
	public final void clearRenderer() {
		this.sprite = null;
	}

	/**
	 * loopsLeft is reset so that checkLoopEnd counts loops of the new action from the start.
	 */
	public final void setRoleState(int action) {
		this.sprite.setAction(action);
		this.loopsLeft = 1;
	}

	/**
	 * A loop counts as finished when the last frame has been reached and playback wraps back to
	 * frame 0. loopsLeft goes back to 1, so each full loop returns true once.
	 */
	private boolean checkLoopEnd() {
		boolean finished = false;
		if (this.loopsLeft > 0 && this.sprite.getFrame() + 1 >= this.sprite.getFrameCount()) {
			this.animCycleDone = true;
		}

		// With four frames, reaching frame 3 sets the flag, and the wrap back to frame 0 then
		// returns true.
		if (this.animCycleDone && this.sprite.getFrame() == 0) {
			this.animCycleDone = false;
			--this.loopsLeft;
			if (this.loopsLeft <= 0) {
				this.loopsLeft = 1;
				finished = true;
			}
		}

		return finished;
	}

	/**
	 * For example, [4, 7] plus 2 becomes [4, 7, 2].
	 */
	public final void addAction(int action) {
		int[] previous = this.actionQueue;
		this.actionQueue = new int[previous.length + 1];
		System.arraycopy(previous, 0, this.actionQueue, 0, previous.length);
		this.actionQueue[previous.length] = action;
	}

	/**
	 * Reads the oldest action; an empty queue makes the array access throw.
	 */
	public final int getAction() {
		return this.actionQueue[0];
	}

	/**
	 * Removes the oldest action; does nothing on an empty queue.
	 */
	public final void popAction() {
		int[] previous = this.actionQueue;
		if (previous.length > 0) {
			this.actionQueue = new int[previous.length - 1];
			if (previous.length > 1) {
				System.arraycopy(previous, 1, this.actionQueue, 0, this.actionQueue.length);
			}
		}

	}

	public final void setAutoFight(boolean value) {
		this.autoFight = value;
	}

	public final boolean isAutoFight() {
		return this.autoFight;
	}

	public final void setSkipAnim(boolean value) {
		this.skipAnim = value;
	}

	public final boolean isSkipAnim() {
		return this.skipAnim;
	}

	public final int getSubtype() {
		return this.subtype;
	}

	/**
	 * Returns ten strings in a fixed order: name, level, gold, HP, MP, experience over need,
	 * attack, defense, luck and focus. The need uses the same formula as levelUpLoop.
	 */
	public final String[] getStatusStrings() {
		String[] lines = new String[10];
		lines[0] = String.valueOf(this.getName());
		lines[1] = String.valueOf(this.getEnergy());
		lines[2] = String.valueOf(gold);
		lines[3] = String.valueOf(this.getHp()) + "/" + String.valueOf(this.getMaxHp());
		lines[4] = String.valueOf(this.getMp()) + "/" + String.valueOf(this.getMaxMp());
		// experience needed for the next level
		int expNeeded = (3 + ((this.getEnergy() - 1) / 15 << 1)) * this.getEnergy() * this.getEnergy() + 10;
		lines[5] = String.valueOf(this.getExp()) + "/" + String.valueOf(expNeeded);
		lines[6] = String.valueOf(this.getAttack());
		lines[7] = String.valueOf(this.getDefenseValue());
		lines[8] = String.valueOf(this.getLuck());
		lines[9] = String.valueOf(this.getFocus());
		return lines;
	}

	public final int getSpecialSkillId() {
		return this.specialSkillId;
	}

}
