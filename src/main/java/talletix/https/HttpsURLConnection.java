package talletix.https;

import talletix.HttpUtils;
import talletix.SSL.SSLCertificate;
import talletix.SSL.SSLParams;
import talletix.SSL.SSLSocket;
import talletix.SSL.SSLTunneledSocket;
import talletix.SSL.SessionParams;
import talletix.UnsyncByteArrayInputStream;
import talletix.UnsyncByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A version of <code>HttpsURLConnection</code> that uses
 * talletix.SSL.SSLSocket
 */
public class HttpsURLConnection extends HttpURLConnection {

	/** Carriage return & Line Feed */
	private static final String EOL = "\r\n";

	/** The default HTTPS port */
	private static final int DEFAULT_PORT = 443;

	/** Size of the buffer used while reading a response body */
	private static final int READ_BUFFER_SIZE = 8192;

	/** SSL parameters */
	private SSLParams params;

	/** HTTP protocol version to use in the HTTP request line */
	private int httpVersionMinor = 1;

	/** HTTP protocol version to use in the Proxy request line */
	private int httpProxyVersionMinor = 1;

	/** SO_TIMEOUT value for the connection */
	private int soTimeout;

	/** TCP_NODELAY value for the connection */
	private boolean tcpNoDelay;

	/** Proxy host */
	private String proxyHost;

	/** Proxy port */
	private int proxyPort = -1;

	/** Header properties for the proxy request */
	private Properties proxyReqProperties = new Properties();

	/** The HttpsRequest object for handling a persistent connection. */
	private HttpsRequest httpReq;

	/** Header properties for the HTTP request */
	private Properties reqProperties = new Properties();

	/** First line of the response from the server */
	private String respStatusLine;

	/** HTTP version received */
	private String respVersion;

	/** Header properties received from the server in the response */
	private Properties respHeaders;

	/** Keys of header properties received from server, in the order received */
	private Vector respHeaderKeys;

	/** Whether or not requests are pipelined. */
	private boolean doPipelining = false;

	/** HTTP connection is alive (can send more requests) */
	private boolean connAlive = true;

	/**
	 * Timeout in milliseconds for the response to the Expect 100 Continue
	 * header.
	 */
	private int contTimeout = 3000;

	/** Set once the request has been sent */
	private boolean sentRequest;

	/** Set once the response headers have been read */
	private boolean readHeaders;

	/** Set once the input stream has been read */
	private boolean readInput;

	/** Cached OutputStream written to by the user */
	private OutputStream output;

	/** InputStream reading the response from the server */
	private InputStream input;

	/**
	 * The length of the message to be returned (0 for no body, -1 for unknown)
	 */
	private int msgLen = -1;

	/** Cached connections to the server */
	// The key is "host:port", the values are Vectors that contain
	// HttpsRequest objects
	private static Hashtable httpReqs;

	// Locks for the synchronized blocks
	private static final Object lockHashtable = new Object();

	/**
	 * Create an HttpsURLConnection with default SSL parameters.
	 */
	public HttpsURLConnection(String url) throws MalformedURLException {
		this(fromURLString(url), new SSLParams(), false);
	}

	/**
	 * Create an HttpsURLConnection with default SSL parameters.
	 */
	protected HttpsURLConnection(URL url) {
		this(url, new SSLParams(), false);
	}

	/**
	 * Create an HttpsURLConnection with the given SSL parameters.
	 */
	protected HttpsURLConnection(URL url, SSLParams params) {
		this(url, params, false);
	}

	/**
	 * Create an HttpsURLConnection with the given SSL parameters using a proxy
	 * server, without pipelining.
	 */
	protected HttpsURLConnection(URL url, SSLParams params, String proxyHost,
	                             int proxyPort) {
		this(url, params, proxyHost, proxyPort, false);
	}

