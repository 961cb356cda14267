/*
 * Loads engine images from the binary layout described below, keeps them in a static list by name,
 * and draws their frames and plain shapes through AdaEGL11. load and lookup read a resource once
 * and reserve its texture bytes with CommandPool. unload gives that reservation back and queues
 * the texture names in dropped, and beginFrame later deletes them on the GL side, so texture
 * deletion always waits for the next beginFrame or release. Every frame draw goes through
 * drawFrameBox, which hands each part's texture region to the host stretched to the given box.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;

import common.ObjectList;

import java.io.DataInputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's image: frames cut from RGBA textures. Image resources and the in-memory screenshot
 * share one big-endian layout (the one ScreenshotStage.captureToBuffer writes):
 * <pre>
 * int 110; short textures; short frames
 * per frame: short parts; short left, top, width, height   (its box, relative to its anchor)
 *   per part: short texture; short x, y, width, height       (the texture region, in texels)
 *             short flags; float angle, u0, v0, u1, v1, depth, alpha
 * per texture: int width, height; height rows of width RGBA bytes, top row first
 * </pre>
 * A part fills its frame's box. The host draws a texture region by the image's name, so this
 * drawer reads past the flags and floats (the GL coordinates the capture writes for them).
 * Texture t of an image is named as the image, with "#t" after it when t &gt; 0. The static side
 * keeps the loaded images by name, draws plain shapes in the current colour, and aligns boxes by
 * anchor bits: 1 centres and 8 right-aligns horizontally, 2 centres and 32 bottom-aligns
 * vertically, and none of them puts x, y at the top left.
 */
public final class LayerDrawer {
    /**
     * Images by name. find scans this list linearly and load adds to it only on a miss, so names
     * stay unique.
     */
    private static ObjectList loaded = new ObjectList();
    /**
     * Textures of images unloaded since the last frame; deleted by beginFrame or release.
     */
    private static ObjectList dropped = new ObjectList();
    /**
     * Shared by drawRect, drawCircle and drawLine, which overwrite it on each call. Its 64 floats
     * hold the circle's 32 x, y pairs.
     */
    private static float[] vertices = new float[64];

    private String name;
    /**
     * One RGBA byte array per texture. Here only its length is used, for the memory account.
     */
    private byte[][] textures;
    /**
     * Per frame: left, top, width and height of its box.
     */
    private short[][] frames;
    /**
     * Per frame and part: texture index, then x, y, width and height of its texture region.
     */
    private short[][][] parts;
    private int memorySize;

    private LayerDrawer(String name, DataInputStream in) throws Exception {
        if (in.readInt() != 110) {
            throw new RuntimeException();
        }
        textures = new byte[in.readShort()][];
        // Each frame gets four slots that are filled after its part count is read, matching the
        // record order of part count then box.
        frames = new short[in.readShort()][4];
        parts = new short[frames.length][][];
        for (int i = 0; i < frames.length; i++) {
            parts[i] = new short[in.readShort()][5];
            for (int j = 0; j < 4; j++) {
                frames[i][j] = in.readShort();
            }
            for (int k = 0; k < parts[i].length; k++) {
                for (int j = 0; j < 5; j++) {
                    parts[i][k][j] = in.readShort();
                }
                // Skips the 2-byte flags and the seven 4-byte floats of each part.
                in.skipBytes(2 + 7 * 4);
            }
        }
        for (int t = 0; t < textures.length; t++) {
            // Width times height times 4 bytes, so a 64 x 32 texture takes 8192 bytes. Java
            // evaluates the two readInt calls left to right, width first.
            textures[t] = new byte[in.readInt() * in.readInt() * 4];
            in.readFully(textures[t]);
            memorySize += textures[t].length;
        }
        this.name = name;
        // Reserved only after the whole stream is read, so a failed read reserves nothing.
        CommandPool.reserve(memorySize);
    }

    private String textureName(int t) {
        // Texture 2 of an image named "hud" becomes "hud#2"; texture 0 keeps the plain name.
        return t == 0 ? name : name + "#" + t;
    }

    public int getWidth(int frame) {
        return frames[frame][2];
    }

    public int getHeight(int frame) {
        return frames[frame][3];
    }

