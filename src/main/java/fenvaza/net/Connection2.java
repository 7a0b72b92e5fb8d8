/*
 * Abstracts a connection that hands out a byte reader, a byte writer and a line reader, with a
 * read timeout setting and close.
 */
package fenvaza.net;

import fenvaza.io.ByteReader;
import fenvaza.io.ByteWriter;
import fenvaza.io.LineReader;
import java.io.IOException;

public interface Connection2
{
	ByteReader  getInputStream() throws IOException;
	
	ByteWriter getOutputStream() throws IOException;

	LineReader getLineReader() throws IOException;
	
	/**
	 * timeout is in milliseconds.
	 */
	void setTimeout(int theTimeout);

	void close() throws IOException;
}
