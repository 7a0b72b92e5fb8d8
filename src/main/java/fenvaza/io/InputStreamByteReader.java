/*
 * Adapts an InputStream to ByteReader by passing each read straight through, so reads keep the
 * stream's -1 end-of-stream result; close closes the stream once and then nulls it.
 */
package fenvaza.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamByteReader implements ByteReader 
{
	private InputStream stream = null;

	public InputStreamByteReader(InputStream theStream)
	{
		stream = theStream; 
	}
	
	public int read(byte[] theBytes) throws IOException
	{
		return stream.read(theBytes);
	}
	    
	public int read(byte[] theBytes, int theOffset, int theLength) throws IOException
	{
		return stream.read(theBytes, theOffset, theLength);
	}
    
	public void close() throws IOException
	{
		if (stream != null) stream.close();
		stream = null;
	}
}
