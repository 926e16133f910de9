package kairo.android.entity;

import java.io.IOException;

import kairo.android.input.InputEvent;
import kairo.android.ui.Canvas2;

/**
 * Stands in for the engine's form, the unit MainLoop runs. The hooks a form overrides: init()
 * each time it becomes the top form (false: try again next frame), update() once a frame while
 * on top (false ends it), draw() every frame, finish() as it ends (false keeps it),
 * acceptsInput() for each input event while on top, and getOption()/setOption() for the
 * settings and commands keyed by the game. goBack() gives false, the update result that ends the
 * form and goes back to the one below.
 */
public class GameObject {
    private final int type;

    public GameObject(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean init() throws IOException {
        return true;
    }

    public boolean update() throws IOException, InterruptedException {
        return true;
    }

    public void draw(Canvas2 g) {
    }

    public boolean finish() {
        return true;
    }

    public boolean acceptsInput(InputEvent event) {
        return false;
    }

    public int getOption(int key, int value) {
        return 0;
    }

    public void setOption(int key, int value) {
    }

    public boolean goBack() {
        return false;
    }

    /** The stand-in's screen has no soft keys to label. */
    public void setSoftKeys(String left, String right) {
    }
}
