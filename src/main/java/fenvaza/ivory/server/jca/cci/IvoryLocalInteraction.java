package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.PathResolver;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.config.StatusReport;
import fenvaza.ivory.server.jniglue.Glue;
import fenvaza.ivory.server.jniglue.GlueParamsContainer;
import fenvaza.ivory.server.logger.ILogger;
import fenvaza.ivory.server.writer.IResponseWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * <p>Title: IvoryLocalInteraction</p>
 * <p>Description: Implements the native Ivory interface that the resource adapter uses to 
 *                 process application requests, or deliver server status information.  
 *                 This adapter code uses a Java JNI shared library interface 
 *                 to call native Ivory server plugin methods.  The adapter also implements the 
 *                 ILogger and IResponseWriter interfaces, since the plugin code requires 
 *                 methods for log writing and response writing.</p>
 */
public class IvoryLocalInteraction implements Interaction, ILogger, IResponseWriter {

    /**
     * Same constant value as the record classes.
     */
    static private final long serialVersion = 440;

    /**
     * The connection supplies the spec, environment, settings and log writer once, at construction
     * time.
     */
    private IvoryConnection connection = null;

    private IvoryLocalConnectionSpec localSpec = null;
    private IvoryInteractionSpec interactionSpec = null;
    private PathResolver environment = null;
    private ServerSettings serverParams = null;
    /**
     * Transient; readState restores it to stdout when it comes back null.
     */
    private transient PrintWriter logWriter = null;

    /**
     * Path resolution happens once per interaction object, on the first execute call that gets
     * past the earlier checks.
     */
    private boolean initialized = false;


    /**
     * This constructor sets up the local Ivory server environment information and server 
     * configuration settings taken from the given connection.
     * 
     * @param ivoryConnection
     *        An instance of the IvoryConnection class, which is used by this supporting class to set 
     *        up its environment and server configuration settings.
     */
    public IvoryLocalInteraction(IvoryConnection ivoryConnection)
    {
        // The cast assumes the connection holds a local spec; any other spec type throws
        // ClassCastException.
        connection = ivoryConnection;
        localSpec = (IvoryLocalConnectionSpec) connection.getIvoryConnectionSpec();
        environment = connection.getIvoryServerEnvironment();
        serverParams = connection.getIvoryServerParams();
        logWriter = connection.getLogWriter();
        // When the connection has no log writer, plugin log lines go to stdout.
        if (logWriter == null) logWriter = new PrintWriter(System.out);
    }


    /**
     * This method currently does nothing.
     */
    public void clearWarnings() throws ResourceException {}


    /**
     * This method currently does nothing.
     */
    public void close() throws ResourceException {}


