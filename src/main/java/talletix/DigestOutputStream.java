package talletix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that calculates a hash over all the written data.
 */
public class DigestOutputStream extends FilterOutputStream {
	private MessageDigest messageDigest;

	/**
	 * Creates a new digest output stream.
	 */
	public DigestOutputStream(OutputStream out, MessageDigest messageDigest) {
		super(out);
		this.messageDigest = messageDigest;
	}

	/**
	 * Computes the current digest of the data written through this stream.
	 * @return the digest of all the data written through this stream.
	 */
	public byte[] computeCurrent() {
		messageDigest.computeCurrent();
		return messageDigest.digestBits;
	}

	/**
	 * Gets the message digest used by this stream.
	 * @return The underlying message digest object.
	 */
	public MessageDigest getMessageDigest() {
		return messageDigest;
	}

	/**
	 * Each byte is hashed before it is forwarded, so the digest includes it even if the underlying
	 * write then fails.
	 */
	public synchronized void write(int b) throws IOException {
		messageDigest.update((byte)b);
		out.write(b);
	}

	/**
	 * Routes every byte through write(int) so the digest and the underlying stream see the same
	 * bytes in the same order.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}
}
