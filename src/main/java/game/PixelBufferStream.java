/*
 * Adapts a ByteBuffer to InputStream through a duplicate of it, so reads move this stream's own
 * position and not the caller's.
 */
package game;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the captured screen buffer (header and rows) from its start; reset() goes back there.
 */
public class PixelBufferStream extends InputStream {
	public PixelBufferStream(ByteBuffer buffer) {
		this.buffer = buffer.duplicate();
		// clear() sets position 0 and limit to capacity, so the stream covers the whole buffer
		// whatever limit the source had.
		this.buffer.clear();
	}

	@Override
	public int read() {
		if (!buffer.hasRemaining()) return -1;
		return buffer.get()&0xff;
	}

	@Override
	public int read(byte[] buf,int offset,int len) {
		// A zero-length request returns 0 even at the end, as InputStream requires.
		if (len==0) return 0;
		if (!buffer.hasRemaining()) return -1;
		len = Math.min(len,buffer.remaining());
		buffer.get(buf,offset,len);
		return len;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}

	@Override
	public long skip(long n) {
		// A negative n skips nothing and a large n is clamped to what remains.
		int len = (int)Math.max(0,Math.min(n,buffer.remaining()));
		buffer.position(buffer.position()+len);
		return len;
	}

	@Override
	public synchronized void reset() {
		// Any mark is ignored; reset always returns to byte 0.
		buffer.position(0);
	}

	private ByteBuffer buffer;
}
