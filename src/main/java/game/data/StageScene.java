/*
 * Loads one skill record from "/gamedb/magic.db" into numeric stats and a name, then plays that
 * skill's on-screen effect. phase 1 is idle; in phase 2, render, renderAt and tick each build the
 * sprites lazily through setupEffect when mainSprite is null. patternId selects how setupEffect
 * decodes layout into sprite actions and scatters positions, how tick moves and counts them down,
 * and which of render or renderAt draws them. When an effect ends, tick sets phase back to 1 and
 * calls release, so the next phase-2 call rebuilds it from scratch.
 */
package game.data;

import KGame.GameCanvas;
import KGame.Sprite;

import battle2.BattleManager;
import game2.DbReader;

public final class StageScene {
	/**
	 * Filled by load from the record's fields; rounds and targetSide/targetCount come from packed
	 * two-digit pairs.
	 */
	private int skillId, kind, rounds, statusEffect, power, mpCost, chance;
	private int layout, targetSide, targetCount;
    /**
     * Public, and nothing in this class sets it to 2, so callers start the effect by assigning 2;
     * tick returns it to 1 when the effect ends.
     */
    public int phase = 1;
    
    private String name;

	private Sprite   mainSprite;
	private Sprite   secondarySprite, tertiarySprite, spriteList[], altSprites[];
	/**
	 * Per-pattern position tables: xPositions/yPositions feed spriteList in the windowed patterns
	 * and hold pointer offsets in pattern 22, secondX/secondY feed secondarySprite (or
	 * tertiarySprite in pattern 14), and thirdX/thirdY feed tertiarySprite.
	 */
	private int[]    xPositions, yPositions, actions, secondX, secondY, thirdX, thirdY;
	/**
	 * timer counts ticks or loops left before the effect ends, and repeatsLeft is the loop budget
	 * that checkRepeats spends.
	 */
	private int      patternId, timer, repeatsLeft;
	/**
	 * Two-slot record of the last two renderAt pointer calls, used by patterns 4 and 5 to tell the
	 * first target from the second; pattern 4 stores y values in pressX.
	 */
	private int[]    pressX = new int[2]; 

    private int[]    pressY = new int[2]; 
	private int      pressSlot;
	/**
	 * Each flag marks that a sprite reached its last frame, so the wrap back to frame 0 counts as
	 * one finished loop; awaitingLoop serves mainSprite in checkRepeats and endFlag serves
	 * secondarySprite in patterns 4 and 5.
	 */
	private boolean  awaitingLoop, endFlag;
	/**
	 * Half-open window [firstIndex, lastIndex) over the eight setupSprites positions that render
	 * draws.
	 */
	private int firstIndex, lastIndex;
	private int bandHeight, screenWidth;

	/**
	 * Finished impact animations in patterns 4 and 5; setupEffect resets it and tick ends the
	 * effect once it reaches the target count.
	 */
	private int hitCount = 0;

	public StageScene()
	{
		// Defaults until load overwrites rounds from field 4.
		rounds = 3; phase = 1;
		screenWidth = GameCanvas.getScreenWidth();
		// The height is fixed, while the width follows the loader. Render and renderAt clip
		// to this band.
		bandHeight = 234;
	}