    /**
     * Draws the frame with its box where it lies from the current origin.
     */
    public void draw(AdaEGL11 g2d, int frame) {
        short[] box = frames[frame];
        // The box's own left and top act as offsets from the current origin.
        drawFrameBox(g2d, frame, box[0], box[1], box[2], box[3]);
    }

    /**
     * Draws the frame with its box placed at x, y by the anchor bits.
     */
    public void drawFrameAt(AdaEGL11 g2d, int frame, int x, int y, int anchor) {
        int w = getWidth(frame), h = getHeight(frame);
        // With width 40, anchor 1 puts the left edge at x - 20 and anchor 8 puts it at x - 40.
        drawFrameBox(g2d, frame, x + offsetX(anchor, w), y + offsetY(anchor, h), w, h);
    }

    private void drawFrameBox(AdaEGL11 g2d, int frame, float x, float y, float w, float h) {
        for (int k = 0; k < parts[frame].length; k++) {
            short[] p = parts[frame][k];
            g2d.drawImage(textureName(p[0]), p[1], p[2], p[3], p[4], x, y, w, h);
        }
    }

    /**
     * Draws the texels x, y, w, h of the first texture at the origin, mirrored by the flip code
     * that animations use (2 both axes, 4 horizontally, 6 vertically).
     */
    public void drawFrameRegion(AdaEGL11 g2d, int x, int y, int w, int h, int flip) {
        // Flip codes other than 2, 4 and 6 draw unmirrored.
        boolean flipX = flip == 2 || flip == 4, flipY = flip == 2 || flip == 6;
        // Mirroring starts the destination at the far edge with a negated size, so with w 16 and
        // flipX the region is drawn from 16 back to 0.
        g2d.drawImage(name, x, y, w, h, flipX ? w : 0, flipY ? h : 0, flipX ? -w : w, flipY ? -h : h);
    }

