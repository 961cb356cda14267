package com.npcfuture.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the NPC SDK client's socket message (the SDK itself is not available): a type and its content.
 * On the wire a message is its type (int), the content's length (int) and the content bytes, big-endian as
 * DataOutputStream writes them. The content is the values a {@link DataParser} wrote.
 */
public class Message {
    private final int type;
    private final byte[] content;

    public Message(int type, byte[] content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(type);
        out.writeInt(content.length);
        out.write(content);
        out.flush();
    }

    public static Message read(DataInputStream in) throws IOException {
        int type = in.readInt();
        byte[] content = new byte[in.readInt()];
        in.readFully(content);
        return new Message(type, content);
    }
}
