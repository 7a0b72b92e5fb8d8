package talletix.SSL;

import talletix.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to set up a tunneled sequre connection through a non-secure proxy
 * server. That is, it is instantiated identically to an SSLSocket, only one should
 * specify the proxy server and port before the actual SSL communication takes place.
 */
public class SSLTunneledSocket extends SSLSocket
{
  /**
   * The minor protocol version number.
   */
    private int httpProxyVersionMinor = 1;
    
  /**
   * host
   * 
   *  HOST-name / IP address for the remote host/URL.  Cached
   *        here because the underlying socket is connected to the proxy.
   */
    private String host;
   /**
    * post  Port number for remote host/URL.  Cached here
    *       because the same thing applies as in the preceding entry.
    */
    private int port;
    
   /**
    * proxyHost  Host that the CONNECT headers get sent to.
    */
    private String proxyHost;
    
   /**
    * proxyPort  Port number for proxy host
    */
    private int proxyPort;
    
   /**
    * headerLines  Arbitrary custom headers sent to the proxy in CONNECT.
    */
    private String headerLines;
    
   /**
    * connected  Records whether connection to proxy succeeded.
    */
    private boolean connected = false;
    
   /**
    * The status line returned by the server.
    */
    private String respStatusLine;
    
   /**
    * responseVersion  HTTP response version used by the server.
    */
    private String responseVersion;
    
   /**
    * responseCode   Response code returned by the server and its 
    *         associated status-message.
    */
    private int responseCode = -1;
    
    private String responseMsg;
    
   /**
    * headersTable  Table that holds any custom headers that 
    *         came back from the server.
    */
    private Properties headersTable;
    
   /**
    * headerFieldKeys  The keys to the above table in a Vector
    *         for O(1) access later.
    */
    private Vector headerFieldKeys;

  /**
   * Default constructor.
   * @param host   The hostname/url of the remote host of which an SSL connection should be formed.
   * @param port   The port number of the remote host.
   * @param proxy  The name/adress of HTTP proxy.
   * @param proxyPort The port number of the HTTP proxy.
   * @exception UnknownHostException  Couldn't resolve host and/or proxy hostname
   * @exception IOException           Couln't connect to host/proxy host/port
   */

  public SSLTunneledSocket (String host,int port,String proxy,int proxyPort) throws UnknownHostException, IOException
  { this (host,port,proxy,proxyPort,"",new SSLParams());
  }

    /**
     *
     * @param host   The hostname/url of the host of which an SSL connection should be formed.
     * @param port   The port number of the remote host.
     * @param proxy  The name/adress of HTTP proxy.
     * @param proxyPort The port number of the HTTP proxy.
   * @param x SSL parameter object.
   * @exception UnknownHostException  Couldn't resolve host and/or proxy hostname
   * @exception IOException           Couln't connect to host/proxy host/port
     */
    public SSLTunneledSocket (String host,int port,String proxy,int proxyPort,SSLParams x) throws UnknownHostException, IOException
    { this (host,port,proxy,proxyPort,"",x);
    }

    /**
     * Call constructor without performing the handshake. Note that if <code>false</code>
     * is given, it is necessary to initiate the connection manually (e.g. by calling
     * <code>performClientHandshake()</code> on the created object).
     * @param host   The hostname/url of the host of which an SSL connection should be formed.
     * @param port   The port number of the remote host.
     * @param proxy  The name/adress of HTTP proxy.
     * @param proxyPort The port number of the HTTP proxy.
   * @param x SSL parameter object.
   * @param shakeHands Should the handshake (establishing SSL connection) be performed now.
   * @exception UnknownHostException  Couldn't resolve host and/or proxy hostname
   * @exception IOException           Couln't connect to host/proxy host/port
     */
    public SSLTunneledSocket (String host,int port,String proxy,int proxyPort,SSLParams x, boolean shakeHands) throws UnknownHostException, IOException
    { this (host,port,proxy,proxyPort,"",x,shakeHands);
    }

