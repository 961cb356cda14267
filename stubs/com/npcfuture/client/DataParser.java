package com.npcfuture.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the NPC SDK client's message content writer and reader. Values follow one another, each
 * marked by its kind: a number is 'N' and an int; a string is 'S', its UTF-8 length (int, -1 for null)
 * and its bytes. Reading past the last value gives 0 or null.
 */
public class DataParser {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final DataInputStream in;

    public DataParser() {
        in = null;
    }

    public DataParser(byte[] content) {
        in = new DataInputStream(new ByteArrayInputStream(content));
    }

    public void putNumber(int value) {
        try {
            out.writeByte('N');
            out.writeInt(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void putString(String value) {
        try {
            out.writeByte('S');
            if (value == null) {
                out.writeInt(-1);
                return;
            }
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] toArray() {
        return bytes.toByteArray();
    }

    public boolean hasMore() {
        try {
            return in.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** The next value, an Integer or a String, whichever kind it is. */
    public Object getValue() {
        try {
            int kind = in.readByte();
            if (kind == 'N')
                return in.readInt();
            if (kind != 'S')
                throw new IllegalStateException("bad value kind " + kind);
            int length = in.readInt();
            if (length < 0)
                return null;
            byte[] data = new byte[length];
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getNumber() {
        return hasMore() ? (Integer) getValue() : 0;
    }

    public String getString() {
        return hasMore() ? (String) getValue() : null;
    }
}
