package adapter;

/**
 * Stand-in for the host framework's font texture (glyphs rendered into a width x height
 * texture). No real glyphs: a char is size wide (size / 2 for Latin-1 chars) and each drawText
 * is recorded on the AdaEGL11 it is given, in the current colour set before it.
 */
public class AdaFont {
    private final int size;

    public AdaFont(int size, int width, int height, int options) {
        this.size = size;
    }

    public int charWidth(int ch) {
        return ch < 256 ? (size + 1) / 2 : size;
    }

    public void drawText(AdaEGL11 egl, char[] chars, int start, int length, float x, float y, float scale) {
        egl.record("drawText", new String(chars, start, length), x, y, scale);
    }

    public void clearTexture(AdaEGL11 egl) {
        egl.deleteTexture("font");
    }
}