    /**
     * This method executes a query and stores the query results in an output record.  For a 
     * local query, the adapter will invoke a native Ivory server plugin method to accomplish 
     * this task.
     * 
     * @param spec
     *        Contains properties specific to an interaction with the EIS server instance;  
     *        Multiple queries may be executed during the same connection with the EIS server, 
     *        and thus each query may have different properties that supercede the default 
     *        properties captured by the ConnectionSpec instance.
     * @param input
     *        A record that contains the input information on which the query is executed.
     * @param output
     *        A record that contains the query results.
     */
    public boolean execute(InteractionSpec spec, Record input, Record output)
            throws ResourceException {

        // This is kept in a field because populateRequestParams reads it afterwards.
        interactionSpec = (IvoryInteractionSpec) spec;
        // The end point must be read before the enabled check, so the status service still answers
        // when local running is disabled.
        String endPoint = interactionSpec.getEndpoint();

        // A null end point fails here, before endsWith could be reached.
        if (endPoint == null) {
            throw new ResourceException(ServerUtil.getMessages().getEndpointMissingMsg());
        } else if (endPoint.endsWith(ServerUtil.getMessages().getIvpServiceName())) {
            // An end point naming the IVP service returns server status information.
            fillInteractionRecord(output);
            // The status request writes the output record and never calls the plugin.
            return true;
        }

        // This check runs only for real requests, not for the status service.
        if (!serverParams.isRunLocal()) {
            throw new ResourceException(
                    ServerUtil.getMessages().getRunLocalDisabledMsg());
        }

        // The initialized flag is set only after a successful resolve, so a failed resolve is
        // retried on the next call.
        if (!initialized) {
            String errorMessage = environment.resolveLocalPath();
            if (errorMessage != null)
                throw new ResourceException(errorMessage);
            initialized = true;
        }

        // Construct a request parameter container that can be passed to the glue
        // class.
        GlueParamsContainer params = new GlueParamsContainer();
        // This can throw before any buffer is allocated, for example when a REST request has no
        // function name.
        populateRequestParams(endPoint, params);
        // Falls back to "jca" when the spec gives no request ID.
        params.raString = interactionSpec.getRequestID();
        if (params.raString == null) {
            params.raString = "jca";
        }

        // Construct a basic authentication string for the current user, if there is
        // a connection spec.
        if (localSpec != null) {
            // With a spec present, the header is built from whatever user ID and password it
            // holds.
            params.authString = ServerUtil.basicAuthHeader(localSpec.getUserid(),
                    localSpec.getPassword());
        } else
            params.authString = null;

        // The container string is the adapter name; there is no security association.
        params.containerString = ServerUtil.getMessages().getResourceAdapterName();
        // No security association is passed to the plugin.
        params.saString = null;

        // Server configuration settings get copied into the request parameter
        // container
        // as part of constructing the container.
        params.deployDirString = serverParams.getDeployDirWithoutSlash();
        params.ctgUrlString = serverParams.getCtgUrlOrDefault();
        params.webAppIVWString = serverParams.getWebAppIvw();
        params.cciBindPrefixString = serverParams.getCciBindPrefixWithSlash();
        params.tcaConfigDirString = serverParams.getDataAccessConfigDirNormalized();
        params.tceConfigDirString = serverParams.getTcExpressConfigDirNormalized();
        params.hostCodepage = serverParams.getHostCodepage();
        // Both charsets come from the resolved environment, so they depend on the resolveLocalPath
        // call above.
        params.hostCharset = environment.getPrimaryCharset();
        params.utf8Charset = environment.getFallbackCharset();
        params.traceOverride = serverParams.getTraceOverrideChecked();
        params.traceCDataLen = serverParams.getTraceMaxCDataLen();
        params.traceMaxSize = serverParams.getTraceMaxSize();

        // Pull back the environment check settings
        params.fCTGClasses = environment.isLocalFound();
        params.fCTGChannels = environment.isRemoteFound();
        params.fUniKixClasses = environment.isDefaultsFound();
        params.fTcaClasses = environment.isWritable();
        params.fTceClasses = environment.isCached();
        params.fForceIVS = serverParams.isForceIvs();

        // set logger
        params.logger = this;

        // handle input
        byte[] bb = IvoryRecordTransformer.getBytesFromRecord(input);
        if (bb != null && bb.length > 0) {
            params.dataLen = bb.length;
            // A direct buffer for the native call, filled and then rewound so the plugin reads
            // from position 0. For example, 10 input bytes give dataLen 10 with the position at 0.
            params.dataBuffer = ByteBuffer.allocateDirect(params.dataLen);
            params.dataBuffer.put(bb);
            params.dataBuffer.position(0);
        } else {
            // Empty or absent input is passed as a null buffer with length 0.
            params.dataBuffer = null;
            params.dataLen = 0;
        }

        // set writer
        params.writer = this;
        // The plugin passes this stash back to writeResponse, which appends each chunk to baos.
        WriterContainer stash = new WriterContainer();
        stash.baos = new ByteArrayOutputStream();
        stash.writeChannel = Channels.newChannel(stash.baos);
        // This is passed as an opaque Object and cast back in writeResponse.
        params.writerStash = stash;

        // Invoke the plugin for native processing of this request.
        new Glue().processRequest(params);

        // Store the response data in the interaction record.
        if (stash.baos.size() > 0)
            IvoryRecordTransformer.constructRecordFromBytes(output,
                    stash.baos.toByteArray());

        // Always true; failures surface only as exceptions.
        return true;
    }


    /**
     * This method processes a request and returns the output as a record.
     * 
     * @param spec
     *        Contains properties specific to an interaction with the EIS server instance;  
     *        Multiple queries may be executed during the same connection with the EIS server, 
     *        and thus each query may have different properties that supercede the default 
     *        properties captured by the ConnectionSpec instance.
     * @param input
     *        A record that contains the input information that should be delivered to the 
     *        EIS server.
     * @return
     *        A record that contains the operation result.
     * @throws ResourceException
     *        This method is not supported by this adapter, and always throws a 
     *        ResourceException.
     */
    public Record execute(InteractionSpec ispec, Record input)
            throws ResourceException {

        // not supported
        throw new ResourceException(
                ServerUtil.getMessages().getExecuteUnsupportedMsg());
    }


    /**
     * This method returns the connection instance associated with this Interaction 
     * object.
     * 
     * @return
     *        Returns the connection instance associated with this Interaction object.
     */
    public Connection getConnection() { return connection; }


    /**
     * This method currently does nothing.
     */
    public ResourceWarning getWarnings() throws ResourceException { return null; }


    /**
     * This method writes response data to the output stream associated with an IResponseWriter object.  
     * The method requires an object that will house the output stream, and the response data to 
     * be written into the output stream.
     * 
     * @param writerStash
     *        An object that includes the output stream to which response data will be written.
     * @param bytes
     *        A ByteBuffer of data which will be written to the writerStash output stream.
     */
    public void writeResponse(Object writerStash, ByteBuffer bytes) 
    {
        try
        {
            // The starting position is recorded so the count includes only the bytes this write
            // consumed. For example, position 0 before and 120 after adds 120.
            int pos = bytes.position();
            // writerStash should be passed back as an object, so
            // that it can be cast back to the 
            // container object used by this adapter.
            WriterContainer stash = (WriterContainer) writerStash;
            // Write errors, and a stash of the wrong type, are swallowed, so the plugin receives
            // no failure signal.
            stash.writeChannel.write(bytes);
            stash.responseLength += bytes.position() - pos;
        }
        catch (Exception ex) { }
    }


