/*
 * Holds one grid cell's search bookkeeping: its x,y position, a back link to the node it was
 * reached from, open and closed flags, a heap slot and a running cost.
 */
package app.map;

public final class PathNode {
	public int[] position;
	public boolean[] flags;
	public int heapIndex;
	public boolean open;
	public boolean closed;
	public int cost;
	public PathNode parent;
	public int[] gCosts;
	public int[] hCosts;
	public int[] fCosts;
	public int depth;
	public int size;

	public PathNode(int x, int y) {
		position = new int[2];
		position[0] = x;
		position[1] = y;
		flags = new boolean[4];
		for (int idx = 0; idx < flags.length; idx++)
			flags[idx] = false;

		// A heapIndex of -1 marks the node as outside any heap; setState restores the same value
		// but leaves position, flags and the cost arrays untouched.
		heapIndex = -1;
		open = false;
		cost = 0;
		parent = null;
		gCosts = new int[4];
		hCosts = new int[4];
		fCosts = new int[4];
		depth = 0;
	}

	/** Puts the node back to the unsearched state, starting from the given cost. */
	public void setState(int cost) {
		heapIndex = -1;
		open = false;
		closed = false;
		this.cost = cost;
		parent = null;
	}
}
