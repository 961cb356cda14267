/*
 * A mutable RGBA value that apply hands to GL. render makes the same call and is used to restore
 * this colour after other draws have changed the GL colour.
 */
package engine.detail;

import adapter.AdaEGL11;

/**
 * An RGBA colour with channels from 0 to 1; a new one is opaque white.
 */
public final class Color {
    public float red = 1.0F;
    public float green = 1.0F;
    public float blue = 1.0F;
    public float alpha = 1.0F;

    public void set(float r, float g, float b, float a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }

    /**
     * Makes this the GL drawing colour.
     */
    public void apply(AdaEGL11 g2d) {
        g2d.glColor4f(red, green, blue, alpha);
    }

    /**
     * Puts this colour back after a draw that used another one (text, its outline).
     */
    public void render(AdaEGL11 g2d) {
        apply(g2d);
    }
}
