package talletix.https;

import talletix.SSL.SSLParams;
import talletix.SSL.SSLSocket;
import talletix.SSL.SSLTunneledSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * <p>
 * A wrapper for an {@link SSLSocket} to represent an HTTPS request. When a proxy host is given the
 * connection is made through an {@link SSLTunneledSocket}.
 * </p>
 * <p>
 * Requests that are pipelined on this connection are kept in a list and can be asked to read their
 * response from the shared input stream.
 * </p>
 * 
 * @see SSLSocket
 * @see SSLTunneledSocket
 */
class HttpsRequest {
	
	// constants
	/**
	 * The default HTTPS port to connect to.
	 */
	private static final int DEFAULT_PORT = 443;
	
	// request data
	/**
	 * The HTTPS request headers to write to the socket.
	 */
	private String headers;
	/**
	 * The HTTP content to write to the socket.
	 */
	private byte[] content;
	/**
	 * The SSL socket that sends this request.
	 */
	private SSLSocket socket;
	/**
	 * The SSL parameters to use for this HTTPS connection.
	 */ 
	private SSLParams params;
	/**
	 * The proxy host to use to connect to the host.
	 */
	private String proxyHost;
	/**
	 * The proxy port to connect to at the proxy server.
	 */
	private int proxyPort;
	/**
	 * The proxy headers set which are set for only the Proxy CONNECT call.
	 */
	private String proxyReqHeaders;
	/**
	 * The HTTP minor version passed on to the tunneled socket for the proxy connection.
	 */
	private int httpProxyVersionMinor;
	/**
	 * Whether this socket is connected to a proxy.  Essentially this means it is an SSL tunneled socket. 
	 */
	private boolean usingProxy;
	/** 
	 * The remote host. 
	 */
	private String host;
	/**
	 * The remote port. 
	 */
	private int port;
	/**
	 * If true then the TCP connection is requested to be persistent (keep-alive).
	 */
	private boolean connAlive;
	/**
	 * If true then this request takes part in HTTP pipelining.
	 */
	private boolean doingPipeline;
	
	// Connection data
	/**
	 *  Stores requests that are pipe-lined.
	 */
	private Vector plRequests = new Vector();
	/**
	 *  This is the output stream for writing the content to the request
	 */
	private OutputStream sockOut; 
	/**
	 *  Determines whether the HTTP headers have already been sent
	 */
	private boolean sentHeaders;
	/**
	 * Lock used to guard reading the response.
	 */
	private final Object receivingLock = new Object();
	/**
	 * Lock used to guard sending the request.
	 */
	private final Object sendingLock = new Object();

	/**
	 * Opens a connection to the host on the port specified using the given SSL parameters
	 * (or defaults if none given) and performs the handshake.
	 * 
	 * @param host The host to send the request to.
	 * @param port The port to send the request to; -1 for the default HTTPS port.
	 * @param params The parameters including cipher suites to use for this request. Can be null to use defaults.
	 * @param httpProxyVersionMinor The HTTP minor version used with the proxy.
	 * @param proxyHost The proxy host, or null when not using a proxy.
	 * @param proxyPort The proxy port; -1 for the default port.
	 * @param proxyReqHeaders Headers for the proxy CONNECT call; null for none.
	 * @throws IOException if a problem occurs while connecting to the server specified.
	 */
	public HttpsRequest( String host, int port, SSLParams params, int httpProxyVersionMinor, String proxyHost, int proxyPort, String proxyReqHeaders ) throws IOException
	{		
		// Delegates with handshake set to true, so a request built this way is connected and
		// handshaken before the constructor returns.
		this( host , port , params , httpProxyVersionMinor, proxyHost, proxyPort, proxyReqHeaders, true ); // handshake right away
	}
	
