package fenvaza.io;

import java.io.IOException;

/**
 * These reads mimick the InputStream read methods (return -1 to indicate an EOF).
 */
public interface ByteReader 
{
	/**
	 * Same contract as InputStream.read: returns the count of bytes read, or -1 at end of input.
	 */
	int read(byte[] theBytes) throws IOException;

	int read(byte[] theBytes, int theOffset, int theLength) throws IOException;

	void close() throws IOException;
}
