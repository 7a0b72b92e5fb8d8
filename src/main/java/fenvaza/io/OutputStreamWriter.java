/*
 * Adapts an OutputStream to ByteWriter by forwarding write and flush unchanged; unlike
 * java.io.OutputStreamWriter of the same simple name, it encodes no characters. Close nulls the
 * stream, so repeat closes do nothing.
 */
package fenvaza.io;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWriter implements ByteWriter
{
	private OutputStream stream = null;

	public OutputStreamWriter(OutputStream theStream)
	{
		stream = theStream;
	}
	
	public void write(byte[] theBytes) throws IOException
    {
    	stream.write(theBytes);
    }

	public void write(byte[] theBytes, int theOffset, int theLength) throws IOException
	{
		stream.write(theBytes, theOffset, theLength);
	}

    public void flush() throws IOException
    {
    	stream.flush();
    }

    public void close() throws IOException
    {
	    if (stream != null) stream.close();
	    
	    stream = null;
    }
}
