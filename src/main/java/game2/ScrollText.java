/*
 * Shows a message in a framed box, either a single centred line sized to the text or a wrapped
 * block of fixed width. startScroll must run first: it activates the box and counts lines, and
 * paint then draws character by character with the same wrap rule so the box height matches the
 * text.
 */
package game2;

import javax.microedition.lcdui.Font;

import KGame.Graphics;
import KGame.GameCanvas;
import script.Animator;
import ui.ButtonPainter;

public final class ScrollText {

	Animator source;
	int elapsed;
	int duration;
	private int left;
	private char[] text;
	private int color;
	private int offset;
	private int top;
	private int length;
	private int width;
	private int lineCount;
	private int lineHeight;
	private int padding;
	private int vPadding;
	long startTime;
	ButtonPainter frame;
	boolean active;

	public ScrollText() {
		this.frame = GameMain.menuBox;
		// Text width leaves 46 pixels of screen; with padding 6, left is (46 - 12) / 2 = 17.
		this.width = GameCanvas.getScreenWidth() - 46;
		this.padding = this.vPadding = 6;
		this.offset = 0;
		this.top = GameCanvas.getScreenHeight() / 2 - 24;
		this.left = (46 - (this.padding << 1)) / 2;
		this.color = -198;
		this.active = false;
	}

	public final void startScroll(String message, int duration, int dir) {
		this.active = true;
		this.frame.reset();
		this.width = GameCanvas.getScreenWidth() - 46;
		this.offset = 0;
		this.startTime = System.currentTimeMillis();
		// duration is given in seconds and stored in milliseconds.
		this.duration = duration * 1000;
		this.elapsed = 0;
		this.elapsed = 500;
		this.text = message.toCharArray();
		this.lineCount = 1;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.length = this.text.length;
		this.lineHeight = font.getHeight() + 1;
		if (this.width > font.charsWidth(this.text, 0, this.text.length)) {
			// short text fits on one line: shrink the box and center it
			this.width = (this.offset = 5) << 1;
			this.width += font.charsWidth(this.text, 0, this.text.length);
			this.left = (GameCanvas.getScreenWidth() - (this.width + (this.padding << 1))) / 2;
		} else {
			int lineWidth = 0;

			for (int index = 0; index < this.length; ++index) {
				// A line break is counted each time the running width exceeds the box width, as
				// paint breaks. The overflowing character starts the new line.
				if ((lineWidth += font.charWidth(this.text[index])) > this.width) {
					++this.lineCount;
					lineWidth = font.charWidth(this.text[index]);
				}
			}

			// Wrapped text goes back to the fixed left edge of 17.
			this.left = (46 - (this.padding << 1)) / 2;
		}
	}

	public final void paint(Graphics g) {
		if (this.active) {
			// Box height is lineCount lines plus 6 pixels of padding above and below.
			this.frame.paint(g, this.left, this.top, this.width + (this.padding << 1),
					this.lineHeight * this.lineCount + (this.vPadding << 1), 1);
			int x = this.left + this.padding + this.offset;
			int y = this.top + this.vPadding;

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setColor(this.color);
			int lineWidth = 0;
			int lineOffsetY = 0;

			for (int index = 0; index < this.length; ++index) {
				int charX = lineWidth;
				// Same rule as startScroll, so the number of lines drawn equals lineCount.
				if ((lineWidth += font.charWidth(this.text[index])) > this.width) {
					lineOffsetY += this.lineHeight;
					lineWidth = font.charWidth(this.text[index]);
					charX = 0;
				}
				g.drawChar(this.text[index], x + charX, y + lineOffsetY, 0);
			}
		}
	}
}
