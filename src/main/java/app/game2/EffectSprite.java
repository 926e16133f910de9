/*
 * Holds one timed effect and draws it over a widget. start resets the sprite for reuse. draw picks
 * one of nine kinds by number and renders it from the elapsed time. advance moves the position by
 * velocity and acceleration and reports when 8 steps of 50 ms, 400 ms in all, have passed. Each
 * kind that draws fades its alpha and grows its drawn size as the step count rises. Several kinds
 * read shared state from GameScreen, BattleScreen and model classes, not only from the payload.
 */
package app.game2;

import android.graphics.Matrix;
import app.core.GameScreen;
import app.game.CityScreen;
import app.game.Controller;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;
import kairo.android.util.BitUtil;
import kairo.android.widget.Animation;
import kairo.android.widget.Widget;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.model.Building;
import app.model.Piece;
import app.model.Shelf;
import app.model.Unit;

/**
 * A short-lived visual effect bound to a view, rendered as a sequence of
 * sprite frames or procedural rectangles for a fixed duration.
 */
public final class EffectSprite {
    /**
     * Milliseconds per step; both draw and advance turn elapsed time into a step count with it.
     */
    private static final int EFFECT_FRAME_TIME = 50;
    /**
     * advance reports the effect finished once the step count reaches this, so an effect lives
     * about 8 × 50 = 400 ms.
     */
    private static final int EFFECT_STEP_COUNT = 8;

    /**
     * Values for kind, matched one by one in draw; a value that matches none of them draws
     * nothing.
     */
    private static final int EFFECT_KIND_SPRITE = 0;
    private static final int EFFECT_KIND_PULSE = 1;
    private static final int EFFECT_KIND_POP_IN = 2;
    private static final int EFFECT_KIND_BUILD_IN = 3;
    private static final int EFFECT_KIND_POP_OUT = 4;
    private static final int EFFECT_KIND_LEVEL_IN = 5;
    private static final int EFFECT_KIND_LEVEL_OUT = 6;
    private static final int EFFECT_KIND_MARK_IN = 7;
    private static final int EFFECT_KIND_MARK_OUT = 8;

    /**
     * Offset added to Unit.lastCell to get the point POP_OUT scales about; it is subtracted again
     * before drawing so the building stays at its cell.
     */
    private static final int TILE_MID_X = 20;
    private static final int TILE_MID_Y = 10;

    public Widget target;
    public int kind;
    public float x;
    public float y;
    /**
     * Velocity and acceleration in position units per second; start zeroes them, so any motion
     * must be set on the returned sprite after spawn.
     */
    public float vx;
    public float vy;
    public float ax;
    public float ay;
    public long startTime;
    public long duration;
    public Object payload;
    /**
     * Time of the last advance, used as the start of the next integration interval; startTime
     * stays fixed and drives the step count.
     */
    protected long lastUpdate;
    /**
     * Copy of the guest's screen position, used when drawing POP_IN.
     */
    private int[] targetPos = new int[2];
    private int[] scratch = new int[2];

    /**
     * Resets every state field so a pooled sprite carries nothing over from its previous run;
     * duration is 0 when no Animation is given.
     */
    public final void start(Widget target, int kind, float x, float y, Animation durable, Object payload) {
        this.target = target;
        this.kind  = kind;
        this.x = x;
        this.y = y;
        // Both clocks start together, so the first advance integrates over the whole time since
        // start.
        this.lastUpdate = this.startTime = System.currentTimeMillis();
        this.payload = payload;
        this.duration = 0;
        if (durable != null)
            this.duration = durable.getDuration();
        this.vx = this.vy = this.ax = this.ay = 0;
    }

