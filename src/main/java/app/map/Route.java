/*
 * Route holds per-cell byte buffers, an index list, two offsets, flags, a counter and an index
 * into the game screen's walls table, which getTemplate resolves.
 */
package app.map;

import app.core.GameScreen;
import app.model.Piece;

public final class Route {

    public GameScreen template;
    private BattleScreen battle;
    public byte[] inputData;
    public byte[] outputData;
    public int[] indices;
    public int templateIndex;
    public int counter;
    public int[] offsets;
    public int flags;

    public Route() {
        reset();
        template = GameScreen.getInstance();
        battle = BattleScreen.getInstance();
    }

    public Route(int i, int j) {
        reset();
        template = GameScreen.getInstance();
        battle = BattleScreen.getInstance();
        // The offsets are set after reset, which allocates the two-entry array.
        offsets[0] = i;
        offsets[1] = j;
    }

    private void reset() {
        inputData = new byte[0];
        outputData = new byte[0];
        indices = new int[0];
        templateIndex = -1;
        counter = 0;
        offsets = new int[2];
        flags = 0;
    }

    /**
     * Returns null while templateIndex is -1, the value reset gives it.
     */
    public final Piece getTemplate() {
        if (templateIndex == -1) {
            return null;
        } else {
            return template.walls[templateIndex];
        }
    }
}
