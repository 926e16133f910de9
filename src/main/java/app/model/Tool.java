/*
 * Tool records are parsed from tab-separated rows holding an id, a name, an '&'-separated list of
 * levels, an icon name and flags. reset and activate move each tool between state 0 and state 1.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.util.StringUtil;

public final class Tool extends RecordBase {

	public String name;
	public String icon;
	public int[] levels;
	
	
	 public static GameScreen engine;
	 public static BattleScreen resources;
	
	 
	 public Tool()
	 {
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
	 }
	 
	 public Tool(String data)
	 {
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
		 
		 String[] tokens = StringUtil.split(data, "\t", true, false);
		 int cur = 0;
		 entryId = Integer.parseInt(tokens[cur++]);
		 name = tokens[cur++];
		 // For example, "1&3&5" becomes {1, 3, 5}.
		 levels = StringUtil.splitInts(tokens[cur++], "&");
		 icon = tokens[cur++];
		 flags = Integer.parseInt(tokens[cur++]);
	 }
	 
	 
	 
	 /**
	  * A new game starts every tool inactive.
	  */
	 public final void reset() {
	     state = 0;
	     activated = false;
	 }

	 /**
	  * Raises activated only on the move out of state 0, and unlike Card, it leaves elapsed
	  * untouched.
	  */
	 public final void activate() {
	        if (state == 0) {
	            activated = true;
	        }
	        state = 1;
	    }
	 
	 
	
	
}
