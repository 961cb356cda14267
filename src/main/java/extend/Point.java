/*
 * Mutable float point; Transform.apply writes its result into one.
 */
package extend;

/**
 * A 2-D point.
 */
public class Point {
    public float x;
    public float y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
