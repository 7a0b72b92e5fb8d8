/*
 * Serves the three remote operations by handing each request container to a multi session manager
 * and returning the manager's reply; the manager is shared through a servlet context attribute.
 * init, which the runtime calls with the servlet endpoint context, must run first: it finds or
 * creates the manager, and requests fail while none is held. The endpoint is also the environment
 * given to a new manager, answering init-parameter and request-URI lookups from the saved context.
 */
package Ivory;

import fenvaza.server.webservice.IWSEnvironment;
import fenvaza.server.webservice.WSException;
import fenvaza.server.webservice.WSMultiSessionMgr;

import java.rmi.RemoteException;

import javax.servlet.ServletContext;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

/**
 * Web Services Implementation Class.
 * 
 */
public class Gt3270wsImpl implements Gt3270Ws_Port, ServiceLifecycle,IWSEnvironment {

    /**
     * Messages for WSException; index 0 is thrown when no manager is available.
     */
    private static final String WS_EXCEPTION_MSG[] = { "Multi Session Manager not found" };

    /**
     * Servlet context attribute name under which the shared manager is stored, so every endpoint
     * instance in the same context finds the same one.
     */
    private static final String multiSessionKey = "MultiSessionKey";
    private ServletEndpointContext svcContext = null;
    private WSMultiSessionMgr multiMgr = null;

    /**
     * Static, so it serialises manager creation across all instances of this class, not just
     * within one.
     */
    private static Object multiLock = new Object();

    public Gt3270wsImpl() {
    }

    /**
     * Double-checked lookup: the unlocked check avoids taking the lock once the manager exists.
     * The second check inside the lock stops two instances that both saw null from each creating
     * and storing a manager. Without a servlet context nothing is stored, so each instance creates
     * its own.
     */
    public void init(Object context) {
        svcContext = (ServletEndpointContext) context;

        multiMgr = getMultiSessionMgr( multiSessionKey );
        if (multiMgr == null) {
            synchronized (multiLock) {
                multiMgr = getMultiSessionMgr( multiSessionKey );
                if (multiMgr == null) {
                    multiMgr = createMultiSessionMgr( multiSessionKey );
                }
            }
        }
    }

    /**
     * Drops only this instance's reference; the manager stays in the servlet context for other
     * instances, and later requests on this instance fail with the not-found message.
     */
    public void destroy() {
        multiMgr = null;
    }

    // Methods required for implementing IWSEnvironment interface

    public String getInitParam(String name) {
        // Returns null when there is no endpoint context, no servlet context, or no parameter of
        // that name.
        String value = null;
        ServletContext context = null;

        if (svcContext != null) {
            context = svcContext.getServletContext();
        }

        if (context != null) {
            value = context.getInitParameter(name);
        }

        return value;
    }

    public String getRequestURI() {
        // Joins the servlet context name with the message context's path property, so name "gt"
        // and path "/ws" give "gt/ws"; with neither context the result is the empty string.
        String uri = "";
        ServletContext context = null;
        MessageContext msgContext = null;

        if (svcContext != null) {
            context = svcContext.getServletContext();
            msgContext = svcContext.getMessageContext();
        }

        if (context != null) {
            uri = context.getServletContextName();
        }

        if (msgContext != null) {
            uri += msgContext.getProperty( "path" );
        }

        return uri;
    }

    private WSMultiSessionMgr getMultiSessionMgr( String multiSessionKeyIn ) {
        WSMultiSessionMgr value = null;
        ServletContext context = null;

        if (svcContext != null) {
            context = svcContext.getServletContext();
        }

        if (context != null) {
            Object obj = context.getAttribute(multiSessionKeyIn);
            if (obj != null && (obj instanceof WSMultiSessionMgr)) {
                value = (WSMultiSessionMgr) obj;
            }
        }

        return value;
    }

    private WSMultiSessionMgr createMultiSessionMgr( String multiSessionKeyIn ) {
        WSMultiSessionMgr mgr = new WSMultiSessionMgr();

        // The manager is initialised with this endpoint as its environment before it is stored, so
        // other instances only find it after init has run.
        mgr.init(this);

        ServletContext context = null;

        if (svcContext != null) {
            context = svcContext.getServletContext();
        }

        if (context != null) {
            context.setAttribute(multiSessionKeyIn,mgr);
        }

        return mgr;
    }

    @SuppressWarnings("unused")
    private void removeAttribute(String multiSessionKeyIn) {
        ServletContext context = null;

        if (svcContext != null) {
            context = svcContext.getServletContext();
        }

        if (context != null) {
            context.removeAttribute(multiSessionKeyIn);
        }
    }

    // End IWSEnvironment methods

    // Required methods for Webservices

    /**
     * Initialize a connection through the multi session manager.
     * 
     * @param xplainIn request container
     * 
     * @return the container returned by the multi session manager
     * @throws java.rmi.RemoteException if the request fails
     */
    public XPlainContainer initialize(XPlainContainer xplainIn) throws java.rmi.RemoteException {

        XPlainContainer xplain = null;

        try {
            // Each operation passes its own request code (10 here, 20 for process, 30 for destroy)
            // and turns any failure into a RemoteException carrying only the original message.
            xplain = processClientRequest( 10, xplainIn);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

        return xplain;
    }

    /**
     * Process a request on a connection through the multi session manager.
     * 
     * @param xplainIn request container
     * 
     * @return the container returned by the multi session manager
     * @throws java.rmi.RemoteException if the request fails
     */
    public XPlainContainer process(XPlainContainer xplainIn) throws java.rmi.RemoteException {

        XPlainContainer xplain = null;

        try {
            xplain = processClientRequest( 20, xplainIn );
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

        return xplain;
    }

    /**
     * Destroy an existing connection
     * 
     * @param xplainIn XPlainContainer object that contains a connection to be destroyed
     * 
     * @return the container returned by the multi session manager
     * 
     * @throws RemoteException if the request fails
     */
    public XPlainContainer destroy(XPlainContainer xplainIn) throws java.rmi.RemoteException {

        XPlainContainer xplain = null;

        try {
            xplain = processClientRequest( 30, xplainIn);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

        return xplain;
    }
    
    
    

    /**
     * Checks, in order, that a manager exists and that it reports a licence, throwing WSException
     * with the matching message otherwise. It then returns whatever the manager produces for the
     * request code and container.
     */
    public XPlainContainer processClientRequest( int requestType, XPlainContainer xplainIn) throws WSException {
        XPlainContainer xplainOut = null;

        if (multiMgr == null) {
            throw new WSException(WS_EXCEPTION_MSG[0]);
        }

        if( multiMgr.isLicensed() == false ) {
            String err = multiMgr.getLicenseErrorString();
            throw new WSException( err  );
        }

        xplainOut = multiMgr.processClientRequest( requestType, xplainIn );

        return xplainOut;
    }

}
