package talletix.https;

import talletix.SSL.SSLParams;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens an HttpsURLConnection per URL, using the handler's SSL parameters, optional proxy and
 * pipelining switch.
 */
public class HttpsURLStreamHandler extends URLStreamHandler {

	/**
	 * The HTTP Pipelining switch
	 */
	private boolean doPipelining = false;
	/**
	 * The SSLParams that will be used as default for every
	 * request that is dispatched via this method.
	 */
	private SSLParams params;
	/**
	 * The proxy host (used for SSL tunneling with the CONNECT method)
	 */
	private String proxyHost = null;
	/**
	 * The proxy port (used for SSL tunneling with the CONNECT method)
	 */
	private int proxyPort = -1;

	/**
	 * Default Constructor; disables pipelining
	 */
	public HttpsURLStreamHandler() {
		// The no-argument form ends up with a new SSLParams and pipelining off.
		this( false );
	}

	/**
	 * Constructs a handler with the given SSL parameters.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 */
	public HttpsURLStreamHandler( SSLParams params ) {
		this( params, false );
	}	

	/**
	 * Constructs a handler that tunnels through the given proxy.
	 *
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 */
	public HttpsURLStreamHandler( String proxyHost, int proxyPort ) {
		this( proxyHost, proxyPort, false );
	}
	
	/**
	 * Constructs a handler with default SSL parameters.
	 *
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandler( boolean doPipelining ) {
		this( new SSLParams(), doPipelining );
	}
	
	/**
	 * Constructs a handler with the given SSL parameters that tunnels through the given proxy.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 */
	public HttpsURLStreamHandler( SSLParams params, String proxyHost, int proxyPort ) {
		this(params,proxyHost,proxyPort,false);
	}

	/**
	 * Constructs a handler with default SSL parameters that tunnels through the given proxy.
	 *
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandler( String proxyHost, int proxyPort, boolean doPipelining ) {
		this( new SSLParams(),proxyHost,proxyPort,doPipelining );
	}
	
	/**
	 * Constructs a handler with the given SSL parameters.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandler( SSLParams params, boolean doPipelining ) {
		// Handlers built without a proxy keep proxyHost null, so openConnection connects directly.
		this.params = params;
		this.doPipelining = doPipelining;
	}
	
	/**
	 * Constructs a handler with the given SSL parameters that tunnels through the given proxy.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandler( SSLParams params, String proxyHost, int proxyPort, boolean doPipelining ) {
		// A null proxyHost here also means a direct connection; proxyPort is then unused.
		this.params = params;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.doPipelining = doPipelining;
	}
	
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// Every connection from one handler shares the same params instance.
		if( proxyHost != null )
			return new HttpsURLConnection( u, params, proxyHost, proxyPort, doPipelining );
		else
			return new HttpsURLConnection( u, params, doPipelining );
	}
}
