/*
 * Card records come from tab-separated rows holding id, name, level, count, kind and flags.
 * activate moves a card into state 1 and restarts its elapsed counter.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.util.StringUtil;

public final class Card extends RecordBase {
    
    public String kind;

	  public int level;
	  public int count;
	  public String name;
	 
	 
	 public static GameScreen engine;
	 public static BattleScreen resources;
	
	 
	 public Card()
	 {
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
	 }
	 
	 public Card(String data)
	 {
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
		 
		 String[] tokens = StringUtil.split(data, "\t", true, false);
		 int cur = 0;
		 entryId = Integer.parseInt(tokens[cur++]);
		 name = tokens[cur++];
		 level = Integer.parseInt(tokens[cur++]);
		 count = Integer.parseInt(tokens[cur++]);
		 kind = tokens[cur++];
		 flags = Integer.parseInt(tokens[cur++]);
	 }
	 
	 
	 
	 /**
	  * activated is raised only on the move out of state 0, so calling this again on an active
	  * card leaves the flag as it is.
	  */
	 public final void activate() {
	        if (state == 0) {
	            activated = true;
	        }
	        state = 1;
	        elapsed = 0;
	    }
}
