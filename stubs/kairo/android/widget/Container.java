package kairo.android.widget;

import kairo.android.ui.Canvas2;
import kairo.android.util.ObjectList;

/**
 * Stands in for the engine's widget group: draw() draws its visible children in order and
 * drawOverlay() their overlays. layout() is for subclasses to place the children.
 */
public class Container extends Widget {
    public final ObjectList<Widget> children = new ObjectList<>();

    protected Container() {
    }

    public void layout() {
    }

    @Override
    public void draw(Canvas2 g) {
        for (int i = 0; i < children.size; i++)
            if (((Widget) children.items[i]).visible)
                ((Widget) children.items[i]).draw(g);
    }

    @Override
    public void drawOverlay(Canvas2 g) {
        for (int i = 0; i < children.size; i++)
            if (((Widget) children.items[i]).visible)
                ((Widget) children.items[i]).drawOverlay(g);
    }
}
