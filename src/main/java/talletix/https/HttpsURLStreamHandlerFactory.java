package talletix.https;

import talletix.SSL.SSLParams;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Builds an HttpsURLStreamHandler for the https protocol only, carrying its SSL parameters, proxy
 * and pipelining setting into each handler.
 */
public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory {

	/**
	 * The SSLParams that will be used as default for every
	 * request that is dispatched via this method.
	 */
	private SSLParams params = null;
	/**
	 * The proxy host (used for SSL tunneling with the CONNECT method)
	 */
	private String proxyHost = null;
	/**
	 * The HTTP Pipelining switch
	 */
	private boolean doPipelining = false;
	/**
	 * The proxy port (used for SSL tunneling with the CONNECT method)
	 */
	private int proxyPort = -1;
	
	/**
	 * Default Constructor; disables HTTP Pipelining
	 */
	public HttpsURLStreamHandlerFactory() {
		this( false );
	}
	
	/**
	 * Constructs a factory with the given SSL parameters.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 */
	public HttpsURLStreamHandlerFactory( SSLParams params ) {
		this( params, false );
	}

	/**
	 * Constructs a factory with the given SSL parameters that tunnels through the given proxy.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 */
	public HttpsURLStreamHandlerFactory( SSLParams params, String proxyHost, int proxyPort ) {
		this(params,proxyHost,proxyPort,false);
	}

	/**
	 * Constructs a factory with the given SSL parameters that tunnels through the given proxy.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandlerFactory( SSLParams params, String proxyHost, int proxyPort, boolean doPipelining ) {
		// params is stored as given; a null here is passed on to each handler unchanged.
		this.params = params;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.doPipelining = doPipelining;
	}
	
	/**
	 * Constructs a factory with the given SSL parameters.
	 *
	 * @param params the parameters to use for all the SSL Connections
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandlerFactory( SSLParams params, boolean doPipelining ) {
		this.params = params;
		this.doPipelining = doPipelining;
	}
	
	/**
	 * Constructs a factory that tunnels through the given proxy.
	 *
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 */
	public HttpsURLStreamHandlerFactory( String proxyHost, int proxyPort ) {
		this( proxyHost, proxyPort, false );
	}
	
	/**
	 * Constructs a factory with default SSL parameters that tunnels through the given proxy.
	 *
	 * @param proxyHost the proxy host for SSL tunneling
	 * @param proxyPort the proxy port for SSL tunneling
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandlerFactory( String proxyHost, int proxyPort, boolean doPipelining ) {
		this( new SSLParams(),proxyHost,proxyPort,doPipelining );
	}
	
	/**
	 * Constructs a factory with default SSL parameters.
	 *
	 * @param doPipelining enables/disable HTTP pipelining
	 */
	public HttpsURLStreamHandlerFactory( boolean doPipelining ) {
		this( new SSLParams(), doPipelining );
	}
	
	/* (non-Javadoc)
	 * @see java.net.URLStreamHandlerFactory#createURLStreamHandler(java.lang.String)
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// The match ignores case, so "HTTPS" and "Https" are served too.
		if( protocol.equalsIgnoreCase( "https" ) ) {
			if( proxyHost != null )
				return new HttpsURLStreamHandler( params, proxyHost, proxyPort, doPipelining );
			else
				return new HttpsURLStreamHandler( params, doPipelining );
		}
		// Returning null for any other protocol leaves it to the default handler lookup.
		return null;
	}	
}
