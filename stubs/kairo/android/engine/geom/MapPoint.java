package kairo.android.engine.geom;

/**
 * Stands in for the engine's mutable map point. On the map x and z are the ground axes and y is
 * the height.
 */
public class MapPoint {
    public float x;
    public float y;
    public float z;

    public MapPoint() {
    }

    public MapPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(MapPoint p) {
        set(p.x, p.y, p.z);
    }

    public void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public void add(MapPoint p) {
        add(p.x, p.y, p.z);
    }
}