	public final void load(final int id)
	{
		skillId = id;

		// Every field is read from the same record keyed by the decimal id string; a missing or
		// non-numeric numeric field makes parseInt throw before closeDb runs.
		name = DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 1);
		patternId = Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 2));
		layout    = Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 3));
		// Field 4 packs two values: 305 gives kind 3 and rounds 5.
		kind      = (Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 4))) / 100;
		rounds    = (Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 4))) % 100;
		statusEffect = Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 5));

		// Field 6 packs two values the same way: 102 gives targetSide 1 and targetCount 2.
		targetSide  = (Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 6))) / 100;
		targetCount = (Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 6))) % 100;
		chance     = Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 7));
		power      = Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 8));
		mpCost     = Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 9));
		DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 10);
		DbReader.closeDb();
	}

	/**
	 * Setting mainSprite to null makes the next phase-2 call to render, renderAt or tick run
	 * setupEffect again.
	 */
	public final void release()
	{
		
		mainSprite   = null;
		secondarySprite = null;
		tertiarySprite  = null;
		Sprite.clearCache();
	}

	// ---- 属性访问 ----

	// 动画每播完一轮减少剩余次数，次数用完时返回 false
	private boolean checkRepeats()
	{
		// With repeatsLeft 1 and four frames, frame 3 sets awaitingLoop, and the next call at
		// frame 0 drops repeatsLeft to 0, resets it to 1 and returns false, so false comes once
		// per full loop.
		if (repeatsLeft > 0 && mainSprite.getFrame() + 1 >= mainSprite.getFrameCount()) {
			awaitingLoop = true;
		}
		if (awaitingLoop && mainSprite.getFrame() == 0) {
			awaitingLoop = false;
			repeatsLeft--;
			if (repeatsLeft <= 0) { repeatsLeft = 1; return false; }
		}
		return true;
	}

	public final int getSkillId() { return skillId; }

	public final int getKind() { return kind; }

	public final int getPatternId() { return patternId; }
	public final int getPower() { return power; }
	public final String getName() { return name; }
	public final int getMpCost()     { return mpCost; }

	public final int getTargetCount() { return targetCount; }
	public final int getTargetSide()    { return targetSide; }
	public final int getStatusEffect()    { return statusEffect; }
	public final int getChance()   { return chance; }
	public final int getRounds()       { return rounds; }
	/**
	 * Returns "" instead of null when the record has no name field.
	 */
	public static String lookupName(final int id) {
        String rec = DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 1);
        return rec != null ? rec : "";
    }

	public static String lookupDescription(final int id) {
        return DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 10);
    }

	/**
	 * Unlike lookupName, a null or non-numeric field here makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int lookupTargetSide(final int id)
	{
		return (Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 6))) / 100;
	}
	public static int lookupTargetCount(final int id)
	{
		return (Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 6))) % 100;
	}
	/**
	 * 查询指定 id 记录的第 8 个字段。
	 */
	public static int lookupPower(final int id)
	{
		return Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 8));
	}
	/**
	 * 查询指定 id 记录的第 9 个字段。
	 */
	public static int lookupMpCost(final int id)
	{
		return Integer.parseInt(DbReader.lookupField("/gamedb/magic.db", String.valueOf(id), 9));
	}

	// ---- 模式设定 ----

	public final void setupEffect(final Sprite sprite)
	{
		// layout is decoded as two-digit groups of 1-based action numbers, each lowered by one for
		// setAction; the patterns below read either two groups (layout/100, layout%100) or three
		// (layout/10000, middle, low).
		int a, b;

		if (patternId == 1) {
			// A single sprite that tick ends after one full loop.
			mainSprite = new Sprite(sprite); mainSprite.setAction(layout - 1); repeatsLeft = 1; return;
		} else if (patternId == 22) {
			// For example, layout 305 gives mainSprite action 2 and secondarySprite action 4; one
			// main copy and three secondary copies are jittered around the pointer, and timer 5
			// counts loops.
			a = layout / 100; b = layout % 100;
			mainSprite = new Sprite(sprite);
			secondarySprite = new Sprite(sprite);
			mainSprite.setAction(a - 1); secondarySprite.setAction(b - 1);
			xPositions  = new int[1];
			for (int i = 0; i < xPositions.length; i++) {
				// These are offsets from the pointer, not screen positions. They are drawn
				// relative to px and py in renderAt.
				xPositions[i] = KGame.RandomUtil.range(-20, 20);
			}
			secondX  = new int[3]; secondY  = new int[3];
			for (int i = 0; i < secondX.length; i++) {
				secondX[i] = KGame.RandomUtil.range(-20, 20);
				secondY[i] = KGame.RandomUtil.range(-20, 20);
			}
			repeatsLeft = 1;
			timer = 5;
			return;
		} else if (patternId == 2) {
			a = layout / 100; b = layout % 100;
			mainSprite = new Sprite(sprite); secondarySprite = new Sprite(sprite);
			mainSprite.setAction(a - 1); secondarySprite.setAction(b - 1);
			repeatsLeft = 1;
			return;
		} else if (patternId == 3) {
			a = layout / 100; b = layout % 100;
			// actions[0] plays while travelling and actions[1] is the end animation that tick or
			// renderAt switches to.
			actions    = new int[2]; actions[0] = a - 1; actions[1] = b - 1;
			mainSprite = new Sprite(sprite); mainSprite.setAction(actions[0]);
			repeatsLeft = 1; return;
		} else if (patternId == 4) {
			a = layout / 100; b = layout % 100;
			actions    = new int[2]; actions[0] = a - 1; actions[1] = b - 1;
			mainSprite = new Sprite(sprite); mainSprite.setAction(actions[0]);
			// Pattern 4 starts at the top edge and tick moves it down 12 pixels per tick; renderAt
			// supplies x.
			mainSprite.setY(0);
			if (targetCount == 2) { secondarySprite = new Sprite(sprite); secondarySprite.setAction(actions[0]); secondarySprite.setY(0); }
			repeatsLeft = 1; hitCount = 0; return;
		} else if (patternId == 5) {
			a = layout / 100; b = layout % 100;
			actions    = new int[2]; actions[0] = a - 1; actions[1] = b - 1;
			mainSprite = new Sprite(sprite); mainSprite.setAction(actions[0]);
			// Pattern 5 starts 50 pixels from the right edge and tick moves it left 12 pixels per
			// tick; renderAt supplies y.
			mainSprite.setX(screenWidth-50);
			if (targetCount == 2) { secondarySprite = new Sprite(sprite); secondarySprite.setAction(actions[0]); secondarySprite.setX(screenWidth-50);}
			repeatsLeft = 1; hitCount = 0; return;
		} else if (patternId == 8) {
			a = layout / 100; b = layout % 100;
			mainSprite = new Sprite(sprite); mainSprite.setAction(a - 1);
			secondarySprite = new Sprite(sprite); secondarySprite.setAction(b - 1);
			xPositions = new int[25];  yPositions = new int[25];
			secondX = new int[15];  secondY = new int[15];
			for (int i = 0; i < xPositions.length; i++) {
				int rx = KGame.RandomUtil.range(5, screenWidth);
				int ry = KGame.RandomUtil.nextInt(10);
				// (i / 3) * 20 puts three copies on each 20-pixel row, so i = 7 with ry 4 lands at
				// y = 40 + 40 + 4 = 84.
				xPositions[i] = rx; yPositions[i] = 40 + (i / 3) * 20 + ry;
			}
			for (int i = 0; i < secondX.length; i++) {
				int rx = KGame.RandomUtil.range(10, screenWidth);
				int ry = KGame.RandomUtil.nextInt(10);
				secondX[i] = rx; secondY[i] = 40 + (i / 2) * 30 + ry;
			}
			timer = 30; return;
		} else if (patternId == 14) {
			// For example, layout 10203 gives a = 1, b = 2, c = 3, so mainSprite plays action 2,
			// secondarySprite action 0 and tertiarySprite action 1.
			a = layout / 10000; b = ((layout % 10000) / 100); int c = layout % 100;
			mainSprite = new Sprite(sprite); mainSprite.setAction(c - 1);
			secondarySprite = new Sprite(sprite); secondarySprite.setAction(a - 1);
			tertiarySprite = new Sprite(sprite); tertiarySprite.setAction(b - 1);
			xPositions = new int[15];  yPositions = new int[15];
			secondX = new int[8];  secondY = new int[8];
			for (int i = 0; i < xPositions.length; i++) {
				int rx = KGame.RandomUtil.range(5, screenWidth);
				int ry = KGame.RandomUtil.nextInt(10);
				// These rows start near the bottom of the band, since tick moves this pattern
				// upward.
				xPositions[i] = rx; yPositions[i] = 181 + (i / 3) * 20 + ry;
			}
			for (int i = 0; i < secondX.length; i++) {
				int rx = KGame.RandomUtil.range(10, screenWidth);
				int ry = KGame.RandomUtil.nextInt(10);
				secondX[i] = rx; secondY[i] = 180 + (i / 2) * 30 + ry;
			}
			timer = 35; return;
		} else if (patternId == 9 || patternId == 10) {
			a = layout / 10000; b = ((layout % 10000) / 100); int c = layout % 100;
			secondarySprite = new Sprite(sprite); secondarySprite.setAction(a - 1);
			tertiarySprite = new Sprite(sprite); tertiarySprite.setAction(b - 1);
			secondX = new int[25]; secondY = new int[25];
			thirdX = new int[15]; thirdY = new int[15];
			for (int i = 0; i < secondX.length; i++) {
				int rx = KGame.RandomUtil.range(5, screenWidth);
				int ry = KGame.RandomUtil.nextInt(10);
				secondX[i] = rx; secondY[i] = 40 + (i / 3) * 20 + ry;
			}
			for (int i = 0; i < thirdX.length; i++) {
				int rx = KGame.RandomUtil.range(10, screenWidth);
				int ry = KGame.RandomUtil.nextInt(10);
				thirdX[i] = rx; thirdY[i] = 40 + (i / 2) * 30 + ry;
			}
			// Patterns 9 and 10 share setup and differ only in the half of the band used by
			// setupSprites and in the drift direction in tick.
			boolean rightHalf = false;
			if (patternId == 10) { rightHalf = true; }
			setupSprites(c, sprite, rightHalf);
			timer = 35; return;
		} else if (patternId == 12) {
			// Only the middle and low groups of layout are read here; the top group is ignored.
			int a2 = ((layout % 10000) / 100); int b2 = layout % 100;
			secondarySprite = new Sprite(sprite); secondarySprite.setAction(a2 - 1);
			secondX = new int[6]; secondY = new int[6];
			for (int i = 0; i < secondX.length; i++) {
				int rx = KGame.RandomUtil.range(50, 140);
				int ry = KGame.RandomUtil.nextInt(10);
				secondX[i] = rx; secondY[i] = 40 + (i / 3) * 20 + ry;
			}
			setupSprites(b2, sprite, false);
			timer = 35; return;
		} else if (patternId == 11 || patternId == 21) {
			int a2 = ((layout % 10000) / 100); int b2 = layout % 100;
			secondarySprite = new Sprite(sprite); secondarySprite.setAction(a2 - 1);
			secondX = new int[6]; secondY = new int[6];
			boolean rightHalf = false;
			if (patternId == 21) { rightHalf = true; }
			for (int i = 0; i < secondX.length; i++) {
				if (rightHalf) {
					int rx = KGame.RandomUtil.range(130, 180);
					// ((i + 1) % 2) * 50 moves even-indexed drops 50 pixels right, giving two
					// columns, and (i / 2) * 40 gives three rows.
					secondX[i] = rx + ((i + 1) % 2) * 50;
				} else {
					int rx = KGame.RandomUtil.range(20, 70);
					secondX[i] = rx + ((i + 1) % 2) * 50;
				}
				int ry = KGame.RandomUtil.nextInt(20);
				secondY[i] = 20 + (i / 2) * 40 + ry;
			}
			setupSprites(b2, sprite, rightHalf);
			timer = 35; return;
		} else if (patternId == 6 || patternId == 7 || patternId == 16 || patternId == 17) {
			int a2 = ((layout % 10000) / 100); int b2 = layout % 100;
			if (patternId == 7 || patternId == 17) {
				// altSprites use the middle layout group and are drawn over the list sprites at
				// the same positions.
				altSprites = new Sprite[2];
				for (int i = 0; i < altSprites.length; i++) {
					altSprites[i] = new Sprite(sprite); altSprites[i].setAction(a2 - 1);
				}
			}
			boolean rightHalf = false;
			if (patternId == 16 || patternId == 17) {
				rightHalf = true;
			}
			setupSprites(b2, sprite, rightHalf);
			timer = 35; return;
		} else if (patternId == 13) {
			a = layout / 100; b = layout % 100;
			secondarySprite = new Sprite(sprite); secondarySprite.setAction(a - 1);
			secondX = new int[7];  secondY = new int[7];
			for (int i = 0; i < secondX.length; i++) {
				int rx = KGame.RandomUtil.range(20, 70), ry = KGame.RandomUtil.range(10, 30);
				// Even indexes start at x 220 and odd ones 20 to 70 further right, each row a
				// random 10 to 30 pixels below the previous.
				secondX[i] = 220 + (i % 2) * rx; secondY[i] = 50 + i * ry;
			}
			setupSprites(b, sprite, false);
			timer = 35; return;
		}
	}

	private void setupSprites(final int action, final Sprite sprite, final boolean rightHalf)
	{
		// Two copies alternate by index parity, i % 2, so neighbouring positions are at different
		// frames.
		spriteList = new Sprite[2];
		for (int i = 0; i < spriteList.length; i++) {
			spriteList[i] = new Sprite(sprite); spriteList[i].setAction(action - 1);
		}
		// mainSprite aliases the first list sprite, so the null checks before setupEffect still see
		// it as built.
		mainSprite = spriteList[0];
		xPositions  = new int[8]; yPositions  = new int[8];
		for (int i = 0; i < xPositions.length; i++) {
			int ry = KGame.RandomUtil.nextInt(20);
			if (rightHalf) {
				int rx = KGame.RandomUtil.range(130, 230);
				xPositions[i] = rx;
			} else {
				int rx = KGame.RandomUtil.range(20, 120);
				xPositions[i] = rx;
			}
			// Pairs share a row 30 pixels apart, rising from the bottom: with bandHeight 234, i =
			// 3 and ry 5 gives 234 - 30 - 5 - 20 = 179.
			yPositions[i] = bandHeight - (i / 2) * 30 - ry - 20;
		}
		// Only position 0 is visible at first; advanceFrame widens and slides this window.
		firstIndex = 0; lastIndex = 1; repeatsLeft = 1;
	}

	// ---- 渲染 ----

	public final void render(final KGame.Graphics gfx)
	{
		// Clipping to the band keeps the effect out of the area below y 234; the full-screen clip
		// is restored after drawing.
		gfx.setClip(0, 0, screenWidth, bandHeight);
		switch (phase) {
		case 2:
			// Lazy setup means the first phase-2 call of render, renderAt or tick builds the
			// effect from BattleManager.skillSprite.
			if (mainSprite == null) { setupEffect(BattleManager.skillSprite); }
			if (patternId == 8) {
				for (int i = 0; i < xPositions.length; i++) { mainSprite.draw(gfx, xPositions[i], yPositions[i]); }
				for (int i = 0; i < secondX.length; i++) { secondarySprite.draw(gfx, secondX[i], secondY[i]); }
			} else if (patternId == 14) {
				for (int i = 0; i < xPositions.length; i++) { secondarySprite.draw(gfx, xPositions[i], yPositions[i]); }
				for (int i = 0; i < secondX.length; i++) { tertiarySprite.draw(gfx, secondX[i], secondY[i]); }
			} else if (patternId == 9 || patternId == 10) {
				for (int i = 0; i < secondX.length; i++) { secondarySprite.draw(gfx, secondX[i], secondY[i]); }
				for (int i = 0; i < thirdX.length; i++) { tertiarySprite.draw(gfx, thirdX[i], thirdY[i]); }
				// The window sprites are advanced here as well as in tick, so each window entry
				// moves on once per render call in addition to tick's step on mainSprite.
				for (int i = firstIndex; i < lastIndex; i++) { spriteList[i % 2].nextFrame(); spriteList[i % 2].draw(gfx, xPositions[i], yPositions[i]); }
			} else if (patternId == 6 || patternId == 7 || patternId == 16 || patternId == 17) {
				for (int i = firstIndex; i < lastIndex; i++) {
					spriteList[i % 2].nextFrame(); spriteList[i % 2].draw(gfx, xPositions[i], yPositions[i]);
					// altSprites are indexed by the same parity as spriteList, so both arrays need
					// two entries.
					if (patternId == 7 || patternId == 17) { altSprites[i % 2].nextFrame(); altSprites[i % 2].draw(gfx, xPositions[i], yPositions[i]); }
				}
			} else if (patternId == 11 || patternId == 13 || patternId == 12 || patternId == 21) {
				for (int i = 0; i < secondX.length; i++) { secondarySprite.draw(gfx, secondX[i], secondY[i]); }
				for (int i = firstIndex; i < lastIndex; i++) { spriteList[i % 2].nextFrame(); spriteList[i % 2].draw(gfx, xPositions[i], yPositions[i]); }
			}
			break;
		}
		gfx.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	public final void renderAt(final KGame.Graphics gfx, final int px, final int py)
	{
		gfx.setClip(0, 0, screenWidth, bandHeight);
		switch (phase) {
		case 2:
			if (mainSprite == null) { setupEffect(BattleManager.skillSprite); }
			if (patternId == 2) {
				mainSprite.draw(gfx, px, py);
				secondarySprite.draw(gfx, px, py);
			} else if (patternId == 22) {
				for (int i = 0; i < xPositions.length; i++) { mainSprite.nextFrame(); mainSprite.draw(gfx, px + xPositions[i], py); }
				for (int i = 0; i < secondX.length; i++) { secondarySprite.nextFrame(); secondarySprite.draw(gfx, px + secondX[i], py - 25 + secondY[i]); }
			} else if (patternId == 5) {
				// renderAt is expected twice per frame, once per target: the first call fills slot
				// 0 and draws mainSprite, the second fills slot 1 and draws secondarySprite; equal
				// y values or a single target force slot 1, so only mainSprite is drawn.
				pressSlot = (pressSlot >= 2) ? 0 : pressSlot;
				pressX[pressSlot] = px; pressY[pressSlot++] = py;
				if (pressY[1] == pressY[0]) { pressSlot = 1; }
				if (targetCount == 1) { pressSlot = 1; }
				if (pressSlot == 1) {
					mainSprite.setY(py);
					mainSprite.draw(gfx);
					// The travelling sprite switches to its end animation once it is within 20
					// pixels of the first target's x.
					if (mainSprite.getX() < pressX[0]+20 && mainSprite.getAction() != actions[1]) { mainSprite.setAction(actions[1]); }
				} else if (pressSlot == 2 && targetCount == 2) {
					secondarySprite.setY(py);
					secondarySprite.draw(gfx);
					if (secondarySprite.getX() < pressX[1]+20 && secondarySprite.getAction() != actions[1]) { secondarySprite.setAction(actions[1]); }
				}
			} else if (patternId == 4) {
				pressSlot = (pressSlot >= 2) ? 0 : pressSlot;
				// Here pressX records the pointer's y, and the sprite switches to actions[1] once
				// it falls below that y.
				pressX[pressSlot++] = py;
				if (pressX[1] == pressX[0]) { pressSlot = 1; }
				if (targetCount == 1) { pressSlot = 1; }
				if (pressSlot == 1) {
					mainSprite.setX(px);
					mainSprite.draw(gfx);
					if (mainSprite.getY() > pressX[0] && mainSprite.getAction() != actions[1]) { mainSprite.setAction(actions[1]); }
				} else if (pressSlot == 2 && targetCount == 2) {
					secondarySprite.setX(px);
					secondarySprite.draw(gfx);
					if (secondarySprite.getY() > pressX[1] && secondarySprite.getAction() != actions[1]) { secondarySprite.setAction(actions[1]); }
				}
			} else if (patternId != 8 && patternId != 10 && patternId != 12 && patternId != 6 && patternId != 7
					&& patternId != 11 && patternId != 16 && patternId != 17 && patternId != 21) {
				mainSprite.draw(gfx, px, py);
			}
			break;
		}
		gfx.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	// ---- 主循环 ----

	public final void tick()
	{
		// Phase 1 does nothing; each phase-2 branch advances its sprites and either returns to
		// keep playing or sets phase 1 and calls release.
		switch (phase) {
		case 1:
			return;
		case 2: // 激活状态
			if (mainSprite == null) { setupEffect(BattleManager.skillSprite); }
			if (patternId == 1) {
				mainSprite.nextFrame();
				// Pattern 1 ends when checkRepeats reports one completed loop.
				if (checkRepeats()) { return; } phase = 1; release(); return;
			} else if (patternId == 22) {
				mainSprite.nextFrame();
				// Each completed loop re-jitters the offsets and spends one of the five timer
				// units.
				if (!checkRepeats()) {
					for (int i = 0; i < xPositions.length; i++) {
						xPositions[i] = KGame.RandomUtil.range(-20, 20);
					}
					for (int i = 0; i < secondX.length; i++) {
						secondX[i] = KGame.RandomUtil.range(-20, 20);
						secondY[i] = KGame.RandomUtil.range(-20, 20);
					}
					timer--;
				}
				if (timer > 0) { return; }
				else { phase = 1; release(); return; }
			} else if (patternId == 2) {
				mainSprite.nextFrame(); secondarySprite.nextFrame();
				if (checkRepeats()) { return; } phase = 1; Sprite.clearCache(); release(); return;
			} else if (patternId == 3) {
				mainSprite.nextFrame();
				if (checkRepeats()) { return; }
				// After the first loop, the sprite switches to the second action and plays it for
				// one more loop before the effect ends.
				if (mainSprite.getAction() != actions[1]) { mainSprite.setAction(actions[1]); return; }
				phase = 1; release(); return;
			} else if (patternId == 8) {
				mainSprite.nextFrame();
				for (int i = 0; i < xPositions.length; i++) {
					yPositions[i] -= 6;
					// Wrapping by 230 pixels sends copies that rise above y 10 back to the bottom,
					// so the field stays filled until timer runs out.
					if (yPositions[i] < 10) { yPositions[i] += 230; }
				}
				secondarySprite.nextFrame();
				for (int i = 0; i < secondX.length; i++) {
					secondY[i] -= 4;
					if (secondY[i] < 10) { secondY[i] += 230; }
				}
				timer--;
				if (timer > 0) { return; }
				else { phase = 1; Sprite.clearCache(); release(); return; }
			} else if (patternId == 14) {
				for (int i = 0; i < xPositions.length; i++) {
					yPositions[i] -= 10;
					if (yPositions[i] < 10) { yPositions[i] += 230; }
				}
				for (int i = 0; i < secondX.length; i++) {
					secondY[i] -= 8;
					if (secondY[i] < 10) { secondY[i] += 230; }
				}
				timer--; mainSprite.nextFrame();
				if (timer > 0) { return; }
				else { phase = 1; release(); return; }
			} else if (patternId == 9 || patternId == 10) {
				secondarySprite.nextFrame();
				for (int i = 0; i < secondX.length; i++) {
					if (patternId == 9) {
						secondX[i] -= 3; secondY[i] += 5;
						// Pattern 9 drifts down-left and pattern 10 down-right, wrapping at 230
						// vertically and 240 horizontally.
						if (secondY[i] > 230) { secondY[i] -= 230; }
						if (secondX[i] < -2) { secondX[i] += 240; }
					} else {
						secondX[i] += 3; secondY[i] += 5;
						if (secondY[i] > 230) { secondY[i] -= 230; }
						if (secondX[i] > 240) { secondX[i] -= 240; }
					}
				}
				tertiarySprite.nextFrame();
				for (int i = 0; i < thirdX.length; i++) {
					if (patternId == 9) {
						thirdX[i] -= 3; thirdY[i] += 5;
						if (thirdY[i] > 230) { thirdY[i] -= 230; }
						if (thirdX[i] < -2) { thirdX[i] += 240; }
					} else {
						thirdX[i] += 3; thirdY[i] += 5;
						if (thirdY[i] > 230) { thirdY[i] -= 230; }
						if (thirdX[i] > 240) { thirdX[i] -= 240; }
					}
				}
				timer--; mainSprite.nextFrame();
				// Same window logic as advanceFrame, inlined after timer is decremented.
				if (mainSprite.getFrame() == 2) { if (lastIndex < xPositions.length) { lastIndex++; } }
				if (!checkRepeats()) {
					if (firstIndex < xPositions.length) {
						firstIndex++;
						if (lastIndex < xPositions.length) { lastIndex++; }
						else { firstIndex = 0; lastIndex = 1; }
					}
				}
				if (timer > 0) { return; } else { phase = 1; release(); return; }
			} else if (patternId == 5) {
				mainSprite.nextFrame();
				if (mainSprite.getAction() == actions[1]) {
					if (checkRepeats()) {
					} else { hitCount++;  mainSprite.setVisible(false); }
				} else { mainSprite.move(-12, 0); }
				if (targetCount == 2) {
					secondarySprite.nextFrame();
					if (secondarySprite.getAction() == actions[1]) {
						// Mirrors checkRepeats for secondarySprite using endFlag, since
						// checkRepeats only reads mainSprite.
						if (secondarySprite.getFrame() + 1 >= secondarySprite.getFrameCount())  { this.endFlag = true; }
						if (this.endFlag && secondarySprite.getFrame() == 0) { this.endFlag = false; hitCount++; secondarySprite.setVisible(false); }
					} else { secondarySprite.move(-12, 0); }
				}
				if (hitCount >= 2) { phase = 1; release(); } else { return; }
			} else if (patternId == 4) {
				mainSprite.nextFrame();
				if (mainSprite.getAction() == actions[1]) {
					if (checkRepeats()) {
					} else { hitCount++;  mainSprite.setVisible(false); }
				} else { mainSprite.move(0, 12); }
				if (targetCount == 2) {
					secondarySprite.nextFrame();
					if (secondarySprite.getAction() == actions[1]) {
						if (secondarySprite.getFrame() + 1 >= secondarySprite.getFrameCount())  { this.endFlag = true; }
						if (this.endFlag && secondarySprite.getFrame() == 0) { this.endFlag = false; hitCount++; secondarySprite.setVisible(false); }
					} else { secondarySprite.move(0, 12); }
				} else { if (hitCount >= 1)  { phase = 1; release(); } }
				if (hitCount >= 2) { phase = 1; release(); } else { return; }
			} else if (patternId == 12) {
				for(int i = 0; i < this.secondX.length; i++) {
					this.secondX[i] -= 4;
					this.secondY[i] += 17;
					// Drops that fall past y 220 respawn at a random spot in their starting row.
					if (this.secondY[i] > 220) {
						int rx = KGame.RandomUtil.range(50, 140);
						int ry = KGame.RandomUtil.nextInt(10);
						this.secondX[i] =  rx; this.secondY[i] = 40 + (i / 3) * 20 + ry;
					}
				}
				advanceFrame();
				if (--timer > 0) { return; } else { phase = 1; Sprite.clearCache(); release(); return; }
			} else if (patternId == 11 || patternId == 21) {
				secondarySprite.nextFrame();
				for (int i = 0; i < this.secondX.length; i++) {
					this.secondY[i] += 13;
					// The reset height varies by column and by a fresh random amount each tick, so
					// drops restart at uneven heights.
					if (this.secondY[i] > 200 + (i % 2) * 40 - KGame.RandomUtil.range(20, 40)) {
						this.secondY[i] -= 230;
						if (patternId == 11) {
						this.secondX[i] = KGame.RandomUtil.range(20, 70) + ((i + 1) % 2) * 50;
						} else {
							this.secondX[i] = KGame.RandomUtil.range(130, 180) + ((i + 1) % 2) * 50;
						}
					}
				}
				advanceFrame();
				if (--timer > 0) { return; } else {phase = 1; release(); return; }
			} else if (patternId == 6 || patternId == 7 || patternId == 16 || patternId == 17) {
				advanceFrame();
				if (--timer > 0) { return; } else { phase = 1; release(); return; }
			} else if (patternId == 13) {
				this.secondarySprite.nextFrame();
				for (int i = 0; i < this.secondX.length; i++) {
					this.secondX[i] -= 25;
					// Copies that leave the left edge re-enter one screen width to the right on a
					// new row.
					if (this.secondX[i] < -2) {
						int rx = KGame.RandomUtil.range(10, 30);
						this.secondX[i] +=  screenWidth; this.secondY[i] = 50 + i * rx;
					}
				}
				advanceFrame();
				if (--timer > 0) { return; } else { phase = 1; release(); return; }
			} else { phase = 1; release(); return; }
			break;
		}
	}

	/**
	 * Example with eight positions: the window starts at [0,1), frame 2 widens it to [0,2), the
	 * loop end slides it to [1,3), and so on until lastIndex hits 8, when the next loop end resets
	 * it to [0,1).
	 */
	private void advanceFrame()
	{
		mainSprite.nextFrame();
		if (mainSprite.getFrame() == 2)        { if (lastIndex < xPositions.length)  { lastIndex++; } }
		if (!checkRepeats())            {
			if (firstIndex < xPositions.length)   {
				firstIndex++;
				if (lastIndex < xPositions.length) { lastIndex++; }
				else { firstIndex = 0; lastIndex = 1; }
			}
		}
	}
}
