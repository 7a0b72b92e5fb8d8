package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * <p>Title: IvoryRemoteInteraction</p>
 * <p>Description: Implements the interface that the resource adapter uses to 
 *                 transmit request or response data to a remote Ivory server, where requests 
 *                 and responses are handled via HTTP request and response messages.</p>
 */
public class IvoryRemoteInteraction implements Interaction {

    /**
     * Chunk size used when reading responses of unknown length.
     */
    private static int bufferSize = 4096;

    private IvoryConnection connection = null;
    private IvoryRemoteConnectionSpec remoteSpec = null;
    private IvoryInteractionSpec interactionSpec = null;
    private ServerSettings serverParams = null;


    /**
     * This constructor sets up the connection spec and server configuration settings 
     * taken from the given connection.
     * 
     * @param ivoryConnection
     *        An instance of the IvoryConnection class, which is used by this supporting class 
     *        to set up its environment and server configuration settings.
     */
    public IvoryRemoteInteraction(IvoryConnection ivoryConnection) {
        connection = ivoryConnection;
        // The cast assumes a remote spec; a null spec causes a NullPointerException in buildUrl.
        remoteSpec = (IvoryRemoteConnectionSpec) connection.getIvoryConnectionSpec();
        serverParams = connection.getIvoryServerParams();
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
     * remote query, the adapter will build an appropriate HTTP request to the remote server.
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

        // The remote gate is the run-remote setting, checked before anything else.
        if (!serverParams.isRunRemote()) {
            throw new ResourceException(ServerUtil.getMessages().getRunRemoteDisabledMsg());
        }

        interactionSpec = (IvoryInteractionSpec) spec;

        // Built before the input is read, so configuration errors surface first.
        String dataString = buildUrl();

        String contentTypeString = null;
        byte[] bytesToSend = null;
        HttpURLConnection httpConn = null;

        bytesToSend = IvoryRecordTransformer.getBytesFromRecord(input);
        // The output type is validated before any request is sent, so a bad output record costs no
        // network call.
        IvoryRecordTransformer.isValidIvoryRecordType(output);

        try {
            URL url = new URL(dataString);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoInput(true);
            httpConn.setUseCaches(false);

            // add the "Authorization" header
            if (remoteSpec != null) {
                // construct basic auth header for user, passw
                String basicAuthString = ServerUtil.basicAuthHeader(
                        remoteSpec.getUserid(), remoteSpec.getPassword());
                if (basicAuthString != null) {
                    httpConn.setRequestProperty("Authorization",
                            basicAuthString);
                }
            }

            // Non-empty input is sent with PUT; otherwise a GET is used. The content type follows
            // the same ".commarea" rule as local requests.
            if (bytesToSend != null && bytesToSend.length > 0) {
                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("PUT");
                if (dataString.endsWith(".commarea")) {
                    contentTypeString = "application/binary";
                } else {
                    contentTypeString = "text/xml";
                }
                httpConn.setRequestProperty("Content-Type", contentTypeString);
                // The output stream is written but not explicitly closed; getResponseCode
                // completes the request.
                httpConn.getOutputStream().write(bytesToSend);
            } else {
                httpConn.setDoOutput(false);
                httpConn.setRequestMethod("GET");
            }

            // Any status other than 200 leaves the output record untouched, and no exception is
            // raised.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // copy the response data into the output record
                int contentLength = httpConn.getContentLength();
                // With a known length, the loop reads until that many bytes arrive or the stream
                // ends early.
                if (contentLength > 0) {
                    byte[] inData = new byte[contentLength];
                    int bytesRead = 0;
                    int offset = 0;
                    InputStream inStream = httpConn.getInputStream();
                    while (offset < contentLength) {
                        bytesRead = inStream.read(inData, offset, contentLength - offset);
                        if (bytesRead == -1)
                            break;
                        offset += bytesRead;
                    }
                    if (offset > 0)
                        IvoryRecordTransformer.constructRecordFromBytes(output, inData);
                } else if (contentLength < 0) {
                    byte[] inData = new byte[bufferSize];
                    int bytesRead = 0;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream inStream = httpConn.getInputStream();
                    while (true) {
                        bytesRead = inStream.read(inData, 0, bufferSize);
                        if (bytesRead == -1)
                            break;
                        baos.write(inData, 0, bytesRead);
                    }
                    if (baos.size() > 0)
                        IvoryRecordTransformer.constructRecordFromBytes(output, baos.toByteArray());
                }
            }
        } catch (Exception ex) {
            // Wraps every failure, including ResourceExceptions raised inside the try block,
            // keeping only the message.
            throw new ResourceException(ex.getMessage());
        }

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


    // This method builds a valid request URL to the remote server so that the request 
    // can be delivered to the remote server.
    private String buildUrl() throws ResourceException {

        String remoteUriString = null;
        // validate all the assorted stuff or throw ResourceException

        String configuredUri = serverParams.getRemoteUriPrefix();
        // A spec prefix overrides the configured plugin directory.
        String prefix = remoteSpec.getRemoteUriPrefix();
        String endPoint = interactionSpec.getEndpoint();
        boolean isSoapData = interactionSpec.isExchangeSOAPData();
        // endsWith runs before the null check below, so a null end point fails with a
        // NullPointerException rather than the missing-end-point message.
        boolean isCommareaReq = endPoint.endsWith(".commarea");

        if (prefix != null)
            configuredUri = prefix;

        IvoryServerConstants consts = ServerUtil.getMessages();
        if (configuredUri == null)
            throw new ResourceException(consts.getRemoteUriMissingMsg());

        if (interactionSpec.getEndpoint() == null)
            throw new ResourceException(consts.getEndpointMissingMsg());

        if (!isSoapData && !isCommareaReq
                && interactionSpec.getFunctionName() == null)
            throw new ResourceException(consts.getFunctionNameMissingMsg());

        // At this point, we know we have valid local adapter configuration data,
        // so begin to construct a request
        if (configuredUri.endsWith("/"))
            configuredUri = configuredUri.substring(0,
                    configuredUri.length() - 1);

        // One leading and one trailing slash are removed so the join uses exactly one "/". For
        // example, "base/" and "/svc/" give "base/svc".
        if (endPoint.startsWith("/"))
            endPoint = endPoint.substring(1);

        if (endPoint.endsWith("/"))
            endPoint = endPoint.substring(0, endPoint.length() - 1);

        remoteUriString = configuredUri + "/" + endPoint;

        // For a RESTful request without a RESTRequest parameter in the end point, 
        // append one with the function name.
        if (!isSoapData && !isCommareaReq) {
            // The check is case-insensitive, so an existing "restrequest=" is left alone. For
            // example, "svc?a=1" becomes "base/svc?a=1&RESTRequest=fn".
            if (endPoint.indexOf("?") > -1) {
                if (endPoint.toLowerCase().indexOf("restrequest=") == -1) {
                    remoteUriString = remoteUriString + "&RESTRequest=" 
                            + interactionSpec.getFunctionName();
                }
            } else {
                remoteUriString = remoteUriString + "?RESTRequest=" 
                        + interactionSpec.getFunctionName();
            }
        }

        return remoteUriString;
    }


}