    /**
     * Render this effect at its current position and current animation frame.
     */
    public final void draw(Canvas2 canvas) {
        // Widget base size as a fraction, e.g. base size 150 gives 1.5; x and y are in unscaled
        // units.
        float renderScale = target.getBaseSize() / 100f;
        GameScreen game;
        // Whole steps since start: 230 ms elapsed gives step 4.
        int steps = (int)(System.currentTimeMillis() - startTime) / EFFECT_FRAME_TIME;

        if (kind == EFFECT_KIND_SPRITE) {
            // The payload is an Object array holding the Image and six floats: drawn width and
            // height, then the four source rectangle values, each rounded to the nearest int.
            Object[] arr = (Object[])payload;
            Image qua = (Image)arr[0];
            float[] info = (float[])arr[1];

            // Alpha falls by 18 per step: 160 at step 0 and 16 at step 8, so it stays above 0 for
            // the whole life that advance allows.
            int alpha = 160 - steps * 18;
            if (alpha > 0) {
                float coef    = 2.5f * steps;
                float expW    = coef * renderScale;
                float expH    = coef * renderScale;
                // Shifting left and up by half the growth keeps the enlarged image centred on the
                // original rectangle; at step 4 it grows by 10 units each way, times renderScale.
                float expX    = target.getX() + x * renderScale - expW / 2f;
                float expY    = target.getY() + y * renderScale - expH / 2f;
                float targetW = info[0] * renderScale;
                float targetH = info[1] * renderScale;

                // Blend mode 1 uses alpha and its complement while drawing; mode 0 with full alpha
                // then restores the canvas for later drawing.
                canvas.setBlend(1, alpha, 255 - alpha);
                canvas.drawImage(qua, expX, expY, targetW + expW, targetH + expH,
                           (int)(info[2] + 0.5f), (int)(info[3] + 0.5f), (int)(info[4] + 0.5f), (int)(info[5] + 0.5f));
                canvas.setBlend(0, 255, 0);
            }
        }
        else if (kind == EFFECT_KIND_PULSE) {
            // draws nothing
        }
        else if (kind == EFFECT_KIND_POP_IN) {
            game = GameScreen.getInstance();
            BattleScreen.getInstance();
            GameMap displayStage = game.getCurrentStage();

            City targetGuest = (City)payload;
            // Nothing is drawn once the guest is no longer in the current stage's guest list.
            if (targetGuest == null || displayStage.guests.indexOf(targetGuest) == -1) {
                // the guest is not on the stage; nothing to draw
            } else {
                int tx = targetGuest.screenPos[0];
                int ty = targetGuest.screenPos[1];

                targetPos[0] = tx;
                targetPos[1] = ty;

                int alpha = 128 - steps * 15;
                if (alpha > 0) {
                    // Saves the canvas matrix and anti-alias flag; the finally block restores them
                    // even if drawing throws.
                    Matrix acm = canvas.getMatrix();
                    boolean ecm = canvas.isAntiAlias();
                    // Starts at twice the size and adds 0.3 per step, e.g. 3.5 at step 5.
                    float expScale = 2.0f + steps * 0.3f;

                    try {
                        float panningValue = ((float)game.displayHandler.cellScale) / 100f;
                        // Transform order: scale to the widget's base size, move to its origin,
                        // and enlarge about the guest's point 15 units above its screen position.
                        // Then apply cellScale/100 about the widget origin, and shift vertically
                        // by (1 − cellScale/100) × offsetY × renderScale.
                        Matrix matrix = new Matrix();
                        matrix.postScale(renderScale, renderScale);
                        matrix.postTranslate(target.getX(), target.getY());
                        matrix.postScale(expScale, expScale, target.getX() + (int)(tx * renderScale), target.getY() + (int)((ty - 15) * renderScale));
                        matrix.postScale(panningValue, panningValue, target.getX(), target.getY());
                        matrix.postTranslate(0, (1.0f - panningValue) * CityScreen.offsetY * renderScale);
                        canvas.setMatrix(matrix);

                        canvas.setBlend(1, alpha, 255 - alpha);
                        canvas.setAntiAlias(true);
                        int newIntensity = 0;
                        // The frame uses baseLevel only when flag 2 is set, otherwise level 0.
                        if (BitUtil.has(targetGuest.flags, 2))
                            newIntensity = targetGuest.baseLevel;
                        else
                            newIntensity = 0;
                        int hair = City.computeFrame(targetGuest.typeId, newIntensity);
                        BattleScreen.showSprite(targetGuest.typeId, targetGuest.getStaff(), hair, targetGuest.direction, targetGuest.level);
                        BattleScreen.drawAt(canvas, targetPos[0], targetPos[1]);
                        canvas.setBlend(0, 255, 0);
                    }
                    finally {
                        canvas.setAntiAlias(ecm);
                        canvas.setMatrix(acm);
                    }
                }
            }
        }
        else if (kind == EFFECT_KIND_BUILD_IN) {
            game = GameScreen.getInstance();
            // The payload is an int array; element 2 indexes GameScreen.walls.
            int inth = ((int[])payload)[2];
            // The piece is placed at Shelf.lastPos and enlarged about a point 40 and 20 units
            // inside it; the offsets are subtracted back when drawing.
            int tx = 40 + Shelf.lastPos[0];
            int ty = 20 + Shelf.lastPos[1];
            int alpha = 128 - steps * 15;
            if (alpha > 0) {
                Matrix acm = canvas.getMatrix();
                boolean ecm = canvas.isAntiAlias();
                // Grows slower than POP_IN: 1.0 at step 0, up to 1.4 at step 8.
                float expScale = 1.0f + steps * 0.05f;

                try {
                    float panningValue = ((float)game.displayHandler.cellScale) / 100f;
                    Matrix matrix = new Matrix();
                    matrix.postScale(renderScale, renderScale);
                    matrix.postTranslate(target.getX(), target.getY());
                    matrix.postScale(expScale, expScale, target.getX() + (int)(tx * renderScale), target.getY() + (int)(ty * renderScale));
                    matrix.postScale(panningValue, panningValue, target.getX(), target.getY());
                    matrix.postTranslate(0, (1.0f - panningValue) * CityScreen.offsetY * renderScale);
                    canvas.setMatrix(matrix);

                    canvas.setBlend(1, alpha, 255 - alpha);
                    canvas.setAntiAlias(true);
                    Piece.draw(canvas, tx - 40, ty - 20, Shelf.pendingRepairs, GameScreen.getInstance().walls[inth], null, 0);
                    canvas.setBlend(0, 255, 0);
                }
                finally {
                    canvas.setAntiAlias(ecm);
                    canvas.setMatrix(acm);
                }
            }
        }
        else if (kind == EFFECT_KIND_POP_OUT) {
            game = GameScreen.getInstance();
            // Element 2 of the int payload indexes GameScreen.nodes.
            int inth = ((int[])payload)[2];
            int tx = Unit.lastCell[0] + TILE_MID_X;
            int ty = Unit.lastCell[1] + TILE_MID_Y;
            int alpha = 128 - steps * 15;
            if (alpha > 0) {
                Matrix acm = canvas.getMatrix();
                boolean ecm = canvas.isAntiAlias();
                float expScale = 1.0f + steps * 0.05f;

                try {
                    // Unlike BUILD_IN, the final scale and shift use the camera zoom and
                    // Controller.viewY.
                    float panningValue = ((float)game.cameraController.zoomPercent) / 100f;
                    Matrix matrix = new Matrix();
                    matrix.postScale(renderScale, renderScale);
                    matrix.postTranslate(target.getX(), target.getY());
                    matrix.postScale(expScale, expScale, target.getX() + (int)(tx * renderScale), target.getY() + (int)(ty * renderScale));
                    matrix.postScale(panningValue, panningValue, target.getX(), target.getY());
                    matrix.postTranslate(0, (1.0f - panningValue) * Controller.viewY * renderScale);
                    canvas.setMatrix(matrix);

                    canvas.setBlend(1, alpha, 255 - alpha);
                    canvas.setAntiAlias(true);
                    Building.drawAt(canvas, tx - TILE_MID_X, ty - TILE_MID_Y, GameScreen.getInstance().nodes[inth]);
                    canvas.setBlend(0, 255, 0);
                }
                finally {
                    canvas.setAntiAlias(ecm);
                    canvas.setMatrix(acm);
                }
            }
        }
        else if (kind == EFFECT_KIND_LEVEL_IN) {
            int alpha = 160 - steps * 18;
            if (alpha > 0) {
                game = GameScreen.getInstance();
                BattleScreen ss2 = BattleScreen.getInstance();
                // Scale per unit uses the camera zoom when BattleScreen has a selection, else the
                // cell scale, times renderScale: zoom 200 with renderScale 1.5 gives 3.0.
                float panel = (ss2.hasSelection ? game.cameraController.zoomPercent : game.displayHandler.cellScale) * renderScale / 100;
                float expW = 2.5f * steps * panel;
                float expH = 2.5f * steps * panel;
                float targetW = 34 * panel;
                float targetH = 34 * panel;
                // x and y mark the centre; subtracting half the icon and half the growth centres
                // the 34-unit square on them.
                float expX = target.getX() + x * panel - expW / 2f - targetW / 2f;
                float expY = target.getY() + y * panel - expH / 2f - targetH / 2f;

                canvas.setBlend(1, alpha, 255 - alpha);
                // Takes the 34 by 34 cell at source x 68, where LEVEL_OUT takes the cell at x 0.
                canvas.drawImage(game.spriteSheet.images[62], expX, expY, targetW + expW, targetH + expH, 68, 0, 34, 34);
                canvas.setBlend(0, 255, 0);
            }
        }
        else if (kind == EFFECT_KIND_LEVEL_OUT) {
            // Same as LEVEL_IN, but scaled by renderScale alone, ignoring zoom and selection.
            int alpha = 160 - steps * 18;
            if (alpha > 0) {
                game = GameScreen.getInstance();
                BattleScreen.getInstance();
                float expW = 2.5f * steps * renderScale;
                float expH = 2.5f * steps * renderScale;
                float targetW = 34 * renderScale;
                float targetH = 34 * renderScale;
                float expX = target.getX() + x * renderScale - expW / 2f - targetW / 2f;
                float expY = target.getY() + y * renderScale - expH / 2f - targetH / 2f;

                canvas.setBlend(1, alpha, 255 - alpha);
                canvas.drawImage(game.spriteSheet.images[62], expX, expY, targetW + expW, targetH + expH, 0, 0, 34, 34);
                canvas.setBlend(0, 255, 0);
            }
        }
        else if (kind == EFFECT_KIND_MARK_IN) {
            // A fainter fade: 50, falling by 5 per step, reaches 10 at step 8.
            int alpha = 50 - steps * 5;
            if (alpha > 0) {
                game = GameScreen.getInstance();
                BattleScreen ss2 = BattleScreen.getInstance();

                float panel = (ss2.hasSelection ? game.cameraController.zoomPercent : game.displayHandler.cellScale) * renderScale / 100;

                // Here x and y are truncated to a grid column and row; the box centres on that
                // cell's offset plus 23 and 6 units.
                int xi = (int)x;
                int yi = (int)y;
                int tx = 23 + game.grid[yi][xi].offset[0];
                int ty = 6 + game.grid[yi][xi].offset[1];
                float expW = 2.5f * steps * panel;
                float expH = 2.5f * steps * panel;
                // A box of 47 by 13 units, growing by 2.5 units per step in each direction.
                float targetW = 47 * panel;
                float targetH = 13 * panel;
                float expX = tx * panel + target.getX() - expW / 2f - targetW / 2f;
                float expY = ty * panel + target.getY() - expH / 2f - targetH / 2f;

                // Three layers: a one-pixel outline, a second outline one pixel inside it, and a
                // fill two pixels inside.
                canvas.setBlend(1, alpha, 255 - alpha);
                canvas.setColor(Canvas2.rgb(0x73, 0x71, 0x36));
                canvas.drawRect(expX, expY, targetW + expW - 1f, targetH + expH - 1f);
                canvas.setColor(Canvas2.rgb(0xec, 0xe6, 0x66));
                canvas.drawRect(1f + expX, 1f + expY, targetW + expW - 3f, targetH + expH - 3f);
                canvas.setColor(Canvas2.rgb(0xfe, 0xfe, 0x42));
                canvas.fillRect(2f + expX, 2f + expY, targetW + expW - 4f, targetH + expH - 4f);
                canvas.setColor(Canvas2.rgb(0xff, 0x48, 0x00));
                canvas.setBlend(0, 255, 0);
            }
        }
        else if (kind == EFFECT_KIND_MARK_OUT) {
            int alpha = 50 - steps * 5;
            if (alpha > 0) {
                game = GameScreen.getInstance();
                BattleScreen ss2 = BattleScreen.getInstance();

                float panel = (ss2.hasSelection ? game.cameraController.zoomPercent : game.displayHandler.cellScale) * renderScale / 100;

                // Same geometry as MARK_IN; only the colours differ.
                int xi = (int)x;
                int yi = (int)y;
                int tx = 23 + game.grid[yi][xi].offset[0];
                int ty = 6 + game.grid[yi][xi].offset[1];
                float expW = 2.5f * steps * panel;
                float expH = 2.5f * steps * panel;
                float targetW = 47 * panel;
                float targetH = 13 * panel;
                float expX = tx * panel + target.getX() - expW / 2f - targetW / 2f;
                float expY = ty * panel + target.getY() - expH / 2f - targetH / 2f;

                canvas.setBlend(1, alpha, 255 - alpha);
                canvas.setColor(Canvas2.rgb(0x2c, 0x59, 0x67));
                canvas.drawRect(expX, expY, targetW + expW - 1f, targetH + expH - 1f);
                canvas.setColor(Canvas2.rgb(0xb4, 0xf4, 0xfd));
                canvas.drawRect(1f + expX, 1f + expY, targetW + expW - 3f, targetH + expH - 3f);
                canvas.setColor(Canvas2.rgb(0xdf, 0xfe, 0xff));
                canvas.fillRect(2f + expX, 2f + expY, targetW + expW - 4f, targetH + expH - 4f);
                canvas.setBlend(0, 255, 0);
            }
        }
    }

