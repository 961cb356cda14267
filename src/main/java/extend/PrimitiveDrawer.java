/*
 * Splits text into display lines once, with the engine font at the given size, then draws any
 * window of them, with the optional animation behind.
 */
package extend;

import adapter.AdaEGL11;

import common.ObjectList;

import engine.TextRenderer;
import engine.detail.Variant;

/**
 * A block of text in the engine font, broken into lines no wider than width (and at each '\n'),
 * that is drawn a window of lines at a time so scripts can page or scroll it. colors is one
 * 0xRRGGBB number for all lines, or an array with one per line (its last for the lines after).
 * The animated block draws its animation at its origin under the text.
 */
public class PrimitiveDrawer {
    private ObjectList lines = new ObjectList();
    private AnimationInstance view;
    private Variant colors;
    private int size;
    private int spacing;
    private int align;

    public PrimitiveDrawer(String text, int width, Variant colors, int size, int spacing, int align) {
        this.colors = new Variant(colors);
        this.size = size;
        this.spacing = spacing;
        this.align = align;
        TextRenderer font = TextRenderer.getInstance();
        font.configure(size, -1, -1, -1);
        int start = 0;
        // Running to i == length adds the last line; a '\n' ends a line and is dropped, so text
        // ending in '\n' gives a final empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.add(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.measureText(text.substring(start, i + 1)) > width) {
                lines.add(text.substring(start, i));
                start = i;
            }
        }
    }

    public PrimitiveDrawer(String text, AnimationInstance view, int width, Variant colors, int size, int spacing, int align) {
        this(text, width, colors, size, spacing, align);
        this.view = view;
    }

    /**
     * The number of lines.
     */
    public int getLength() {
        return lines.size();
    }

    /**
     * Draws count lines from line first, the first of them at x, y and each next one size +
     * spacing lower, placed by the anchor bits align.
     */
    public void draw(AdaEGL11 g2d, int x, int y, int first, int count) {
        if (view != null) {
            view.getAnimation().drawTransformed(g2d, view.action, view.layer, view.frame, x, y, view.flip, view.palette);
        }
        TextRenderer font = TextRenderer.getInstance();
        // Lines outside 0..size-1 are skipped, but y still counts from first, so first = -1 leaves
        // the top slot empty.
        for (int i = Math.max(first, 0); i < Math.min(lines.size(), first + count); i++) {
            int color = colors.getNumber();
            // Type 5 picks the per-line array; the min with size - 1 reuses its last entry for
            // later lines.
            if (colors.getType() == 5) {
                ObjectList list = colors.getArray();
                color = ((Variant) list.get(Math.min(i, list.size() - 1))).getNumber();
            }
            // Configured per line because each line may have its own colour.
            font.configure(size, color, -1, -1);
            font.drawString(g2d, (String) lines.get(i), x, y + (i - first) * (size + spacing), align);
        }
    }
}
