package game.socket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ByteReader {
	private class BufferInputStream extends ByteArrayInputStream {
		public BufferInputStream(byte[] buf) {
			super(buf);
		}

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
	
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void load(byte[] buf,int offset,int len) {
		if (len>buffer.length) {
			buffer = new byte[len];
			stream = new BufferInputStream(buffer);
			dataIn = new DataInputStream(stream);
		}
		System.arraycopy(buf,offset,buffer,0,len);
		stream.resetTo(len);
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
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
	private int length,offset;
}