	/**
	 * Opens a connection to the host on the port specified using the given SSL parameters
	 * (or defaults if none given).
	 * 
	 * @param host The host to send the request to.
	 * @param port The port to send the request to; -1 for the default HTTPS port.
	 * @param params The parameters including cipher suites to use for this request. Can be null to use defaults.
	 * @param httpProxyVersionMinor The HTTP minor version used with the proxy.
	 * @param proxyHost The proxy host, or null when not using a proxy.
	 * @param proxyPort The proxy port; -1 for the default port.
	 * @param proxyReqHeaders Headers for the proxy CONNECT call; null for none.
	 * @param handshake whether to perform the handshake right away.
	 * @throws IOException if a problem occurs while connecting to the server specified.
	 */
	public HttpsRequest( String host, int port, SSLParams params, int httpProxyVersionMinor, String proxyHost, int proxyPort, String proxyReqHeaders, boolean handshake ) throws IOException
	{		
		// set instance variables: host and port
		this.host = host;
		// Only -1 means the default port 443; any other value, including 0 or negatives, is kept
		// as given.
		this.port = port;
		if( this.port == -1 ) // if no port was given
			this.port = DEFAULT_PORT;	// add default:

		// set instance variables: proxy host, port, and request headers
		// and then create the connection
		this.params = params;
		// A null params is replaced with a new SSLParams, so getSSLParams never returns null.
		if( this.params == null )
			this.params = new SSLParams();
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		// The proxy port also falls back to 443 on -1, even when no proxy host is set.
		if( this.proxyPort == -1 )
			this.proxyPort = DEFAULT_PORT;
		this.proxyReqHeaders = proxyReqHeaders;
		// An empty string stands in for null so the tunneled socket always receives non-null
		// CONNECT headers.
		if( this.proxyReqHeaders == null )
			this.proxyReqHeaders = "";
		this.httpProxyVersionMinor = httpProxyVersionMinor;
		// Connecting is the last step because it reads every field set above; moving it earlier
		// would connect with unset values.
		connect( handshake );
	}
	
	/**
	 * Adds the request to the stored pipelined requests.
	 * 
	 * @param request The request to add.
	 */
	public void addPLRequest( HttpsURLConnection request )
	{
		plRequests.addElement( request );
	}
	
	/**
	 * This closes the underlying SSLSocket connection. 
	 */
	public void close()
	{
		// Close failures are swallowed, so callers cannot tell whether the socket shut down
		// cleanly.
		try
		{
			if( socket != null )
				socket.close();
		}
		catch( IOException ignore )
		{
	
		}
	}
	
	/**
	 * Opens a new socket connection. Sets {@link #usingProxy}
	 * to whether or not the socket is an SSL tunneled socket. SSLTunneledSocket
	 * handles the CONNECT handshake for a connection.
	 * 
	 * @throws IOException if a problem occurs while connecting to the server specified.
	 * @see SSLTunneledSocket
	 */
	public void connect(boolean handshake) throws IOException
	{
		// check if the socket is already connected
		if( socket != null )
			return;
		
		// Whether a proxy is used depends only on proxyHost being non-null; proxyPort alone never
		// enables tunneling.
		if( proxyHost != null ) // if connecting to a proxy
		{
			// The tunneled socket is created without handshaking so the proxy version and CONNECT
			// call can happen first; the TLS handshake must follow the tunnel.
			socket = new SSLTunneledSocket( host , port , proxyHost , proxyPort, proxyReqHeaders, params, false);
			usingProxy = true;
			((SSLTunneledSocket) socket).setHttpProxyVersionMinor( httpProxyVersionMinor );
			((SSLTunneledSocket) socket).connectToProxy( proxyReqHeaders );
			// With handshake false the connection stays unhandshaken until performHandshake is
			// called.
			if(handshake)
				socket.performClientHandshake( );
		}
		else	// not using a proxy
			socket = new SSLSocket( host , port , params , handshake );
	}
	
	/**
	 * @return Returns the host this request was sent to.
	 */
	public String getHost()
	{
		return host;
	}
	
