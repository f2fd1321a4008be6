package ui;

import KGame.Graphics;
import KGame.Image;
import KGame.GameCanvas;
import game2.GameMain;
import game2.TextUtil;

/**
 * Label drawn as a clipped image with text on it, or as plain alternate text until setImage is
 * called.
 */
public final class TextLabel
{
	private boolean visible;
	private Image image;
	private int state;
	private String text;
	private String shadowText;
	private String altText;
	private int color;
	private int textStyle;
	private int align;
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
		shadowText = null;
		altText = "";
		enabled = true;
	}

	/**
	 * Also moves the text to the label position, so setTextPosition must come after this call.
	 */
	public final void setPosition(int px, int py)
	{
		x = px;
		y = py;
		textX = px;
		textY = py;
	}

	public final void setTextPosition(int tx, int ty)
	{
		textX = tx;
		textY = ty;
	}
	/**
	 * Switches the label to image mode and fixes the clip box at 25 by 13.
	 */
	public final void setImage(Image i, int a)
	{
		visible = true;
		image = null;
		image = i;
		state = 0;
		align = a;
		boxW = 25;
		boxH = 13;
	}

	public final int getX() { return x; }
	public final int getY() { return y; }
	public final void setAltText(String s) { altText = s; }
	public final void setColor(int c) { color = c; }
	public final void setStyle(int v) { textStyle = v; }
	public final void setText(String s) { text = s; }
	public final void setShadowText(String s) { shadowText = s; }

	public final void draw(Graphics g, int ox, int oy)
	{
		if (visible)
		{
			if ((boxW > 0) && (boxH > 0)) g.setClip(x, y, boxW, boxH);
			// The image is raised by align pixels inside the box.
			g.drawImage(image, x, y - align, 0);
			g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			if (shadowText != null)
				TextUtil.drawDigits(GameMain.digitFont, g, shadowText, textX, textY, 7, 9);
			if (text != null)
			{
				g.setColor(color);
				// Style 0 draws one plain string. Any other value is passed to drawWrappedText.
				if (textStyle == 0)
					g.drawString(text, textX, textY, 0);
				else
					TextUtil.drawWrappedText(g, text, textX, textY, textStyle, 0);
			}
		}
		else
		{
			g.setColor(color);
			if (altText != null)
				if (textStyle == 0)
					g.drawString(altText, x, y, 0);
				else
					TextUtil.drawWrappedText(g, altText, x, y, textStyle, 0);
			if (shadowText != null)
				TextUtil.drawDigits(GameMain.digitFont, g, shadowText, textX, textY, 7, 9);
		}
	}
}
