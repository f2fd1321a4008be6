/*
 * Models one enemy in battle. loadRole fills its stats, drop data and three tiers of skill ids
 * from one role.db row, and setupPositions then places its sprite and anchors its floating text.
 * pickAction queues an action code (1 attack, 2 magic). For magic it also queues a StageScene and
 * pushes targets to the BattleManager, and callers consume both queues through getAction/popAction
 * and getController/popController. tick advances a per-frame state machine (0 idle, 1 attack, 2
 * magic, 3 hit recoil, 8 dying, then 7), and draw renders the sprite, heal and damage numbers, hit
 * markers, skill effects and the shared vanish animation.
 */
package battle2;

import KGame.GameCanvas;
import KGame.Graphics;
import KGame.RandomUtil;
import KGame.ResourceLoader;
import KGame.Sprite;

import game.data.BattleRole;
import game.data.StageScene;

import game2.DbReader;
import game2.TextUtil;

import java.util.Vector;

public final class Enemy extends BattleUnit {
	/**
	 * Current state code. tick and draw branch on 0, 1, 2, 3, 7 and 8, and setState is the only
	 * setter shown.
	 */
	private int state;
	/**
	 * Set in state 8 while no damage number remains. While true, draw skips the sprite and all
	 * numbers and shows only the vanish animation.
	 */
	private boolean over;
	/**
	 * FIFO of action codes, rebuilt as a new array on every push and pop.
	 */
	private int[] actions;
	private String spritePath;
	private String imagePath;
	/**
	 * Each tier holds three skill ids, and a zero marks an empty slot.
	 */
	private int[] skillsRare;
	private int[] skillsUncommon;
	private int[] skillsCommon;
	/**
	 * Queue of StageScene magics. The head is the one being played (getController), and the tail
	 * is the one just added (getLastMagic).
	 */
	private Vector magics;
	private int healThreshold;
	private int healChance;
	/**
	 * Decremented on every tryHeal call. A heal is only allowed at zero or below.
	 */
	private int skillCooldown;
	private int attackChance;
	private int materialId;
	private int gold;
	private int potionId;
	private int potionChance;
	private int equipChance;
	private int materialChance;
	private int equipId;
	private int speed;
	/**
	 * Turn meter. advanceMeter reports a full meter once at 40, then parks it at 41 until onReset
	 * zeroes it.
	 */
	private int meter;
	/**
	 * Sub-step accumulator that turns speed into whole meter points.
	 */
	private int moveMeter;
	private BattleRole[] heroes;
	private Enemy[] allies;
	private BattleManager manager;
	/**
	 * Per-state frame counter. setState zeroes it, and advanceTimer and the state 1 and 2 branches
	 * raise it.
	 */
	private int actionStep;
	/**
	 * Frames to wait before the hit recoil starts. While it is positive, the newest damage slot
	 * stays hidden.
	 */
	private int delay;
	private int waitTimer;
	private static Sprite vanishSprite;
	/**
	 * Home position. State 0 snaps the sprite back to posX, and all number and marker positions
	 * derive from posX, posY and startX.
	 */
	private int posX;
	private int posY;
	private int startX;
	/**
	 * Five parallel slots let up to five damage numbers float at once. An entry is live while
	 * damageValues holds a non-zero value.
	 */
	private int[] damageX = new int[5];
	private int[] damageValues = new int[5];
	private int[][] damagePositions = new int[5][];
	private int[] damageLimits = new int[5];
	private int[][] damageTimers = new int[5][];
	private int[] damageDigits = new int[5];
	/**
	 * Index of the slot just filled by onDamage and hidden until delay runs out. -1 means no slot
	 * is hidden.
	 */
	private int damageSlot;
	private int[] digitY;
	private int[] digitTimers;
	private int digitCount;
	private int[] hitY;
	private int[] hitTimers;
	private int hitCount;
	/**
	 * Shared by state 1 (own sprite) and state 8 (vanish sprite). It marks that the last frame was
	 * reached, so a return to frame 0 ends the animation.
	 */
	private boolean animCycleDone;
	/**
	 * X where the attack started. The single-frame effect is anchored here so it stays put while
	 * the sprite is nudged.
	 */
	private int actionStartX;
	/**
	 * Number of frames the shared skill sprite spent on its last frame in the current attack.
	 * inFirstSkillLoop uses it.
	 */
	private int skillLoops;

