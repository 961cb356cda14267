/*
 * Builds a packet body through a DataOutputStream into a growable byte array.
 * SocketConnection.send reads getSize, then calls copyTo, which copies the bytes out and empties
 * the writer for the next packet. Sequence and command travel separately and go into the frame
 * header.
 */
package game.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteWriter {
	private class BufferOutputStream extends ByteArrayOutputStream {
		public BufferOutputStream(int size) {
			super(size);
		}

		public int getCount() {
			return count;
		}

		public byte[] buffer() {
			return buf;
		}

		/**
		 * Only the count is cleared, so the grown array is kept and reused.
		 */
		@Override
		public void reset() {
			this.count = 0;
		}
	}

	public ByteWriter(int size) {
		stream = new BufferOutputStream(size);
		dataOut = new DataOutputStream(stream);
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void writeShort(int value) throws IOException {
		dataOut.writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		dataOut.writeInt(value);
	}

	public void writeByte(int value) throws IOException {
		dataOut.writeByte(value);
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public void writeString(String v) throws IOException {
		dataOut.writeUTF(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		dataOut.writeBoolean(v);
	}

	public int getSize() {
		return stream.getCount();
	}

	/**
	 * buf must have getSize() bytes of room from offset. After copying, the writer is empty, so
	 * getSize returns 0 until more is written.
	 */
	public void copyTo(byte[] buf,int offset) {
		int len = stream.getCount();
		System.arraycopy(stream.buffer(),0,buf,offset,len);
		stream.reset();
	}

	private int sequence,command;
	private BufferOutputStream stream;
	private DataOutputStream dataOut;
}
