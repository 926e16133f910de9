package kairo.android.graphics;

/** Stands in for the engine's blend setting handed to the game's effect drawing: a fade amount. */
public class BlendMode {
    public int fade;

    public static BlendMode defaultMode() {
        return new BlendMode();
    }

    public BlendMode fade(int amount) {
        fade = amount;
        return this;
    }
}