	private StageScene getLastMagic() {
		return (StageScene) this.magics.elementAt(this.magics.size() - 1);
	}

	private void castRandomMagic() {
		// 50% common, 30% uncommon, 20% rare; an empty slot falls back to the first filled one
		int roll;
		if ((roll = RandomUtil.nextInt(100)) < 50) {
			roll = RandomUtil.nextInt(this.skillsCommon.length);
			if (this.skillsCommon[roll] == 0) {
				// If every slot in the tier is zero, roll keeps the rolled zero slot and that id is
				// passed on.
				for (int i = 0; i < this.skillsCommon.length; i++) {
					if (this.skillsCommon[i] != 0) {
						roll = i;
						break;
					}
				}
			}
			this.addMagic(this.skillsCommon[roll]);
		} else if (roll >= 70) {
			roll = RandomUtil.nextInt(this.skillsUncommon.length);
			if (this.skillsUncommon[roll] == 0) {
				for (int i = 0; i < this.skillsUncommon.length; i++) {
					if (this.skillsUncommon[i] != 0) {
						roll = i;
						break;
					}
				}
			}

			this.addMagic(this.skillsUncommon[roll]);
		} else {
			roll = RandomUtil.nextInt(this.skillsRare.length);
			if (this.skillsRare[roll] == 0) {
				for (int i = 0; i < this.skillsRare.length; i++) {
					if (this.skillsRare[i] != 0) {
						roll = i;
						break;
					}
				}
			}

			this.addMagic(this.skillsRare[roll]);
		}

		int count;
		// Target side 1 picks from this enemy's allies array, and side 2 from the heroes.
		switch (this.getLastMagic().getTargetSide()) {
			case 1:
				if (this.getLastMagic().getTargetCount() != 1) {
					return;
				}

				int target = RandomUtil.nextInt(this.allies.length);
				boolean found = false;
				int buffType = this.getLastMagic().getStatusEffect();

				// found tells whether the randomly chosen ally already carries the magic's status
				// effect.
				for (int i = 0; i < this.allies[target].getBuffCount(); i++) {
					if (this.allies[target].getBuffType(i) == buffType) {
						found = true;
						break;
					}
				}

				// Each ally counts at most once, thanks to the inner break, so holders ranges from
				// 0 to allies.length.
				int holders = 0;
				for (int i = 0; i < this.allies.length; i++) {
					for (int j = 0; j < this.allies[i].getBuffCount(); j++) {
						if (this.allies[i].getBuffType(j) == buffType) {
							holders++;
							break;
						}
					}
				}

				// the chosen ally already has this effect: drop it and pick again, unless every
				// ally has it, which leaves the magic on the chosen ally
				if (found && holders < this.allies.length) {
					// Releasing and removing the last entry keeps the rejected magic out of the queue.
					// The retry rolls tier and ally afresh, with no cap on attempts.
					this.getLastMagic().release();
					this.magics.removeElementAt(this.magics.size() - 1);
					this.castRandomMagic();
				} else {
					this.manager.pushTargets(this.allies[target]);
					return;
				}
				// Reached only after the retry, which has already queued its own magic and
				// targets.
				break;
			case 2:
				if ((count = this.getLastMagic().getTargetCount()) == 1) {
					this.manager.pushTargets(this.heroes[RandomUtil.nextInt(this.heroes.length)]);
					return;
				} else if (count == 2) {
					// With two or fewer heroes left, a two-target magic simply hits all of them.
					if (count >= this.heroes.length) {
						this.manager.pushTargets(this.heroes);
					} else {
						BattleRole[] targets = new BattleRole[2];
						// Re-rolling until pick differs from the previous one makes the two
						// targets distinct. For example, with 3 heroes and a first pick of 1, the
						// second draw repeats until it gives 0 or 2.
						int previous = -1;

						for (int i = 0; i < targets.length; i++) {
							int pick;
							do {
								pick = RandomUtil.nextInt(this.heroes.length);
							} while (previous == pick);

							previous = pick;
							targets[i] = this.heroes[previous];
						}

						this.manager.pushTargets(targets);
					}
				} else {
					this.manager.pushTargets(this.heroes);
				}
				break;
		}

	}

	public final void resetCounter() {
		// Starting below zero delays the step-based timing. advanceTimer then nudges on the fourth
		// call and moves back on the thirteenth.
		this.actionStep = -3;
	}

