package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.util.StringUtil;

/**
 * Product record built from one tab-separated line.
 */
public final class Product extends RecordBase {

	public static GameScreen world;
	public static BattleScreen rules;
	public String name;
	public int[][] inputs;
	public int[][] outputs;
	public int brewTime;
	public int price;
	public String iconName;
	// <BR><BR>Set while some building of a town produces this product.
	public boolean inProduction;
	
	// <BR><BR>A new game starts every product unmade.
	public final void reset() {
		state = 0;
		activated = false;
		inProduction = false;
	}

	// <BR><BR>Create a new product instance.
	public Product() {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();
	}

	// <BR><BR>Create a product instance from a tab-separated string.
	public Product(String line) {
		super();
		world = GameScreen.getInstance();
		rules = BattleScreen.getInstance();

		// Column order is id, name, inputs, outputs, brew time, price, icon name and flags; inputs
		// and outputs are matrices.
		String[] items = StringUtil.split(line, "\t",true,false);

		int i = 0;
		entryId = Integer.parseInt(items[i++]);
		name = items[i++];
		inputs = ShopMeta.parseMatrix(items[i++]);
		outputs = ShopMeta.parseMatrix(items[i++]);
		brewTime = Integer.parseInt(items[i++]);
		price = Integer.parseInt(items[i++]);
		iconName = items[i++];
		flags = Integer.parseInt(items[i++]);
	}
}
