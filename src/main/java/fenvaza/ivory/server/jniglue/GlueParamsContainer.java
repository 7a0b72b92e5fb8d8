package fenvaza.ivory.server.jniglue;

import fenvaza.ivory.server.cci.CciSupport;
import fenvaza.ivory.server.minerio.MineRioSupport;
import fenvaza.ivory.server.datahubjdbc.DataHubJDBCSupport;
import fenvaza.ivory.server.eci.IEciJni;
import fenvaza.ivory.server.logger.ILogger;
import fenvaza.ivory.server.tcajdbc.TcExpressJDBCSupport;
import fenvaza.ivory.server.tcajdbc.TcaJDBCSupport;
import fenvaza.ivory.server.writer.IResponseWriter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * <p>
 * This class contains references to information that downstream code has
 * obtained from the Ivory JNI environment, or that it produced.
 */
public class GlueParamsContainer {
    
    /**
     * <p>
     * Obtains header values.
     */
    public interface IGetHeader {
        /**
         * <p>
         * Returns the requested header.
         * 
         * @param _requestStash a stash value provided by the caller,
         * @param _name the header name.
         */
        public String getHeaderValue(Object _requestStash, String _name);
    }
	
    /** the request URI */
    public String uriString = null;
    
    /** the request query string */
    public String qsString = null;
    
    /** the request Content-Type header */
    public String ctString = null;
    
    /** the request Accept header */
    public String raString = null;
    
    /** the request SOAPAction header */
    public String saString = null;
    
    /** the request header authorization field */
    public String authString = null;
    
    /** the Ivory server deploy directory, as configured */
    public String deployDirString = null;
    
    /** the Java EE servlet container name */
    public String containerString = null;
    
    /** the CTG server URL */
    public String ctgUrlString = null;
    
    /** the CTG SSL key ring file name */
    public String ctgSslKeyRingFileString = null;
    
    /** the CTG SSL key ring file password */
    public String ctgSslKeyRingPasswordString = null;
    
    /** the CTG SSL cipher suites */
    public String ctgSslCipherSuitesString = null;
    
    /** the zOS Connect server IVW servlet URL */
    public String webAppIVWString = null;
    
    /**
     * <p>
     * the request method used by Glue code to distinguish REST verbs which
     * use the std HTTP methods, for PUT and DELETE verbs.
     */
    public String httpverb = null;

    /** the configured default CCI-path name prefix */
    public String cciBindPrefixString = null;
    
    /** TCA JDBC property configuration directory */
    public String tcaConfigDirString = null;
    
    /** TCE JDBC property configuration directory */
    public String tceConfigDirString = null;

    
    
    /**
     * the <SOAP:Body> tag enclosed service name, with namespace stripped off
     * the URI.
     */
    public String serviceNameString = null;
    
    /**
     * the <SOAP:Body><<srvNAme>> tag enclosed operation name,
     * with namespace stripped off the URI.
     */
    public String operationNameString = null;
	
    /** the request data buffer */
    public ByteBuffer dataBuffer = null;
    
    /** the length of the request data in the buffer referenced above */ 
	public int dataLen = 0;
    
    /**
     * <p>
     * the response writer, an implementation of IResponseWriter bound with
     * instances of IGlueServer in Glue code.
     */
    public IResponseWriter writer = null;
    
    /** a stash value specified by the response writer implementation. */
    public Object writerStash = null;
    
    /** the logger instance. */ 
    public ILogger logger = null;
    
    /**
     * the emulator the methods of which implement the JNI native methods
     * for the J2EE environment.
     */
    public IEciJni eciJni = null;
    
    /** the getHeaderImpl instance used to read header elements */
    public GlueParamsContainer.IGetHeader getHeaderImpl = null;
    
    /**
     * <p>
     * a stash value provided by the servlet request processing, which is 
     * opaque from Glue code.
     */
    public Object getHeaderRequestStash;
    
    /** an instance of the CCI services support component */
    public CciSupport cciSupport = null;
    
    /**
     * an instance of the custom-delegate programs support component, 
     * which supports J2EE-resident processing of Ivory APIs.
     */
    public MineRioSupport custDelegateSupport = null;
    
    /** an instance of the DataHub JDBC support component */
    public DataHubJDBCSupport dataHubJDBCSupport = null;
    
    /** an instance of the TC-Architect (TCA) JDBC support component */
    public TcaJDBCSupport tcaJDBCSupport = null;
    
    /** an instance of the TCExpress JDBC support component */
    public TcExpressJDBCSupport tcExpressJDBCSupport = null;
    
    /**
     * the Charset instance set according to the host-specific code page
     * determined for the environment.
     */
    public Charset hostCharset = null;
    
    /** the shared UTF8 Charset instance. */
	public Charset utf8Charset = null;
    
    /**
     * a shared-use byte array large enough to hold strings of sizes normally
     * found in field values.
     */
    public byte[] byteConvertBuff = null;
    
    /**
     * a shared-use char array large enough to hold strings of sizes normally
     * found in field values.
     */
    public char[] charConvertBuff = null;
    
    /**
     * the query string, parsed into name-value pairs.
     */
    public Hashtable qsHash = null;
    
    /** 
     * when a native J2EE-side exception occurs in the J2EE runtime environment,
     * the exception message is saved here for the caller, where it is used 
     * for building a relevant response message. 
     */
    public String nativeExceptionMsg = null;
    
    /** the default code page for the host environment. */
    public int hostCodepage = 37;  
    
    /** trace request override code. */
    public int traceOverride = 0;
    
    /** the trace request 'C data present/not present' code. */
    public int traceCDataLen = 0;
    
    /**
     * the maximum trace output file size.
     */
    public int traceMaxSize = 0;
    
    /**
     * the HTTP response status code, which is returned to the caller via
     * a Servlet API setter for use within an HTTP response object.
     */
    public int statusCode = 200;
    
    /** Indicates whether request is from Ivory web service client. */
    public boolean isWSReq = true;
	
    /** Indicates whether the cics classes are reachable. */
    public boolean fCTGClasses = false;
    
    /** Indicates whether the cics channel classes are reachable. */
    public boolean fCTGChannels = false;
    
    /** Indicates whether the UniKix classes are reachable. */
    public boolean fUniKixClasses = false;
    
    /** Indicates whether the TCA JDBC classes are reachable. */
    public boolean fTcaClasses = false;
    
    /** Indicates whether the TCE JDBC classes are reachable. */
    public boolean fTceClasses = false;
    
    /**
     * Indicates whether all host-bound requests should be directed to the
     * IVS adapter.
     */
    public boolean fForceIVS = false;
    
	/** 
	 * Constructor. 
	 */
	public GlueParamsContainer() {
		// Every field is public and starts from its declared default, so whoever fills this
		// container sets whatever it needs after construction; nothing is validated or copied
		// here.
		;						// no-op
	}

}