	/**
	 * Gets the InputStream of the SSLSocket.
	 * 
	 * @return the InputStream of the remote host.
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException
	{
		// Throws NullPointerException if no socket exists; the constructors always connect, so
		// this holds only after construction.
		return socket.getInputStream();
	}
	
	/**
	 * @return the number of requests pipe lined at the moment.
	 */
	public int getPLRequestCount()
	{
		return plRequests.size();
	}
	
	/**
	 * @return Returns the port that the request is sent to.
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * @return the proxy host
	 */
	public String getProxyHost() { return proxyHost; }
	
	/**
	 * @return the proxy port
	 */
	public int getProxyPort() { return proxyPort; }
	
	/**
	 * @return the proxy headers set which are set for only the Proxy CONNECT call.
	 */
	public String getProxyReqHeaders() { return proxyReqHeaders; }
	
	/**
	 * Gets the raw InputStream of the SSLSocket.
	 * 
	 * @return the InputStream of the remote host.
	 * @throws IOException
	 */
	public InputStream getRawInputStream() throws IOException
	{
		return socket.getRawInputStream();
	}
	
	/**
	 * @return the receivingLock
	 */
	public Object getReceivingLock() {
		return receivingLock;
	}
	
	/**
	 * @return the SSL parameters used by the Socket.  
	 */
	public SSLParams getSSLParams() {
		return params;
	}
	
	/**
	 * @return the sendingLock
	 */
	public Object getSendingLock() {
		return sendingLock;
	}

	/**
	 * @return -1 if there is no socket yet created, otherwise socket-timeout (0 for no timeout)
	 */
	public int getSoTimeout() throws IOException {
		// -1 marks that no socket exists yet, which is distinct from 0, meaning no timeout.
		if( socket != null )
			return socket.getSoTimeout();
		return -1;
	}
	
	/**
	 * @return the socket obtained when a connection is made to the host.
	 */
	public SSLSocket getSocket() {
		return socket;
	}
	
	/**
	 * @return the {@link java.net.Socket#getTcpNoDelay()} value of an already created connection (false if none exist)
	 */
	public boolean getTcpNoDelay() throws IOException {
		if( socket != null )
			return socket.getTcpNoDelay();
		return false;
	}
	
	/**
	 * finds the index of a pipe-line request
	 * 
	 * @param req The request to find the index of
	 * @return the index of the request, -1 if not found
	 */
	public int indexOfRequest( HttpsURLConnection req ) {
		return plRequests.indexOf(req);
	}
	
	/**
	 * Is connection supposed to stay open for multiple requests?
	 * @return the connAlive
	 */
	public boolean isConnAlive() {
		return connAlive;
	}
	
	/**
	 * Is pipelining enabled for this request?
	 * @return the doingPipeline
	 */
	public boolean isDoingPipeline() {
		return doingPipeline;
	}

	/**
	 * Does the handshake, if it hasn't been performed yet 
	 * @throws IOException
	 */
	public void performHandshake() throws IOException {
		// connect returns at once when a socket already exists, so this only opens a connection if
		// none was made.
		connect( false );
		// Skips a second handshake, so calling this more than once is harmless.
		if( !socket.handshakePerformed()  )
			socket.performClientHandshake();
	}
	
	/**
	 * Removes the element from the Vector
	 * @param i index of the request to remove
	 */
	public void removePLRequest( int i ) {
		plRequests.removeElementAt( i );
	}
	
	/**
	 * Request gets its own input stream to read the response
	 * @param i The request to use to read the response from the input stream
	 * @throws IOException
	 */
	public void requestGetInputStream( int i ) throws IOException {
		( (HttpsURLConnection) plRequests.elementAt(i) ).getInputStream();
	}

