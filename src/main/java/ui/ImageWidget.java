package ui;

import KGame.Graphics;
import KGame.Image;
import KGame.GameCanvas;
import game2.TextUtil;

public final class ImageWidget extends Widget
{
	private Widget left;
	private Widget right;
	private Widget top;
	private Widget bottom;

	public final Widget getLeft() { return left; }
	public final Widget getRight() { return right; }
	public final Widget getTop() { return top; }
	public final Widget getBottom() { return bottom; }

	public final void setNeighbors(Widget lw, Widget rw, Widget tw, Widget bw)
	{
		left = lw;
		right = rw;
		top = tw;
		bottom = bw;
	}

	/**
	 * Example: indices 2 and 3 with a 16 by 10 cell give srcX 32 and srcY 30. The image is
	 * shifted back by these amounts so that cell lands at x, y. After this call the image is drawn
	 * on every pass.
	 */
	public final void setImage(Image anImage, int col, int row, int cellW, int cellH)
	{
		image = anImage;
		clipW = cellW;
		clipH = cellH;
		srcX = col * clipW;
		srcY = row * clipH;
		clipSrcX = col * clipW;
		clipSrcY = row * clipH;
		imageSet = true;
	}
	public final void setText(String s) { text = s; }
	public final void setTint(int focused, int normal)
	{
		tint = focused;
		textColor = normal;
	}

	public final void setWrapWidth(int w) { wrapWidth = w; }
	public final void setHint(String s) { hint = s; }
	/**
	 * Setting a suffix also places it 70 pixels to the right of the hint.
	 */
	public final void setSuffix(String s)
	{
		suffix = s;
		suffixOffset = 70;
	}

	public final void setOffset(int ox, int oy)
	{
		hintX = ox;
		hintY = oy;
	}
	public final void setAnchors(int ta, int ha)
	{
		textAnchor = ta;
		hintAnchor = ha;
	}
	public final int getOffsetX() { return hintX; }
	public final int getOffsetY() { return hintY; }

	public final void drawBody(Graphics g, int ox, int oy)
	{
		g.resetClip();
		drawContents(g, ox, oy, textColor);
		// With a positive cell size, drawing is clipped to one cell and the full-screen clip is
		// restored afterward. Otherwise the whole image is drawn.
		if (imageSet)
			if ((clipW > 0) && (clipH > 0))
			{
				g.setClip(x + ox, y + oy, clipW, clipH);
				g.drawImage(image, x - clipSrcX + ox, y - clipSrcY + oy, 0);
				g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			}
			else
				g.drawImage(image, x - srcX + ox, y - srcY + oy, 0);
	}

	public final void drawOverlay(Graphics g, int ox, int oy)
	{
		g.resetClip();
		drawContents(g, ox, oy, tint);
		if (imageSet)
		{
			// The full-screen clip is restored even when no cell clip was set.
			if ((clipW > 0) && (clipH > 0)) g.setClip(x + ox, y + oy, clipW, clipH);
			g.drawImage(image, x - srcX + ox, y - srcY + oy, 0);
			g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
	}

	/**
	 * color is the text color for this pass only.
	 */
	private void drawContents(Graphics g, int ox, int oy, int color)
	{
		// the previous color is put back once the texts are drawn
		int saved = g.getColor();
		g.setColor(color);
		if (text != null) TextUtil.drawWrappedText(g, text, x + ox, y + oy, wrapWidth, textAnchor);
		if (hint != null) g.drawString(hint, hintX + ox, hintY + oy, hintAnchor);
		if (suffix != null) g.drawString(suffix, hintX + suffixOffset + ox, hintY + oy, hintAnchor);
		g.setColor(saved);
	}

	/**
	 * Resets the animator before dropping it, so it is no longer drawn, then drops the image.
	 */
	public final void release()
	{
		if (animator != null)
		{
			animator.reset();
			animator = null;
			animatorSet = false;
		}
		image = null;
	}
}
