/*
 * Widget calls drawFirst while painting its non-current children and drawSecond for the current
 * one, so the two passes draw the same widget's backdrop in different looks. Each setter switches
 * the mode and keeps the other modes' fields, so switching back reuses them.
 */
package ui;

import KGame.Graphics;
import KGame.Sprite;

/**
 * Paints under a widget. state picks the mode: 0 filled rectangles, 3 a sprite, 4 a delegated
 * painter, 1 and 2 nothing.
 */
public final class Animator
{
	private ButtonPainter painter;
	private Sprite sprite;
	private int state;
	private int baseColor;
	private int altColor;
	private int offsetX;
	private int offsetY;
	private int fillW;
	private int fillH;
	private int frameA;
	private int frameB;
	private boolean altColorSet;
	private int painterX;
	private int painterY;
	private int painterW;
	private int painterH;

	public final void setSprite(Sprite aSprite)
	{
		sprite = new Sprite(aSprite);
		// Sprite mode uses frameA for the second pass and frameB for the first; both must be set
		// for the intended frames.
		state = 3;
	}
	public final void setFrameA(int aValue) { frameA = aValue; }
	public final void setFrameB(int aValue) { frameB = aValue; }

	public final void setPainter(ButtonPainter a, int ox, int oy, int w, int h)
	{
		painter = a;
		painterX = ox;
		painterY = oy;
		painterW = w;
		painterH = h;
		// The painter rectangle is placed relative to the draw point, so x 100 with ox 8 paints
		// from 92.
		state = 4;
	}

	/**
	 * Switches to rectangle mode and turns off the first-pass fill until setAltColor is called.
	 */
	public final void setFill(int color, int dx, int dy, int w, int h)
	{
		baseColor = color;
		offsetX = dx;
		offsetY = dy;
		fillW = w;
		fillH = h;
		state = 0;
		altColorSet = false;
	}

	public final void setAltColor(int color)
	{
		altColor = color;
		altColorSet = true;
	}

	public final void setState(int v) { state = v; }

	/**
	 * In state 0 this pass fills only after setAltColor, using altColor as the color.
	 */
	public final void drawFirst(Graphics g, int x, int y)
	{
		switch (state)
		{
		case 0:
			if (altColorSet)
			{
				g.setColor(altColor);
				g.fillRect(x - offsetX, y - offsetY, fillW, fillH);
				return;
			}
			// Without an alt color nothing is drawn in the first pass.
			break;

		case 1:
			return;

		case 2:
			return;

		case 3:
			// Both passes share one sprite, so each forces its own frame before advancing, undoing
			// whatever the other pass left.
			if (sprite.getFrame() != frameB) sprite.setFrame(frameB);
			sprite.nextFrame();
			sprite.draw(g, x, y);
			break;
		}
	}

	public final void drawSecond(Graphics g, int x, int y)
	{
		switch (state)
		{
		case 0:
			g.setColor(baseColor);
			g.fillRect(x - offsetX, y - offsetY, fillW, fillH);
			return;

		case 1:
			return;

		case 2:
			g.setClip(x, y, 0, 0);
			g.resetClip();
			return;

		case 3:
			if (sprite.getFrame() != frameA) sprite.setFrame(frameA);
			sprite.nextFrame();
			sprite.draw(g, x, y);
			return;

		case 4:
			painter.paint(g, x - painterX, y - painterY, painterW, painterH);
			break;
		}
	}

	/**
	 * Releases the painter before dropping it; state, colors and frames are left as they were.
	 */
	public final void reset()
	{
		sprite = null;
		if (painter != null)
		{
			painter.release();
			painter = null;
		}
	}
}
