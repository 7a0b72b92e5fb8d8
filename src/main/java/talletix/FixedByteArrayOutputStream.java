package talletix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream around a byte array of a fixed length.
 * Once the stream is filled, it can be accessed directly.
 */
public class FixedByteArrayOutputStream extends OutputStream {
	/** Buffer where data is stored. */
	protected byte[] buf;

	/** Bytes already written. */
	protected int count;

	/**
	 * Once set by close, every write fails. The buffer can still be read.
	 */
	private boolean isClosed;

	/**
	 * Creates a new stream with a certain length.
	 * @param length Length of the new stream.
	 */
	public FixedByteArrayOutputStream(int length) {
		this(new byte[length]);
	}

	/**
	 * Creates a new stream around a byte buffer
	 * @param buf Buffer to store data.
	 */
	public FixedByteArrayOutputStream(byte[] buf) {
		if (buf == null)
			throw new NullPointerException();
		// Writes go straight into this array, so the caller's array receives the data.
		this.buf = buf;
	}

	private void assertOpen() throws IOException {
		if (isClosed)
			throw new IOException("output stream closed");
	}

	/**
	 * Checked before any byte is copied, so an oversized write leaves the stream unchanged. For
	 * example, an 8-byte buffer holding 5 bytes accepts 3 more bytes but rejects a 4-byte write.
	 */
	private void assertSpaceFor(int wantedSpace) throws IOException {
		if (wantedSpace > buf.length - count)
			throw new IOException("insufficient space in buffer");
	}

	/**
	 * Gets the maximum size of the buffer.
	 * @return The size of the buffer.
	 */
	public int bufSize() {
		return buf.length;
	}

	public void close() throws IOException {
		isClosed = true;
	}

	/**
	 * Gets the internal buffer.
	 * @return The internal buffer, when it has been filled.
	 * @exception IllegalStateException if the buffer has not been filled yet.
	 */
	public byte[] getBytes() {
		// Returns the internal array itself, and only when it is exactly full.
		if (count != buf.length)
			throw new IllegalStateException("getBytes only valid for full buffer");
		return buf;
	}

	/**
	 * Resets the stream to be used again.
	 */
	public void reset() {
		// Old bytes remain until overwritten, and a closed stream stays closed.
		count = 0;
	}

	/**
	 * Gets the number of bytes already written in this stream.
	 * @return The number of bytes written in this stream.
	 */
	public int size() {
		return count;
	}

	/**
	 * Gets the bytes written in this stream.
	 * @return The current bytes written as a byte array.
	 */
	public byte[] toByteArray() {
		// Copies just the first count bytes, at any fill level.
		byte[] newArray = new byte[count];
		System.arraycopy(buf, 0, newArray, 0, count);
		return newArray;
	}

	public void write(int b) throws IOException {
		assertOpen();
		assertSpaceFor(1);
		buf[count++] = (byte)b;
	}

	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}
	
	public void write(byte[] data, int offset, int len) throws IOException {
		assertOpen();
		assertSpaceFor(len);
		System.arraycopy(data, offset, buf, count, len);
		count += len;
	}
}
