/*
 * Implements ConnectionListener without opening a socket: the port argument is ignored, accept
 * returns null immediately, getLocalPort returns -1, and close does nothing.
 */
package fenvaza.net;

import java.io.IOException;

/**
 * Listener that never yields a connection.
 */
public class NullConnectionListener implements ConnectionListener
{
    public NullConnectionListener(int thePort) throws IOException 
    {
    }

    public int getLocalPort()
    {
        return -1;
    }

	public Connection2 accept() throws IOException 
	{
		return null;
	}

    public void close() throws IOException 
    {
    }
}
