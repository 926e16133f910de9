package kairo.android.view;

/** Stands in for the engine's table of drawing layers; the stand-in's layer n is n itself. */
public final class LayerTable {
    private LayerTable() {}

    public static int get(int index) {
        return index;
    }
}
