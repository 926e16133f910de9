package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.util.StringUtil;

/**
 * Item record built from one tab-separated line.
 */
public final class Item extends RecordBase {

	public static GameScreen world;
	public static BattleScreen rules;
	public String name;
	public int category;
	public String description;
	public int[][] recipes;
	public int quantity;
	public int[] costs;
	
	// <BR><BR>The name shown for a count of this item; a count above 1 follows the name.
	public final String getName(int count) {
		return count > 1 ? name + count + "ｺ" : name;
	}

	// <BR><BR>Create a new item instance.
	public Item() {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();
	}

	// <BR><BR>Load item information from a tab-separated value string.
	public Item(String line) {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();

		// Column order is id, name, category, costs, quantity, two unused lists, recipes,
		// description and flags; a missing column throws.
		String[] items = StringUtil.split(line, "\t",true,false);

		int i = 0;
		entryId = Integer.parseInt(items[i++]);
		name = items[i++];
		category = Integer.parseInt(items[i++]);
		costs = StringUtil.splitInts(items[i++],"&");
		quantity = Integer.parseInt(items[i++]);
		// <BR><BR>These two columns are parsed but not kept.
		StringUtil.splitInts(items[i++],"&");
		StringUtil.splitInts(items[i++],"&");
		recipes = ShopMeta.parseMatrix(items[i++]);
		description = items[i++];
		flags = Integer.parseInt(items[i++]);
	}
}
