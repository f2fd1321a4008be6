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
	private int baseFrame;
	private int altFrame;
	private int offsetX;
	private int offsetY;
	private int clipW;
	private int clipH;
	private int frameA;
	private int frameB;
	private boolean looping;
	private int painterX;
	private int painterY;
	private int painterW;
	private int painterH;

	public final void setSprite(Sprite aSprite)
	{
		sprite = new Sprite(aSprite);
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
		state = 4;
	}

	/**
	 * Switches to rectangle mode and turns off the first-pass fill until setAltFrame is called.
	 */
	public final void setOrigin(int aValue, int aValue2, int aValue3, int aValue4, int aValue5)
	{
		baseFrame = aValue;
		offsetX = aValue2;
		offsetY = aValue3;
		clipW = aValue4;
		clipH = aValue5;
		state = 0;
		looping = false;
	}

	public final void setAltFrame(int aValue)
	{
		altFrame = aValue;
		looping = true;
	}

	public final void setState(int v) { state = v; }

	/**
	 * In state 0 this pass fills only after setAltFrame, using altFrame as the color.
	 */
	public final void drawFirst(Graphics g, int x, int y)
	{
		switch (state)
		{
		case 0:
			if (looping)
			{
				g.setColor(altFrame);
				g.fillRect(x - offsetX, y - offsetY, clipW, clipH);
				return;
			}
			break;

		case 1:
			return;

		case 2:
			return;

		case 3:
			// This pass shows frameB and drawSecond shows frameA on the same sprite, so each pass
			// switches the frame back.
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
			g.setColor(baseFrame);
			g.fillRect(x - offsetX, y - offsetY, clipW, clipH);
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
	 * Frees the sprite and releases the painter. state is left unchanged.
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
