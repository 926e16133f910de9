/*
 * Mission records are parsed from tab-separated rows holding entryId, id, progress and flags.
 * complete marks one mission done, and anyActive asks whether any engine marker has been raised.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.util.StringUtil;

public final class Mission extends RecordBase {

	public int id;
	public int progress;

	 public static GameScreen engine;
	 public static BattleScreen resources;
	 
	 public Mission()
	 {
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
	 }
	 
	 public Mission(String data)
	 {
		 engine = GameScreen.getInstance();
		 resources = BattleScreen.getInstance();
		 
		 String[] tokens = StringUtil.split(data, "\t", true, false);
		 int cur = 0;
		 entryId = Integer.parseInt(tokens[cur++]);
		 id = Integer.parseInt(tokens[cur++]);
		 progress = Integer.parseInt(tokens[cur++]);
		 flags = Integer.parseInt(tokens[cur++]);
	 }
	 
	 
	 public final void complete()
	 {
	     // A second call on a finished mission leaves activated untouched, so a caller that has
	     // cleared it will not see it raised again.
	     if (state != 1)
	     {
	     	activated = true;
	     }
	     state = 1;
	 }
	 
	 /**
	  * Stops at the first marker with activated set; an empty markers array returns false.
	  */
	 public static boolean anyActive()
	 {
	     boolean res = false;
	     GameScreen ref = GameScreen.getInstance();
	     for (int i = 0; i < ref.markers.length; i++)
	     {
	    	 if (ref.markers[i].activated)
	    	 {
	    		 res = true;
	    		 break;
	    	 }
	     }
	     return res;
	 }
	 
	 
	 
	
}
