/*
 * Pools effect sprites and tracks which ones are running. spawn reuses the first pooled sprite not
 * in active, or else creates one and adds it to the pool. It restarts that sprite and appends it
 * to active. Finished or removed sprites stay in the pool for reuse.
 */
package app.game2;

import kairo.android.util.ObjectList;
import kairo.android.widget.Animation;
import kairo.android.widget.Widget;

/**
 * Keeps the active short-lived sprite effects and a pool of reusable ones.
 */
public final class EffectManager {

    public ObjectList<EffectSprite> active = new ObjectList<EffectSprite>();
    private ObjectList<EffectSprite> pool = new ObjectList<EffectSprite>();

    protected static EffectManager instance;
    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }
    private EffectManager() {

    }

    public final EffectSprite spawn(Widget target, int kind, float x, float y, Animation durable, Object payload) {
        EffectSprite slot = null;
        // A pooled sprite is free exactly when it is absent from active, so each spawn scans both
        // lists.
        for (int i = 0; i < pool.size; i++) {
            EffectSprite ei = (EffectSprite)pool.items[i];
            if (!active.contains(ei)) {
                slot = ei;
                break;
            }
        }

        if (slot == null) {
            pool.add(slot = new EffectSprite());
        }

        slot.start(target, kind, x, y, durable, payload);

        active.add(slot);

        return slot;
    }

    public final void removeFor(Widget target) {
        // Walks backwards so that removing index i does not skip the entry after it.
        for (int i = active.size - 1; i >= 0; i--) {
            EffectSprite es = (EffectSprite)active.items[i];
            if (es.target == target)
                active.remove(i);
        }
    }
}
