package fenvaza.ivory.server.jca.cci;

import javax.resource.cci.InteractionSpec;

/**
 * <p>Title: IvoryInteractionSpec</p>
 * <p>Description: What an interaction asks of the Ivory server: the end point (a web service,
 *                 a ".commarea" program or "ivp.srv"), the function of a RESTful request, whether
 *                 the data is a SOAP exchange, and a request ID passed on as the remote
 *                 address.</p>
 */
public class IvoryInteractionSpec implements InteractionSpec
{
    /**
     * All strings are null and exchangeSOAPData is false until they are set.
     */
    private String endpoint = null;
    private String functionName = null;
    private boolean exchangeSOAPData = false;
    private String requestID = null;

    public String getEndpoint() { return endpoint; }

    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }

    public String getFunctionName() { return functionName; }

    public void setFunctionName(String functionName) { this.functionName = functionName; }

    public boolean isExchangeSOAPData() { return exchangeSOAPData; }

    public void setExchangeSOAPData(boolean exchangeSOAPData) { this.exchangeSOAPData = exchangeSOAPData; }

    public String getRequestID() { return requestID; }

    public void setRequestID(String requestID) { this.requestID = requestID; }
}
