/*
 * Plain reward data with type, amount, limit and display strings, and no behavior.
 */
package app.model;

public final class Reward extends RecordBase {

	public int typeId;
	public int amount;
	public int limit;
	public String name;
	public String text;
	public String iconName;
}
