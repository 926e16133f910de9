/*
 * Runs a batch of simulation turns for a Resources owner inside a wait state. While the turns run
 * it turns cheat mode on and sound and music off, and shows the mode's left label beside label 0.
 * It then refreshes and updates the simulation, clears pending map events and sets every tile's
 * state to 0. The finally block ends the wait, restores the flags and both soft key labels and
 * refreshes the owner, even when a step throws.
 */
package app.game;

import app.core.GameScreen;
import app.model.Unit;

final class ResetTask implements Runnable {
    final Resources owner;

    ResetTask(final Resources owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // During the run, the right soft key shows labels3[0]. The finally block puts back the
        // mode's own right label.
        this.owner.setSoftKeys(GameScreen.labels3[Resources.keyLabelIndices[this.owner.mode][0]], GameScreen.labels3[0]);
        Resources.beginWait();
        // The previous flags are saved before being forced off, so the finally block can restore
        // them.
        final boolean prevSoundEnabled = Unit.soundEnabled;
        final boolean prevMusicEnabled = Unit.musicEnabled;
        try {
            // The finally block clears cheat mode and returns sound and music to their earlier
            // values.
            Unit.cheatMode = true;
            Unit.soundEnabled = false;
            Unit.musicEnabled = false;
            for (int i = 0; i < Resources.stepCount; ++i) {
                this.owner.simulation.advanceTurn();
                // stepsDone counts each finished turn. It is not reset here, so it continues from
                // its earlier value.
                ++Resources.stepsDone;
            }
            this.owner.simulation.refresh();
            this.owner.simulation.update();
            if (this.owner.map.events.size > 0) {
                this.owner.map.events.clear();
            }
            for (int i = 0; i < this.owner.map.tiles.length; ++i) {
                for (int i2 = 0; i2 < this.owner.map.tiles[i].length; ++i2) {
                    // Rows are walked by their own lengths, so a ragged tile grid is handled.
                    this.owner.map.tiles[i][i2].setState(0);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            // endWait pairs with beginWait at the start. It runs even when a step throws, because
            // the empty catch swallows the error.
            Resources.endWait();
            Unit.cheatMode = false;
            Unit.soundEnabled = prevSoundEnabled;
            Unit.musicEnabled = prevMusicEnabled;
            this.owner.setSoftKeys(GameScreen.labels3[Resources.keyLabelIndices[this.owner.mode][0]], GameScreen.labels3[Resources.keyLabelIndices[this.owner.mode][1]]);
            this.owner.refresh();
        }
    }
}