	/**
	 * Create an HttpsURLConnection with the given SSL parameters using a proxy
	 * server, optionally pipelining requests.
	 */
	protected HttpsURLConnection(URL url, SSLParams params, String proxyHost,
	                             int proxyPort, boolean doPipelining) {
		this(url, params, doPipelining);

		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Create an HttpsURLConnection with the given SSL parameters, optionally
	 * pipelining requests.
	 */
	protected HttpsURLConnection(URL url, SSLParams params, boolean doPipelining) {
		super(url);

		this.params = params;
		this.doPipelining = doPipelining;

		// First connection to a server
		if (httpReqs == null)
			httpReqs = new Hashtable();
	}

	/**
	 * Create an HttpsURLConnection with default SSL parameters using a proxy
	 * server.
	 */
	protected HttpsURLConnection(URL url, String proxyHost, int proxyPort) {
		this(url, new SSLParams(), proxyHost, proxyPort, false);
	}

	/**
	 * Add a property to be sent in the header to the proxy when requesting a
	 * file. If a property of the same key already exists then the new value is
	 * added as a String of the form value1, value2.
	 */
	public void addProxyRequestProperty(String key, String value) {
		if (sentRequest)
			throw new IllegalStateException("Already connected");

		if (value == null)
			return;

		// The key is title-cased, so different spellings of one header merge into one
		// comma-separated value.
		String oldValue = proxyReqProperties.getProperty(HttpUtils.toTitleCase(key));
		if (oldValue != null)
			value = oldValue + ", " + value;
		proxyReqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/**
	 * Add a property to be sent in the header when requesting a file. If a
	 * property of the same key already exists then the new value is added as a
	 * String of the form value1, value2.
	 */
	public void addRequestProperty(String key, String value) {
		if (sentRequest)
			throw new IllegalStateException("Already connected");

		// Keys are title-cased, so "accept" and "Accept" merge. Adding "a" and then "b" yields "a,
		// b".
		String oldValue = reqProperties.getProperty(HttpUtils.toTitleCase(key));
		if (oldValue != null)
			value = oldValue + ", " + value;
		reqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	private void clearRespHeaders() {
		respStatusLine = null;
		respVersion = null;
		responseCode = -1;
		responseMessage = null;
		if (respHeaders != null)
			respHeaders.clear();
		if (respHeaderKeys != null)
			respHeaderKeys.removeAllElements();
		readHeaders = false;
	}

	/** Open a connection to a resource. */
	public void connect() throws IOException {
		if (connected)
			return;

		if (httpReq == null) {
			// The host is lowercased so the pool key ignores case: "H" and "h" both give "h:443".
			String host = url.getHost().toLowerCase();
			int port = url.getPort();

			if (port == -1)
				port = DEFAULT_PORT;

			String dest = host + ":" + port;

			// Check system properties
			if (proxyHost == null) {
				// The system properties are read only when no proxy was set on this object. A
				// non-numeric http.proxyPort makes connect fail.
				String sysProxyHost = System.getProperty("http.proxyHost");
				String portStr = System.getProperty("http.proxyPort", "-1");
				int sysProxyPort = -1;
				try {
					sysProxyPort = Integer.parseInt(portStr);
				} catch (NumberFormatException e) {
					throw new ProtocolException("Invalid proxy port "
					                            + portStr);
				}

				if (sysProxyHost != null)
					setProxy(sysProxyHost, sysProxyPort);
			}

			String proxyReqHeaders;
			if (proxyHost != null) {
				StringBuffer sb = new StringBuffer();

				// Proxy request properties
				if (!proxyReqProperties.isEmpty()) {
					// The proxy headers become text once. That text is part of the pool match, so
					// a connection is shared only when the proxy header text is identical.
					for (Enumeration e = proxyReqProperties.keys(); e
							.hasMoreElements();) {
						String key = (String) e.nextElement();
						sb.append(key);
						sb.append(": ");
						sb.append(getProxyRequestProperty(key));
						sb.append(EOL);
					}
				}

				proxyReqHeaders = sb.toString();
			} else
				proxyReqHeaders = "";

			httpReq = getHttpsRequestFromPool(dest, host, port, params,
			                                  httpProxyVersionMinor,
			                                  proxyHost, proxyPort,
			                                  proxyReqHeaders);
		}

		connected = true;
	}

	/**
	 * Decode the chunked body data in the response, removing the last
	 * (chunked) transfer coding.
	 */
	private void decodeChunkedBody() throws IOException {
		// All chunks are collected in memory, and input is then replaced by a stream over the
		// decoded bytes. Any IOException drops the connection.
		int totalLen = 0;
		UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
		try {
			byte[] buf = null;
			for (;;) {
				String chunkLine = HttpUtils.readCanonicalLine(input);

				// Strip ignored chunk extensions
				int semiPos = chunkLine.indexOf(';');
				if (semiPos != -1)
					chunkLine = chunkLine.substring(0, semiPos);

				int chunkLen;
				try {
					// The chunk size is hexadecimal. Both "1a" and "1A;name=v" give 26 bytes,
					// because the extension is cut off first.
					chunkLen = Integer.parseInt(chunkLine.trim(), 16);
				} catch (NumberFormatException e) {
					throw new ProtocolException("Invalid chunk size "
					                            + chunkLine.trim());
				}

				if (chunkLen < 0)
					throw new ProtocolException("Invalid chunk size "
					                            + chunkLine.trim());

				// A zero-size chunk ends the body; trailer headers follow it and are merged into
				// respHeaders below.
				if (chunkLen == 0) // End of chunked data
					break;

				if (buf == null)
					buf = new byte[READ_BUFFER_SIZE];

				int len = 0;
				int bytesRead = 0;
				while (len < chunkLen) {
					// Reads never go past the current chunk, so the CRLF after it stays in the
					// stream.
					bytesRead = input.read(buf, 0, Math.min(buf.length,
					                                        chunkLen - len));
					if (bytesRead == -1)
						break;

					baos.write(buf, 0, bytesRead);
					len += bytesRead;
				}

				if (len < chunkLen)
					throw new IOException("Unexpected end of chunk data: "
					                      + "expected " + chunkLen
					                      + " bytes, received " + len
					                      + " bytes");

				// Read the final CRLF after the chunked data
				String nextLine = HttpUtils.readCanonicalLine(input);
				// The line after the chunk data must be empty, that is, just CRLF.
				if (nextLine.length() != 0)
					throw new ProtocolException("Missing CRLF after chunked "
					                            + "data");

				totalLen += len;
			}

			// Zero-size chunked data found. Now look at the remaining headers
			HttpUtils.parseHeaderStream(input, respHeaders, respHeaderKeys);
		} catch (IOException e) {
			disconnect();
			throw e;
		}

		// Remove the last chunked transfer encoding and set the content length
		String transferCoding = (String) respHeaders.get("Transfer-Encoding");
		// Transfer-Encoding is present here, because readInputStream only calls this method when
		// that header ends in "chunked". Only the last coding is removed: "gzip, chunked" becomes
		// "gzip", while a lone "chunked" removes both the header and its key.
		int transferIndex = respHeaderKeys.indexOf("Transfer-Encoding");
		int lastComma = transferCoding.lastIndexOf(',');
		if (lastComma == -1) {
			respHeaderKeys.removeElementAt(transferIndex);
			respHeaders.remove("Transfer-Encoding");
		} else
			respHeaders.put("Transfer-Encoding", transferCoding.substring(
			                                                              0,
			                                                              lastComma));

		int index = respHeaderKeys.indexOf("Content-Length");
		if (index == -1)
			respHeaderKeys.addElement("Content-Length");
		// Content-Length now states the decoded size, overwriting any received value. For example,
		// chunks of 26 and 10 bytes give "36".
		respHeaders.put("Content-Length", String.valueOf(totalLen));

		// A known msgLen lets readInputStream keep the connection reusable.
		msgLen = totalLen;

		// Construct a new input stream from the decoded data
		if (totalLen > 0)
			input = new UnsyncByteArrayInputStream(baos.toByteArray());
		else
			input = new EmptyInputStream();
	}

	/** Close a connection to a resource. */
	public void disconnect() {
		if (httpReq != null) {
			// The connection leaves the pool before it is closed, so no other lookup can hand out
			// the closed connection.
			synchronized (lockHashtable) {
				Vector reqsVector = (Vector) httpReqs.get(httpReq.getHost() + ":"
						+ httpReq.getPort());
				if (reqsVector != null)
					reqsVector.removeElement(httpReq);
			}
			httpReq.close();
			httpReq = null;
		}

		// Reset the request state
		readInput = false;
		readHeaders = false;
		sentRequest = false;
		connAlive = false;

		// Reset for a next request
		connected = false;
	}

	/** Construct a new URL from a String of the URL with custom SSL port. */
	private static URL fromURLString(String url) throws MalformedURLException {
		if (!url.toLowerCase().startsWith("https://"))
			throw new MalformedURLException("Protocol scheme must be 'https'");

		String location = "";
		String host = "";
		String port = null;
		StringTokenizer st = new StringTokenizer(url.substring(8), "/");
		if (st.hasMoreTokens()) {
			location = st.nextToken();

			// A trailing colon with no port digits is rejected.
			if (location.endsWith(":"))
				throw new MalformedURLException("bad port specifier: " + url);

			StringTokenizer st2 = new StringTokenizer(location, ":");
			if (st2.hasMoreTokens()) {
				host = st2.nextToken();
			}
			if (st2.hasMoreTokens()) {
				port = st2.nextToken();
			}
		}

		return new URL("http://" + host + ":"
		               + (port != null ? port : String.valueOf(DEFAULT_PORT))
		               + url.substring(8 + location.length()));
	}

	/** Get the timeout for an Expect 100 Continue reply. */
	public int getContinueTimeout() {
		return contTimeout;
	}

	/** Get the n'th field from the response header. */
	public String getHeaderField(int n) {
		// Asking for any header sends the request and reads the response. The IOException is
		// wrapped because this override cannot throw it.
		try {
			getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}

		// Index 0 is the status line, and indexes 1 to size are the headers in the order received.
		if (n == 0)
			return respStatusLine;

		if (n > 0 && n <= respHeaderKeys.size())
			return respHeaders.getProperty((String) respHeaderKeys.elementAt(
			                                                                 n - 1));

		return null;
	}

	/** Get the value of the named response header. */
	public String getHeaderField(String name) {
		try {
			getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}

		return respHeaders.getProperty(HttpUtils.toTitleCase(name));
	}

	/** Get the name of the n'th field from the response header. */
	public String getHeaderFieldKey(int n) {
		try {
			getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}

		if (n > 0 && n <= respHeaderKeys.size())
			return (String) respHeaderKeys.elementAt(n - 1);

		return null;
	}

	/** Get the minor HTTP version to use with the proxy. */
	public int getHttpProxyVersionMinor() {
		return httpProxyVersionMinor;
	}

	/** Get the minor HTTP version to use. */
	public int getHttpVersionMinor() {
		return httpVersionMinor;
	}

	/** Get a HttpsRequest object from the pool or build one if necessary. */
	private HttpsRequest getHttpsRequestFromPool(String destination,
	                                             String host, int port,
	                                             SSLParams params,
	                                             int httpProxyVersionMinor,
	                                             String proxyHost,
	                                             int proxyPort,
	                                             String proxyReqHeaders)
			throws IOException {
		HttpsRequest httpReq;

		// Pool lookup runs in three steps under the pool lock. A non-pipelined request takes an
		// idle non-pipelined connection and removes it from the pool, so it has sole use until
		// readInputStream returns it. A pipelined request shares a connection that is already
		// pipelining, and that connection stays pooled. Failing both, any matching pooled
		// connection is switched to pipelining. Only when all steps fail is a new connection
		// opened.
		synchronized (lockHashtable) {
			Vector reqsVector = (Vector) httpReqs.get(destination);
			if (reqsVector == null) {
				reqsVector = new Vector();
				httpReqs.put(destination, reqsVector);
			}

			boolean found = false;
			for (int i = 0, currentSize = reqsVector.size(); i < currentSize; i++) {
				httpReq = (HttpsRequest) reqsVector.elementAt(i);

				if (!found && !doPipelining && !httpReq.isDoingPipeline()) {
					String httpReqProxyHost = httpReq.getProxyHost();

					// SSL parameters
					if (params == httpReq.getSSLParams()) {
						// Same proxy settings (or no proxy on both)
						if (proxyHost == httpReqProxyHost || (proxyHost != null
								&& proxyHost.equalsIgnoreCase(httpReqProxyHost)
								&& proxyPort == httpReq.getProxyPort() && proxyReqHeaders
								.equalsIgnoreCase(httpReq.getProxyReqHeaders()))) {

							reqsVector.removeElement(httpReq);
							found = true;
						}
					}
				}
				// POST is never pipelined, so it never joins a pipelining connection.
				if (!found && doPipelining && !method.equals("POST")
						&& httpReq.isDoingPipeline()) {
					String httpReqProxyHost = httpReq.getProxyHost();

					// SSL parameters
					if (params == httpReq.getSSLParams()) {
						// Same proxy settings (or no proxy on both)
						if (proxyHost == httpReqProxyHost || (proxyHost != null
								&& proxyHost.equalsIgnoreCase(httpReqProxyHost)
								&& proxyPort == httpReq.getProxyPort() && proxyReqHeaders
								.equalsIgnoreCase(httpReq.getProxyReqHeaders())))
							found = true;
					}
				}
				if (found) {
					httpReq.setSoTimeout(soTimeout);
					httpReq.setTcpNoDelay(tcpNoDelay);
					return httpReq;
				}
			}

			if (doPipelining && !method.equals("POST")) {
				boolean found1 = false;
				for (int i = 0, currentSize = reqsVector.size(); i < currentSize; i++) {
					httpReq = (HttpsRequest) reqsVector.elementAt(i);

					String httpReqProxyHost = httpReq.getProxyHost();

					// SSL parameters
					if (params == httpReq.getSSLParams()) {
						// Same proxy settings (or no proxy on both)
						if (proxyHost == httpReqProxyHost || (proxyHost != null
								&& proxyHost.equalsIgnoreCase(httpReqProxyHost)
								&& proxyPort == httpReq.getProxyPort() && proxyReqHeaders
								.equalsIgnoreCase(httpReq.getProxyReqHeaders()))) {

							// This also switches a pooled connection that was not yet pipelining.
							// It stays in the pool for later pipelined requests.
							httpReq.setDoingPipeline(true);
							found1 = true;
						}
					}

					if (found1) {
						httpReq.setSoTimeout(soTimeout);
						httpReq.setTcpNoDelay(tcpNoDelay);
						return httpReq;
					}
				}
			}

			httpReq = new HttpsRequest(host, port, params,
			                           httpProxyVersionMinor, proxyHost,
			                           proxyPort, proxyReqHeaders, false);

			// Apply these settings in case they were changed after the
			// HttpsURLConnection was constructed.
			httpReq.setSoTimeout(soTimeout);
			httpReq.setTcpNoDelay(tcpNoDelay);

			// The handshake runs while the pool lock is held, so lookups for every destination
			// wait until it completes.
			httpReq.performHandshake();

			// A new non-pipelined connection is not pooled here. readInputStream adds it once the
			// response shows the connection can be reused.
			if (doPipelining) {
				httpReq.setDoingPipeline(true);
				reqsVector.addElement(httpReq);
			}
		}

		return httpReq;
	}

	/** Get an InputStream to read the response body. */
	public InputStream getInputStream() throws IOException {
		if (!doInput)
			throw new ProtocolException("Input disabled, "
			                            + "call setDoInput(true)");

		// If already read, just return the buffer
		if (readInput)
			return input;

		try {
			sendRequest();
		} catch (IOException e) {
			// An IOException on a connection already marked dead is passed on without a retry.
			if (httpReq != null && !(httpReq == null || httpReq.isConnAlive())) {
				disconnect();
				throw e;
			}

			// The retry happens once, on a fresh connection with pipelining off. It only happens
			// when no status line was received and the method is not POST, so a POST body is not
			// sent again by this path.
			if (respStatusLine == null && !method.equals("POST")) {
				disconnect();

				// If the connection was kept alive, retry the request
				doPipelining = false;
				try {
					sendRequest();
				} catch (IOException e1) {
					disconnect();
					throw new IOException("Exception retrying request: "
					                      + e1.toString());
				}
			} else {
				disconnect();
				throw e;
			}
		}

		try {
			// Alternate reading of response and sending of pipelined requests

			synchronized (httpReq.getReceivingLock()) {
				try {
					// Negative if our request wasn't pipelined.
					int pos = httpReq.indexOfRequest(this);
					// If found, the request is taken off the pending list. If not found, pos is
					// the pending count, so every pending request comes before this one.
					if (pos >= 0)
						httpReq.removePLRequest(pos);
					else
						pos = httpReq.getPLRequestCount();

					// HTTP/1.1 returns pipelined responses in request order. The request at pos -
					// 1 is therefore asked to take its response before this one reads.
					if (pos > 0)
						httpReq.requestGetInputStream(pos - 1);

					input = httpReq.getInputStream();

					readRespHeaders(input);

					// Discard the 100 Continue response header and read
					// the next response if there is one.
					if (responseCode == 100) {
						clearRespHeaders();
						readRespHeaders(input);
					}

					// In pipelined mode the whole response is read now,
					// while holding the receiving lock.
					if (doPipelining) {
						// Reading the whole body here leaves the stream at the next status line
						// for the next pipelined request.
						readInputStream();
					}
				} catch (IOException e) {
					disconnect();
					throw e;
				}
			}
		} catch (IOException e) {
			if (!(httpReq == null || httpReq.isConnAlive())) {
				disconnect();
				throw e;
			} else if (respStatusLine == null && !method.equals("POST")) {
				disconnect();

				// If the connection was kept alive, retry the request
				doPipelining = false;
				try {
					sendRequest();
					input = httpReq.getInputStream();
					readRespHeaders(input);

					// Discard the 100 Continue response header and read
					// the next response if there is one.
					if (responseCode == 100) {
						clearRespHeaders();
						readRespHeaders(input);
					}
				} catch (IOException e1) {
					disconnect();
					throw new IOException("Exception retrying request: "
					                      + e1.toString());
				}
			} else {
				disconnect();
				throw e;
			}
		}

		// No redirection for pipelined connections
		if (!doPipelining && getFollowRedirects()
				&& (method.equals("GET") || method.equals("HEAD"))) {

			// At most four redirects are followed; a fifth 3xx response is returned to the caller
			// as is. Only a 3xx other than 304 that carries a Location header causes a redirect.
			for (int redirs = 0; redirs < 4; redirs++) {
				String location = respHeaders.getProperty("Location");

				if (!(responseCode / 100 == 3 && responseCode != 304 && location != null))
					break;

				URL newUrl = null;
				try {
					// A Location that is not an absolute https URL fails here and ends the loop,
					// so the redirect response becomes the result.
					newUrl = fromURLString(location);
				} catch (MalformedURLException mue) {
					break;
				}

				// Read the body of the redirect response
				readInputStream();

				int port = newUrl.getPort();
				if (port == -1)
					port = DEFAULT_PORT;
				int currentPort = url.getPort();
				if (currentPort == -1)
					currentPort = DEFAULT_PORT;

				// Reuse the connection only for a non-proxy redirect to the
				// same host and port on a live connection.
				if (newUrl.getHost().equalsIgnoreCase(url.getHost())
						&& port == currentPort && responseCode != 305 && connAlive) {
					sentRequest = false;
					readHeaders = false;
				} else
					disconnect();

				// We want exactly this proxy
				if (responseCode == 305) {
					setProxy(newUrl.getHost(), newUrl.getPort());
				} else {
					url = newUrl;
					// Set a new header unless the user provided a custom one
					if (!connected)
						setRequestProperty("Host", null);
				}

				try {
					sendRequest();
					input = httpReq.getInputStream();
					readRespHeaders(input);

					// Discard the 100 Continue response header and read
					// the next response if there is one.
					if (responseCode == 100) {
						clearRespHeaders();
						readRespHeaders(input);
					}
				} catch (IOException e) {
					disconnect();
					throw new IOException("Exception redirecting to "
					                      + location + ": " + e.toString());
				}
			}
		}

		if (!doPipelining)
			readInputStream();

		readInput = true;
		return input;
	}

	/**
	 * Get an OutputStream to write data to the server. A GET request is
	 * changed to POST; only POST and PUT support output. This method always
	 * returns the same stream.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (sentRequest)
			throw new ProtocolException("Request already sent");

		// A GET that asks for output becomes a POST. The data is only buffered here; sendRequest
		// sends it along with its Content-Length.
		if (method.equals("GET"))
			setRequestMethod("POST");

		if (method.equals("POST") || method.equals("PUT")) {
			if (!doOutput)
				throw new ProtocolException("Output disabled, "
				                            + "call setDoOutput(true)");

			if (output == null)
				output = new UnsyncByteArrayOutputStream();
		} else
			throw new ProtocolException("Method " + method
			                            + " does not support output.");

		return output;
	}

	/** Are requests pipelined? */
	public boolean getPipelineRequests() {
		return doPipelining;
	}

	/** Get the value of the <code>n</code>'th response header from the proxy. */
	public String getProxyHeaderField(int n) {
		return usingProxy() ? ((SSLTunneledSocket) httpReq.getSocket())
				.getProxyHeaderField(n) : null;
	}

	/** Get the value of the named response header from the proxy. */
	public String getProxyHeaderField(String key) {
		return usingProxy() ? ((SSLTunneledSocket) httpReq.getSocket())
				.getProxyHeaderField(key) : null;
	}

	/** Get the key of the <code>n</code>'th response header from the proxy. */
	public String getProxyHeaderFieldKey(int n) {
		return usingProxy() ? ((SSLTunneledSocket) httpReq.getSocket())
				.getProxyHeaderFieldKey(n) : null;
	}

	/**
	 * Get the value of the named request property that will be sent to the
	 * proxy.
	 */
	public String getProxyRequestProperty(String name) {
		if (proxyReqProperties != null)
			return proxyReqProperties.getProperty(HttpUtils.toTitleCase(name));
		return null;
	}

	/** Get the HTTP response code from the proxy. */
	public int getProxyResponseCode() {
		return usingProxy() ? ((SSLTunneledSocket) httpReq.getSocket())
				.getProxyResponseCode() : -1;
	}

	/** Get the HTTP response message from the proxy. */
	public String getProxyResponseMessage() {
		return usingProxy() ? ((SSLTunneledSocket) httpReq.getSocket())
				.getProxyResponseMessage() : null;
	}

	/** Get the current value of a request property. */
	public String getRequestProperty(String name) {
		return reqProperties.getProperty(HttpUtils.toTitleCase(name));
	}

	/** Get the response HTTP version. */
	public String getResponseVersion() throws IOException {
		getInputStream();
		return respVersion;
	}

	/** Get the SSL parameters used for the connection. */
	public SSLParams getSSLParams() {
		return params;
	}

	/** Get the server certificate object used for the connection. */
	public SSLCertificate getServerCert() {
		if (connected && httpReq != null) {
			SSLSocket socket = httpReq.getSocket();
			if (socket != null)
				return socket.getServerCert();
		}
		return null;
	}

	/** Get the SessionParams object used for the connection. */
	public SessionParams getSessionParams() {
		if (connected && httpReq != null) {
			SSLSocket socket = httpReq.getSocket();

			if (socket != null)
				return socket.getSessionParams();
		}
		return null;
	}

	/** Get the SO_TIMEOUT value. */
	public int getSoTimeout() throws IOException {
		if (connected && httpReq != null) {
			// Refresh the value from the active connection
			int soTimeout = httpReq.getSoTimeout();
			// A -1 from the connection leaves the cached value unchanged.
			if (soTimeout != -1)
				this.soTimeout = soTimeout;
		}

		return this.soTimeout;
	}

	/** Get the TCP_NODELAY value. */
	public boolean getTcpNoDelay() throws IOException {
		if (connected && httpReq != null) {
			// Refresh the value from the active connection
			tcpNoDelay = httpReq.getTcpNoDelay();
		}
		return tcpNoDelay;
	}

	/** Is the HTTP connection alive (can send more requests)? */
	public boolean isConnAlive() {
		try {
			// Asking for liveness sends the request and reads the response; a failure counts as a
			// dead connection.
			getInputStream();
		} catch (IOException e) {
			connAlive = false;
		}
		return connAlive;
	}

	/** Create the HTTP 1.0 or 1.1 request line and header. */
	private String makeRequestHeader() {
		StringBuffer sb = new StringBuffer();
		sb.append(method);
		sb.append(' ');

		// Example request line: "GET /a?b=1 HTTP/1.1". An empty file gives "GET / HTTP/1.1".
		String file = url.getFile();
		if (file != null && file.length() != 0)
			sb.append(file);
		else
			sb.append('/');

		sb.append(' ');
		sb.append("HTTP/1.");
		sb.append(httpVersionMinor);
		sb.append(EOL);

		// Properties don't hold multiple properties of the same key
		for (Enumeration e = reqProperties.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			sb.append(key);
			sb.append(": ");
			sb.append(getRequestProperty(key));
			sb.append(EOL);
		}

		// One CRLF before the body
		sb.append(EOL);

		return sb.toString();
	}

	/** Read the response body into a buffer. */
	private void readInputStream() throws IOException {
		// If the response is chunked, we set the content length
		// once decoding the body.
		String transferCoding = respHeaders.getProperty("Transfer-Encoding");
		// A Transfer-Encoding ending in "chunked" takes precedence over Content-Length. With
		// neither header, input stays the raw connection stream and msgLen keeps its value.
		String contentLenStr = respHeaders.getProperty("Content-Length");
		int contentLength = -1;

		if (contentLenStr != null) {
			try {
				contentLength = Integer.parseInt(contentLenStr);
			} catch (NumberFormatException e) {
				throw new ProtocolException("Invalid Content-Length "
				                            + contentLenStr);
			}
		}

		// No body is read for HEAD, any 1xx, 204, 205 or 304, whatever the headers say.
		if (method.equals("HEAD") || responseCode < 200 || responseCode == 204
				|| responseCode == 205 || responseCode == 304) {
			// No reply body
			msgLen = 0;
			input = new EmptyInputStream();
		} else if (transferCoding != null
				&& transferCoding.trim().toLowerCase().endsWith("chunked")) {
			// Chunked reply body
			decodeChunkedBody();
		} else if (contentLength != -1) {
			msgLen = contentLength;

			if (msgLen > 0) {
				// NOTE: This buffers the entire message body before
				// constructing the InputStream.

				// Receive the message body
				UnsyncByteArrayOutputStream messageBody = new UnsyncByteArrayOutputStream();
				// The buffer is never larger than the body: a 100-byte body uses a 100-byte
				// buffer, while a 1 MB body is read in 8192-byte pieces.
				byte[] readBuf = new byte[Math.min(msgLen, READ_BUFFER_SIZE)];
				int totalBytes = 0, count = 0;
				try {
					while (totalBytes < msgLen) {
						count = input.read(readBuf, 0, Math.min(readBuf.length,
						                                        msgLen - totalBytes));

						if (count == -1)
							break;

						messageBody.write(readBuf, 0, count);
						totalBytes += count;
					}

					// The entire body wasn't received
					if (totalBytes < msgLen)
						throw new IOException("Unexpected end of response "
						                      + "data: expected " + msgLen
						                      + " bytes, received "
						                      + totalBytes + " bytes");
				} catch (IOException e) {
					disconnect();
					throw e;
				}

				input = new ByteArrayInputStream(messageBody.toByteArray());
			} else {
				// Empty reply body (Content-Length: 0)
				input = new EmptyInputStream();
			}
		}

		/*
		 * Get the status of the connection (i.e. should we send more requests).
		 * Keep-alive for HTTP/1.0 requires that the requested headers
		 * "Connection: keep-alive" was received, and that a
		 * "Connection: keep-alive" response header was received (this would
		 * end up in respHeaders). For HTTP/1.1, the requested headers
		 * "Connection" header should not have been "close", the response
		 * headers "Connection: close" should not have been received.
		 */
		String connection = getRequestProperty("Connection");
		if (connection != null)
			connection = connection.toLowerCase();

		// && binds tighter than ||. An HTTP/1.0 request needs a Connection header containing
		// keep-alive. An HTTP/1.1 request stays alive unless its Connection header contains
		// "close".
		connAlive = httpVersionMinor == 0
				&& (connection != null && connection.indexOf("keep-alive") != -1)
				|| (httpVersionMinor == 1 && (connection == null || connection
						.indexOf("close") == -1));

		// Received this, now must check the response headers
		if (connAlive) {
			connection = (String) respHeaders.get("Connection");
			if (connection != null)
				connection = connection.toLowerCase();

			// The same rule is applied to the response, keyed on the response version. Any version
			// other than HTTP/1.0 or HTTP/1.1 makes the connection count as closed.
			connAlive = respVersion.equalsIgnoreCase("HTTP/1.0")
					&& (connection != null && connection
							.indexOf("keep-alive") != -1)
					|| (respVersion.equalsIgnoreCase("HTTP/1.1") && (connection == null || connection
							.indexOf("close") == -1));

			// Without a known body length the end of the response can't be
			// found, so the connection can't be reused.
			if (connAlive && msgLen == -1)
				connAlive = false;
		}

		// Tell the HttpsRequest object what we think
		httpReq.setConnAlive(connAlive);

		// Remove a dead HttpsRequest object from the pool; return a live,
		// non-pipelined one to it.
		synchronized (lockHashtable) {
			// Pipelining connections are not added back here because they stay pooled from the
			// moment they are created.
			if (!connAlive) {
				Vector reqsVector = (Vector) httpReqs.get(httpReq.getHost() + ":"
						+ httpReq.getPort());
				if (reqsVector != null)
					reqsVector.removeElement(httpReq);
			} else if (!httpReq.isDoingPipeline()) {
				String destination = httpReq.getHost() + ":" + httpReq.getPort();
				Vector reqsVector = (Vector) httpReqs.get(destination);
				if (reqsVector == null) {
					reqsVector = new Vector();
					httpReqs.put(destination, reqsVector);
				}

				reqsVector.addElement(httpReq);
			}
		}
	}

	/** Read the HTTP response first line and headers. */
	private void readRespHeaders(InputStream in) throws IOException {
		// This guard makes headers parse once per response. clearRespHeaders resets it, which is
		// how a 100 Continue is discarded before the final response is read.
		if (readHeaders)
			return;

		if (respHeaders == null)
			respHeaders = new Properties();
		if (respHeaderKeys == null)
			respHeaderKeys = new Vector();

		clearRespHeaders();

		// Read the first line
		String line = null;
		// Empty lines before the status line are skipped. End of stream leaves respStatusLine
		// null.
		while ((line = HttpUtils.readCanonicalLine(in)) != null) {
			if (line.length() != 0) {
				respStatusLine = line;
				break;
			}
		}

		if (respStatusLine == null) {
			disconnect();
			throw new IOException("Missing HTTP response line, "
			                      + "connection terminated");
		}

		// Parse the first line
		if (!(respStatusLine.startsWith("HTTP/") && respStatusLine.indexOf(' ') != -1)) {
			disconnect();
			throw new ProtocolException("Invalid HTTP response status line '"
			                            + respStatusLine + "'");
		} else {
			// Example: "HTTP/1.1 404 Not Found" gives version "HTTP/1.1", code 404 and message
			// "Not Found". Runs of spaces inside the reason phrase collapse to one.
			StringTokenizer st = new StringTokenizer(respStatusLine);
			if (!st.hasMoreTokens())
				throw new ProtocolException("Invalid HTTP response status line '"
				                            + respStatusLine + "'");

			respVersion = st.nextToken();
			if (!respVersion.startsWith("HTTP/1."))
				throw new ProtocolException("Invalid HTTP version '"
				                            + respVersion + "'");
			if (!st.hasMoreTokens())
				throw new ProtocolException("Invalid HTTP response status line '"
				                            + respStatusLine + "'");

			String code = st.nextToken();
			// The code must be exactly three numeric characters, so "20" and "2000" are both
			// rejected.
			if (code.length() != 3)
				throw new ProtocolException("Invalid HTTP response code '"
				                            + code + "'");

			try {
				responseCode = Integer.parseInt(code);
			} catch (NumberFormatException e) {
				throw new ProtocolException("Invalid HTTP response code '"
				                            + code + "'");
			}

			if (st.hasMoreTokens()) {
				responseMessage = st.nextToken();
				while (st.hasMoreTokens())
					responseMessage += " " + st.nextToken();
			}
		}

		try {
			HttpUtils.parseHeaderStream(in, respHeaders, respHeaderKeys);
		} catch (IOException e) {
			disconnect();
			throw e;
		}

		readHeaders = true;
	}

	/** Send the request. */
	public void sendRequest() throws IOException {
		if (sentRequest)
			return;

		// Connect if not already done
		connect();

		// Set the Host header if user hasn't done so already
		if (getRequestProperty("Host") == null) {
			String host = url.getHost();
			int port = url.getPort();
			// The port is appended only when it is explicit and not 443: "h:8443", but just "h"
			// for port 443.
			if (port != -1 && port != DEFAULT_PORT)
				host += ":" + port;
			setHeaderIfNotSet("Host", host);
		}

		if (ifModifiedSince > 0) {
			// This is an RFC 1123 date in GMT. Locale.US keeps the day and month names in English
			// whatever the default locale is.
			DateFormat dateFormat = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			setHeaderIfNotSet("If-Modified-Since", dateFormat
					.format(new Date(ifModifiedSince)));
		}

		if (!useCaches)
			setHeaderIfNotSet("Pragma", "no-cache");

		// Buffer the user's data (if any) to get the length
		byte[] content = null;
		if (output != null) {
			// The cast holds because getOutputStream is the only place output is set. The
			// Content-Length below always matches the buffered bytes and overrides any value set
			// by the user.
			content = ((UnsyncByteArrayOutputStream) output).toByteArray();
			if (method.equals("POST"))
				setHeaderIfNotSet("Content-Type",
				                  "application/x-www-form-urlencoded");

			if (method.equals("POST") || method.equals("PUT"))
				setRequestProperty("Content-Length", String
						.valueOf(content.length));
		}

		// Send request now
		String reqHeader = makeRequestHeader();
		// The sending lock keeps the header and body of one request together when several requests
		// share a pipelining connection.
		synchronized (httpReq.getSendingLock()) {
			httpReq.setHeaders(reqHeader);
			if (output != null)
				httpReq.setContent(content);

			// Check for an "Expect: 100-continue" header, but only if this
			// is a non-pipelined request.
			boolean expectContinue = false;
			if (!doPipelining) {
				String expectHeader = getRequestProperty("Expect");
				if (expectHeader != null
						&& expectHeader.toLowerCase().indexOf(
						                                      "100-continue") != -1) {
					expectContinue = true;
				}
			}

			// Send the headers
			httpReq.sendHeaders(expectContinue);

			if (expectContinue) {
				// Get the timeout
				int obtainedSoTimeout = getSoTimeout();

				setSoTimeout(0);

				// Wait in another thread for the server to start replying
				// before the request body is sent
				ResponseReader responseReader = new ResponseReader(httpReq
						.getRawInputStream());
				responseReader.start();

				// Wait for contTimeout milliseconds and then stop the thread
				try {
					// The wait lasts at most contTimeout ms (3000 by default). If no data arrives
					// by then, the body is sent anyway.
					responseReader.join(contTimeout);
				} catch (InterruptedException ie) {
				}

				// Restore the real timeout
				setSoTimeout(obtainedSoTimeout);

				// Stop the ResponseReader
				responseReader.interrupt();

				if (responseReader.getIOException() != null) {
					// An IOException occurred, this connection is bust - don't
					// send the request body
					throw responseReader.getIOException();
				} else if (responseReader.foundData()) {
					// Read the early response
					readRespHeaders(httpReq.getInputStream());
					// A final response arriving before 100 Continue means the body is never sent.
					// Its headers stay parsed, and getInputStream then skips parsing them again.
					if (responseCode != 100) {
						// A final response arrived, don't send the body
						sentRequest = true;
						return;
					}

					// 100-continue was there, send the request body
					clearRespHeaders();
				}
			}

			// Send the request body as normal
			httpReq.sendBody();

			// The request is added to the pending list only once it is sent, so indexOfRequest
			// sees requests in send order.
			sentRequest = true;

			// Add this object to the Vector of pending requests once sent
			if (doPipelining && !method.equals("POST"))
				httpReq.addPLRequest(this);
		}
	}

	/** Set the timeout for an Expect 100 Continue reply. */
	public void setContinueTimeout(int contTimeout) {
		if (connected)
			throw new IllegalStateException("Already connected");
		this.contTimeout = contTimeout;
	}

	/**
	 * Wrapper to set a request header if not already set (used to set default
	 * headers).
	 */
	private void setHeaderIfNotSet(String key, String value) {
		if (getRequestProperty(key) == null)
			setRequestProperty(key, value);
	}

	/** Set the HTTP minor version to use for the proxy, should be 0 or 1. */
	public void setHttpProxyVersionMinor(int httpProxyVersionMinor) {
		if (connected)
			throw new IllegalStateException("Already connected");

		if (!(httpProxyVersionMinor == 0 || httpProxyVersionMinor == 1))
			throw new IllegalArgumentException("Unsupported HTTP 1.x minor "
			                                   + "version number, must be 0 or 1");

		this.httpProxyVersionMinor = httpProxyVersionMinor;
	}

	/** Set the HTTP minor version to use, should be 0 or 1. */
	public void setHttpVersionMinor(int httpVersionMinor) {
		if (connected)
			throw new IllegalStateException("Already connected");

		if (!(httpVersionMinor == 0 || httpVersionMinor == 1))
			throw new IllegalArgumentException("Unsupported HTTP 1.x minor "
			                                   + "version number, must be 0 or 1");

		this.httpVersionMinor = httpVersionMinor;
	}

	/**
	 * State that requests should be pipelined. Must be called before
	 * connecting.
	 */
	public void setPipelineRequests(boolean allowPipelining) {
		if (connected)
			throw new IllegalStateException("Already connected");

		doPipelining = allowPipelining;
	}

	/** Set the proxy host and port. */
	public void setProxy(String proxyHost, int proxyPort) {
		if (connected)
			throw new IllegalStateException("Already connected");

		this.proxyHost = proxyHost;
		// Without a host the port is reset to -1, so a leftover port never pairs with a null
		// proxy.
		this.proxyPort = this.proxyHost != null ? proxyPort : -1;
	}

	/** Set a request property to be sent to the proxy. */
	public void setProxyRequestProperty(String key, String value) {
		if (sentRequest)
			throw new IllegalStateException("Already connected");

		if (value == null)
			proxyReqProperties.remove(HttpUtils.toTitleCase(key));
		else
			proxyReqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/** Set a request property before sending the request. */
	public void setRequestProperty(String key, String value) {
		if (sentRequest)
			throw new IllegalStateException("Already connected");

		if (value == null)
			reqProperties.remove(HttpUtils.toTitleCase(key));
		else
			reqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/** Set SSL parameters. */
	public void setSSLParams(SSLParams params) {
		if (connected)
			throw new IllegalStateException("Already connected");
		this.params = params;
	}

	/** Set SO_TIMEOUT, also on the active connection if there is one. */
	public void setSoTimeout(int soTimeout) throws IOException {
		if (soTimeout < 0)
			throw new IllegalArgumentException("Illegal timeout value "
			                                   + soTimeout);

		this.soTimeout = soTimeout;

		if (connected && httpReq != null) {
			httpReq.setSoTimeout(soTimeout);
		}
	}

	/** Set TCP_NODELAY, also on the active connection if there is one. */
	public void setTcpNoDelay(boolean tcpNoDelay) throws IOException {
		this.tcpNoDelay = tcpNoDelay;

		if (connected && httpReq != null) {
			httpReq.setTcpNoDelay(tcpNoDelay);
		}
	}

	/** Does this HttpsURLConnection send requests through a proxy? */
	public boolean usingProxy() {
		if (httpReq != null)
			return httpReq.usingProxy();
		else
			return false;
	}

	/** Polls a stream until data is available or it is interrupted. */
	private static class ResponseReader extends Thread {
		private boolean foundData = false;
		private InputStream in;
		private IOException ioe;

		public ResponseReader(InputStream in) {
			this.in = in;
		}

		public boolean foundData() {
			return foundData;
		}

		public IOException getIOException() {
			return ioe;
		}

		/**
		 * available() is polled every 50 ms instead of reading, so no response bytes are consumed
		 * before readRespHeaders parses them.
		 */
		public void run() {
			try {
				for (;;) {
					if (in.available() != 0) {
						foundData = true;
						break;
					}
					Thread.sleep(50);
				}
			} catch (InterruptedException io) {
				/* Stopped after the continue timeout */
			} catch (IOException ioe) {
				this.ioe = ioe;
			}
		}
	}

	/** An empty input stream. */
	private static class EmptyInputStream extends InputStream {
		EmptyInputStream() {
		}

		public int available() {
			return 0;
		}

		public int read() {
			// This stream always reports end of stream, so callers see an empty body.
			return -1;
		}
	}
}
