/*
 * Bridges a native request engine and Java. processRequest stores a GlueParamsContainer,
 * initializes the native side under a class-wide lock, and then runs the native request. While it
 * runs, the native code calls back into the public methods here to make outbound HTTP calls, whose
 * responses return through IvoryServerPostCallback. The callbacks also format timestamps, convert
 * text through the shared conversion buffers in params, serve trace and error files, and wrap the
 * socket, ECI, CCI and JDBC helpers. Methods that read params need processRequest to have run
 * first. The resource-lock map, processing lock and wrapping counter are static and shared by all
 * instances, while refsContainer and allocFreeEntries keep objects reachable for the native layer
 * between callbacks.
 */
package fenvaza.ivory.server.jniglue;

import fenvaza.ivory.server.config.AdapterInfo;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.cci.CciSupport;
import fenvaza.ivory.server.clientsocket.ClientSocket;
import fenvaza.ivory.server.clientsocket.SSLSocketFactoryProducer;
import fenvaza.ivory.server.minerio.MineRioSupport;
import fenvaza.ivory.server.datahubjdbc.DataHubJDBCSupport;
import fenvaza.ivory.server.eci.EciJcaSupport;
import fenvaza.ivory.server.eci.EciSupport;
import fenvaza.ivory.server.eci.EciSupportChannelsContainers;
import fenvaza.ivory.server.hfp.IString2HFP;
import fenvaza.ivory.server.local3270ws.IvoryServer3270wsLocal;
import fenvaza.ivory.server.tcajdbc.TcExpressJDBCSupport;
import fenvaza.ivory.server.tcajdbc.TcaJDBCSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Glue {

	/**
	 * Set by processRequest for each request. Later callbacks read the writer, query-string map,
	 * conversion buffers, charsets and support slots from it, so it stays null until the first
	 * request arrives.
	 */
	private GlueParamsContainer params = null;

	/**
	 * Keeps objects handed out to the native layer referenced.
	 */
	private Vector refsContainer = null;

	/**
	 * Allocate/free entries stored by the native layer, keyed by a long value.
	 */
	private HashMap allocFreeEntries = null;

	/**
	 * Scratch field that getDateTime and getDateTimeLocal rebuild on every call; it only ever
	 * holds the last formatted value.
	 */
	private String dateTime = null;

	/**
	 * String to HFP converter, loaded by name on first use.
	 */
	private IString2HFP string2HFP = null;

	/**
	 * When non-null, openConnection routes every outbound connection through this proxy. It is set
	 * by setWebProxyInfo and stays in effect for later requests on this instance until
	 * clearWebProxyInfo.
	 */
	private Proxy webProxy = null;

	/**
	 * Both lists are created lazily by their add methods, grow for the life of this object, and
	 * are joined by generateWindowsNativeExceptionMsg.
	 */
	private ArrayList nativeExceptionStack = null;
	private ArrayList nativeLoadedModules = null;

	/**
	 * Size of the reused chunk buffer for responses of unknown length, and of the buffer holding
	 * the error text posted for a failed request.
	 */
	private static final int DIRECT_BUFFER_SIZE = 4096;
	/**
	 * getAtomicInt returns 0 after reaching this value, so its results cycle through 0 to 99999.
	 */
	private static final int ATOMIC_COUNTER_WRAP_VALUE = 99999;

	/**
	 * Header lines are written verbatim as "Name: value" strings through
	 * params.writer.writeHeader.
	 */
	private static final String CONTENT_TYPE_XML = "Content-Type: text/xml";
	private static final String CONTENT_TYPE_HTML = "Content-Type: text/html";
	private static final String EXPIRES_HEADER = "Expires: -1";
	private static final String USER_AGENT_HEADER =
												"User-Agent: Ivory Callable Services";
	private static final String HTML_OPEN_TAGS = "<html><body>";
	private static final String HTML_CLOSE_TAGS = "</body></html>";
	/**
	 * The not-found reply is the prefix, the escaped path, then the suffix. It is sent when the
	 * file is absent, empty, or outside the services directory.
	 */
	private static final String FILE_NOT_FOUND_PREFIX =
						HTML_OPEN_TAGS + "File not found on Ivory Server, file name = ";
	private static final String FILE_NOT_FOUND_SUFFIX = "." + HTML_CLOSE_TAGS;
	/**
	 * The IO-error reply is this prefix, the escaped path, the separator, the escaped exception
	 * message, and the closing tags.
	 */
	private static final String IO_ERROR_PREFIX =
							HTML_OPEN_TAGS + "IO Exception occurred reading file ";
	private static final String EXCEPTION_MESSAGE_SEPARATOR = ". Exception message = ";
	
	/**
	 * Sent when the service parameter is absent, which includes the case of params.qsHash being
	 * null.
	 */
	private static final String MISSING_SERVICE_MESSAGE =
							HTML_OPEN_TAGS +
								"Query string is missing mandatory <b>service=" +
										"</b> parameter." +
									HTML_CLOSE_TAGS;

	/**
	 * Sent when the service parameter is present but file is absent or is neither trace nor error,
	 * compared case-insensitively.
	 */
	private static final String MISSING_FILE_MESSAGE =
							HTML_OPEN_TAGS +
								"Query string is either missing mandatory " +
									"<b>file=</b> parameter or it is not set " +
									"to <b>trace</b> or <b>error</b>." +
									HTML_CLOSE_TAGS;

	/**
	 * Prefixes that isSunOrOracle compares, in lowercase, against the start of the JVM vendor
	 * string.
	 */
	private static final String SUN_VENDOR = "sun";
	private static final String ORACLE_VENDOR = "oracle";
	private static final String IBM_VENDOR = "ibm";

	/**
	 * Value of the "java.vm.vendor" system property.
	 */
	private static final String VM_VENDOR;

	/**
	 * Computed once in the static block. buildURL uses it to decide whether an authenticated HTTPS
	 * URL gets the JDK-internal protocol handler.
	 */
	private static final boolean isSunOrOracleVm;

	/**
	 * Locks keyed by resource name, shared by all instances.
	 */
	private static HashMap resourceLocks = new HashMap();

	/**
	 * Returns the native library's build string, which crossCheckBuildVersions compares with the
	 * Java one.
	 */
	static native String IvoryServerGetBuildVersion();

	static native void IvoryServerNativeOneTimeInit();

	/**
	 * The native converters write into the caller's array: 4 bytes for a float and 8 for a double,
	 * matching the sizes allocated by convertToIBMFloat and convertToIBMDouble.
	 */
	static native void IvoryServerConvertToIBMFloat(float fpValue,
			byte [] ibmFloatByteArray);
	static native void IvoryServerConvertToIBMDouble(double fpValue,
			byte [] ibmDoubleByteArray);

	/**
	 * RequestInit binds the native side to the params and runs under processLock. ProcessRequest
	 * then runs the request and may call back into this object's public methods.
	 */
	native void IvoryServerRequestInit(GlueParamsContainer params);
	native int IvoryServerProcessRequest(GlueParamsContainer params);

	/**
	 * Hands one response piece to the native layer. It takes the header lines (null after the
	 * first chunk), a direct buffer positioned at 0, the count of valid bytes, and the opaque
	 * request pointer the native caller supplied.
	 */
	native void IvoryServerPostCallback(String [] respHdr,
										ByteBuffer respBB,
										int respBBLen,
										long cliCallbackPtr);

	/**
	 * One lock shared across all instances, serializing the native request
	 * initialization.
	 */
	private static Object processLock = new Object();


	/**
	 *  Counter for atomic increment and read.
	 */
	private static AtomicInteger atomicCounter = new AtomicInteger(-1);

	public Glue() {
	}

	static {
		// Read once at class load. It may be null, and isSunOrOracle treats null as a non-match.
		VM_VENDOR = System.getProperty("java.vm.vendor");
		isSunOrOracleVm = isSunOrOracle( VM_VENDOR );
	}

	/**
	 * params is assigned before any native call, because callbacks made during those calls read
	 * this.params.
	 */
	public void processRequest(final GlueParamsContainer glueParams) {
		params = glueParams;

		// Require this call be initialized with the current request 
		// parameter list
        synchronized (processLock) {
            // Only initialization is serialized across all instances, so concurrent requests
            // initialize one at a time but then process in parallel.
            IvoryServerRequestInit(glueParams);
        }

		// Request processing runs outside the shared lock
		IvoryServerProcessRequest(params);
	}

	/**
	 * Returns null when the Java and native build strings match ignoring case (e.g. abc against
	 * ABC gives null); otherwise it returns a message naming both strings.
	 */
	public static String crossCheckBuildVersions() {
		String errMsg = null;

		String nativeBuildVersion = IvoryServerGetBuildVersion();

		if (AdapterInfo.buildVersion.compareToIgnoreCase(nativeBuildVersion) != 0) {
			errMsg = "mismatched build versions, Java code " +
								"build version = " + AdapterInfo.buildVersion +
								", native code build version = " +
								nativeBuildVersion + ".";
		}

		return errMsg;
	}

	/**
	 * Case-insensitive prefix test against the two vendor constants; a null vendor gives false.
	 */
	private static boolean isSunOrOracle(String vendor) {
		boolean sunOrOracle = false;

		if (vendor != null) {
			sunOrOracle = vendor.toLowerCase().startsWith( SUN_VENDOR ) ||
					vendor.toLowerCase().startsWith( ORACLE_VENDOR );
		}

		return sunOrOracle;
	}

	public static void performOneTimeNativeInitialization() {
		IvoryServerNativeOneTimeInit();
	}

	/**
	 * Milliseconds since the epoch from the system clock, so successive values can go backwards if
	 * the clock is reset.
	 */
	public long getTicks() {
		long ticks;

		ticks = System.currentTimeMillis();

		return ticks;
	}

	/**
	 * Builds a UTC timestamp as YYYY-MM-DDTHH:MM:SS.ffffff plus an offset. For example, a time of
	 * 13:05:09 with 42 ms becomes 13:05:09.042000+00:00.
	 */
	public String getDateTime() {
		Calendar cal;

		cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Changing the zone after setting the instant keeps the instant and recomputes the fields
		// in UTC, so every get below returns a UTC value.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		dateTime = padNumber(cal.get(Calendar.YEAR), 4);
		dateTime += '-';
		// Calendar months start at 0, hence the +1; January becomes 01.
		dateTime += padNumber((cal.get(Calendar.MONTH) + 1), 2);
		dateTime += '-';
		dateTime += padNumber(cal.get(Calendar.DAY_OF_MONTH), 2);

		dateTime += 'T';
		dateTime += padNumber(cal.get(Calendar.HOUR_OF_DAY), 2);
		dateTime += ':';
		dateTime += padNumber(cal.get(Calendar.MINUTE), 2);
		dateTime += ':';
		dateTime += padNumber(cal.get(Calendar.SECOND), 2);
		dateTime += '.';
		dateTime += padNumber(cal.get(Calendar.MILLISECOND), 3);
		// Three zeros widen the fraction to six digits, because the clock supplies only
		// milliseconds.
		dateTime += "000";

		// UTC has a zero raw offset, so this suffix is always +00:00.
		dateTime += formatTimezoneOffset(cal.get(Calendar.ZONE_OFFSET));

		return dateTime;
	}

	/**
	 * Same layout as getDateTime, but the fields and offset come from the JVM default time zone.
	 */
	public String getDateTimeLocal() {
		Calendar cal;

		cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		dateTime = padNumber(cal.get(Calendar.YEAR), 4);
		dateTime += '-';
		dateTime += padNumber((cal.get(Calendar.MONTH) + 1), 2);
		dateTime += '-';
		dateTime += padNumber(cal.get(Calendar.DAY_OF_MONTH), 2);

		dateTime += 'T';
		dateTime += padNumber(cal.get(Calendar.HOUR_OF_DAY), 2);
		dateTime += ':';
		dateTime += padNumber(cal.get(Calendar.MINUTE), 2);
		dateTime += ':';
		dateTime += padNumber(cal.get(Calendar.SECOND), 2);
		dateTime += '.';
		dateTime += padNumber(cal.get(Calendar.MILLISECOND), 3);
		dateTime += "000";

		// ZONE_OFFSET plus DST_OFFSET, so daylight saving time is reflected in the offset.
		dateTime += formatTimezoneOffset(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));

		return dateTime;
	}

	/**
	 * Starts from -1, so the first call returns 0. The compare-and-set retry loop makes the read
	 * and wrap atomic across threads: at 41 the next value is 42, and at 99999 it is 0.
	 */
	public int getAtomicInt() {
		// increment, wrapping to 0 after ATOMIC_COUNTER_WRAP_VALUE
		int current;
		int next;
		do {
			current = atomicCounter.get();
			next = (current >= ATOMIC_COUNTER_WRAP_VALUE) ? 0 : current + 1;
		} while (!atomicCounter.compareAndSet( current, next ));
		return next;
	}

	/**
	 * Left-pads with zeros up to the given width; a longer number is returned unchanged. For
	 * example, (7, 2) gives 07, (42, 3) gives 042 and (123, 2) gives 123.
	 */
	private String padNumber(int number, int places) {
		int i;
		String s;

		s = Integer.toString(number);
		places -= s.length();

		for (i = 0; i < places; ++i) {
			s = '0' + s;
		}

		return s;
	}

	/**
	 * Turns a millisecond offset into a sign plus HH:MM. For -12600000: the absolute value is
	 * 12600000, hours = 12600000/3600000 = 3, the remainder 1800000/60000 gives 30 minutes, and
	 * the result is -03:30.
	 */
	private String formatTimezoneOffset(int timezoneOffsetMillis) {
		String s = "";
		int absOffsetMillis;
		int hours;
		int minutes;

		absOffsetMillis = Math.abs(timezoneOffsetMillis);
		hours = absOffsetMillis / 1000 / 60 / 60;
		minutes = (absOffsetMillis % (1000 * 60 * 60)) / (1000 * 60);

		// The sign comes from the original offset
		if (timezoneOffsetMillis < 0) {
			s = "-";
		}
		else {
			s = "+";
		}

		s += padNumber(hours, 2);
		s += ':';
		s += padNumber(minutes, 2);

		return s;
	}

	/**
	 * Delegates to the current request's logger, so params must already be set.
	 */
	public void logMessage(String logMsg) {
		this.params.logger.log(logMsg);
	}

	/**
	 * Sends dataBB as the request body. It returns the HTTP status, or 500 after posting an error
	 * text if anything threw.
	 */
	public int performPostRequest(String reqUrl, String reqHdr,
						String authProfName, ByteBuffer dataBB,
						int connectTimeout, int readTimeout, long reqPtr) {
		return this.performRequest("POST", reqUrl, reqHdr, authProfName, dataBB,
										connectTimeout, readTimeout, reqPtr);
	}

	/**
	 * Passes no body, so performRequest leaves output disabled and writes nothing.
	 */
	public int performGetRequest(String reqUrl, String reqHdr,
						String authProfileName, int connectTimeout,
						int readTimeout, long reqPtr) {
		return this.performRequest("GET", reqUrl, reqHdr, authProfileName, null,
										connectTimeout, readTimeout, reqPtr);
	}

	/**
	 * isHTTP selects an HTTP proxy, otherwise SOCKS. The proxy applies to every later
	 * performRequest on this instance.
	 */
	public void setWebProxyInfo(String webProxyIP, int webProxyPort,
														boolean isHTTP) {
		InetSocketAddress proxyAddr = new InetSocketAddress(webProxyIP, webProxyPort);
		Proxy.Type proxyType = null;

		proxyType = (isHTTP) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;

		this.webProxy = new Proxy(proxyType, proxyAddr);
	}

	public void clearWebProxyInfo() {
		this.webProxy = null;
	}

	/**
	 * Runs one HTTP exchange and reports every outcome to the native layer through
	 * IvoryServerPostCallback with reqPtr. A zero-length response gets a single post with no data,
	 * a known Content-Length gets one post of the whole body, and an unknown length gets one post
	 * per 4096-byte chunk. If any exception is thrown, a text/plain error post follows and the
	 * status becomes 500. The return value is the final status.
	 */
	private int performRequest(String reqMethod, String reqUrl,
					String reqHdr, String sslAuthProfileName,
					ByteBuffer dataBB, int connectTimeout,
					int readTimeout, long reqPtr) {
		HttpURLConnection conn;
		WritableByteChannel reqReader = null;
		ReadableByteChannel respWriter = null;
		InputStream respStream = null;
		ByteBuffer respBB;
		String [] respHeaderFields = null;
		String reqErrMsg = null;
		int status = 0;
		int bytesRead = 0;
		boolean isErrorResponse = false;
		boolean raiseErr500 = false;

		SSLSocketFactory sslSocketFactory = null;
		SSLSocketFactoryProducer iConSSLSocketFactoryProducer = null;

		int length = 0;

		boolean forceConnectionUseAuthProfile = false;

		try {
			// If an authentication profile name was provided in the request
			// record this fact
			forceConnectionUseAuthProfile = (sslAuthProfileName != null);

			// The URL must be built first, because buildURL may attach a specific protocol handler
			// that decides which connection class openConnection returns.
			URL webServiceUrl = this.buildURL( reqUrl, forceConnectionUseAuthProfile );
			conn = this.openConnection( webServiceUrl );

			conn.setDoInput(true);
			// Output is enabled only when a body exists, so a GET never opens an output stream.
			conn.setDoOutput((dataBB != null));
			conn.setUseCaches(false);

			conn.setRequestMethod(reqMethod);

			// Process the connection and read timeouts (if any)
			this.applyTimeouts( conn, connectTimeout, readTimeout );

			// Apply the CRLF separated request header fields
			this.applyRequestHeaders( conn, reqHdr );

			// A non-blank authentication profile name selects the SSL socket
			// factory for secure connections
			if (forceConnectionUseAuthProfile && (sslAuthProfileName != null) && (sslAuthProfileName.trim().length() > 0)) {
				// A new producer is made for each request. After the response it is asked whether
				// the forced alias produced a null certificate chain or private key.
				iConSSLSocketFactoryProducer = new SSLSocketFactoryProducer();

				// Throws when no factory can be built or the producer flagged an error; the catch
				// below turns that into a 500 post.
				sslSocketFactory = this.createSslSocketFactory( iConSSLSocketFactoryProducer, sslAuthProfileName );

				if (conn != null) {
					// Only HTTPS connections take the factory. For an http URL the profile name
					// still counts as given, but the socket factory is not applied.
					if( conn instanceof HttpsURLConnection )
					{
						if( sslSocketFactory != null )
						{
							((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
						}
					}
				}
			}

			if (dataBB != null) {
				// Obtaining the output stream opens the connection. The write is repeated until
				// dataBB is drained, since one channel write need not consume the whole buffer.
				reqReader = Channels.newChannel(conn.getOutputStream());

				while (dataBB.hasRemaining()) {
					reqReader.write(dataBB);
				}
			}

			// Sends the request if it has not been sent and blocks until the status line arrives;
			// a read timeout surfaces here as an exception.
			status = conn.getResponseCode();

			// Responses of 300 and above are read from the error stream
			if (status >= HttpURLConnection.HTTP_MULT_CHOICE) {
				isErrorResponse = true;
			}

			// A failure status combined with a null chain or key for the forced alias is reported
			// as a 500 with a message naming the alias, instead of forwarding the server's own
			// reply.
			if (isErrorResponse && (iConSSLSocketFactoryProducer != null) &&
								iConSSLSocketFactoryProducer.isAliasForcedCertificateChainOrPrivateKeyNull()) {
				reqErrMsg = "Certificate chain or private key was " +
									"requested with alias name " +
												sslAuthProfileName +
												" but a null value was returned.";
				throw new Exception(reqErrMsg);
			}

			// Collect the response header fields
			respHeaderFields = readResponseHeaders(conn);

			// Retrieve the response contents length
			length = conn.getContentLength();

			// An empty response is posted without data
			if (length == 0) {
				IvoryServerPostCallback(respHeaderFields, null, 0, reqPtr );
			}
			else {
				if (isErrorResponse) {
					// Status 300 and above is read from the error stream, so the body of a failing
					// server still reaches the native layer.
					respStream = conn.getErrorStream();
				}
				else {
					respStream = conn.getInputStream();
				}

				respWriter = Channels.newChannel(respStream);

				// Were we able to determine the length of the end point response?
				if (length > 0) {
					// The buffer is sized exactly to Content-Length. The loop ends when the buffer
					// is full or the stream ends early, so a length of 10 with only 7 bytes
					// received posts 7.
					respBB = ByteBuffer.allocateDirect(length);

					while (respBB.hasRemaining() && (bytesRead != -1)) {
						bytesRead = respWriter.read(respBB);
					}

					// position is the number of bytes actually read; rewinding to 0 lets the
					// native side read from the start.
					bytesRead = respBB.position();
					respBB.position(0);

					IvoryServerPostCallback(respHeaderFields, respBB, bytesRead, reqPtr);
				}
				else {
					// One 4096-byte buffer is reused for every chunk, so the native layer must
					// finish with each post before the next read overwrites it.
					respBB = ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);

					// Loop until all data has been read, posting each filled
					// buffer
					while (bytesRead != -1) {
						// Resetting only the position keeps the limit at capacity, so each pass
						// can take up to 4096 bytes.
						respBB.position(0);

						while (respBB.hasRemaining() && (bytesRead != -1)) {
							bytesRead = respWriter.read(respBB);
						}

						// A final pass that hits end of stream with nothing read has length 0 and
						// posts nothing. For example, 10000 bytes are posted as 4096, 4096 and
						// 1808.
						int chunkLength = respBB.position();

						// Rewind before handing the data to the native layer
						if (chunkLength > 0) {
							respBB.position(0);

							IvoryServerPostCallback(respHeaderFields, respBB, chunkLength,
																	reqPtr);
						}

						// Header fields are only passed with the first chunk
						respHeaderFields = null;
					}
				}
			}
		}
		catch (UnknownHostException hostExc) {
			// Name-resolution failures get their own message prefix. Both catch paths report 500
			// and never propagate to the native caller.
			reqErrMsg = "Unknown host: " + hostExc.getMessage();
			raiseErr500 = true;
			status = 500;
		}
		catch (Exception excWebServiceRequest) {
			reqErrMsg = "Exception occurred during web service client request: " +
								excWebServiceRequest.getMessage();
			raiseErr500 = true;
			status = 500;
		}

		// Check for error and if so, then show the error to the native layer.
		if (raiseErr500) {
			int errLength;

			respHeaderFields = new String[1];
			respHeaderFields[0] = "Content-Type: text/plain";

			respBB = ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);
			// The message bytes use the platform default charset.
			respBB.put(reqErrMsg.getBytes());

			errLength = respBB.position();
			respBB.position(0);

			IvoryServerPostCallback(respHeaderFields, respBB, errLength, reqPtr);
		}

		// The channels are closed only after all posts, whether or not the request failed. Close
		// errors are dropped so the status is still returned.
		try {
			if (reqReader != null) {
				reqReader.close();
			}
		}
		catch (Exception reqCloseExc) {
			;
		}

		try {
			if (respWriter != null) {
				respWriter.close();
			}
		}
		catch (Exception respCloseExc) {
			;
		}

		return status;
	}

	/**
	 * The cast holds for http and https URLs. Any other scheme raises ClassCastException, which
	 * performRequest reports as a 500.
	 */
	private HttpURLConnection openConnection(URL reqURL) throws IOException {

		HttpURLConnection conn = null;

		if (this.webProxy == null)
			conn = (HttpURLConnection) reqURL.openConnection();
		else
			conn = (HttpURLConnection) reqURL.openConnection(this.webProxy);

		return conn;

	}

	/**
	 * Only https URLs with an authentication profile, on a JVM whose vendor matches, get an
	 * explicit handler; every other URL keeps the default handler. MalformedURLException
	 * propagates to the catch in performRequest.
	 */
	private URL buildURL(String reqURLLiteral,boolean connectionForcedToUseAuthProfile) throws Exception {

		URL reqURL = null;

		reqURL = new URL(reqURLLiteral);

		// Is this an HTTPS Web service ?
		if ("https".equalsIgnoreCase(reqURL.getProtocol())) {

			// HTTPS requests using an authentication profile on Sun/Oracle VMs
			// are built with the JDK's own HTTPS protocol handler
			if (connectionForcedToUseAuthProfile) {

				if (isSunOrOracleVm) {
					// If no public no-arg constructor exists, the handler is null and the
					// three-argument URL constructor falls back to the default handler for the
					// scheme.
					URLStreamHandler handler = createUrlStreamHandler("sun.net.www.protocol.https.Handler");
					reqURL = new URL(null, reqURLLiteral, handler);
				}

			}
		}

		return reqURL;
	}

	/**
	 * Loads the class by name and instantiates it through its public no-arg constructor. A missing
	 * class or failed construction throws, and the caller turns that into a 500.
	 */
	private URLStreamHandler createUrlStreamHandler(String className)
			throws Exception {

		Class protocolHandlerClass = Class.forName(className);
		Constructor [] protocolHandlerClassConstructors =
								protocolHandlerClass.getConstructors();

		Constructor noArgConstructor =
				this.findNoArgConstructor( protocolHandlerClassConstructors );

		URLStreamHandler handler = null;

		if (noArgConstructor != null)
			handler = (URLStreamHandler) noArgConstructor.newInstance((Object [])null);

		return handler;
	}

	/**
	 * Returns the first constructor that takes no parameters. Null or empty input, or no such
	 * constructor, gives null.
	 */
	private Constructor findNoArgConstructor(Constructor [] constructors ) {

		Constructor noArgConstructor = null;

		if ((constructors == null) || (constructors.length < 1)) {
			return noArgConstructor;
		}

		for (int i = 0; i < constructors.length; i++) {

			Class [] constructorParams =
							constructors[ i ].getParameterTypes();

			if ((constructorParams == null) || (constructorParams.length == 0)) {
				noArgConstructor = constructors[ i ];
				break;
			}

		}

		return noArgConstructor;

	}

	/**
	 * The forced alias must be set before the factory is requested, since the producer builds the
	 * factory for that alias. A null factory or an error flag throws with the producer's error
	 * text appended when present; a null producer returns null.
	 */
	private SSLSocketFactory createSslSocketFactory( final SSLSocketFactoryProducer iConSSLSocketFactoryProducerArg,
															final String sslProfileNameForcedAliasArg) throws Exception {

		SSLSocketFactory handlerSslSocketFactory = null;


		if (iConSSLSocketFactoryProducerArg != null) {
			iConSSLSocketFactoryProducerArg.setForcingAlias( sslProfileNameForcedAliasArg );
			handlerSslSocketFactory = iConSSLSocketFactoryProducerArg.getSSLSocketFactoryForIvoryClient();				

			String sslSocketFactoryClassErrString = null;
			// The error text is captured once and reused by both failure messages below.
			if ( iConSSLSocketFactoryProducerArg.isError()) {
				sslSocketFactoryClassErrString = iConSSLSocketFactoryProducerArg.getErrorString();
			}

			if (handlerSslSocketFactory == null) {
				String reqErrMsg = "Unable to create SSLSocketFactory class instance.";
				if (sslSocketFactoryClassErrString != null)
					reqErrMsg += " " + sslSocketFactoryClassErrString;
				throw new Exception(reqErrMsg);
			}

			if (iConSSLSocketFactoryProducerArg.isError()) {
				String reqErrMsg = "SSLSocketFactory class instance was created but an error was " +
						"generated.";
				if (sslSocketFactoryClassErrString != null)
					reqErrMsg += " " + sslSocketFactoryClassErrString;
				throw new Exception(reqErrMsg);
			}
		}

		return handlerSslSocketFactory;

	}

	/**
	 * Applies a CRLF-separated header block, splitting each line into name and value with
	 * ServerUtil.splitNameValue. Only lines terminated by CRLF are applied, so for "A: 1\r\nB: 2"
	 * only A is set; each line needs a trailing CRLF.
	 */
	private void applyRequestHeaders(HttpURLConnection conn, String reqHeaders) {

		int startLocation = 0;
		int reqHdrLength = 0;
		String reqHdrNameValue[] = null;

		int crLocation;

		crLocation = reqHeaders.indexOf("\r\n");
		reqHdrLength = reqHeaders.length();
		reqHdrNameValue = new String[2];
		// The name slot is reset so the null test below skips a line whose name slot was left
		// empty.
		reqHdrNameValue[0] = null;

		while (crLocation != -1) {
			ServerUtil.splitNameValue(reqHeaders.substring(startLocation, crLocation), reqHdrNameValue);

			if (reqHdrNameValue[0] != null) {

				if (this.isAllowedRequestHeader( reqHdrNameValue[0])) {

					conn.setRequestProperty(reqHdrNameValue[0], reqHdrNameValue[1]);

				}

			}

			// The number 2 is for the two characters of the CRLF delimiter
			startLocation = crLocation + 2;

			// Stops when the next line would start past the end or no further CRLF follows;
			// otherwise it clears the name slot for the next split.
			if ((startLocation < reqHdrLength) && ((crLocation = reqHeaders.indexOf("\r\n", startLocation)) != -1)) {
				reqHdrNameValue[0] = null;
			}
			else {
				// All done; force exit
				break;
			}

		}

	}

	private boolean isAllowedRequestHeader(String headerName) {

		boolean isAllowed = true;

		if ( headerName.equalsIgnoreCase( "Connection") ||
			 headerName.equalsIgnoreCase( "Pragma") ) {
			isAllowed = false;
		}

		return isAllowed;

	}

	/**
	 * Returns "Name: value" strings for each keyed header in server order, or null when there are
	 * no headers or only keyless entries. The status line at index 0 has a null key and is left
	 * out.
	 */
	private String [] readResponseHeaders(HttpURLConnection conn) {

		int numHeaders = 0;
		Vector respHeaderListVector = null;

		String [] respHeadersStringList = null;
		String headerName;
		String headerFields;
		String headerNameHeaderFields;

		// The map size only decides whether to scan. The indexed walk below returns repeated
		// header names as separate entries.
		numHeaders = conn.getHeaderFields().size();

		if (numHeaders > 0) {

			respHeaderListVector = new Vector();

			int headerFieldsStored = 0;

			// Reads header lines until none remains; index 0 is usually the status line, whose key
			// is null and is skipped.
			for (int i = 0; (headerFields = conn.getHeaderField( i )) != null; ++i) {

				headerName = conn.getHeaderFieldKey( i );
				if (headerName != null) {

					headerNameHeaderFields = headerName + ": " + headerFields;
					respHeaderListVector.add( headerNameHeaderFields );

					// Statistics counter
					++headerFieldsStored;
				}
			}

			// Any filled key/value pair entries?
			if (headerFieldsStored > 0) {

				// Process the fields vector into a string array
				respHeadersStringList = new String[ headerFieldsStored ];

				for (int i = 0; i < headerFieldsStored; ++i) {

					respHeadersStringList[ i ] = (String)respHeaderListVector.elementAt( i );

				}

			}

		}

		return respHeadersStringList;

	}

	/**
	 * A zero argument leaves the connection's default untouched. Any other value is treated as
	 * seconds, with negatives mapped to 0 (no timeout): 30 sets 30000 ms and -1 sets 0.
	 */
	private void applyTimeouts(HttpURLConnection conn, int connectionTimeout, int readTimeout) {

		int connectTimeoutMillis = 0;
		int readTimeoutMillis = 0;

		if (connectionTimeout != 0) {

			connectTimeoutMillis = this.convertAwsticTimeoutToMillis( connectionTimeout );
			conn.setConnectTimeout( connectTimeoutMillis );

		}

		if (readTimeout != 0) {

			readTimeoutMillis = this.convertAwsticTimeoutToMillis( readTimeout );
			conn.setReadTimeout( readTimeoutMillis );

		}

	}

	private int convertAwsticTimeoutToMillis(int timeoutSeconds){

		int convertedTimeout = timeoutSeconds;

		// Negative values mean no timeout
		if( timeoutSeconds < 0 ){
			convertedTimeout = 0;
		}else{
			convertedTimeout = timeoutSeconds * 1000;
		}

		return convertedTimeout;

	}

	/**
	 * Serves a callable service's trace or error file named by the service and file query
	 * parameters. The path is the deploy directory plus IvoryWebServices/CallableServices/, then
	 * the service name as folder and base name, then .trc or .err. A trace file is sent as XML,
	 * and an error file is wrapped in HTML tags. Any path that does not send the file ends in one
	 * HTML message chosen by what failed.
	 */
	public void processCSQueryStringRequest() {
		FileInputStream resourceIS = null;
		String csServiceNameString = null;
		String csServiceTraceTypeString = null;
		String errFilePath = null;
		String ioExceptionMessage = null;
		boolean isTrace = false;
		boolean isError = false;
		boolean isSent = false;
		int respBBLen = 0;
		int resourceFileLength = 0;

		// Control header fields 
		this.params.writer.writeHeader( this.params.writerStash, EXPIRES_HEADER );
		this.params.writer.writeHeader( this.params.writerStash, USER_AGENT_HEADER );

		if (this.params.qsHash != null) {
			csServiceNameString = this.getQueryParam( "service");

			// The service parameter is mandatory
			if( csServiceNameString != null )
			{
				// Only trace and error files can be retrieved
				csServiceTraceTypeString = this.getQueryParam( "file" );
				if( csServiceTraceTypeString != null )
				{
					if (csServiceTraceTypeString.equalsIgnoreCase("trace")) {
						isTrace = true;
					}
					else if (csServiceTraceTypeString.equalsIgnoreCase("error")) {
						isError = true;
						// Reserves room for the HTML wrapper around an error file: 12 + 14 = 26
						// extra bytes.
						respBBLen = (HTML_OPEN_TAGS.length() + HTML_CLOSE_TAGS.length());
					}

					if ((isTrace || isError) && (csServiceNameString != null)) {
						String trcSubdir = this.params.deployDirString;

						// Add the separator character if missing
						if (!trcSubdir.endsWith("/")) {
							trcSubdir = trcSubdir + "/";
						}

						// Service directory plus the service name as the file base name
						String servicesDir = trcSubdir + "IvoryWebServices/CallableServices/";
						// For example, deploy directory /opt/x and service Foo give
						// /opt/x/IvoryWebServices/CallableServices/Foo/Foo, and the extension is
						// appended below.
						trcSubdir = servicesDir + csServiceNameString + "/" + csServiceNameString;
						errFilePath = trcSubdir;

						// Add the extension of the requested file
						errFilePath += ((isTrace) ? ".trc" : ".err");
						
						try {
							File attemptResourceFile = new File(errFilePath);

							// Canonical paths are compared, so a service name that resolves
							// outside CallableServices, for example through .. segments, gets the
							// not-found reply.
							if (attemptResourceFile.exists() &&
									isInsideFolder(new File(servicesDir), attemptResourceFile)) 
							{
								// The length is read before the file is opened, and the buffer is
								// sized from it plus the wrapper bytes.
								resourceFileLength = (int)attemptResourceFile.length();

								// An empty file is not sent and falls through to the not-found
								// reply.
								if (resourceFileLength > 0) {
									resourceIS = new FileInputStream(attemptResourceFile);
									ReadableByteChannel bytesChannel = Channels
											.newChannel(resourceIS);

									ByteBuffer respBB = ByteBuffer.allocateDirect(resourceFileLength	+ respBBLen);

									int bytesRead = 0;

									// Error files are wrapped in HTML
									if (isError) {
										respBB.put(HTML_OPEN_TAGS.getBytes("UTF-8"));
									}

									// Loop until all data has been read
									while (respBB.hasRemaining() && (bytesRead != -1)) {
										bytesRead = bytesChannel.read(respBB);
									}

									// Put in the closing tags, if an error
									if (isError) {
										// After the opening tag, a file of its measured length
										// leaves exactly 14 bytes free in the buffer, which the
										// closing tags take.
										respBB.put(HTML_CLOSE_TAGS.getBytes("UTF-8"));
										this.params.writer.writeHeader(	this.params.writerStash, CONTENT_TYPE_HTML );
									}
									else {
										this.params.writer.writeHeader(	this.params.writerStash, CONTENT_TYPE_XML );
									}

									// Rewinding makes the writer send the buffer from its start.
									respBB.position(0);
									this.params.writer.writeResponse( this.params.writerStash, respBB );

									resourceIS.close();
									isSent = true;

								}
							}
						}
						catch (IOException ioExc) {
							// Any IOException, including one from canonicalizing the paths, is
							// kept and selects the IO-error reply.
							ioExceptionMessage = ioExc.getMessage();
						}

					}

				}

			}

		}

		// The reply is chosen in this order: an IO failure, then not-found once a path was built,
		// then a missing service, and otherwise a missing or unsupported file parameter.
		if (!isSent) {
			ByteBuffer respBB;

			try {
				this.params.writer.writeHeader(	this.params.writerStash, CONTENT_TYPE_HTML );

				// Pick the error message
				if (ioExceptionMessage != null) {
					// The path and exception text are escaped before going into the HTML body.
					byte [] errFilePathBytes = escapeHtml(errFilePath).getBytes("UTF-8");
					byte [] ioExceptionMessageBytes = escapeHtml(ioExceptionMessage).getBytes("UTF-8");

					// The escaped parts are measured in bytes, while the constant parts are
					// measured in chars. The constants are ASCII, so their char and byte counts
					// agree.
					respBB = ByteBuffer.allocateDirect(IO_ERROR_PREFIX.length() +
										errFilePathBytes.length + EXCEPTION_MESSAGE_SEPARATOR.length() +
										ioExceptionMessageBytes.length + HTML_CLOSE_TAGS.length());

					respBB.put(IO_ERROR_PREFIX.getBytes("UTF-8"));
					respBB.put(errFilePathBytes);
					respBB.put(EXCEPTION_MESSAGE_SEPARATOR.getBytes("UTF-8"));
					respBB.put(ioExceptionMessageBytes);
					respBB.put(HTML_CLOSE_TAGS.getBytes("UTF-8"));

				}
				else if (errFilePath != null) {
					byte [] errFilePathBytes = escapeHtml(errFilePath).getBytes("UTF-8");

					respBB = ByteBuffer.allocateDirect(FILE_NOT_FOUND_PREFIX.length() +
										errFilePathBytes.length + FILE_NOT_FOUND_SUFFIX.length());

					respBB.put(FILE_NOT_FOUND_PREFIX.getBytes("UTF-8"));
					respBB.put(errFilePathBytes);
					respBB.put(FILE_NOT_FOUND_SUFFIX.getBytes("UTF-8"));
				}
				else if (csServiceNameString == null) {
					respBB = ByteBuffer.allocateDirect(MISSING_SERVICE_MESSAGE.length());
					respBB.put(MISSING_SERVICE_MESSAGE.getBytes("UTF-8"));
				}
				else {
					respBB = ByteBuffer.allocateDirect(MISSING_FILE_MESSAGE.length());
					respBB.put(MISSING_FILE_MESSAGE.getBytes("UTF-8"));
				}

				respBB.position(0);
				this.params.writer.writeResponse( this.params.writerStash, respBB );
			}
			catch (Exception except) {
			}

		}

	}

	// Tells whether the file lies within the given folder
	private static boolean isInsideFolder(File baseFolder, File file) throws IOException {
		// Both paths are canonicalized, which resolves .. segments and symbolic links. The
		// appended separator means a sibling folder such as CallableServicesX does not match the
		// prefix.
		String basePath = baseFolder.getCanonicalPath();

		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}

		return file.getCanonicalPath().startsWith(basePath);
	}

	// Escapes text that is placed inside an HTML response
	private static String escapeHtml(String text) {
		// Replaces the five markup characters with entities, so a<b becomes a&lt;b; a null
		// argument throws.
		StringBuilder escaped = new StringBuilder(text.length());

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			switch (ch) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(ch);
					break;
			}
		}

		return escaped.toString();
	}

	/**
	 * qsHash maps names to String arrays, and only the first value of a repeated parameter is
	 * returned. A missing key or empty array gives null, and qsHash must not be null.
	 */
	private String getQueryParam(String nameVal) {
		String retVal = null;
		String [] paramValArray;

		Object attrValObj = this.params.qsHash.get( nameVal );

		// Test for presence of entry
		if (attrValObj != null) {
			paramValArray = (String [])attrValObj;

			if (paramValArray.length > 0) {
				retVal = paramValArray[ 0 ];
			}

		}

		return retVal;

	}

	public boolean getQSTraceOn() {

		boolean traceIsOn = false;

		// The traceon key turns tracing on by being present, whatever value it carries.
		traceIsOn = this.params.qsHash.containsKey( "traceon" );

		return traceIsOn;

	}

	/**
	 * Creates the ECI helper once per params. With fProviderIsJca it builds the JCA variant;
	 * otherwise it builds the plain or channels/containers variant and configures it with the
	 * gateway URL and SSL settings from params. Exceptions and Errors are logged, and
	 * params.eciJni then stays null.
	 */
	public void allocateEciJni(boolean fProviderIsJca) {
		EciSupport eciJni = null;

		try {
			if (this.params.eciJni == null) {
				if (!fProviderIsJca) {
					if (!this.params.fCTGChannels) {
						eciJni = new EciSupport();
					}
					else {

						// Channels/containers use their own ECI support class
						eciJni = new EciSupportChannelsContainers();
					}

					eciJni.setGatewayUrl(this.params.ctgUrlString);
					eciJni.setSslKeyRingFile(this.params.ctgSslKeyRingFileString);
					eciJni.setSslKeyRingPassword(this.params.ctgSslKeyRingPasswordString);
					eciJni.setSslCipherSuites(this.params.ctgSslCipherSuitesString);

					this.params.eciJni = eciJni;
				}
				else {
					this.params.eciJni = new EciJcaSupport();
				}
			}
		}
		catch (Exception excJcaNotSupported) {

			// Log why the ECI support could not be allocated
			this.logMessage( excJcaNotSupported.toString() );
		}
		catch (Error errJcaNotSupported) {

			// Log why the ECI support could not be allocated
			this.logMessage( errJcaNotSupported.toString() );
		}

	}

	public void allocateCciSupport() {
		// Each allocate method is a no-op once its params slot is filled, so it can be called on
		// every request.
		if (this.params.cciSupport == null) {
			this.params.cciSupport = new CciSupport(this.params.cciBindPrefixString);
		}
	}

	public void allocateMineRioSupport() {
		if (this.params.custDelegateSupport == null) {
			// The helper receives this Glue, giving it access to these callbacks for the current
			// request.
			this.params.custDelegateSupport = new MineRioSupport(this);
		}
	}

	public void allocateDataHubJDBCSupport() {
		if (this.params.dataHubJDBCSupport == null) {
			this.params.dataHubJDBCSupport = new DataHubJDBCSupport();
		}
	}

	public void allocateTcaJDBCSupport() {
		if (this.params.tcaJDBCSupport == null) {
			// The host charset is passed at creation, so params.hostCharset must be set before
			// this runs.
			this.params.tcaJDBCSupport = new TcaJDBCSupport();
			this.params.tcaJDBCSupport.setHostCharset(this.params.hostCharset);

		}
	}

	public void allocateTcExpressJDBCSupport() {
		if (this.params.tcExpressJDBCSupport == null) {
			this.params.tcExpressJDBCSupport = new TcExpressJDBCSupport();
			this.params.tcExpressJDBCSupport
					.setHostCharset(this.params.hostCharset);

		}
	}

	public IvoryServer3270wsLocal create3270wsLocalObj()
	{
		// Registered in refsContainer so the object stays reachable while the native layer holds
		// it; free3270wsLocalObj unregisters it.
		IvoryServer3270wsLocal cLsObj = new IvoryServer3270wsLocal();
		this.addToRefsContainer( cLsObj );
		return cLsObj;
	}

	public void free3270wsLocalObj(final IvoryServer3270wsLocal cLsObj)
	{
		this.removeFromRefsContainer( cLsObj );
	}

	public Object createConnectSocket(String remAddr, int remPort,
			boolean fHasLinger) {
		Object retObj = null;
		// Only a non-null socket is registered; closeDestroySocket closes it and then unregisters
		// it.
		retObj = ClientSocket.createConnectSocket(remAddr, remPort, fHasLinger);

		if (retObj != null) {
			this.addToRefsContainer(retObj);
		}

		return retObj;
	}

	public void closeDestroySocket(final Object socketObj) {
		ClientSocket.closeDestroySocket(socketObj);
		this.removeFromRefsContainer(socketObj);
	}

	public void sendSocket(final Object socketObj, byte [] sendBuff) {
		ClientSocket.sendSocket(socketObj, sendBuff);
	}

	public byte [] receiveSocket(final Object socketObj, byte [] recvBuff,
			boolean isPeek) {
		// The caller's buffer is filled in place, and the same array is returned.
		ClientSocket.receiveSocket(socketObj, recvBuff, isPeek);
		return recvBuff;
	}

	public byte [] receiveSocketTimeout(final Object socketObj, byte [] recvBuff,
			boolean isPeek, int timeoutSeconds) {
		// Seconds are converted to milliseconds, so 5 becomes 5000.
		ClientSocket.receiveSocketTimeout(socketObj, recvBuff, isPeek,
				timeoutSeconds * 1000);
		return recvBuff;
	}

	public int getLastReceiveCount(final Object socketObj) {
		return ClientSocket.getLastReceiveCount(socketObj);
	}

	/**
	 * Charset conversion methods working on the conversion buffers of the
	 * current request parameters.
	 */
	public void checkConvertArrays(int minArrayLength) {
		// Never smaller than 1024 chars; the byte buffer gets three bytes per char, e.g. 1500 gives
		// 4500 bytes.
		if (minArrayLength < 1024) {
			// The minimum is 1024 chars, and the byte buffer is three times the char length, so a
			// request for 1500 gives 1500 chars and 4500 bytes.
			minArrayLength = 1024;
		}

		// The byte buffer holds three times the char buffer length
		if ((this.params.charConvertBuff == null) || (minArrayLength > this.params.charConvertBuff.length)) {
			// The buffers grow but never shrink. Both are replaced together so the 3:1 ratio
			// holds, and their previous contents are discarded.
			this.params.byteConvertBuff = new byte[ minArrayLength * 3 ];
			this.params.charConvertBuff = new char[ minArrayLength ];
		}

	}

	/**
	 * Decodes the first srcLength bytes of byteConvertBuff into charConvertBuff and returns the
	 * char count; the 3 UTF-8 bytes of a euro sign give 1. Charset.decode replaces malformed input
	 * rather than throwing.
	 */
	public int utf8ToUnicode(int srcLength) {
		int tgtLength = 0;

		ByteBuffer srcByteBuff = ByteBuffer.wrap(this.params.byteConvertBuff, 0, srcLength);
		CharBuffer tgtCharBuff = this.params.utf8Charset.decode(srcByteBuff);
		if (tgtCharBuff != null) {
			tgtLength = tgtCharBuff.length();

			if (tgtLength > 0) {
				tgtCharBuff.get(this.params.charConvertBuff, 0, tgtLength);
			}
		}

		return tgtLength;
	}

	/**
	 * Encodes the first srcLength chars back into byteConvertBuff and returns the byte count.
	 * UTF-8 needs at most 3 bytes per char, so a full char buffer always fits the 3x byte buffer.
	 */
	public int unicodeToUTF8(int srcLength) {
		int tgtLength = 0;

		CharBuffer srcCharBuff = CharBuffer.wrap(this.params.charConvertBuff, 0, srcLength);
		ByteBuffer tgtByteBuff = this.params.utf8Charset.encode(srcCharBuff);
		if (tgtByteBuff != null) {
			tgtLength = tgtByteBuff.remaining();

			if (tgtLength > 0) {
				tgtByteBuff.get(this.params.byteConvertBuff, 0, tgtLength);
			}
		}

		return tgtLength;
	}

	/**
	 * Same as utf8ToUnicode, but decodes with params.hostCharset.
	 */
	public int hostFmtToUnicode(int srcLength) {
		int tgtLength = 0;

		ByteBuffer srcByteBuff = ByteBuffer.wrap(this.params.byteConvertBuff, 0, srcLength);
		CharBuffer tgtCharBuff = this.params.hostCharset.decode(srcByteBuff);
		if (tgtCharBuff != null) {
			tgtLength = tgtCharBuff.length();

			if (tgtLength > 0) {
				tgtCharBuff.get(this.params.charConvertBuff, 0, tgtLength);
			}
		}

		return tgtLength;
	}

	/**
	 * Encodes with params.hostCharset into byteConvertBuff; the result fits when that charset uses
	 * at most 3 bytes per char.
	 */
	public int unicodeToHostFmt(int srcLength) {
		int tgtLength = 0;

		CharBuffer srcCharBuff = CharBuffer.wrap(this.params.charConvertBuff, 0, srcLength);
		ByteBuffer tgtByteBuff = this.params.hostCharset.encode(srcCharBuff);
		if (tgtByteBuff != null) {
			tgtLength = tgtByteBuff.remaining();

			if (tgtLength > 0) {
				tgtByteBuff.get(this.params.byteConvertBuff, 0, tgtLength);
			}
		}

		return tgtLength;
	}

	/***************************************************
	 * End charset conversion methods ==================
	 ***************************************************/

	public static byte [] convertToIBMFloat(float fpValue) {
		// The native converter fills the 4 bytes.
		byte [] ibmFloatByteArray = new byte[4];
		IvoryServerConvertToIBMFloat(fpValue, ibmFloatByteArray);
		return ibmFloatByteArray;
	}

	public static byte [] convertToIBMDouble(double dpValue) {
		// The native converter fills the 8 bytes.
		byte [] ibmDoubleByteArray = new byte[8];
		IvoryServerConvertToIBMDouble(dpValue, ibmDoubleByteArray);
		return ibmDoubleByteArray;
	}

	/**
	 * Loads the converter class by name on the first call and keeps it for this instance. Each
	 * call resets it, converts srcStr and returns its byte array; getStringToHFPErrorMessage reads
	 * the error text from the same instance.
	 */
	public byte [] convertStringToHFP(String srcStr, boolean encloseInPercentSignsFlag) {

		// The converter is loaded by name once and then reused
		if (this.string2HFP == null) {

			try {
				this.string2HFP = (IString2HFP)Class
						.forName("fenvaza.ivory.server.hfp.String2HFP")
						.getConstructors()[0].newInstance((Object [])null);
			}
			catch (Exception excCon) {
				;
			}

		}

		this.string2HFP.reset();
		this.string2HFP.genHFP(srcStr, encloseInPercentSignsFlag);
		return this.string2HFP.getHFPByteArray();

	}

	public String getStringToHFPErrorMessage() {
		String errorMsg = null;

		if (this.string2HFP != null) {
			errorMsg = this.string2HFP.getErrorMessage();
		}

		return errorMsg;

	}

	public void addToRefsContainer(Object entry) {

		// Created lazily. Duplicate entries are kept, and each removeFromRefsContainer call
		// removes one occurrence.
		if (this.refsContainer == null) {
			this.refsContainer = new Vector();
		}

		this.refsContainer.add(entry);

	}

	public void removeFromRefsContainer(Object entry) {

		if (this.refsContainer != null) {
			this.refsContainer.remove(entry);
		}

	}

	public void setAllocFreeEntry(long itemHashCode, Object userController) {
		// The key is boxed as a Long, and a later put with the same key replaces the earlier
		// object.
		Long itemHashCodeLong = new Long(itemHashCode);

		if (this.allocFreeEntries == null) {
			this.allocFreeEntries = new HashMap();
		}

		this.allocFreeEntries.put(itemHashCodeLong, userController);

	}

	public Object getAllocFreeEntry(long itemHashCode) {
		Object status = null;
		Long itemHashCodeLong = null;

		// Returns null both when nothing is stored under the key and when no entry was ever set.
		if (this.allocFreeEntries != null) {
			itemHashCodeLong = new Long(itemHashCode);
			status = this.allocFreeEntries.get(itemHashCodeLong);
		}

		return status;

	}

	public void removeAllocFreeEntry(long itemHashCode) {
		Long itemHashCodeLong = null;

		if (this.allocFreeEntries != null) {
			itemHashCodeLong = new Long(itemHashCode);
			this.allocFreeEntries.remove(itemHashCodeLong);
		}

	}

	public Charset getHostCharset() {
		return this.params.hostCharset;
	}

	public void setServiceOperation(String serviceName, String operationName) {
		// Both names are trimmed before storing; a null argument throws.
		this.params.serviceNameString = serviceName.trim();
		this.params.operationNameString = operationName.trim();

	}

	/**
	 * Creates one lock per name on demand, checking twice under the map's monitor so two threads
	 * asking for a new name get the same lock. Locks are never removed from the map. The lock is
	 * reentrant, and each successful call needs a matching unlockResourceExclusive from the same
	 * thread.
	 */
	public boolean lockResourceExclusive(String resourcePathName, int waitTimeoutMillis) {
		boolean attemptSuccess = false;
		ReentrantLock resLock = null;

		resLock = (ReentrantLock)resourceLocks.get(resourcePathName);
		if (resLock == null) {
			synchronized(resourceLocks) {
				resLock = (ReentrantLock)resourceLocks.get(resourcePathName);
				if (resLock == null) {
					resLock = new ReentrantLock();
					resourceLocks.put(resourcePathName, resLock);
				}
			}

		}

		// 0 tries once, -1 waits indefinitely, other values wait up to the
		// given milliseconds
		if (waitTimeoutMillis == 0) {
			attemptSuccess = resLock.tryLock();
		}
		else if (waitTimeoutMillis == -1) {
			resLock.lock();
			attemptSuccess = true;
		}
		else {
			try {
				// For example, 500 waits up to half a second; an interrupt during the wait counts
				// as failure.
				attemptSuccess = resLock.tryLock(waitTimeoutMillis,
						TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException excLockTimeout) {
				attemptSuccess = false;
			}
		}

		return attemptSuccess;

	}

	/**
	 * Must run on the thread that holds the lock; otherwise ReentrantLock.unlock throws
	 * IllegalMonitorStateException.
	 */
	public void unlockResourceExclusive(String resourcePathName) {
		((ReentrantLock)resourceLocks.get(resourcePathName)).unlock();
	}

	public String getHeader(String headerName) {
		String headerValue = null;

		// Returns null when no header accessor is installed; otherwise it delegates with the
		// request stash stored in params.
		if (this.params.getHeaderImpl != null) {
			headerValue = this.params.getHeaderImpl.getHeaderValue(this.params.getHeaderRequestStash, headerName);
		}

		return headerValue;

	}

	public void addNativeExceptionStackEntry(String entryText) {

		// Entries accumulate for the life of this object, and nothing here clears them.
		if (this.nativeExceptionStack == null) {
			this.nativeExceptionStack = new ArrayList();
		}

		this.nativeExceptionStack.add(entryText);

	}

	public void addNativeLoadedModuleEntry(String entryText) {

		if (this.nativeLoadedModules == null) {
			this.nativeLoadedModules = new ArrayList();
		}

		this.nativeLoadedModules.add(entryText);

	}

	public void generateWindowsNativeExceptionMsg() {

		// Joins the collected exception and module lines into params.nativeExceptionMsg. Either
		// list is still null if none of its entries were added.
		this.params.nativeExceptionMsg = ServerUtil.joinLines(this.nativeExceptionStack, this.nativeLoadedModules);

	}

}
