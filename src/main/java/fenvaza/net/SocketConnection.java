package fenvaza.net;

import fenvaza.io.BufferedLineReader;
import fenvaza.io.ByteReader;
import fenvaza.io.ByteWriter;
import fenvaza.io.InputStreamByteReader;
import fenvaza.io.LineReader;
import fenvaza.io.OutputStreamWriter;
import java.io.IOException;
import java.net.Socket;

/**
 * Callers should prefer using the Connection interface instead of this implementation.  In general,
 * whoever creates the Connection instance should use this implementation, and any callers should
 * use the Connection interface.
 */
public class SocketConnection implements Connection2
{
	protected Socket socket = null;
	
	/**
	 * Leaves socket null for subclasses such as SslSocketConnection, which assign it themselves.
	 */
	public SocketConnection()
	{
	}

	public SocketConnection(String theHost, int thePort) throws IOException
	{
		socket = new Socket(theHost, thePort);
		// Disables Nagle's algorithm so that small writes are sent at once instead of being held
		// back to coalesce.
		if (socket != null)
			socket.setTcpNoDelay(true);
	}

	public SocketConnection(Socket theSocket)
	{
		// Adopts the socket as given; TCP_NODELAY is not set on this path.
		socket = theSocket;
	}
	
	public ByteReader  getInputStream() throws IOException
	{
		return new InputStreamByteReader(socket.getInputStream());
	}
	
	public ByteWriter getOutputStream() throws IOException
	{
		return new OutputStreamWriter(socket.getOutputStream());
	}

	public LineReader getLineReader() throws IOException
	{
		return new BufferedLineReader(socket.getInputStream());
	}

	public void setTimeout(int theTimeout)
	{
		try {
			// 0 means reads wait forever. Any other value makes a blocked read throw
			// SocketTimeoutException after that many milliseconds.
			socket.setSoTimeout(theTimeout);
		}
		catch (Exception e) {
		}
	}
	
	public void close() throws IOException
	{
		// Clearing the reference makes a second close a no-op.
		if (socket != null) socket.close();
		
		socket = null;
	}
}
