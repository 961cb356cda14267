package adapter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Stand-in for the host framework's GL surface. No real GL: it keeps the state the game sets
 * (colour, matrix stack, program, last clear colour; viewport, perspective and stencil mask are
 * kept as the calls that set them) and records every call it receives in {@link #calls}, one
 * entry "methodName arg1 arg2 ..." per call, so a run or a test reads what was drawn. The host's
 * frame loop clears the record before each paintFrame.
 */
public class AdaEGL11 {
    public final ArrayList<String> calls = new ArrayList<String>();

    private final float[] color = {1, 1, 1, 1};
    private final float[] clearColor = {0, 0, 0, 1};
    private float[] worldMatrix = identity();
    private final float[] cameraMatrix = identity();
    private final ArrayList<float[]> matrixStack = new ArrayList<float[]>();
    private String program = "default", lastProgram = "default";
    // shader programs by name: the built-in ones and those the game registers
    private static final HashSet<String> programs = new HashSet<String>(Arrays.asList("default", "shape"));

    public static void registerProgram(String name) {
        synchronized (programs) {
            programs.add(name);
        }
    }

    public void clearCalls() {
        calls.clear();
    }

    void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) {
            if (a instanceof float[]) {
                for (float f : (float[]) a) {
                    sb.append(' ').append(f);
                }
            } else {
                sb.append(' ').append(a);
            }
        }
        calls.add(sb.toString());
    }

    public void glClearColor(float r, float g, float b, float a) {
        record("glClearColor", r, g, b, a);
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void glClear(int mask) {
        record("glClear", mask);
    }

    public void glBlendFunc(int src, int dst) {
        record("glBlendFunc", src, dst);
    }

    public void glDisable(int cap) {
        record("glDisable", cap);
    }

    public void glColorMask(boolean r, boolean g, boolean b, boolean a) {
        record("glColorMask", r, g, b, a);
    }

    public void glColor4f(float r, float g, float b, float a) {
        record("glColor4f", r, g, b, a);
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** The current colour as {r, g, b, a} (a copy). */
    public float[] getColor() {
        record("getColor");
        return color.clone();
    }

    /** Writes w*h RGBA pixels of the last clear colour at the buffer's position, which stays put. */
    public void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
        record("glReadPixels", x, y, w, h, format, type);
        ByteBuffer buf = (ByteBuffer) pixels;
        int pos = buf.position();
        for (int i = 0; i < w * h * 4; i++) {
            buf.put(pos + i, (byte) Math.round(clearColor[i % 4] * 255));
        }
    }

    /** Draws count 2-D vertices {x0, y0, x1, y1, ...} in GL mode (1 lines, 2 loop, 6 fan). */
    public void drawArrays(int mode, float[] xy, int count) {
        record("drawArrays", mode, count, Arrays.copyOf(xy, count * 2));
    }

    /** Draws the region (sx, sy, sw, sh) of the named image's texture into (x, y, w, h). */
    public void drawImage(String image, int sx, int sy, int sw, int sh, float x, float y, float w, float h) {
        record("drawImage", image, sx, sy, sw, sh, x, y, w, h);
    }

    /** Frees the named texture (an image's, or the font's). */
    public void deleteTexture(String name) {
        record("deleteTexture", name);
    }

    public void changeViewPort(int width, int height) {
        record("changeViewPort", width, height);
    }

    public void resetViewPort() {
        record("resetViewPort");
    }

    public void setPerspectiveAngle(float angle) {
        record("setPerspectiveAngle", angle);
    }

    public void setDefaultProgram() {
        setProgram("default");
    }

    /** A program never registered is not there: drawing goes on with the default one. */
    public void setProgram(String name) {
        record("setProgram", name);
        lastProgram = program;
        synchronized (programs) {
            program = programs.contains(name) ? name : "default";
        }
    }

    public void setLastProgram() {
        setProgram(lastProgram);
    }

    public void defineMask() {
        record("defineMask");
    }

    public void startMask() {
        record("startMask");
    }

    public void stopMask() {
        record("stopMask");
    }

    public void pushMatrix() {
        record("pushMatrix");
        matrixStack.add(worldMatrix.clone());
    }

    public void popMatrix() {
        record("popMatrix");
        worldMatrix = matrixStack.remove(matrixStack.size() - 1);
    }

    public void loadIdentity() {
        record("loadIdentity");
        worldMatrix = identity();
    }

    public void translate(float x, float y, float z) {
        record("translate", x, y, z);
        multiply(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1});
    }

    /** Rotates by angle degrees about the axis (x, y, z). */
    public void rotate(float angle, float x, float y, float z) {
        record("rotate", angle, x, y, z);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
        multiply(new float[] {
                t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0,
                t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0,
                t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0,
                0, 0, 0, 1});
    }

    public void scale(float x, float y, float z) {
        record("scale", x, y, z);
        multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    /** The current world (model-view) matrix, column-major; the live array. */
    public float[] getWorldMatrix() {
        record("getWorldMatrix");
        return worldMatrix;
    }

    public void setWorldMatrix(float[] m) {
        record("setWorldMatrix", m);
        System.arraycopy(m, 0, worldMatrix, 0, 16);
    }

    /** The camera matrix, column-major; callers change it in place (index 14 is the distance). */
    public float[] getCameraMatrix() {
        record("getCameraMatrix");
        return cameraMatrix;
    }

    private void multiply(float[] m) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += worldMatrix[k * 4 + row] * m[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        worldMatrix = r;
    }

    private static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }
}