    /**
     * Call alternative constructor that allows additional headers to be specified.
     * These headers are send to the HTTP proxy server at connection time and offer
     * the possibility force the proxy to perform authentication.
     * @param host   The hostname/url of the host of which an SSL connection should be formed.
     * @param port   The port number of the remote host.
     * @param proxy  The name/adress of HTTP proxy.
     * @param proxyPort The port number of the HTTP proxy.
   * @param headers The headers to be sent to the HTTP proxy server.
   * @exception UnknownHostException  Couldn't resolve host and/or proxy hostname
   * @exception IOException           Couln't connect to host/proxy host/port
     */
    public SSLTunneledSocket(String host,int port,String proxy,int proxyPort, String headers) throws UnknownHostException, IOException
    { this (host,port,proxy,proxyPort,headers,new SSLParams());
    }

  /**
   * Instantiates a new SSL tunneled socket object. This object can be 
   *       viewed as a normal SSL Socket object once it has been connected to 
   *       connected to the target system.
   * 
   * @param host   host
   * @param port   post
   * @param proxy  proxyHost
   * @param proxyPort   proxyPort
   * @param headers    headerLines
   * @param x         sslparams
   * 
   * @exception UnknownHostException  Couldn't resolve host and/or proxy hostname
   * @exception IOException           Couln't connect to host/proxy host/port
   */
    public SSLTunneledSocket (String host,
                              int port,
                              String proxy,
                              int proxyPort,
                              String headers,
                              SSLParams x ) throws UnknownHostException, IOException  {
    // Defaults to doing the tunnel setup and handshake at once.
    this(host, port, proxy, proxyPort,headers,x,true);
    }

  /**
   * SSLTunneledSocket() --  Alternative constructor that allows the
   *    specification of additional HTTP headers to be sent to the
   *    proxy when the connection request is made.  For constructor
   *    parameters, see the other constructor for this method.
   * 
   * @param host   host
   * @param port   post
   * @param proxy  proxyHost
   * @param proxyPort   proxyPort
   * @param headers    headerLines
   * @param x         sslparams
   * @param doHandshake   should a SSL handshake be performed immediately
   * 
   * @exception UnknownHostException  Couldn't resolve host and/or proxy hostname
   * @exception IOException           Couln't connect to host/proxy host/port
   */
    public SSLTunneledSocket (String host,
                              int port,
                              String proxy,
                              int proxyPort,
                              String headers,
                              SSLParams x,
                              boolean doHandshake)
            throws UnknownHostException, IOException 
            {

        // The underlying socket is opened to the proxy, not the target. The target host and port
        // are kept in fields below, because the CONNECT line has to name them.
        super (proxy,
               proxyPort,
               x,
               false);

        // These must be set before connectToProxy runs, since the request line is built from them.
        this.host = host;
        this.port = port;
        this.proxyHost = proxy;
        this.proxyPort = proxyPort;
        headerLines = headers;
        // Order matters: the CONNECT exchange must succeed before the handshake, so the handshake
        // travels through the tunnel to the target rather than to the proxy itself. If doHandshake
        // is false, the caller must do both steps in this order.
        if (doHandshake) {
            connectToProxy(headerLines);
            performClientHandshake();
        }
    }

  /**
   * connectToProxy() -- Forms a socket connection to the proxy, using the 
   *    default headers (specified in the constructor).
   * @exception IOExecption  An I/O error occurred while opening the connection.
   * @exception ProtocolExecption  Some tunneling error occurred.
   */
  public void connectToProxy()
     throws IOException,
            ProtocolException 
  {
    // Uses the header text given to the constructor, which is "" for the constructors without a
    // headers argument.
    connectToProxy (headerLines);
  }

