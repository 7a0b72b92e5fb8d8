package talletix.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * This class implements SSL server sockets. 
 * It creates an <code>SSLSocket</code> when a connection is accepted.
 *
 */
public class SSLServerSocket extends ServerSocket
{
  /**
   * Shared by every socket this server accepts, so later changes affect later connections.
   */
  SSLParams params;

  /**
   * Create a new SSL server socket on a specified port with default parameters.
   *
   * @param port the port number
   * @exception IOException if an I/O error occurred while creating the socket
   */
  public SSLServerSocket (int port)
       throws IOException
    {
	  this(port, new SSLParams());
    }

  /**
   * Create a new SSL server socket on a specified port with specified parameters.
   *
   * @param port the port number
   * @param p the SSL parameters
   * @exception IOException if an I/O error occurred while creating the socket
   */
  public SSLServerSocket (int port, SSLParams p)
  throws IOException {
    super(port);
    params = p;
    // A cache is created only for resumable sessions with none supplied; otherwise sessionCache
    // can stay null, and clearSessionCache then throws NullPointerException.
    if (params.resumableSessions && params.sessionCache == null)
      params.sessionCache = new Hashtable();
}

  /**
   * Create a new SSL server socket on a specified port
   * with a specified maximum number of connections.
   *
   * @param port the port number
   * @param count maximum number of connections in queue
   * @exception IOException if an I/O error occurred while creating the socket
   */
  public SSLServerSocket (int port, int count)
       throws IOException
    {
	  this(port, count, new SSLParams());
    }

  /**
   * Create a new SSL server socket on a specified port
   * with a specified maximum number of connections and specified parameters.
   *
   * @param port the port number
   * @param count maximum number of connections in queue
   * @param p the SSL parameters
   * @exception IOException if an I/O error occurred while creating the socket
   */
  public SSLServerSocket (int port, int count, SSLParams p)
       throws IOException
    {
	  super (port, count);
	  params = p;
	  if (params.resumableSessions && params.sessionCache == null)
	    params.sessionCache = new Hashtable();
    }

  /**
   * Create a new SSL server socket on a specified port and listening address.
   *
   * @param port the port number
   * @param count maximum number of connections in queue
   * @param bindAddr the address to bind the server to
   * @exception IOException if an I/O error occurred while creating the socket
   */
  public SSLServerSocket (int port, int count, InetAddress bindAddr)
       throws IOException
    {
	  this(port, count, bindAddr, new SSLParams());
    }

  /**
   * Create a new SSL server socket on a specified port and listening address.
   *
   * @param port the port number
   * @param count maximum number of connections in queue
   * @param bindAddr the address to bind the server to
   * @param p the SSL parameters
   * @exception IOException if an I/O error occurred while creating the socket
   */
  public SSLServerSocket (int port, int count, InetAddress bindAddr, SSLParams p)
       throws IOException
    {
	  super (port, count, bindAddr);
	  params = p;
	  if (params.resumableSessions && params.sessionCache == null)
	    params.sessionCache = new Hashtable();
    }

  /**
   * Catch all new connections made to this server, creating an SSLSocket.
   *
   * @return the new SSLSocket
   * @exception IOException if an I/O error occurred while accepting
   */
  public Socket accept()
       throws IOException
    {
      // The handshake runs in the accepting thread, so a slow or failing client blocks or fails
      // this call. acceptNoHandshake leaves the handshake to the caller.
      SSLSocket sock = (SSLSocket)acceptNoHandshake();
      // Perform the SSL handshake.
      sock.performAcceptHandshake();
      return sock;
    }

  public Socket acceptNoHandshake()
       throws IOException
    {
      // implAccept needs an unconnected socket; each connection gets a new SSLSocket bound to the
      // shared params.
      Socket sock = new SSLSocket(params);
      implAccept(sock);
      // getHostName may do a reverse DNS lookup, but only when debugging is on.
      if (DebugFlag.debug)
        SSLState.println("Connection from "+sock.getInetAddress().getHostName());
      return sock;
    }
  /**
   * Clears all the sessions in the cache.
   */
  public void clearSessionCache () {
    params.sessionCache.clear();
  }

  /**
   * Returns the session cache.
   *
   * @return the session cache
   */
  public Hashtable getSessionCache () {
    return params.sessionCache;
  }

}
