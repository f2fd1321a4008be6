/*
 * Keeps an ordered list of child widgets and one current widget and paints them with a shared
 * offset. paint draws the optional background view first, then every enabled child except the
 * current one through its plain path, and the current one last through its animator path.
 */
package ui;

import KGame.Graphics;
import KGame.GameCanvas;

import java.util.Vector;

public class WidgetPanel
{
	private boolean viewActive;
	private ButtonPainter view;
	private int viewX;
	private int viewY;
	public int viewWidth;
	private int viewHeight;
	private int viewStyle;
	protected Vector children;
	protected Widget current;
	protected CommandListener listener;
	private int offsetX;
	private int offsetY;

	public WidgetPanel()
	{
		children = new Vector();
	}

	public final void setCurrent(Widget w)
	{
		// A null widget is ignored and the previous current one stays.
		if (w != null) current = w;
	}
	public final void selectAt(int idx) { setCurrent(getChild(idx)); }

	public final void setListener(CommandListener listener) { this.listener = listener; }
	/**
	 * Every child read back through this must be an ImageWidget, or the cast fails; an index
	 * outside the list throws.
	 */
	public final ImageWidget getChild(int idx) { return (ImageWidget)children.elementAt(idx); }
	public final Widget getCurrent() { return current; }
	public final int childCount() { return children.size(); }
	public final void addChild(Widget w) { children.addElement(w); }

	public final void paint(Graphics g)
	{
		if (viewActive)
		{
			// The view moves with the panel offset, as the children do.
			view.paint(g, viewX + offsetX, viewY + offsetY, viewWidth, viewHeight, viewStyle);
			// restore the full-screen clip
			g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
		int n = children.size();
		for (int i = 0; i < n; i++)
		{
			Widget child = (Widget)children.elementAt(i);
			// The current child is skipped here so it is not drawn twice.
			if (child.enabled && child != current) child.drawIfEnabled(g, offsetX, offsetY);
		}
		// the current widget is drawn last, on top of the others
		if (current != null) current.drawWithAnimator(g, offsetX, offsetY);
	}

	public final void setView(ButtonPainter painter, int x, int y, int w, int h, int style)
	{
		view = painter;
		viewActive = true;
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		viewStyle = style;
	}

	/**
	 * Only the horizontal offset moves; with offsetX 10, scrollBy(-4) leaves 6.
	 */
	public final void scrollBy(int delta) { offsetX += delta; }
	public final void setOffsetX(int v) { offsetX = v; }
	public final int getOffsetX() { return offsetX; }
}
