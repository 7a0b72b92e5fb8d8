/*
 * Abstracts reading text one line at a time, then releasing the source.
 */
package fenvaza.io;

import java.io.IOException;

public interface LineReader
{
	String readLine() throws IOException;

	void close() throws IOException;
}