 /**
  * connectToProxy()
  * @param headers The headers send to the proxy.
  * @exception IOExecption  An I/O error occurred while opening the connection.
  * @exception ProtocolExecption  Some tunneling error occurred.
  */

public void connectToProxy (String headers)
    throws IOException, ProtocolException {

          // Once connected, repeated calls send nothing and read nothing.
          if (!connected) {

              // Plain text goes over the raw stream, since no SSL exists yet. Autoflush is on so
              // the request is not held in the buffer.
              PrintStream out =
                    new PrintStream(getRawOutputStream(),
                                        true);

              // write data to the proxy
              String requestString =
                    "CONNECT " + host + ":" + port
                    + " HTTP/1." + httpProxyVersionMinor
                    + "\r\n"
                    + headers
                    + "\r\n";

              // The request always ends with a blank line. With empty headers, the final CRLF is
              // that blank line. Non-empty headers must end each line with CRLF, or the request is
              // not terminated.
              out.print (requestString);
              out.flush ();

              // get response from proxy
              InputStream is = getRawInputStream();
              // This throws IOException for a malformed status line. It sets responseCode and
              // responseMsg used below.
              readProxyResponse(is);

              // Only 2xx opens the tunnel. A status line of "HTTP/1.1 407 Proxy Authentication
              // Required" throws "Proxy error '407 Proxy Authentication Required'", and connected
              // stays false.
              if ((responseCode < 200) || (responseCode > 299)) {
                throw new ProtocolException ("Proxy error '"
                                             + responseCode + " "
                                             + responseMsg + "'");
              }
          }
          // Reached only when the response was 2xx or the socket was already connected.
          connected = true;
    }

 /**
  * getHttpProxyVersionMinor()  Get the minor version number of the 
  *    HTTP protocol used to connect to the proxy.
  * 
  * @return HTTP/1.x minor version number.
  */
public int getHttpProxyVersionMinor() {

              return httpProxyVersionMinor;
    }

 /**
  * The remote address of the server.
  * @return  The adress of the server.
  */

  public InetAddress getInetAddress() {

              try {
                  // Resolves the target host, not the proxy the socket is attached to. A name
                  // lookup is done on every call, and null is returned if it fails.
                  return InetAddress.getByName(host);
              } catch (UnknownHostException unknownHost) {
                  return null;
              }
    }

  /**
   * The target-server's port.
   * @return The port number of the tunneled socket.
   */
public int getPort() {

              // The target port, not the proxy port of the underlying socket.
              return port;
    }


 /**
  *  getProxyHeaderField()
  * n   index of header field; 0 = response line
  * @return  response line or header field
  */

  public String getProxyHeaderField(int n) {

              // Null until a proxy response has been read.
              if (respStatusLine == null)
                return null;

              if (n == 0)
                return respStatusLine;

              // headerFieldKeys ends with a null entry, so its size is header count + 1. With 2
              // headers the size is 3, and n = 1 or 2 maps to keys 0 and 1.
              if ((headersTable != null)
                  && (n > 0) && (n < headerFieldKeys.size()))
                return
                    headersTable.getProperty((String)headerFieldKeys.
                                             elementAt (n - 1));
              else
                return null;
    }


 /**
  * getProxyHeaderField()
  * @param name of header field; case-insensitive
  * @return header field
  */

 public String getProxyHeaderField (String name) {

              // The name is put through HttpUtils.toTitleCase first, so lookup matches only keys
              // stored in that same form.
              return (headersTable != null)
                  ? headersTable.getProperty (HttpUtils.toTitleCase
                                                            (name))
                  : null;
 }

  /** 
   * getProxyHeaderFieldKey()
   * n index of header field; 0 = response line 
   * @return key or null if n out of range
   */
 public String getProxyHeaderFieldKey (int n) {

              // Index n reads key n - 1. Allowing n equal to the size reaches the trailing null
              // entry: with 2 headers, n = 3 returns null.
              if ((headerFieldKeys != null)
                  && (n > 0) && (n <= headerFieldKeys.size())) 
                return (String)headerFieldKeys.elementAt (n - 1);
              else
                return null;
    }

