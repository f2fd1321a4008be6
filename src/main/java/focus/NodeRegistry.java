/*
 * Holds one shared static vector of nodes, returned by reference through getNodes.
 */
package focus;

import java.util.Vector;

public final class NodeRegistry
{
	private static Vector nodes = new Vector();

	public static Vector getNodes() { return nodes; }
}
