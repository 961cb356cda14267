/*
 * Parses received packet bodies. load copies the bytes into an internal array, replacing the array
 * only when it is too small, and rewinds a DataInputStream over it so reads return big-endian
 * values. SocketConnection.readPacket also stores the packet's sequence and command here.
 */
package game.socket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ByteReader {
	private class BufferInputStream extends ByteArrayInputStream {
		public BufferInputStream(byte[] buf) {
			super(buf);
		}

		/**
		 * Sets count to the loaded length, so a read past the new data hits end of stream instead
		 * of leftover bytes from a longer earlier packet.
		 */
		public void resetTo(int size) {
			this.count = size;
			this.pos = 0;
			this.mark = 0;
		}
	}

	public ByteReader(int size) {
		buffer = new byte[size];
		stream = new BufferInputStream(buffer);
		dataIn = new DataInputStream(stream);
	}
	
	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void load(byte[] buf,int offset,int len) {
		// All three objects are rebuilt because the existing stream is bound to the old, smaller
		// array.
		if (len>buffer.length) {
			buffer = new byte[len];
			stream = new BufferInputStream(buffer);
			dataIn = new DataInputStream(stream);
		}
		System.arraycopy(buf,offset,buffer,0,len);
		stream.resetTo(len);
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public byte readByte() throws IOException {
		return dataIn.readByte();
	}

	public short readShort() throws IOException {
		return dataIn.readShort();
	}

	public int readInt() throws IOException {
		return dataIn.readInt();
	}

	public boolean readBoolean() throws IOException {
		return dataIn.readBoolean();
	}

	public String readString() throws IOException {
		return dataIn.readUTF();
	}

	private byte[] buffer;
	private BufferInputStream stream;
	private DataInputStream dataIn;
	private int sequence,command;
}