	public final int getMaterialId() {
		return this.materialId;
	}

	public final void resetGold() {
		this.gold = 0;
	}

	public final int getGold() {
		return this.gold;
	}

	public final int getPotionId() {
		return this.potionId;
	}

	public final void clearDropPotion() {
		this.potionChance = 0;
	}

	public final int getPotionChance() {
		return this.potionChance;
	}

	public final int getEquipChance() {
		return this.equipChance;
	}

	public final int getMaterialChance() {
		return this.materialChance;
	}

	public final int getEquipId() {
		return this.equipId;
	}

	public final void clearDropEquip() {
		this.equipChance = 0;
	}

	public final void setState(int newState) {
		// Every state starts counting its steps from zero.
		this.actionStep = 0;
		this.state = newState;
		// State 1 leaves the action alone, because tick switches to action 1 itself.
		if (this.state != 1) {
			this.sprite.setAction(0);
		}

	}

	public final int getState() {
		return this.state;
	}

	public final int getSpeed2() {
		return this.speed;
	}

	public final void reset() {
		this.meter = 0;
		this.moveMeter = 0;
		this.actionStep = 0;
		this.delay = 0;
		this.waitTimer = 0;
		this.state = 0;
		this.actions = new int[0];
		this.magics = new Vector();
	}

