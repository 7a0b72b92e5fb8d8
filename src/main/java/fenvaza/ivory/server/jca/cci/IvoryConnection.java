/*
 * Wraps one managed connection for an application. Environment, settings and log writer are read
 * from that managed connection on each call. Interactions, local transactions and metadata are
 * created anew per call. close() reports this handle back through connectionClosed.
 */
package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.config.AdapterInfo;
import fenvaza.ivory.server.config.PathResolver;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.jca.spi.IvoryManagedConnection;
import java.io.PrintWriter;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.security.auth.Subject;

/**
 * <p>Title: IvoryConnection</p>
 * <p>Description: The application's handle on a managed connection. Its connection spec decides
 *                 whether interactions run in this JVM through the native plugin (local, or no
 *                 spec) or over HTTP against a remote Ivory server.</p>
 */
public class IvoryConnection implements Connection
{
    private IvoryManagedConnection managedConnection = null;
    private Subject subject = null;
    private IvoryConnectionSpec connectionSpec = null;

    public IvoryConnection(IvoryManagedConnection mc, Subject subject, IvoryConnectionSpec spec)
    {
        managedConnection = mc;
        this.subject = subject;
        connectionSpec = spec;
    }

    public IvoryConnectionSpec getIvoryConnectionSpec() { return connectionSpec; }

    public PathResolver getIvoryServerEnvironment() { return managedConnection.getIvoryServerEnvironment(); }

    public ServerSettings getIvoryServerParams() { return managedConnection.getIvoryServerParams(); }

    public PrintWriter getLogWriter() { return managedConnection.getLogWriter(); }

    public Interaction createInteraction() throws ResourceException
    {
        // A connection opened without any spec is treated as local.
        if (connectionSpec == null || connectionSpec instanceof IvoryLocalConnectionSpec) {
            return new IvoryLocalInteraction(this);
        } else if (connectionSpec instanceof IvoryRemoteConnectionSpec) {
            return new IvoryRemoteInteraction(this);
        }
        // Any other IvoryConnectionSpec subclass has no interaction type and is refused here.
        throw new ResourceException(ServerUtil.getMessages().getConnectionSpecMsg());
    }

    /**
     * The transaction is bound to the managed connection, not to this handle, so it works on
     * whatever that managed connection does.
     */
    public LocalTransaction getLocalTransaction() { return new IvoryLocalTransaction(managedConnection); }

    public ConnectionMetaData getMetaData()
    {
        // The user name is read from the spec only when asked, so it is null for a connection
        // without a spec. The version reported is AdapterInfo.version, not the native build
        // version.
        return new ConnectionMetaData() {
            public String getEISProductName() { return ServerUtil.getMessages().getResourceAdapterName(); }
            public String getEISProductVersion() { return AdapterInfo.version; }
            public String getUserName() { return connectionSpec == null ? null : connectionSpec.getUserid(); }
        };
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException
    {
        // NotSupportedException is a ResourceException, so callers that catch the latter also get
        // this.
        throw new NotSupportedException(ServerUtil.getMessages().getExecuteUnsupportedMsg());
    }

    /**
     * Hands the connection back to its managed connection.
     */
    public void close() { managedConnection.connectionClosed(this); }
}