    /**
     * This method handles header information needed by some information writing libraries 
     * (i.e. SOAP headers).  Currently, the IvoryLocalInteraction adapter does not require 
     * any such header information, so the method does nothing.
     * 
     * @param header
     *        The header data to be added to the output.
     */
    public void writeHeader(Object writerStash, String header) {}


    /**
     * This method can be used to set a status code that would be used to identify the 
     * type of response or error returned by the server plugin.  However, since the 
     * IvoryLocalInteraction adapter does not use status codes, this method does nothing.
     * 
     * @param writerStash
     *        An object that includes information about the current output stream.
     * @param statusCode
     *        An integer that provides more details about the server plugin return status.
     */
    public void setStatusCode(Object writerStash, int statusCode) {}


    /**
     * This method writes logging information from the server plugin to the log writer 
     * of the connection, or to stdout if there is none.
     * 
     * @param msg
     *        Information that will be written to the log.
     */
    public void log(String msg) { logWriter.println(msg); }


    // The following is a private inner class that is used to temporarily 
    // store an output stream while the plugin is processing a request.
    private class WriterContainer {
        // Used in setting up the output stream
        public WritableByteChannel writeChannel = null;
        /**
         * Grows without bound, holding the whole response in memory.
         */
        public ByteArrayOutputStream baos = null;
        public long responseLength = 0;
    }


    // This method processes request parameters from a candidate URI, and also applies any logic 
    // necessary to reconcile adapter parameters that are provided via the IvoryInteractionSpec 
    // object, such as the function name of a RESTful request.
    private void populateRequestParams(String uri, GlueParamsContainer params) throws ResourceException
    {
        // Any end point not ending in ".commarea" is handled as a web-service request, including
        // one that carries a query string.
        params.isWSReq = !uri.endsWith(".commarea");
        if (params.isWSReq) {
            // If this is a RESTful request, make sure that we know what function
            // we are trying to invoke.
            boolean isSoapData = interactionSpec.isExchangeSOAPData();
            // SOAP requests do not need a function name; REST requests do.
            if (!isSoapData && interactionSpec.getFunctionName() == null) {
                throw new ResourceException(
                        ServerUtil.getMessages().getFunctionNameMissingMsg());
            }

            // Split off query string in the end point, if it has one.
            int i = uri.indexOf("?");
            if (i > -1) {
                // if there is a query string, set that up to append the function
                // or add the function name to the query string
                params.uriString = uri.substring(0, i);
                params.qsString = uri.substring(i + 1);
                // The check is case-insensitive, so an existing "restrequest=" in any case is
                // kept, and no second one is appended.
                if (!isSoapData
                        && params.qsString.toLowerCase().indexOf("restrequest=") == -1) {
                    // For example, "a=1" becomes "a=1&RESTRequest=fn".
                    params.qsString = params.qsString + "&RESTRequest=" + interactionSpec.getFunctionName();
                }
            } else {
                // no query string, so set the no query string as needed
                params.uriString = uri;
                // For example, a plain "svc/x" gets qsString "RESTRequest=fn".
                if (!isSoapData) {
                    params.qsString = "RESTRequest=" + interactionSpec.getFunctionName();
                } else {
                    params.qsString = null;
                }
            }

            // if there is a terminal forward slash, kill it...
            if (params.uriString.endsWith("/"))
                params.uriString = params.uriString.substring(0,
                        params.uriString.length() - 1);

            // set output for WS
            params.ctString = "text/xml";
        } else {
            // Binary commarea request: no query string.
            params.uriString = uri;
            // Commarea requests ignore the function name and the SOAP flag.
            params.qsString = null;
            params.ctString = "application/binary";
        }
    }


    // This method sets up a status report for return to a local client application 
    // program calling this adapter, so the client application can see the current 
    // status of the Ivory installation.
    private void fillInteractionRecord(Record interactionRec) throws ResourceException
    {
        // A summary report only: details, paths and status are all switched off.
        StatusReport sr = new StatusReport();
        IvoryServerConstants consts = ServerUtil.getMessages();
        // This changes the shared constants object before its labels are read.
        consts.useAdapterServerName();
        sr.setLabels(consts);
        sr.setConfig(serverParams);
        sr.setShowIvorProperties(false);
        sr.setShowPort(false);
        sr.setShowWebAppContextRoot(false);
        sr.setShowGateway(false);
        IvoryRecordTransformer.constructRecordFromBytes(interactionRec,
                                ServerUtil.getUtf8Bytes(sr.render()));
    }


    // The following methods are used to serialize or deserialize the current object.  The 
    // default methods are invoked, and the log writer is restored after reading since it 
    // is transient.
    private void writeState(ObjectOutputStream out) throws IOException
    {
        // Only default serialization applies; the transient log writer is not written.
        out.defaultWriteObject();
    }

    private void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // A deserialized instance gets a stdout writer, not the connection's writer.
        if (this.logWriter == null) logWriter = new PrintWriter(System.out);
    }


}
