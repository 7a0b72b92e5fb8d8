package fenvaza.net;

import java.io.IOException;

/**
 * This is the object callers will use to create Connection and ConnectionListener objects,
 * with or without TLS.
 */
public class ConnectionFactory2
{
	/**
	 * Opens a client connection to the given host, using TLS when requested.
	 */
	public static Connection2 open(String theHostname, int thePort, boolean theSslFlag) throws IOException
	{
    	Connection2 con = null;
    	
		// A plain connection gets TCP_NODELAY set in the SocketConnection constructor.
		if (!theSslFlag) {
			con = new SocketConnection(theHostname, thePort);
		} else {
			con = new SslSocketConnection(theHostname, thePort);
		}
		return con;
	}
	
	
	/**
	 * Creates a listener on the given port; with TLS requested, the listener accepts no connections.
	 */
	public static ConnectionListener listen(int thePort, boolean theSslFlag) throws IOException
	{
		ConnectionListener listener = null;
		// With TLS requested, the listener's accept always returns null and getLocalPort returns
		// -1, so callers must check for null.
		if (!theSslFlag) {
		    listener = new ServerListener(thePort);
		} else {
		    listener = new NullConnectionListener(thePort);
		}
		return listener;
	}

	public static boolean supportsTls()
	{
	    // Always true, because SslSocketConnection.supportsSsl is hard-wired to true.
	    return SslSocketConnection.supportsSsl();
	}
}
