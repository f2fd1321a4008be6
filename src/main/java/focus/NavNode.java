/*
 * Links nodes into one chain through a shared static stack: each push makes the previous top the
 * new node's leader and the new node the top's follower. moveFollowers walks that chain
 * recursively, so every follower takes the tile its predecessor held, faces it and walks there.
 */
package focus;

import KGame.Graphics;
import entity.Actor;

import java.util.Vector;

public final class NavNode extends Actor
{
	private static Vector stack = new Vector();
	private NavNode leader;
	private NavNode follower;
	private int depth;
	private String label;

	public NavNode()
	{
	}

	/**
	 * Only the last pushed node is linked; pushing the same node twice makes it its own leader and
	 * follower.
	 */
	public static void push(NavNode n)
	{
		int size = stack.size();
		// chain the new node behind the last one pushed
		if (size > 0)
		{
			NavNode top = (NavNode)stack.elementAt(size - 1);
			top.follower = n;
			n.leader = top;
		}
		stack.addElement(n);
	}

	public static Vector getStack() { return stack; }

	public final void moveFollowers(int cx, int cy)
	{
		if (follower != null)
		{
			// Recursing first sends the follower's own follower to the follower's current tile
			// before the follower leaves it.
			follower.moveFollowers(follower.getTileX(), follower.getTileY());
			// Horizontal difference wins over vertical; when both tiles match, the direction stays
			// unchanged.
			if (cx < follower.getTileX())
				follower.setDirection(5);
			else if (cx > follower.getTileX())
				follower.setDirection(7);
			else if (cy < follower.getTileY())
				follower.setDirection(6);
			else if (cy > follower.getTileY()) follower.setDirection(4);
			follower.startWalk();
			follower.walkTo(cx, cy);
			// Copies the minimums of this node's leader, not of this node; the head of the chain
			// has no leader and skips this.
			if (leader != null) follower.setMin(leader.getMinX(), leader.getMinY());
		}
	}

	public final String getLabel() { return label; }
	public final void setLabel(String s) { label = s; }
	public final void setDepth(int d) { depth = d; }
	public final int getDepth() { return depth; }

	@Override
	public final void paint(Graphics g, int ox, int oy)
	{
		super.paint(g, ox, oy);
	}
}
