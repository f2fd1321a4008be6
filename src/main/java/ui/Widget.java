/*
 * Base for focusable widgets that holds their text, image and layout fields and drives two draw
 * paths. drawIfEnabled runs the animator's first pass and then drawBody, and only for enabled
 * widgets; drawWithAnimator runs the second pass and then drawOverlay whatever the enabled flag.
 * Subclasses fill in the two abstract draw methods.
 */
package ui;

import KGame.Graphics;
import KGame.Image;
import KGame.GameCanvas;

public abstract class Widget
{
	protected String text;
	/**
	 * Read once at construction; a 240 pixel screen gives a wrap width of 190.
	 */
	protected int wrapWidth = GameCanvas.getScreenWidth() - 50;
	/**
	 * Default color for the overlay pass's text, which ImageWidget passes to drawContents.
	 */
	protected int tint = 0xFFFF0000;
	protected int textColor;
	protected String hint;
	protected String suffix;
	protected int suffixOffset;
	protected Image image;
	protected boolean imageSet;
	protected int srcX;
	protected int srcY;
	protected int clipSrcX;
	protected int clipSrcY;
	protected int clipW;
	protected int clipH;
	protected int hintX;
	protected int hintY;
	protected int hintAnchor;
	protected int textAnchor;
	private int itemId;
	protected int x;
	protected int y;
	private int id;
	protected boolean animatorSet;
	protected boolean enabled;
	protected Animator animator;

	public Widget()
	{
		enabled = true;
	}

	public final void setPosition(int px, int py)
	{
		x = px;
		y = py;
	}
	public final int getX() { return x; }
	public final int getY() { return y; }

	public final void setId(int i) { id = i; }
	public final int getId() { return id; }
	public final void setItemId(int i) { itemId = i; }
	public final int getItemId() { return itemId; }

	/**
	 * text must be set first, since it is trimmed without a null check.
	 */
	public final String getText() { return text.trim(); }
	/**
	 * The animator is drawn only after this call. Before it, animator is never touched.
	 */
	public final void setAnimator(Animator a)
	{
		// The flag, not a null test, guards the draw calls, so passing null here makes the next
		// draw fail.
		animatorSet = true;
		animator = a;
	}

	public final void enable() { enabled = true; }
	public final void disable() { enabled = false; }
	public final boolean isEnabled() { return enabled; }

	public final void drawWithAnimator(Graphics g, int ox, int oy)
	{
		// The current widget is drawn here even when disabled.
		if (animatorSet) animator.drawSecond(g, x + ox, y + oy);
		drawOverlay(g, ox, oy);
	}

	public final void drawIfEnabled(Graphics g, int ox, int oy)
	{
		if (enabled)
		{
			if (animatorSet) animator.drawFirst(g, x + ox, y + oy);
			drawBody(g, ox, oy);
		}
	}

	public abstract void drawBody(Graphics g, int ox, int oy);
	public abstract void drawOverlay(Graphics g, int ox, int oy);
}
