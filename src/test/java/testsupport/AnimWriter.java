/*
 * Builds a binary file in memory through a DataOutputStream over a byte buffer. The constructor
 * writes the header and part count, part is chained once for each part in order, and install
 * copies the bytes out. part must be called as many times as the count given, since that count is
 * not checked against the calls. image is a separate static writer; it takes an empty buffer from
 * the private constructor and writes a whole image file at once.
 */
package testsupport;

import adapter.AdaResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the animation file format engine.Animation reads: the int 140, the nested animation
 * names, the image names, then the parts. Each part written here holds one track group of one
 * track. install puts the file in the update directory as a game resource.
 */
public final class AnimWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public AnimWriter(String[] animations, String[] images, int parts) throws IOException {
        // Both name lists share one layout: a short count, then each name as modified UTF-8 led by
        // its two-byte length.
        out.writeInt(140);
        for (String[] names : new String[][]{animations, images}) {
            out.writeShort(names.length);
            for (String name : names) {
                out.writeUTF(name);
            }
        }
        out.writeShort(parts);
    }

    /**
     * A part whose track is frameLength frames long, with keyframe records (see rec), events and
     * sound records as Animation reads them, and the tint 1, 2, 3, 4.
     */
    public AnimWriter part(boolean looping, int frames, int frameLength, boolean blend, float[][] records,
                           int[] events, int[] sounds) throws IOException {
        // The two leading 1s give the single track group and single track the class comment
        // describes.
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(frameLength);
        out.writeShort(records.length);
        // Records carry no length of their own, so every record must hold the same 11 floats that
        // rec produces.
        for (float[] record : records) {
            for (float f : record) {
                out.writeFloat(f);
            }
        }
        // A zero short, then the tint values 1 to 4.
        out.writeShort(0);
        for (int i = 1; i <= 4; i++) {
            out.writeShort(i);
        }
        out.writeBoolean(looping);
        out.writeShort(frames);
        // Events and sounds each go out as a short count followed by one short per value;
        // writeShort keeps only the low 16 bits.
        for (int[] values : new int[][]{events, sounds}) {
            out.writeShort(values.length);
            for (int v : values) {
                out.writeShort(v);
            }
        }
        out.writeBoolean(blend);
        return this;
    }

    /**
     * A keyframe from frame start at (x, y), unscaled, opaque, without curve: type below 0 draws
     * part value of nested animation -type, 0 this file's part value, above 0 frame value of
     * image type.
     */
    public static float[] rec(int start, int type, int value, float x, float y) {
        // The trailing 1, 1, 0, 1, 0, -1 are the unscaled, opaque, curveless defaults the comment
        // names.
        return new float[]{start, type, value, x, y, 1, 1, 0, 1, 0, -1};
    }

    /**
     * Installs an image in LayerDrawer's format (int 110 ...): frame f is an 8 x 8 box drawn from
     * texel (f, 0) of one texture, so a draw call tells the frame.
     */
    public static void image(String name, int frames) throws IOException {
        AnimWriter w = new AnimWriter();
        w.out.writeInt(110);
        w.out.writeShort(1);
        w.out.writeShort(frames);
        for (int f = 0; f < frames; f++) {
            // Ten shorts per frame, the seventh of them f, set the box at texel column f; 30 zero
            // bytes fill out the frame record.
            for (int v : new int[]{1, 0, 0, 8, 8, 0, f, 0, 1, 1}) {
                w.out.writeShort(v);
            }
            w.out.write(new byte[30]);
        }
        // The trailer holds the frame count, then 1, then four zero bytes per frame.
        w.out.writeInt(frames);
        w.out.writeInt(1);
        w.out.write(new byte[frames * 4]);
        w.install(name);
    }

    private AnimWriter() {
    }

    public void install(String name) {
        // Written under update/ so that the game finds it as a resource.
        AdaResource.setFileContent("update/" + name, bytes.toByteArray(), false);
    }
}
