/*
 * Holds map building records parsed from tab-separated rows, links each one to a cursor unit
 * during refresh, and draws it in one of two ways. Mode 0 queues engine draw commands, and mode 1
 * draws card sprite animations straight onto the canvas. Every constructor reassigns the static
 * engine and resources singletons, and draw and refresh read them, so at least one Building must
 * be constructed before either is used. refresh also updates the shared firstBuilding and
 * lastBuilding fields. draw adds the static counter to the Y position of any building with flag 1.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import kairo.android.ui.Canvas2;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StringUtil;

public final class Building extends RecordBase {
   
    
    
    public static int counter = 0;
    /**
     * One buffer shared by every getBonusOffsets call on any building, so a caller must copy the
     * values before the next call.
     */
    private static int[] bonusTmp = new int[2];
    public static Building firstBuilding;
    public static Building lastBuilding;
    
    /**
     * Per-shape cell offsets in grid units, indexed by shape; draw walks one row of this together
     * with the matching row of frameIndex.
     */
    public static final int[][][] footprintA = {
	{{0, 0}}, 
	{{0, 1}, {0, 0}}, 
	{{0, 1}, {1, 1}, {0, 0}, {1, 0}}, 
	{{0, 2}, {1, 2}, {0, 1}, {1, 1}, {0, 0}, {1, 0}}, 
	{{0, 0}, {1, 0}, {0, -1}, {1, -1}} 
    };
    public static final int[][][] footprintB = {
	{{0, 0}}, 
	{{0, 0}, {0, 1}}, 
	{{0, 0}, {1, 0}, {0, 1}, {1, 1}}, 
	{{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 2}, {1, 2}}, 
	{{0, 0}, {1, 0}, {0, -1}, {1, -1}} 
    };
    /**
     * For each shape, the frame added to baseFrame for the footprintA cell at the same position;
     * for example, shape 2 cell {1, 1} draws baseFrame + 3.
     */
    public static final int[][] frameIndex = {
	{0}, 
	{1, 0}, 
	{2, 3, 0, 1}, 
	{4, 5, 2, 3, 0, 1}, 
	{0, 1, 2, 3} 
    };
    public Unit target; 
    public String name; 
    public int posX; 
    public int baseFrame; 
    public int level; 
    public int offset; 
    public int shape; 
    public int typeKey; 
    public int width; 
    public int altFrame; 
    
    
    
    
    
    public static GameScreen engine;
    public static BattleScreen resources;
    
    
    public static ObjectList tileSheetA; 
    public static ObjectList tileSheetB;
    
    public Building()
    {
    	engine = GameScreen.getInstance();
    	resources = BattleScreen.getInstance();
    }
    
	 public Building(String data)
	 {
		  
		 engine = GameScreen.getInstance();
	     resources = BattleScreen.getInstance();
	     
		 // Columns are read in a fixed order; a missing column throws
		 // ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
		 String[] tokens = StringUtil.split(data, "\t", true, false);
		 int cur = 0;
		 entryId = Integer.parseInt(tokens[cur++]);
		 name = tokens[cur++];
		 posX = Integer.parseInt(tokens[cur++]);
		 baseFrame = Integer.parseInt(tokens[cur++]);
		 level = Integer.parseInt(tokens[cur++]);
		 offset = Integer.parseInt(tokens[cur++]);
		 shape = Integer.parseInt(tokens[cur++]);
		 typeKey = Integer.parseInt(tokens[cur++]);
		 width = Integer.parseInt(tokens[cur++]);
		 altFrame = Integer.parseInt(tokens[cur++]);
		 flags = Integer.parseInt(tokens[cur++]);
	 }
	 
	 /**
	  * target is cleared first, so it stays null when no cursor matches; the three flag cases are
	  * exclusive, and flag 1 is checked before flag 512.
	  */
	 public final void refresh()
	 {
		 target = null;
		 boolean flag = BitUtil.has(flags, 1);
		 boolean flag1 = BitUtil.has(flags, 512);
		 for (int i = 0; i < engine.cursors.length; i++)
		 {
			 Unit tile = engine.cursors[i];
			 // There is no break here, so the last cursor with flag 4 wins, whereas the other two
			 // branches keep the first match.
			 if (flag)
			 {
				 if (BitUtil.has(tile.flags, 4))
				 {
					 target = tile;
				 }
			 }
			 else if (flag1)
			 {
				 if (BitUtil.has(tile.flags, 128))
				 {
					 target = tile;
					 break;
				 }
			 }
			 else
			 {
				 if (tile.locationIndex == entryId)
				 {
					 target = tile;
					 break;
				 }
				 // Each cursor is checked against entryId and then, for non-zero shapes, against
				 // entryId - offset, so an earlier cursor matching only entryId - offset beats a
				 // later exact match.
				 if (shape == 0)
				 {
					 continue;
				 }
				 if (tile.locationIndex == entryId - offset)
				 {
					 target = tile;
					 break;
				 }
			 }
		 }
		 
		 // These keep the last node carrying flag 2 or flag 64, and they hold their previous
		 // values when no node has the flag.
		 for (int j = 0; j < engine.nodes.length; j++)
		 {
			 Building building = engine.nodes[j];
			 if (BitUtil.has(building.flags, 2))
			 {
				 firstBuilding = building;
			 }
			 if (BitUtil.has(building.flags, 64))
			 {
				 lastBuilding = building;
			 }
		 }
	 }
	 
	 public final Unit getTarget()
	 {
		 return target;
	 }
	 
	 /**
	  * Returns {x, y} shifts by shape: 1 gives x -10, 2 gives x -20, 3 gives x -30, 4 gives y -10,
	  * and any other value gives {0, 0}.
	  */
	 public final int[] getBonusOffsets()
	 {
		 bonusTmp[0] = 0;
		 bonusTmp[1] = 0;
		 if (shape != 0)
		 {
			 if (shape == 1)
			 {
				 bonusTmp[0] = -10;
			 }
			 else if (shape == 2)
			 {
				 bonusTmp[0] = -20;
			 }
			 else if (shape == 4)
			 {
				 bonusTmp[1] = -10;
			 }
			 else if (shape == 3)
			 {
				 bonusTmp[0] = -30;
			 }
		 }
		 return bonusTmp;
	 }
	 
	 /**
	  * Returns the first node in engine order with a matching typeKey, or null.
	  */
	 public static Building findByKey(int typeKey)
	 {
		 GameScreen cc = GameScreen.getInstance();
		 for (int i = 0; i < cc.nodes.length; i++)
		 {
			 if (cc.nodes[i].typeKey == typeKey)
			 {
				 return cc.nodes[i];
			 }
		 }
		 return null;
	 }
	 
	 public static void draw(Canvas2 canvas, int offsetX, int offsetY, int mirror, Building building, int mode, int z, int alpha)
	 {
		 if (BitUtil.has(building.flags, 1))
		 {
			 offsetY += counter;
		 }
		 // Only modes 0 and 1 draw anything; any other mode returns without drawing.
		 if (mode == 0)
		 {
			 if (BitUtil.has(building.flags, 512))
			 {
				 // Alternates between the two frames every 15 ticks.
				 int idx = resources.activeUnit % 30 < 15 ? building.posX : building.altFrame;
				 engine.enqueueFullCommand(13, 0, z, idx, building.baseFrame, mirror, offsetX, offsetY, alpha);
			 }
			 else
			 {
				 engine.enqueueFullCommand(12, building.entryId, z, building.posX, building.baseFrame, mirror, offsetX, offsetY, alpha);
				 // The overlay goes one layer above the base at z + 1, and only in display mode 2
				 // or 3 with backupData.values[12] equal to 1.
				 if (BitUtil.has(building.flags, 1024))
				 {
					 if ((engine.displayHandler.getMode() == 2 || engine.displayHandler.getMode() == 3) && engine.backupData.values[12] == 1)
					 {
						 engine.enqueueFullCommand(14, 0, z + 1, building.posX, building.baseFrame, mirror, offsetX, offsetY, alpha);
					 }
				 }
			 }
		 }
		 else if (mode == 1)
		 {
			 // A non-zero shape with a non-zero offset draws nothing in this mode.
			 if (building.shape == 0)
			 {
				 engine.cardSprites.animations[building.baseFrame].draw(canvas, offsetX, offsetY, engine.cardSprites.images, mirror);
			 }
			 else if (building.offset == 0)
			 {
				 // Draw each footprint cell on the isometric grid.
				 int[][] offsets = footprintA[building.shape];
				 int[] indices = frameIndex[building.shape];
				 for (int k = 0; k < offsets.length; k++)
				 {
					 int[] pos = offsets[k];
					 // One x step moves 20 px right and 10 px down, and one y step moves 20 px
					 // right and 10 px up; for example, cell {1, 1} lands at (offsetX + 40,
					 // offsetY).
					 int x = offsetX + pos[0] * 20 + pos[1] * 20;
					 int y = offsetY + pos[0] * 10 - pos[1] * 10;
					 engine.cardSprites.animations[building.baseFrame + indices[k]].draw(canvas, x, y, engine.cardSprites.images, mirror);
				 }
			 }
		 }
	 }

	 /**
	  * Draws directly in mode 1, unmirrored, at z 0 with alpha 255.
	  */
	 public static void drawAt(Canvas2 canvas, int offsetX, int offsetY, Building building)
	 {
	     draw(canvas, offsetX, offsetY, 0, building, 1, 0, 255);
	 }
	 
    
}