  /**
   * getProxyResponseCode()  Returns the response code returned by the proxy.
   * @return response code
   */

public int getProxyResponseCode()
    {
        // Stays -1 until a status line with a numeric code has been parsed.
        return responseCode;
    }

 /**
  * getProxyResponseMessage() -- Returns the response message returned
  *    by the proxy.
  * 
  * @return response message
  */
    public String getProxyResponseMessage() {

              // Null if the status line had no text after the code.
              return responseMsg;
    }

 /**
  * getProxyResponseVersion()
  * @return response version
  */
    public String getProxyResponseVersion () {

              return responseVersion;
    }

 /**
  * getServerName()  Get the host as entered by caller (which is only
  *    the IP addr in some cases).
  * 
  * @return tunneled host
  */
    public String getServerName() {

              return host;
    }


  /**
   * readProxyResponse()  Reads the status line and headers of the
   *    HTTP response from the proxy.
   * 
   * @param istream  Input stream reading from the proxy.
   * @exception IOException  Error parsing the proxy response.
   */

  private void readProxyResponse (InputStream istream)
      throws IOException {
    
              // New tables on every read, so no headers from an earlier response remain.
              headersTable = new Properties();
              headerFieldKeys = new Vector();
    
            // first line is response
    
              respStatusLine = HttpUtils.readCanonicalLine(istream);
    
              // Tokens are split on whitespace.
              StringTokenizer st = new StringTokenizer (respStatusLine);
              if (st.hasMoreTokens())
                responseVersion = st.nextToken();
              else
                throw new IOException ("Invalid response from proxy" +
                                       " '" + respStatusLine + "'");
    
              // Only HTTP/1.x replies are accepted; a first token like "HTTP/2" is rejected.
              if (!responseVersion.startsWith("HTTP/1."))
                throw new IOException ("Invalid response from proxy" +
                                       " '" + respStatusLine + "'");
    
              // get response code
    
              if (st.hasMoreTokens()) {
                String code = st.nextToken();
                if (st.hasMoreTokens()) {
                  // The message tokens are rejoined with single spaces, so runs of spaces
                  // collapse. With no tokens left, responseMsg is not assigned.
                  responseMsg = st.nextToken();
                  while (st.hasMoreTokens())
                    responseMsg = responseMsg + " " + st.nextToken();
                }
    
                try {
                  // A non-numeric code such as "OK" ends in IOException, not
                  // NumberFormatException.
                  responseCode = Integer.parseInt(code);
                }
    
                catch (NumberFormatException nfe) {
                  throw new IOException("Invalid response from proxy " +
                                        "'" + respStatusLine + "'");
                }
              }
              else
                throw new IOException("Invalid response from proxy" +
                                      " '" + respStatusLine + "'");
    
              // other lines are headers; read until blank line
              HttpUtils.parseHeaderStream (istream, headersTable, headerFieldKeys);
    
              // append a null entry after the last key
              headerFieldKeys.addElement (null);
    }

 /**
  * setHttpProxyVersionMinor() -- Set the minor version number of the
  *   HTTP protocol used to connect to the proxy.  A value of either 0 or 1 
  *   must be set (all other values are invalid, and it is illogical to 
  *   set this after the actual HTTP connections have already been made).
  * @param newMinor Desired HTTP/1.x minor version number.
  * @exception IllegalArgumentException  if a version minor version other
  *     than 0 or 1 is specified
  */

 public void setHttpProxyVersionMinor (int newMinor) {

              // The version is written into the CONNECT line, so it cannot change after
              // connecting.
              if (connected)
                throw new IllegalStateException ("Already connected");

              // Only 0 and 1 are accepted, giving "HTTP/1.0" or "HTTP/1.1".
              if ((newMinor != 0) && (newMinor != 1))
                throw new IllegalArgumentException ("Unsupported HTTP" +
                                                    " 1.x minor" +
                                                    " version, must" +
                                                    " be 0 or 1");

              httpProxyVersionMinor = newMinor;
    }

}
