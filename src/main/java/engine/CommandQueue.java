/*
 * Records drawing operations during a frame and replays them against an AdaEGL11 context in
 * render. Each recording method takes the next preallocated Command from a fixed pool, sets an
 * opcode and integer arguments, and appends the command to the queue chosen by setQueue. render
 * walks queues 0 to 32 in order, skips disabled ones and dispatches each command by opcode. Within
 * this class, paint, opacity, transform and the matrix stack change only in render and reset.
 * reset also empties every queue and rewinds the pool, so a frame runs reset, then recording, then
 * render.
 */
package engine;

import adapter.AdaEGL11;
import common.ObjectList;
import common.ObjectRegistry;
import engine.detail.Color;
import engine.detail.Command;
import extend.AnimatedSprite;
import extend.PrimitiveDrawer;
import extend.Transform;

import javax.microedition.khronos.opengles.GL10;

public final class CommandQueue {

    /**
     * Indices 1 to 32 match setQueue numbers. setQueue never selects 0, so nothing here adds to
     * queue 0, though render still visits it.
     */
    private static ObjectList[] queues = new ObjectList[33];
    /**
     * These flags survive reset. A disabled queue keeps its commands and is only skipped by
     * render.
     */
    private static boolean[] queueEnabled = new boolean[33];
    private static int currentQueue;

    // Command pool

    private static Command[] commandPool;
    /**
     * Advanced by every recording call and rewound only by reset. More than 2048 commands between
     * resets indexes past the pool and throws ArrayIndexOutOfBoundsException.
     */
    private static int poolIndex;

    // Color / opacity state

    public static Color paint;
    /**
     * Range 0..1, used by render as the alpha of every later fill colour.
     */
    public static float opacity;

    // Transform stack

    private static int stackDepth;
    /**
     * Saved copies of transform for push and pop in render; the index below matrixStack.length - 1
     * caps the depth at 15.
     */
    private static Transform[] matrixStack;
    /**
     * A 2D copy of the GL matrix, updated by render's translate, rotate, scale, push and pop.
     */
    public static Transform transform;

    static {
        int i;
        for (i = 0; i < queues.length; i++) {
            queues[i] = new ObjectList();
            queueEnabled[i] = true;
        }

        currentQueue = 1;
        commandPool = new Command[2048];

        for (i = 0; i < commandPool.length; i++) {
            commandPool[i] = new Command();
        }

        CommandPool.reserve(commandPool.length * 60);
        paint = new Color();
        opacity = 1.0F;
        matrixStack = new Transform[16];

        for (i = 0; i < matrixStack.length; i++) {
            matrixStack[i] = new Transform();
        }

        transform = new Transform();
    }

    public static void reset() {
        for (int i = 0; i < queues.length; i++) {
            queues[i].clear();
        }

        // Pooled commands are reused without clearing, so any argument that render reads must be
        // written at every recording.
        poolIndex = 0;
        opacity = 1.0F;
        paint.set(1.0F, 1.0F, 1.0F, 1.0F);
        // Recording restarts in queue 1.
        setQueue(1);
        transform.setIdentity();
        stackDepth = 0;
    }

    public static void setQueue(int i) {
        // Only 1 to 32 are accepted, which keeps queue 0 unselectable.
        if (i < 1 || i > 32)
            throw new IllegalArgumentException();

        currentQueue = i;
    }

