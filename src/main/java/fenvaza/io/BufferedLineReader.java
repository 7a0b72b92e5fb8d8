/*
 * Adapts an InputStream to LineReader through a BufferedReader that decodes with the platform
 * default charset; readLine returns null at end of stream, and a repeated close does nothing.
 */
package fenvaza.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BufferedLineReader implements LineReader
{
	private BufferedReader reader = null;

	public BufferedLineReader(InputStream theStream) throws IOException
	{
		reader = new BufferedReader(new InputStreamReader(theStream));
	}

	public String readLine() throws IOException
	{
		return reader.readLine();
	}

	public void close() throws IOException
	{
		if (reader != null) reader.close();
		reader = null;
	}
}
