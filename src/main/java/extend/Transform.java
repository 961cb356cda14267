/*
 * Mirrors GL's 2-D model transform as the affine matrix [a c tx; b d ty]. Each operation
 * multiplies on the right, as GL does, and apply inverts the matrix to turn screen points into
 * local coordinates.
 */
package extend;

/**
 * The 2-D part of the GL model matrix, kept beside the GL calls so that touches can be tested
 * against what was drawn. Like GL, each operation applies in the local space of the ones before:
 * a point p is drawn at (a*x + c*y + tx, b*x + d*y + ty).
 */
public class Transform {
    private float a = 1.0F, b, c, d = 1.0F, tx, ty;

    public void setIdentity() {
        a = d = 1.0F;
        b = c = tx = ty = 0.0F;
    }

    public void setTransform(Transform t) {
        a = t.a;
        b = t.b;
        c = t.c;
        d = t.d;
        tx = t.tx;
        ty = t.ty;
    }

    public void translate(float dx, float dy) {
        // The shift is measured along the current local axes: after scale(2, 2), translate(1, 0)
        // adds 2 to tx.
        tx += a * dx + c * dy;
        ty += b * dx + d * dy;
    }

    public void rotate(double radians) {
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        // The new values use the old a, b, c and d, so na and nb are held until c and d have been
        // computed.
        float na = a * cos + c * sin, nb = b * cos + d * sin;
        c = c * cos - a * sin;
        d = d * cos - b * sin;
        a = na;
        b = nb;
    }

    public void scale(float sx, float sy) {
        // sx scales the x column (a, b) and sy the y column (c, d); tx and ty stay as they are.
        a *= sx;
        b *= sx;
        c *= sy;
        d *= sy;
    }

    /**
     * Maps a drawn (screen) point back into the local space of this transform: out is the point
     * that the transform draws at in. A transform that collapses an axis maps every point to 0, 0.
     */
    public void apply(Point in, Point out) {
        // Solves the 2x2 system by its determinant. Example: after scale(2, 2), in (4, 6) gives
        // det 4 and out (2, 3).
        float det = a * d - b * c;
        if (det == 0.0F) {
            out.set(0.0F, 0.0F);
            return;
        }
        float x = in.x - tx, y = in.y - ty;
        out.set((d * x - c * y) / det, (a * y - b * x) / det);
    }
}