    public static void setFillColor(int r, int g, int b) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 27;
        // arg1 of 3 tells render to read arg2..arg4 as components from 0 to 255.
        cmd.arg1 = 3;
        cmd.arg2 = r;
        cmd.arg3 = g;
        cmd.arg4 = b;
        queues[currentQueue].add(cmd);
    }

    public static void setFillGray(int gray) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 27;
        // Any arg1 other than 3 takes render's table path, where gray is passed to ColorTable.get
        // as a key, not used as a level.
        cmd.arg1 = 1;
        cmd.arg2 = gray;
        queues[currentQueue].add(cmd);
    }

    /**
     * Percent: 50 becomes opacity 0.5 in render.
     */
    public static void setOpacity(int alpha) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 28;
        cmd.arg1 = alpha;
        queues[currentQueue].add(cmd);
    }

    public static void clearScreen(int clearType) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 0;
        // render looks clearType up with ColorTable.get to get the clear colour.
        cmd.arg1 = clearType;
        queues[currentQueue].add(cmd);
    }

    // Clipping

    public static void clipRect(int x, int y, int w, int h) {
        // If w or h is negative, render stops the mask instead of clipping.
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 5;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = w;
        cmd.arg4 = h;
        queues[currentQueue].add(cmd);
    }

    public static void defineMask() {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 2;
        queues[currentQueue].add(cmd);
    }

    public static void startMask() {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 3;
        queues[currentQueue].add(cmd);
    }

    public static void stopMask() {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 4;
        queues[currentQueue].add(cmd);
    }

    public static void setBlend(boolean blend) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 6;
        // true records 1, which render maps to additive blending (GL_SRC_ALPHA, GL_ONE); false
        // records 0 for standard alpha blending.
        cmd.arg1 = blend ? 1 : 0;
        queues[currentQueue].add(cmd);
    }

    // Transform operations

    public static void translate(int dx, int dy, int dz) {
        // dz reaches only the GL matrix, because transform tracks x and y alone.
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 23;
        cmd.arg1 = dx;
        cmd.arg2 = dy;
        cmd.arg3 = dz;
        queues[currentQueue].add(cmd);
    }

    public static void rotate(int deg, int ax, int ay, int az) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 24;
        // Degrees; render passes the value to GL unchanged and to transform as radians.
        cmd.arg1 = deg;
        cmd.arg2 = ax;
        cmd.arg3 = ay;
        cmd.arg4 = az;
        queues[currentQueue].add(cmd);
    }

    /**
     * Percent factors: 150 scales by 1.5 in render.
     */
    public static void scale(int sx, int sy, int sz) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 25;
        cmd.arg1 = sx;
        cmd.arg2 = sy;
        cmd.arg3 = sz;
        queues[currentQueue].add(cmd);
    }

    /**
     * Both push and pop change the GL matrix and transform together, so the two stay matched.
     */
    public static void pushTransform() {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 21;
        queues[currentQueue].add(cmd);
    }

    public static void popTransform() {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 22;
        queues[currentQueue].add(cmd);
    }

    // Text drawing

    public static void drawText(String text, int x, int y, int align) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 60;
        // The text string travels in target.
        cmd.target = text;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = align;
        queues[currentQueue].add(cmd);
    }

    public static void drawNumber(int number, int x, int y, int align) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 61;
        cmd.arg1 = number;
        cmd.arg2 = x;
        cmd.arg3 = y;
        cmd.arg4 = align;
        queues[currentQueue].add(cmd);
    }

    // Vector drawing

    public static void drawRect(int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 10;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = w;
        cmd.arg4 = h;
        queues[currentQueue].add(cmd);
    }

    public static void fillRect(int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 15;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = w;
        cmd.arg4 = h;
        queues[currentQueue].add(cmd);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 12;
        cmd.arg1 = x1;
        cmd.arg2 = y1;
        cmd.arg3 = x2;
        cmd.arg4 = y2;
        queues[currentQueue].add(cmd);
    }

    public static void drawCircle(int x, int y, int r) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 11;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = r;
        queues[currentQueue].add(cmd);
    }

    public static void fillCircle(int x, int y, int r) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 16;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = r;
        queues[currentQueue].add(cmd);
    }

    /**
     * Pooled commands keep old arguments, so arg4 is written here even though the caller supplies
     * no value for it.
     */
    public static void drawLayer(LayerDrawer layer, int frame) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 30;
        cmd.target = layer;
        cmd.arg1 = frame;
        // A negative arg4 selects draw in render. The five-argument overload with a negative
        // h takes the same path.
        cmd.arg4 = -1;
        queues[currentQueue].add(cmd);
    }

    /**
     * A non-negative h draws through drawFrameAt; a negative h goes to draw, with x used as the
     * frame.
     */
    public static void drawLayer(LayerDrawer layer, int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 30;
        cmd.target = layer;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = w;
        cmd.arg4 = h;
        queues[currentQueue].add(cmd);
    }

    public static void drawLayer(LayerDrawer layer, int x, int y, int w, int h, int flip) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 31;
        cmd.target = layer;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = w;
        cmd.arg4 = h;
        // flip in arg5 is passed to drawFrameRegion.
        cmd.arg5 = flip;
        queues[currentQueue].add(cmd);
    }

    public static void drawLayerText(LayerDrawer layer, String text, int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 32;
        cmd.target = layer;
        // target already holds the layer, so the text goes through ObjectRegistry and only its
        // integer handle is stored; render looks it up again.
        cmd.arg1 = ObjectRegistry.register(text);
        cmd.arg2 = x;
        cmd.arg3 = y;
        cmd.arg4 = w;
        cmd.arg5 = h;
        queues[currentQueue].add(cmd);
    }

    public static void drawLayerText(LayerDrawer layer, int number, int x, int y, int w, int h) {
        // For example, 42 is drawn as the string "42".
        drawLayerText(layer, String.valueOf(number), x, y, w, h);
    }

    // Sprite / animation drawing

    public static void drawList(Animation anim, int action, int layer, int frame, int x, int y, int flip, ObjectList palette) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 70;
        cmd.target = anim;
        cmd.arg1 = action;
        cmd.arg2 = layer;
        cmd.arg3 = frame;
        cmd.arg4 = x;
        cmd.arg5 = y;
        cmd.arg6 = flip;
        // target holds the animation, so the palette list is stored by ObjectRegistry handle.
        cmd.arg7 = ObjectRegistry.register(palette);
        // arg8 picks the render path: 0 uses drawTransformed with the list in arg7, and 1 uses
        // drawMirrored with the list in arg5.
        cmd.arg8 = 0;
        queues[currentQueue].add(cmd);
    }

    public static void drawList(Animation anim, int action, int layer, int frame, int flip, ObjectList palette) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 70;
        cmd.target = anim;
        cmd.arg1 = action;
        cmd.arg2 = layer;
        cmd.arg3 = frame;
        cmd.arg4 = flip;
        cmd.arg5 = ObjectRegistry.register(palette);
        // arg6 and arg7 are left unwritten, because the drawMirrored path in render does not read
        // them.
        cmd.arg8 = 1;
        queues[currentQueue].add(cmd);
    }

    public static void addDrawable(AnimatedSprite sprite) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 71;
        // render calls the sprite's own draw with the GL context.
        cmd.target = sprite;
        queues[currentQueue].add(cmd);
    }

    // Primitive rendering

    public static void drawPrimitive(PrimitiveDrawer pd, int x, int y, int w, int h) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 62;
        cmd.target = pd;
        cmd.arg1 = x;
        cmd.arg2 = y;
        cmd.arg3 = w;
        cmd.arg4 = h;
        queues[currentQueue].add(cmd);
    }

    // Shader state

    public static void setProgram(String name) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 95;
        // render passes the name to AdaEGL11.setProgram.
        cmd.target = name;
        queues[currentQueue].add(cmd);
    }

    public static void setTextStyle(int fontSize, int textColor, int outlineColor, int outlineType) {
        Command cmd = commandPool[poolIndex++];
        // Configures the shared TextRenderer when replayed, so it affects text commands that come
        // later in render order.
        cmd.opcode = 40;
        cmd.arg1 = fontSize;
        cmd.arg2 = textColor;
        cmd.arg3 = outlineColor;
        cmd.arg4 = outlineType;
        queues[currentQueue].add(cmd);
    }

    public static void setQueueEnabled(int queueNum, boolean enabled) {
        // No range check: an index outside 0..32 throws ArrayIndexOutOfBoundsException.
        queueEnabled[queueNum] = enabled;
    }

    public static void drawCustom(ScriptEngine engine, String name, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
        Command cmd = commandPool[poolIndex++];
        cmd.opcode = 90;
        // The engine has its own field because target carries the name; render hands the whole
        // command to engine.drawCustom.
        cmd.engine = engine;
        cmd.target = name;
        cmd.arg1 = arg1;
        cmd.arg2 = arg2;
        cmd.arg3 = arg3;
        cmd.arg4 = arg4;
        cmd.arg5 = arg5;
        cmd.arg6 = arg6;
        cmd.arg7 = arg7;
        cmd.arg8 = arg8;
        queues[currentQueue].add(cmd);
    }

    // Executes the queued commands of every enabled queue in order.
    public static void render(AdaEGL11 g2d) {
        // Queues run in ascending index, so lower-numbered queues replay first.
        for (int qi = 0; qi < queues.length; qi++) {
            ObjectList q = queues[qi];

            if (!queueEnabled[qi]) continue;

            // Commands replay in recorded order; render leaves the queues filled, and only reset
            // empties them.
            for (int ci = 0; ci < q.size(); ci++) {
                Command cmd = (Command) q.get(ci);

                switch (cmd.opcode) {
                    case 0: {
                        Color c = ColorTable.get(cmd.arg1);
                        g2d.glClearColor(c.red, c.green, c.blue, 1.0F);
                        // Only colour is cleared, with alpha forced to 1.
                        g2d.glClear(GL10.GL_COLOR_BUFFER_BIT);
                        break;
                    }
                    case 40: {
                        TextRenderer.getInstance().configure(cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                        break;
                    }
                    case 5: {
                        int w = cmd.arg3;
                        int h = cmd.arg4;
                        // A negative size is the stop signal recorded by clipRect.
                        if (w < 0 || h < 0) {
                            g2d.stopMask();
                            break;
                        }

                        // Switches to the "shape" program to draw the filled mask rectangle, then
                        // calls startMask and setLastProgram before later commands run.
                        g2d.setProgram("shape");
                        g2d.defineMask();

                        LayerDrawer.drawRect(g2d, cmd.arg1, cmd.arg2, w, h, GL10.GL_TRIANGLE_FAN);

                        g2d.startMask();
                        g2d.setLastProgram();
                        break;
                    }
                    case 2: {
                        g2d.defineMask();
                        break;
                    }
                    case 3: {
                        g2d.startMask();
                        break;
                    }
                    case 4: {
                        g2d.stopMask();
                        break;
                    }
                    case 6: {
                        // arg1 is 0 when setBlend(false) was recorded.
                        if (cmd.arg1 == 0) {
                            // Normal blending; GL_ONE adds the source onto the destination.
                            g2d.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        } else {
                            g2d.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        }
                        break;
                    }
                    case 10: {
                        LayerDrawer.drawRect(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, GL10.GL_LINE_LOOP);
                        break;
                    }
                    case 11: {
                        LayerDrawer.drawCircle(g2d, cmd.arg1, cmd.arg2, cmd.arg3, GL10.GL_LINE_LOOP);
                        break;
                    }
                    case 12: {
                        LayerDrawer.drawLine(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                        break;
                    }
                    case 15: {
                        LayerDrawer.drawRect(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, GL10.GL_TRIANGLE_FAN);
                        break;
                    }
                    case 16: {
                        LayerDrawer.drawCircle(g2d, cmd.arg1, cmd.arg2, cmd.arg3, GL10.GL_TRIANGLE_FAN);
                        break;
                    }
                    case 23: {
                        g2d.translate(cmd.arg1, cmd.arg2, cmd.arg3);
                        // Only x and y are mirrored, since transform is 2D.
                        transform.translate(cmd.arg1, cmd.arg2);
                        break;
                    }
                    case 24: {
                        g2d.rotate(cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                        // Converts degrees to radians (pi / 180): 90 becomes about 1.5708.
                        transform.rotate(cmd.arg1 * 0.017453292519943295);
                        break;
                    }
                    case 25: {
                        // Percent to factor: 150 becomes 1.5.
                        float scaleX = (cmd.arg1 / 100.0F);
                        float scaleY = (cmd.arg2 / 100.0F);
                        g2d.scale(scaleX, scaleY, (cmd.arg3 / 100.0F));
                        transform.scale(scaleX, scaleY);
                        break;
                    }
                    case 21: {
                        // Keeps 15 levels. A push at depth 15 is skipped for both GL and
                        // transform.
                        if (stackDepth < matrixStack.length - 1) {
                            matrixStack[stackDepth++].setTransform(transform);
                            g2d.pushMatrix();
                        }
                        break;
                    }
                    case 22: {
                        // A pop at depth 0 is ignored.
                        if (stackDepth > 0) {
                            transform.setTransform(matrixStack[--stackDepth]);
                            g2d.popMatrix();
                        }
                        break;
                    }
                    case 27: {
                        if (cmd.arg1 == 3) {
                            // Components are divided by 255, so 255, 128, 0 gives 1.0, about 0.502
                            // and 0.0; alpha comes from the current opacity.
                            paint.set(cmd.arg2 / 255.0F, cmd.arg3 / 255.0F, cmd.arg4 / 255.0F, opacity);
                        } else {
                            Color tableColor = ColorTable.get(cmd.arg2);
                            paint.set(tableColor.red, tableColor.green, tableColor.blue, opacity);
                        }
                        paint.apply(g2d);
                        break;
                    }
                    case 28: {
                        opacity = cmd.arg1 / 100.0F;
                        // Re-applies the current colour at the new alpha at once, without waiting
                        // for a colour command.
                        paint.alpha = opacity;
                        paint.apply(g2d);
                        break;
                    }
                    case 30: {
                        LayerDrawer layer = (LayerDrawer) cmd.target;
                        // arg4 of -1 comes from the two-argument drawLayer and selects draw.
                        if (cmd.arg4 >= 0) {
                            // Position and size come from the five-argument drawLayer.
                            layer.drawFrameAt(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                        } else {
                            layer.draw(g2d, cmd.arg1);
                        }
                        break;
                    }
                    case 31: {
                        ((LayerDrawer) cmd.target).drawFrameRegion(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                        break;
                    }
                    case 32: {
                        ((LayerDrawer) cmd.target).drawString(g2d, (String) ObjectRegistry.lookup(cmd.arg1).get(),
                                cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                        break;
                    }
                    case 60: {
                        TextRenderer.getInstance().drawString(g2d, (String) cmd.target, cmd.arg1, cmd.arg2, cmd.arg3);
                        break;
                    }
                    case 61: {
                        TextRenderer.getInstance().drawNumber(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                        break;
                    }
                    case 71: {
                        ((AnimatedSprite) cmd.target).draw(g2d);
                        break;
                    }
                    case 62: {
                        ((PrimitiveDrawer) cmd.target).draw(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                        break;
                    }
                    case 70: {
                        // arg8 is 1 from the six-argument drawList and 0 from the eight-argument
                        // one.
                        if (cmd.arg8 > 0) {
                            ((Animation) cmd.target).drawMirrored(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4,
                                    (ObjectList) ObjectRegistry.lookup(cmd.arg5).get());
                        } else {
                            ((Animation) cmd.target).drawTransformed(g2d, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, cmd.arg6,
                                    (ObjectList) ObjectRegistry.lookup(cmd.arg7).get());
                        }
                        break;
                    }
                    case 95: {
                        g2d.setProgram((String) cmd.target);
                        break;
                    }
                    case 90: {
                        cmd.engine.drawCustom(g2d, cmd);
                        // Drops the engine reference from the pooled command once it has drawn.
                        cmd.engine = null;
                        break;
                    }
                }
            }
        }
    }

}