	public final void loadRole(int id) {
		this.roleId = id;
		String pid = String.valueOf(this.roleId);
		// All stats come from the same role.db row keyed by the role id, one numbered column each.
		this.spritePath = DbReader.lookupField("/gamedb/role.db", pid, 13);
		this.imagePath = DbReader.lookupField("/gamedb/role.db", pid, 14);
		String[] paths = new String[]{this.spritePath, this.imagePath};
		// If loadBytes returns null, both entries stay null and the Sprite is built without data.
		byte[][] datas = new byte[2][];
		byte[][] tmp = ResourceLoader.loadBytes(paths);
		if (tmp != null) {
			datas = tmp;
		}

		this.sprite = new Sprite(this.spritePath, this.imagePath, datas[0], datas[1]);
		this.sprite.setLooping(true);
		this.sprite.setAction(0);
		this.name = DbReader.lookupField("/gamedb/role.db", pid, 1);
		// Integer.parseInt throws NumberFormatException if a numeric column holds anything else.
		this.maxHp = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 5));
		this.maxMp = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 6));
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		this.energy = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 2));
		this.attack = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 7));
		this.defense = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 8));
		this.agility = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 9));
		this.strength = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 10));
		this.rage = 0;
		this.luck = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 11));
		this.focus = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 12));
		this.equipId = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 20));
		// packed fields: value / 100 and value % 100
		int healField = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 19));
		// For 4520 this gives healThreshold 45 and healChance 20. The same split applies to the
		// packed fields below.
		this.healThreshold = healField / 100;
		this.healChance = healField % 100;
		this.attackChance = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 15));
		this.speed = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 4));
		this.exp = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 3));
		int materialGoldField = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 21));
		this.materialId = materialGoldField / 100;
		this.gold = materialGoldField % 100;
		int potionField = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 22));
		this.potionId = potionField / 100;
		this.potionChance = potionField % 100;
		int chanceField = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 23));
		this.equipChance = chanceField / 100;
		this.materialChance = chanceField % 100;
		// each skill field holds three two-digit skill ids
		int rareIds = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 16));
		int uncommonIds = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 17));
		int commonIds = Integer.parseInt(DbReader.lookupField("/gamedb/role.db", pid, 18));
		// For example, 510203 gives 510203 / 10000 = 51, 510203 % 10000 / 100 = 2 and 510203 % 100
		// = 3.
		this.skillsRare = new int[]{rareIds / 10000, rareIds % 10000 / 100, rareIds % 100};
		this.skillsUncommon = new int[]{uncommonIds / 10000, uncommonIds % 10000 / 100, uncommonIds % 100};
		this.skillsCommon = new int[]{commonIds / 10000, commonIds % 10000 / 100, commonIds % 100};
	}

	public final void setupPositions(int spot) {
		// Spots 3 to 11 each have a fixed screen position. Any other value leaves the sprite where
		// it already is.
		if (spot == 3) {
			this.sprite.setPosition(30, 170);
		} else if (spot == 4) {
			this.sprite.setPosition(30, 233);
		} else if (spot == 5) {
			this.sprite.setPosition(30, 107);
		} else if (spot == 6) {
			this.sprite.setPosition(80, 137);
		} else if (spot == 7) {
			this.sprite.setPosition(80, 200);
		} else if (spot == 8) {
			this.sprite.setPosition(50, 190);
		} else if (spot == 9) {
			this.sprite.setPosition(80, 130);
		} else if (spot == 10) {
			this.sprite.setPosition(80, 220);
		} else if (spot == 11) {
			this.sprite.setPosition(80, 170);
		}

		// posY and startX must be set before onHeal, onDamage and initHits, which derive their
		// start positions from them.
		this.posX = this.getX();
		System.out.println("enemy         " + this.posX);
		this.posY = this.getY();
		// Numbers start left of centre: half the frame width for narrow sprites and a third for
		// wide ones. A 60 px frame at posX 100 gives startX 70, and a 120 px frame gives 60.
		if (this.getFrameWidth() < 80) {
			this.startX = this.posX - this.getFrameWidth() / 2;
		} else {
			this.startX = this.posX - this.getFrameWidth() / 3;
		}

		this.onHeal();
		this.onDamage();
		this.initHits();
		// A random starting meter staggers when enemies get their turn.
		this.meter = RandomUtil.range(0, 20);
	}

	public Enemy(BattleManager manager) {
		this.manager = manager;
		this.actions = new int[0];
		this.magics = new Vector();
		this.side = 2;
	}

	// nudges the sprite on the first step and moves it back on the tenth
	private boolean advanceTimer(int dx) {
		++this.actionStep;
		// Returns false exactly once, on step 10, after undoing the move. Steps past 10 return
		// true again.
		if (this.actionStep == 1) {
			this.sprite.move(dx, 0);
		} else {
			if (this.actionStep == 10) {
				this.sprite.move(-dx, 0);
				return false;
			}

			return true;
		}

		return true;
	}

	private void pushAction(int action) {
		int[] previous = this.actions;
		// Actions form a queue: this appends, getAction reads the head and popAction removes it.
		this.actions = new int[previous.length + 1];
		System.arraycopy(previous, 0, this.actions, 0, previous.length);
		this.actions[previous.length] = action;
	}

	public final int getAction() {
		// The queue must not be empty. An empty array throws ArrayIndexOutOfBoundsException.
		return this.actions[0];
	}

	public final void popAction() {
		int[] previous;
		// Popping an empty queue does nothing.
		if ((previous = this.actions).length > 0) {
			this.actions = new int[previous.length - 1];
			if (previous.length > 1) {
				System.arraycopy(previous, 1, this.actions, 0, this.actions.length);
			}
		}

	}

	public final void setDelay(int d) {
		this.delay = d;
	}

	public final boolean advanceMeter() {
		// Each call adds at most one meter point. With getSpeedTotal 10, moveMeter gains 60 a
		// call, so meter rises on calls 2, 4, 6 and 7.
		this.moveMeter += this.getSpeedTotal() + 50;
		// Only 100 is taken off per call, so a total above 150 still yields one point per call and
		// the excess builds up in moveMeter.
		if (this.moveMeter > 100) {
			this.moveMeter -= 100;
			++this.meter;
		}

		// The exact test on 40 is why the meter is moved on to 41. Without it, later calls would
		// keep the meter at 40 and report true again.
		if (this.meter == 40) {
			this.meter = 41;
			return true;
		} else {
			return false;
		}
	}

	public final void onReset() {
		this.meter = 0;
	}

	public final void tick() {
		int i;
		int done;
		switch (this.state) {
			case 0:
				// Idle state keeps forcing action 0 and the home x, which undoes any nudge left
				// over from another state.
				if (this.sprite.getAction() != 0) {
					this.sprite.setAction(0);
				}

				if (this.getX() != this.posX) {
					this.sprite.setX(this.posX);
				}
				break;
			case 1:
				// The first frame of an attack records the start x, resets the effect loop count
				// and rewinds the shared skill sprite that draw then plays.
				if (this.actionStep == 0) {
					this.actionStartX = this.getX();
					this.skillLoops = 0;
					BattleManager.skillSprite.setFrame(0);
				}

				// Multi-frame sprites play action 1 until it wraps from its last frame back to
				// frame 0. Others get a 12 px nudge and return to idle at step 16.
				if (this.hasMultipleFrames()) {
					++this.actionStep;
					if (this.sprite.getAction() != 1) {
						this.sprite.setAction(1);
					}

					if (this.sprite.getFrame() + 1 >= this.sprite.getFrameCount()) {
						this.animCycleDone = true;
					}

					if (this.animCycleDone && this.sprite.getFrame() == 0) {
						this.animCycleDone = false;
						done = 1;
					} else {
						done = 0;
					}

					if (done != 0) {
						this.setState(0);
					}
				} else {
					this.advanceTimer(12);
					if (this.actionStep > 15) {
						this.setState(0);
					}
				}
				break;
			case 2:
				// Sprites with three actions play action 2 and set phase 2 when it starts. Others
				// nudge 5 px and set phase 2 when the nudge returns on step 10.
				if (this.sprite.getActionCount() == 3) {
					++this.actionStep;
					if (this.sprite.getAction() != 2) {
						this.sprite.setAction(2);
						this.getController().phase = 2;
					}
				} else if (!this.advanceTimer(5)) {
					this.getController().phase = 2;
				}

				// Magic ends only after at least 10 steps and once the controller's phase is 1
				// again.
				if (this.actionStep >= 10 && this.getController().phase == 1) {
					this.setState(0);
				}

				// The head magic is ticked every frame of state 2, so magics must not be empty
				// here.
				this.getController().tick();
				break;
			case 3:
				--this.delay;
				// While delay is positive, the short-circuit skips advanceTimer, so the 8 px
				// recoil waits. When the recoil returns on step 10, an hp of zero or less moves to
				// dying, otherwise to idle.
				if (this.delay <= 0 && !this.advanceTimer(-8)) {
					if (this.getHp() <= 0) {
						this.setState(8);
						this.delay = 0;
					} else {
						this.setState(0);
						this.delay = 0;
					}
				}

				// Once delay runs out, the newest damage slot becomes visible.
				if (this.delay <= 0) {
					this.damageSlot = -1;
				}
				break;
			case 8:
				done = 1;

				// The vanish only starts after every damage number has finished and been cleared.
				for (i = 0; i < this.damageValues.length; ++i) {
					if (this.damageValues[i] != 0) {
						done = 0;
						break;
					}
				}

				if (done != 0) {
					this.over = true;
				} else {
					this.over = false;
				}

				// play the vanish animation once all damage numbers are gone
				if (this.over) {
					// vanishSprite is static and shared, so loadSprites must have run before any enemy
					// reaches state 8.
					vanishSprite.nextFrame();
					if (vanishSprite.getFrame() + 1 >= vanishSprite.getFrameCount()) {
						this.animCycleDone = true;
					}

					if (this.animCycleDone && vanishSprite.getFrame() == 0) {
						this.animCycleDone = false;
						this.setState(7);
						this.over = true;
					}
				}
				break;
			default:
				break;
		}

		// The enemy's own sprite advances every frame, whatever the state.
		this.sprite.nextFrame();
	}

	public final void draw(Graphics g) {
		// Damage values are negative, so their text starts with '-', just as heal text starts with
		// '+'.
		if (!this.over) {
			this.sprite.draw(g);
			if (this.getHeal() > 0) {
				// The digit arrays hold five entries, so the text including its sign must stay
				// within five characters.
				String s = "+" + String.valueOf(this.getHeal());
				char[] chars = s.toCharArray();
				int cnt = chars.length;

				int i;
				// digitCount starts at 2, so the first two characters appear together. Each
				// further character is added once the last has shown for four frames.
				for (i = 0; i < this.digitCount; ++i) {
					TextUtil.drawDigit(BattleManager.dashuImage, g, chars[i] - '0', this.startX + i * 11, this.digitY[i], BattleManager.dashuWidth, BattleManager.dashuHeight);
				}

				// Index 0 never moves. Each later character rises 1 px a frame while it is the
				// newest, through the decrement below, then sinks back once its timer passes 3,
				// clamped at the base line.
				for (i = 1; i < this.digitCount; ++i) {
					++this.digitTimers[i];
					if (this.digitTimers[i] > 3) {
						++this.digitY[i];
						if (this.digitY[i] >= this.posY - this.getFrameHeight() - BattleManager.dashuHeight) {
							this.digitY[i] = this.posY - this.getFrameHeight() - BattleManager.dashuHeight;
						}
					}
				}

				// Only the newest character's timer decides whether to reveal the next one or,
				// when all are shown, to finish.
				if (this.digitTimers[this.digitCount - 1] > 3) {
					if (this.digitCount == cnt) {
						// After the last character has shown 18 frames, onHeal restarts the layout
						// and setHeal(0) is called.
						if (this.digitTimers[this.digitCount - 1] > 18) {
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

			this.drawDamage(g);
		}

		switch (this.state) {
			case 1:
				if (this.hasMultipleFrames()) {
					// Role ids 66, 64, 51 and 52 each have their own effect action, start step and
					// offset. Other multi-frame roles draw no effect.
					if (this.roleId == 66) {
						if (this.actionStep > 1) {
							if (BattleManager.skillSprite.getAction() != 28) {
								BattleManager.skillSprite.setAction(28);
							}

							BattleManager.skillSprite.nextFrame();
							if (this.inFirstSkillLoop()) {
								BattleManager.skillSprite.draw(g, this.getX() + 60, this.getY() - 20);
							}
						}
					} else if (this.roleId == 64) {
						if (this.actionStep > 4) {
							if (BattleManager.skillSprite.getAction() != 7) {
								BattleManager.skillSprite.setAction(7);
							}

							BattleManager.skillSprite.nextFrame();
							if (this.inFirstSkillLoop()) {
								BattleManager.skillSprite.draw(g, this.getX() + 60, this.getY());
							}
						}
					} else if (this.roleId == 51) {
						if (this.actionStep > 4) {
							if (BattleManager.skillSprite.getAction() != 11) {
								BattleManager.skillSprite.setAction(11);
							}

							BattleManager.skillSprite.nextFrame();
							if (this.inFirstSkillLoop()) {
								BattleManager.skillSprite.draw(g, this.getX() + 60, this.getY());
							}
						}
					} else if (this.roleId == 52 && this.actionStep > 4) {
						if (BattleManager.skillSprite.getAction() != 27) {
							BattleManager.skillSprite.setAction(27);
						}

						BattleManager.skillSprite.nextFrame();
						if (this.inFirstSkillLoop()) {
							BattleManager.skillSprite.draw(g, this.getX() + 65, this.getY());
						}
					}
				} else if (this.actionStep > 1) {
					if (BattleManager.skillSprite.getAction() != 29) {
						BattleManager.skillSprite.setAction(29);
					}

					BattleManager.skillSprite.nextFrame();
					if (this.inFirstSkillLoop()) {
						BattleManager.skillSprite.draw(g, this.actionStartX + 33, this.getY() - 10);
					}
				}
				break;
			case 2:
				break;
			case 3:
				// Hit markers are drawn only while recoiling.
				this.drawHits(g);
				break;
			case 7:
			default:
				break;
			case 8:
				if (this.over) {
					// Drawn at posX rather than the current x, so a leftover nudge does not shift
					// it.
					vanishSprite.draw(g, this.posX, this.getY());
				}
		}

	}

	// true until the shared skill animation has played through once
	private boolean inFirstSkillLoop() {
		// Called once per frame after nextFrame. Each frame spent on the last frame counts as a
		// loop, and the wrap to frame 0 after the first loop ends the effect.
		if (BattleManager.skillSprite.getFrame() + 1 >= BattleManager.skillSprite.getFrameCount()) {
			++this.skillLoops;
		}

		if (this.skillLoops == 1 && BattleManager.skillSprite.getFrame() == 0) {
			return false;
		} else {
			return this.skillLoops <= 1;
		}
	}

	public final void onHeal() {
		// Every character restarts at the base line above the sprite, with the first two shown at
		// once.
		this.digitY = new int[5];
		this.digitTimers = new int[5];

		for (int i = 0; i < this.digitY.length; ++i) {
			this.digitY[i] = this.posY - this.getFrameHeight() - BattleManager.dashuHeight;
			this.digitTimers[i] = 0;
		}

		this.digitCount = 2;
	}

	public final void onDamage() {
		// A negative status carries a new damage amount. Zero or positive status adds nothing.
		if (this.getStatus() < 0) {
			this.damageSlot = 0;

			// The first free slot is used. When all five are busy, damageSlot stays 0 and slot 0
			// is overwritten.
			for (int i = 0; i < this.damageValues.length; ++i) {
				if (this.damageValues[i] == 0) {
					this.damageSlot = i;
					break;
				}
			}

			this.damageValues[this.damageSlot] = this.getStatus();
			this.damagePositions[this.damageSlot] = new int[5];
			this.damageTimers[this.damageSlot] = new int[5];

			for (int i = 0; i < this.damagePositions[this.damageSlot].length; ++i) {
				// Each slot is shifted 4 px right and 10 px up per index. Slot 2, for example,
				// starts at startX + 8 with its base 20 px higher than slot 0.
				this.damageX[this.damageSlot] = this.startX + 4 * this.damageSlot;
				this.damageLimits[this.damageSlot] = this.posY - this.getFrameHeight() - 10 * this.damageSlot - BattleManager.dashuHeight;
				this.damagePositions[this.damageSlot][i] = this.damageLimits[this.damageSlot];
				this.damageTimers[this.damageSlot][i] = 0;
			}

			// The first two characters appear together, as with heal text.
			this.damageDigits[this.damageSlot] = 2;
		}

	}

	private void drawDamage(Graphics g) {
		if (this.delay <= 0) {
			this.damageSlot = -1;
			// The critical image is shown only after the delay, while the status still holds
			// damage.
			if (this.getStatus() < 0 && this.isCritical()) {
				g.drawImage(BattleManager.frenzyImage, this.posX, this.posY - this.getFrameHeight() / 3, 33);
			}
		}

		for (int i = 0; i < this.damageValues.length; ++i) {
			// The slot just filled stays hidden while delay is positive.
			if (this.damageValues[i] != 0 && i != this.damageSlot) {
				String s = String.valueOf(this.damageValues[i]);
				char[] chars = s.toCharArray();
				int cnt = chars.length;

				int m;
				// Same reveal and bounce scheme as the heal digits, kept separately for each slot.
				for (m = 0; m < this.damageDigits[i]; ++m) {
					TextUtil.drawDigit(BattleManager.dashuImage, g, chars[m] - '0', this.damageX[i] + m * 11, this.damagePositions[i][m], BattleManager.dashuWidth, BattleManager.dashuHeight);
				}

				for (m = 1; m < this.damageDigits[i]; ++m) {
					++this.damageTimers[i][m];
					if (this.damageTimers[i][m] > 3) {
						++this.damagePositions[i][m];
						if (this.damagePositions[i][m] >= this.damageLimits[i]) {
							this.damagePositions[i][m] = this.damageLimits[i];
						}
					}
				}

				if (this.damageTimers[i][this.damageDigits[i] - 1] > 3) {
					if (this.damageDigits[i] >= cnt) {
						// A slot is never cleared in state 3. Clearing it also clears the
						// critical flag and zeroes the status.
						if (this.damageTimers[i][this.damageDigits[i] - 1] > 18 && this.state != 3) {
							this.damageValues[i] = 0;
							this.setCritical(false);
							this.setStatus(0);
						}
					} else {
						++this.damageDigits[i];
					}
				} else {
					--this.damagePositions[i][this.damageDigits[i] - 1];
				}
			}
		}

	}

	public final void initHits() {
		// Two markers both start at posY, and only the first is shown at the beginning.
		this.hitY = new int[2];
		this.hitTimers = new int[2];

		for (int i = 0; i < this.hitY.length; ++i) {
			this.hitY[i] = this.posY;
			this.hitTimers[i] = 0;
		}

		this.hitCount = 1;
	}

	private void drawHits(Graphics g) {
		// Markers appear only after the delay and only while the status is zero, that is, when no
		// damage is pending.
		if (this.delay <= 0 && this.getStatus() == 0) {
			int i;
			for (i = 0; i < this.hitCount; ++i) {
				g.setClip(this.posX - this.getFrameWidth() / 3 + i * 13, this.hitY[i] - this.getFrameHeight(), 13, 13);
				g.drawImage(null, this.posX - this.getFrameWidth() / 3, this.hitY[i] - this.getFrameHeight(), 20);
				g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			}

			for (i = 0; i < this.hitCount; ++i) {
				++this.hitTimers[i];
				if (this.hitTimers[i] > 5) {
					// Each marker rises 1 px a frame for five frames, then sinks back to posY.
					++this.hitY[i];
					if (this.hitY[i] >= this.posY) {
						this.hitY[i] = this.posY;
					}
				}
			}

			// The second marker appears once the first has shown 6 frames. When the second passes
			// 15 frames, the pair restarts.
			if (this.hitTimers[this.hitCount - 1] > 5) {
				if (this.hitCount != 2) {
					++this.hitCount;
				} else if (this.hitTimers[this.hitCount - 1] > 15) {
					this.initHits();
				}
			} else {
				--this.hitY[this.hitCount - 1];
			}
		}

	}

	public static void loadSprites() {
		// The vanish sprite is static and shared by all enemies. It is built without data if
		// loadBytes returns null.
		String[] path = new String[]{"/fightUI/xiaoshi.sprite", "/fightUI/xiaoshi.png"};
		byte[][] datas = new byte[2][];
		byte[][] tmp = ResourceLoader.loadBytes(path);
		if (tmp != null) {
			datas = tmp;
		}

		vanishSprite = new Sprite(path[0], path[1], datas[0], datas[1]);
	}

	private void addMagic(int skillId) {
		// Each queued magic is a freshly loaded StageScene appended at the tail, where
		// getLastMagic and the retry in castRandomMagic find it.
		StageScene e = new StageScene();
		e.load(skillId);
		System.out.println("magic----------------------" + skillId);
		this.magics.addElement(e);
	}

	public final StageScene getController() {
		// Head of the magic queue. elementAt throws ArrayIndexOutOfBoundsException when no magic
		// is queued.
		return (StageScene) this.magics.elementAt(0);
	}

	public final void popController() {
		// The head is released before it is removed. On an empty queue this does nothing.
		if (this.magics.size() > 0) {
			((StageScene) this.magics.elementAt(0)).release();
			this.magics.removeElementAt(0);
		}

	}

	public final void pickAction() {
		BattleRole[] party = this.manager.heroes;
		Enemy[] foes = this.manager.enemies;
		Vector valid = new Vector();

		int i;
		// Heroes whose state is 7 are left out as targets.
		for (i = 0; i < party.length; ++i) {
			if (party[i].getState() != 7) {
				valid.addElement(party[i]);
			}
		}

		if (valid.size() > 0) {
			this.heroes = new BattleRole[valid.size()];
			valid.copyInto(this.heroes);
			valid.removeAllElements();
		} else {
			this.heroes = null;
		}

		// Null entries in the manager's enemy array are skipped, and the rest become the allies
		// tryHeal and side-1 magic pick from.
		for (i = 0; i < foes.length; ++i) {
			if (foes[i] != null) {
				valid.addElement(foes[i]);
			}
		}

		this.allies = new Enemy[valid.size()];
		valid.copyInto(this.allies);
		// Order of choice is skill 51 through tryHeal first, then an attack with attackChance
		// percent, then random magic.
		if (this.tryHeal()) {
			// A heal is queued as a magic action. tryHeal has already added skill 51 and pushed
			// its target.
			this.pushAction(2);
		} else {
			if (RandomUtil.nextInt(100) < this.attackChance) {
				// heroes is null when every hero's getState is 7. This branch and the magic
				// targeting need at least one other hero.
				this.manager.pushTargets(this.heroes[RandomUtil.nextInt(this.heroes.length)]);
				this.pushAction(1);
			} else {
				this.castRandomMagic();
				this.pushAction(2);
			}

		}
	}

	public final void release() {
		// Drops all references, so the enemy must not be ticked or drawn afterwards.
		this.heroes = null;
		this.allies = null;
		this.magics = null;
		this.manager = null;
		Sprite.clearCache();
		this.sprite = null;
	}

	// casts skill 51 on an ally whose hp fell below healThreshold percent of its max
	private boolean tryHeal() {
		// The cooldown drops on every call, even when the roll fails.
		--this.skillCooldown;
		int i;
		if (RandomUtil.nextInt(100) < this.healChance && this.skillCooldown <= 0) {
			for (i = 0; i < this.allies.length; ++i) {
				// Integer math: with healThreshold 30 and max hp 500, the threshold is 150. The first
				// ally in array order below it is chosen.
				if (this.allies[i].getHp() < this.allies[i].getMaxHp() * this.healThreshold / 100) {
					// After a heal, the next call brings the cooldown to 1 and refuses, so at
					// least one pick passes between heals.
					this.skillCooldown = 2;
					this.addMagic(51);
					this.manager.pushTargets(this.allies[i]);
					return true;
				}
			}
		}

		return false;
	}
}
