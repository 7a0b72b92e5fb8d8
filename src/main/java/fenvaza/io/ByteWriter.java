/*
 * Abstracts byte output behind OutputStream-style write, flush and close calls, so callers need no
 * concrete stream type.
 */
package fenvaza.io;

import java.io.IOException;

public interface ByteWriter 
{
    /**
     * see java.io.OutputStream.write(byte[] b)
     */
	void write(byte[] theBytes) throws IOException;

	/**
	 * see java.io.OutputStream
	 */
	void write(byte[] theBytes, int theOffset, int theLength) throws IOException;

	void flush() throws IOException;
	void close() throws IOException;
}
