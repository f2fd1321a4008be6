/*
 * A game object that holds an index, starting at zero, and always reports zero for both minimum
 * coordinates.
 */
package focus;

import KGame.Sprite;
import entity.GameObject;

public final class Picker extends GameObject
{
	private int index;

	public Picker()
	{
		index = 0;
	}

	public final int getMinX() { return 0; }
	public final int getMinY() { return 0; }
	public final Sprite getSprite() { return sprite; }

	public final void setIndex(int idx) { index = idx; }
	public final int getIndex() { return index; }
}