    /**
     * Returns true once 8 steps have passed, without moving; otherwise it steps the motion and
     * returns false.
     */
    public final boolean advance() {
        int step = (int)(System.currentTimeMillis() - startTime) / EFFECT_FRAME_TIME;

        boolean result = false;
        if (step >= EFFECT_STEP_COUNT) {
            result = true;
        }
        else {
            // Old velocities are kept to detect a sign flip. vx 10 with ax −50 over 0.3 s moves x
            // by 3 and gives vx −5, which is zeroed. From rest, a negative acceleration is zeroed
            // at once, while a positive one builds up.
            double px = vx;
            double py = vy;
            // Seconds since the last advance, e.g. 40 ms gives 0.04.
            double sec = (System.currentTimeMillis() - lastUpdate) / 1000.0;
            // The position uses the velocity from before this step's acceleration.
            x = (float)(x + vx * sec);
            y = (float)(y + vy * sec);
            vx = (float)(vx + ax * sec);
            vy = (float)(vy + ay * sec);

            // a velocity stops once its sign flips
            if ((px >= 0 && vx < 0) || (vx >= 0 && px < 0))
                vx = 0;

            if ((py >= 0 && vy < 0) || (vy >= 0 && py < 0))
                vy = 0;
            
            // Taken after integration, so the next interval starts here.
            lastUpdate = System.currentTimeMillis();
        }

        return result;
    }
}
