package app.game2;

import java.io.IOException;

import app.core.GameScreen;
import app.game.GameTicker;
import kairo.android.graphics.BlendMode;
import kairo.android.input.HitArea;
import kairo.android.input.InputEvent;
import kairo.android.ui.Canvas2;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.widget.Animation;
import kairo.android.widget.Widget;

/**
 * The board view: the game area the forms draw into, 240 wide at a base size of 100 and
 * centred when the view is wider (getMargin is the space left on each side). The forms register
 * their touch areas on it while drawing, each with an id, a rectangle widened by its HitArea's
 * insets and a command; the list starts over with every frame. pointerX and pointerY hold the
 * pointer while it is down on an area, and isPressed tells which area that is. Effects are
 * opened on it through open().
 */
public final class ScreenManager extends Widget {
    private static ScreenManager instance;
    /** The drawing layer of each layer slot, as system.dat or common.dat or setLayer leaves it. */
    private static int[] layers = new int[8];
    /** This frame's touch areas: {id, left, top, right, bottom, command} with the HitArea. */
    private static final ObjectList<Object[]> areas = new ObjectList<>();
    public int pointerX;
    public int pointerY;
    private int pressedId = -1;

    private ScreenManager() {
    }

    public static ScreenManager createInstance() {
        return instance = new ScreenManager();
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    /** Reads the layer table: a count, then the layer of each slot. */
    public static void readState(StreamUtil in) throws IOException {
        int n = StreamUtil.readShort(in);
        layers = new int[Math.max(n, layers.length)];
        for (int i = 0; i < n; i++)
            layers[i] = StreamUtil.readInt(in);
    }

    public static void setLayer(int slot, int layer) {
        layers[slot] = layer;
    }

    /** The width left on each side of the centred 240-wide game area. */
    public int getMargin() {
        return Math.max(0, (getWidth() - 240) / 2);
    }

    /** True while the pointer is down on the touch area id. */
    public boolean isPressed(int id) {
        return pressedId == id;
    }

    /**
     * Takes a pointer event on the board: a press picks the last registered area under it (the
     * one drawn on top), which then stays the source of the events until the release; a release
     * on that same area hands its command (the upper 16 bits keyed, the lower 16 bits as the value)
     * to the current form's setOption.
     */
    public void touch(InputEvent event) {
        pointerX = event.x;
        pointerY = event.y;
        Object[] under = findArea(pointerX, pointerY);
        if (event.action == 0)
            pressedId = under == null ? -1 : ((int[]) under[0])[0];
        Object[] area = under != null && ((int[]) under[0])[0] == pressedId ? under : findArea(pressedId);
        if (area != null)
            event.source = (HitArea) area[1];
        if (event.action == 5) {
            int command = area == under && area != null ? ((int[]) area[0])[5] : 0;
            pressedId = -1;
            if (command != 0)
                GameTicker.getInstance().getCurrent().setOption(command, command & 0xFFFF);
        }
    }

    private static Object[] findArea(int x, int y) {
        for (int i = areas.size - 1; i >= 0; i--) {
            int[] r = (int[]) ((Object[]) areas.items[i])[0];
            if (x >= r[1] && x < r[3] && y >= r[2] && y < r[4])
                return (Object[]) areas.items[i];
        }
        return null;
    }

    private static Object[] findArea(int id) {
        for (int i = areas.size - 1; i >= 0; i--)
            if (((int[]) ((Object[]) areas.items[i])[0])[0] == id)
                return (Object[]) areas.items[i];
        return null;
    }

    /**
     * Registers the touch area id over (x, y, w, h), widened by the HitArea's insets; a release on
     * it sends command to the current form, unless command is 0. The HitArea becomes the source of
     * the events on the area, with id as its id.
     */
    public static void registerButton(Canvas2 g, int id, int x, int y, int w, int h, int command, HitArea hit) {
        if (hit == null)
            hit = HitArea.obtain();
        hit.id = id;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        areas.add(new Object[] {new int[] {id, tx + x - hit.left, ty + y - hit.top, tx + x + w + hit.right, ty + y + h + hit.bottom, command}, hit});
    }

    /** The same over the bounds of the first part of frame of anim drawn at (x, y). */
    public static void registerButton(Canvas2 g, int id, int x, int y, Animation anim, int frame, int command, HitArea hit) {
        int[] part = anim.getFrame(frame, 0);
        registerButton(g, id, x + part[6], y + part[7], part[4], part[5], command, hit);
    }

    /** Registers the area id over the whole board, under everything registered this frame. */
    public static void commitTouchAreas(int id, HitArea hit) {
        hit.id = id;
        areas.insertAt(new Object[] {new int[] {id, -10000, -10000, 10000, 10000, 0}, hit}, 0);
    }

    /**
     * Registers the touch area id over (x, y, w, h), as registerButton does but under everything
     * registered this frame (the map under the buttons drawn over it); the stand-in's canvas has
     * no use for the engine's blend setting.
     */
    public static void drawEffect(Canvas2 g, int id, int x, int y, int w, int h, int command, BlendMode blend) {
        registerButton(g, id, x, y, w, h, command, HitArea.obtain());
        areas.insertAt(areas.lastElement(), 0);
        areas.remove(areas.size - 1);
    }

    /**
     * Draws a framed panel over (x, y, w, h): a dark border, a light inner line and, when bit 0 of
     * flags is set, a translucent fill. kind is the touch area id the panel takes when bit 17 of
     * flags is set, so nothing below it is touched.
     */
    public static void drawPanel(Canvas2 g, int kind, int x, int y, int w, int h, int flags) {
        if ((flags & 1) != 0) {
            g.setBlend(1, 96);
            g.setColor(0xFF000000);
            g.fillRect(x, y, w, h);
            g.resetBlend();
        }
        g.setColor(Canvas2.rgb(60, 60, 60));
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(Canvas2.rgb(230, 230, 230));
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        if ((flags & 0x20000) != 0)
            registerButton(g, kind, x, y, w, h, 0, HitArea.obtain());
    }

    /**
     * Starts effect kind at (x, y) on this view; anim is the index of the effect sheet's animation
     * that sets its length, or -1 for none.
     */
    public EffectSprite open(int kind, int x, int y, int anim, Object payload) {
        return EffectManager.getInstance().spawn(this, kind, x, y, anim < 0 ? null : GameScreen.getInstance().effectSheet.animations[anim], payload);
    }

    /** A new frame starts with no touch areas. */
    @Override
    public void draw(Canvas2 g) {
        areas.clear();
    }

    /**
     * The effects opened on this view, drawn again over the forms: the screen container draws
     * them before the loop draws the forms, which cover them.
     */
    @Override
    public void drawOverlay(Canvas2 g) {
        EffectManager effects = EffectManager.getInstance();
        for (int i = 0; i < effects.active.size; i++) {
            try {
                EffectSprite effect = (EffectSprite) effects.active.items[i];
                if (effect.target == this)
                    effect.draw(g);
            } catch (Exception e) {
                // as in the container's pass, a failing effect does not stop the frame
            }
        }
    }

    /**
     * The loop draws the forms from the screen's corner, so this view stands there whatever
     * place the layout gives it; the effects, placed from its position, then meet the forms.
     */
    @Override
    public void setPosition(int x, int y) {
    }
}
