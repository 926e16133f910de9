package kairo.android.ui;

/** Stands in for the engine's sound player; it is silent, so every call does nothing. */
public final class SoundPlayer {
    private static final SoundPlayer INSTANCE = new SoundPlayer();

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    public void setVolume(int channel, int volume) {
    }

    public void setMuted(int channel, boolean muted) {
    }

    public void apply() {
    }

    public void play(int id) {
    }
}