	/**
	 * Sends the HTTP content after the headers were sent via {@link #sendHeaders(boolean)}
	 * and resets the request state.
	 * 
	 * @throws ProtocolException if headers have not been sent
	 * @throws IOException
	 */
	public void sendBody() throws IOException {
		
		// error check to see that the headers are sent yet
		if( !sentHeaders )
			throw new ProtocolException( "HTTP headers not yet sent" );
						
		// send the content if any
		if( content != null )
			sockOut.write( content );
		// Flush runs even with no content, so headers buffered by sendHeaders(false) always go out
		// here.
		sockOut.flush();
	
		// reset all the fields used to send this request
		headers = null;
		// Clearing headers and content lets setHeaders and setContent accept the next request on
		// this connection.
		content = null;
		sockOut = null;
		// Resetting the flag allows the next sendHeaders; without it every further request would
		// throw.
		sentHeaders = false;
	}
	
	/**
	 * Sends the HTTP headers.
	 * 
	 * @param flush whether the headers should be sent immediately.
	 * @throws ProtocolException if headers have already been sent
	 * @throws IOException
	 */
	public void sendHeaders(boolean flush) throws IOException {
		
		// error check to see that the headers have not already been sent
		if( sentHeaders )
			throw new ProtocolException( "HTTP headers already sent" );
		
		// convert the HTTP Headers String into a byte array and set the output stream for the request
		byte [] headerBytes = headers.getBytes();
		// The buffer is sized to headers plus body but capped at 16 KiB, e.g. 300 header bytes and
		// a 1000 byte body give a 1300 byte buffer.
		int length = headerBytes.length;
		if( content != null )
			length += content.length;
		// A new buffered stream per request; the body written in sendBody goes through this same
		// buffer.
		sockOut = new BufferedOutputStream( socket.getOutputStream() , Math.min( length , 0x4000 ) );

		// send the headers
		sockOut.write( headerBytes );
		// With flush false the headers wait in the buffer and can leave together with the body.
		if( flush )
			sockOut.flush();
		
		// mark the headers as sent
		sentHeaders = true;
	}
	
	/**
	 * @param connAlive the connAlive to set
	 */
	public void setConnAlive(boolean connAlive)
	{
		this.connAlive = connAlive;
	}
	
	/**
	 * @param content the content to set
	 */
	public void setContent(byte[] content) {
		// Content can be set only once per request; it is cleared again by sendBody.
		if( this.content != null )
			throw new IllegalStateException( "HTTP Request content already set." );
		this.content = content;
	}
	
	/**
	 * @param doingPipeline the doingPipeline to set
	 */
	public void setDoingPipeline(boolean doingPipeline)
	{
		this.doingPipeline = doingPipeline;
	}
	
	/**
	 * @param headers the headers to set
	 */
	public void setHeaders(String headers) {
		// Headers can be set only once per request; sendHeaders needs them non-null and sendBody
		// clears them.
		if( this.headers != null )
			throw new IllegalStateException( "HTTP Request headers already set." );
		this.headers = headers;
	}
	
	/**
	 * Sets the sockets read timeout.  0 means no timeout.
	 * @throws IllegalArgumentException if the timeout is negative
	 * @throws IOException 
	 */
	public void setSoTimeout( int timeout ) throws IOException {
		// Negative timeouts are rejected even when no socket exists yet.
		if ( timeout < 0 )
			throw new IllegalArgumentException( new StringBuffer( "Illegal timeout value " ).append( timeout ).toString() ); 
		// Without a socket the timeout is silently dropped, not kept for later.
		if( socket != null )
			socket.setSoTimeout( timeout );	
	}
	
	/**
	 * Sets the TCP_NODELAY value of the underlying socket connection. 
	 * @param on 
	 * @throws IOException
	 */
	public void setTcpNoDelay( boolean on ) throws IOException {
		if( socket != null )
			socket.setTcpNoDelay( on );	
	}

	/**
	 * Returns whether this socket is an {@link SSLTunneledSocket}.
	 * @return true if it is such a socket; false otherwise
	 */
	public boolean usingProxy()
	{
		return usingProxy;
	}
}
