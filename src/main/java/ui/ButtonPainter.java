package ui;

import KGame.Graphics;
import KGame.IniConfig;
import KGame.ResourceLoader;

/**
 * Paints a framed box: a flat or top-to-bottom gradient fill inside a one-pixel frame. It holds
 * only colours, so a painter shared by several panels stays usable after reset and release.
 */
public final class ButtonPainter
{
	private int topColor;
	private int bottomColor;
	private int borderColor;
	private int highlightColor;

	public ButtonPainter()
	{
		topColor = 0xFF2277A7;
		bottomColor = 0xFF2277A7;
		borderColor = 0xFF55B4E5;
		highlightColor = 0xFFFFF712;
	}

	/**
	 * Copies the look of src, so that the copy can be released on its own.
	 */
	public ButtonPainter(ButtonPainter src)
	{
		topColor = src.topColor;
		bottomColor = src.bottomColor;
		borderColor = src.borderColor;
		highlightColor = src.highlightColor;
	}

	/**
	 * Reads the colours from an ini file with the keys TOP, BOTTOM, BORDER and HIGHLIGHT (RGB
	 * values in decimal); a missing file or key keeps the colour set before.
	 */
	public final void load(String iniPath)
	{
		byte[][] data = ResourceLoader.loadBytes(new String[] { iniPath });
		if (data == null) return;
		IniConfig ini = new IniConfig(iniPath, data[0]);
		topColor = ini.getInt("TOP", topColor);
		bottomColor = ini.getInt("BOTTOM", bottomColor);
		borderColor = ini.getInt("BORDER", borderColor);
		highlightColor = ini.getInt("HIGHLIGHT", highlightColor);
	}

	public final void setColors(int fill, int border, int highlight)
	{
		topColor = fill;
		bottomColor = fill;
		borderColor = border;
		highlightColor = highlight;
	}

	/**
	 * colors holds the top and the bottom colour of the fill.
	 */
	public final void setGradient(int[] colors, int border)
	{
		topColor = colors[0];
		bottomColor = colors[1];
		borderColor = border;
	}

	public final void paint(Graphics g, int x, int y, int w, int h)
	{
		paint(g, x, y, w, h, 1);
	}

	/**
	 * Style 0 draws only the frame (BattleHud puts its bar image inside first); style 2 frames in
	 * the highlight colour, for the focused row; every style but 0 fills. The whole box is drawn,
	 * whatever clip the caller left, and that clip is set back afterwards.
	 */
	public final void paint(Graphics g, int x, int y, int w, int h, int style)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		if (style != 0)
			for (int i = 0; i < h; i++)
			{
				g.setColor(blend(topColor, bottomColor, i, h));
				g.fillRect(x, y + i, w, 1);
			}
		g.setColor(style == 2 ? highlightColor : borderColor);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y + h - 1, w, 1);
		g.fillRect(x, y, 1, h);
		g.fillRect(x + w - 1, y, 1, h);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The colour i rows down a fill of n rows, each channel moved linearly from a to b.
	 */
	private static int blend(int a, int b, int i, int n)
	{
		int c = 0;
		for (int shift = 0; shift < 24; shift += 8)
		{
			int ca = (a >> shift) & 0xFF;
			int cb = (b >> shift) & 0xFF;
			c |= (ca + (cb - ca) * i / n) << shift;
		}
		return c;
	}

	/**
	 * Called each time a shared painter starts a new use; there is no per-use state to clear.
	 */
	public final void reset()
	{
	}

	/**
	 * A painter holds no image or other resource, so there is nothing to free and it stays usable.
	 */
	public final void release()
	{
	}
}
