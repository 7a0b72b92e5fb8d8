package fenvaza.net;

import java.io.IOException;

/**
 * Objects implementing this interface can be used cause a server to start listening
 * on a port.  An implementation of this interface returns a Connection when a client opens
 * a new connection.
 */
public interface ConnectionListener 
{
	/**
	 * Returns a connection opened by a client.  It
     * typically blocks until such a connection is available.
	 */
	Connection2 accept() throws IOException;
	
	
	/**
	 * The port actually bound, which is useful when 0 was requested. NullConnectionListener
	 * returns -1.
	 */
	int getLocalPort();
	
	
	/**
	 * Stops listening.  The close() call can be made before calling accept() or afterwards.
	 */
	void close() throws IOException;
}