    /**
     * Draws text with this image as the font: char c is frame c - firstChar, and chars without a
     * frame leave a gap of frame 0's width. The line is placed by the anchor bits from its width
     * and frame 0's height.
     */
    public void drawString(AdaEGL11 g2d, String text, int firstChar, int x, int y, int anchor) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each char adds its glyph's width, so a char out of range counts with frame 0's
            // width.
            width += getWidth(glyph(text.charAt(i), firstChar));
        }
        x += offsetX(anchor, width);
        // The whole line is anchored vertically by frame 0's height.
        y += offsetY(anchor, getHeight(0));
        for (int i = 0; i < text.length(); i++) {
            int frame = glyph(text.charAt(i), firstChar);
            // A char that glyph mapped to 0 fails this test unless it really is firstChar, so it
            // leaves a blank gap instead of drawing frame 0.
            if (frame == text.charAt(i) - firstChar) {
                drawFrameBox(g2d, frame, x, y, getWidth(frame), getHeight(frame));
            }
            x += getWidth(frame);
        }
    }

    private int glyph(char c, int firstChar) {
        int frame = c - firstChar;
        // With firstChar 32, 'A' (65) is frame 33. A char below 32 or past the last frame maps to
        // 0.
        return frame >= 0 && frame < frames.length ? frame : 0;
    }

    /**
     * Stretches frame 0 into the given box and ignores the frame's own box.
     */
    public static void draw(AdaEGL11 g2d, LayerDrawer layer, int x, int y, int w, int h) {
        layer.drawFrameBox(g2d, 0, x, y, w, h);
    }

    /**
     * Draws frame 0 stretched into x, y, w, h at alpha percent of the current opacity.
     */
    public static void draw(AdaEGL11 g2d, LayerDrawer layer, int x, int y, int w, int h, int alpha) {
        float[] c = g2d.getColor();
        // An alpha of 50 halves the current alpha. The colour read before the draw is set again
        // afterwards, so later draws keep it.
        g2d.glColor4f(c[0], c[1], c[2], c[3] * alpha / 100.0F);
        layer.drawFrameBox(g2d, 0, x, y, w, h);
        g2d.glColor4f(c[0], c[1], c[2], c[3]);
    }

    public static int offsetX(int anchor, int width) {
        // Bit 1 takes precedence over bit 8. The division truncates, so a width of 41 centred
        // gives -20.
        return (anchor & 1) != 0 ? -(width / 2) : (anchor & 8) != 0 ? -width : 0;
    }

    public static int offsetY(int anchor, int height) {
        return (anchor & 2) != 0 ? -(height / 2) : (anchor & 32) != 0 ? -height : 0;
    }

    /**
     * mode is the GL mode: GL_LINE_LOOP outlines, GL_TRIANGLE_FAN fills.
     */
    public static void drawRect(AdaEGL11 g2d, int x, int y, int w, int h, int mode) {
        // The corners go top-left, top-right, bottom-right, bottom-left, so both a line loop and a
        // triangle fan trace the rectangle.
        vertices[0] = vertices[6] = x;
        vertices[1] = vertices[3] = y;
        vertices[2] = vertices[4] = x + w;
        vertices[5] = vertices[7] = y + h;
        g2d.drawArrays(mode, vertices, 4);
    }

    /**
     * A circle of 32 segments; mode as drawRect.
     */
    public static void drawCircle(AdaEGL11 g2d, int x, int y, int r, int mode) {
        for (int i = 0; i < 32; i++) {
            // Steps of pi/16 place 32 points around the full circle.
            double a = i * Math.PI / 16;
            vertices[i * 2] = x + (float) (r * Math.cos(a));
            vertices[i * 2 + 1] = y + (float) (r * Math.sin(a));
        }
        g2d.drawArrays(mode, vertices, 32);
    }

    public static void drawLine(AdaEGL11 g2d, int x1, int y1, int x2, int y2) {
        vertices[0] = x1;
        vertices[1] = y1;
        vertices[2] = x2;
        vertices[3] = y2;
        g2d.drawArrays(GL10.GL_LINES, vertices, 2);
    }

    private static LayerDrawer find(String name) {
        for (int i = 0; i < loaded.size(); i++) {
            LayerDrawer layer = (LayerDrawer) loaded.get(i);
            if (layer.name.equals(name)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The loaded image of that name, loaded from the resource of that name when it is not.
     */
    public static LayerDrawer lookup(String name) {
        LayerDrawer layer = find(name);
        // The resource is read only when find misses, so repeated lookups return the same object.
        return layer != null ? layer : load(name, new DataInputStream(AdaResource.getResourceContent(name)));
    }

    /**
     * The loaded image of that name, or else one read from the stream (left open) under it. A
     * failed read raises EngineException code 1.
     */
    public static LayerDrawer load(String name, DataInputStream in) {
        LayerDrawer layer = find(name);
        if (layer == null) {
            try {
                layer = new LayerDrawer(name, in);
            } catch (Exception e) {
                // Any failure, including a bad header, ends here, and nothing is added to loaded.
                throw new EngineException(1, "Don't load image " + name);
            }
            loaded.add(layer);
        }
        return layer;
    }

    /**
     * Forgets the image and returns its memory; its textures go at the next frame.
     */
    public static void unload(String name) {
        LayerDrawer layer = find(name);
        if (layer != null) {
            loaded.removeObject(layer);
            // The memory is returned at once, while deletion of the GL textures waits for
            // beginFrame.
            CommandPool.release(layer.memorySize);
            for (int t = 0; t < layer.textures.length; t++) {
                dropped.add(layer.textureName(t));
            }
        }
    }

    public static void clear() {
        // unload removes the front entry each time, so the loop ends once the list is empty.
        while (loaded.size() > 0) {
            unload(((LayerDrawer) loaded.get(0)).name);
        }
    }

    public static void init() {
        clear();
    }

    public static void beginFrame(AdaEGL11 g2d) {
        for (int i = 0; i < dropped.size(); i++) {
            g2d.deleteTexture((String) dropped.get(i));
        }
        dropped.clear();
    }

    /**
     * The GL surface is going: every image is unloaded and its textures deleted now.
     */
    public static void release(AdaEGL11 g2d) {
        clear();
        // Runs beginFrame so the textures that clear just queued are deleted without waiting for a
        // frame.
        beginFrame(g2d);
    }

    public static int getLoadedCount() {
        return loaded.size();
    }
}
