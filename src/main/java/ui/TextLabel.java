/*
 * Draws a label in one of two forms. After setImage, a 25 by 13 window of the image at x, y is
 * drawn, then digit text and the main text at the text position; otherwise altText is drawn at x,
 * y and digit text at the text position.
 */
package ui;

import KGame.Graphics;
import KGame.Image;
import KGame.GameCanvas;
import game2.GameMain;
import game2.TextUtil;

public final class TextLabel
{
	private boolean imageSet;
	private Image image;
	private int state;
	private String text;
	private String digitText;
	private String altText;
	private int color;
	private int wrapWidth;
	private int srcY;
	private int boxW;
	private int boxH;
	private int x;
	private int y;
	private int textX;
	private int textY;
	public boolean enabled;

	public TextLabel()
	{
		text = "";
		digitText = null;
		altText = "";
		// text and altText start empty rather than null, so they are drawn unless set to null;
		// digitText starts null and is skipped.
		enabled = true;
	}

	public final void setPosition(int px, int py)
	{
		x = px;
		y = py;
		// The text position follows the box corner until setTextPosition moves it, so
		// setTextPosition must come after setPosition.
		textX = px;
		textY = py;
	}

	public final void setTextPosition(int tx, int ty)
	{
		textX = tx;
		textY = ty;
	}
	public final void setImage(Image img, int sy)
	{
		imageSet = true;
		image = img;
		state = 0;
		srcY = sy;
		// The box size is fixed here; with srcY 26 the image rows 26 to 38 fill the box.
		boxW = 25;
		boxH = 13;
	}

	public final int getX() { return x; }
	public final int getY() { return y; }
	public final void setAltText(String s) { altText = s; }
	public final void setColor(int c) { color = c; }
	public final void setStyle(int v) { wrapWidth = v; }
	public final void setText(String s) { text = s; }
	public final void setDigitText(String s) { digitText = s; }

	public final void draw(Graphics g, int ox, int oy)
	{
		if (imageSet)
		{
			if ((boxW > 0) && (boxH > 0)) g.setClip(x, y, boxW, boxH);
			// The image is raised by srcY pixels inside the box.
			g.drawImage(image, x, y - srcY, 0);
			g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			if (digitText != null)
				TextUtil.drawDigits(GameMain.digitFont, g, digitText, textX, textY, 7, 9);
			if (text != null)
			{
				g.setColor(color);
				// wrapWidth, set through setStyle, picks single-line drawing when zero and wrapped
				// drawing otherwise.
				if (wrapWidth == 0)
					g.drawString(text, textX, textY, 0);
				else
					TextUtil.drawWrappedText(g, text, textX, textY, wrapWidth, 0);
			}
		}
		else
		{
			g.setColor(color);
			// In this form the text color is set before altText, and digit text follows at the
			// text position, not at x, y.
			if (altText != null)
				if (wrapWidth == 0)
					g.drawString(altText, x, y, 0);
				else
					TextUtil.drawWrappedText(g, altText, x, y, wrapWidth, 0);
			if (digitText != null)
				TextUtil.drawDigits(GameMain.digitFont, g, digitText, textX, textY, 7, 9);
		}
	}
}
