/*
 * Leaves the choice of which managed connection serves a request to the connection manager and
 * casts what it returns to Connection. The Reference is only stored and returned, for binding the
 * factory in JNDI.
 */
package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.jca.spi.IvoryManagedConnectionFactory;
import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * <p>Title: IvoryConnectionFactory</p>
 * <p>Description: Hands out connections through the connection manager: the application
 *                 server's, or IvoryConnectionManager4nme when the adapter runs without one.</p>
 */
public class IvoryConnectionFactory implements ConnectionFactory
{
    private ConnectionManager connectionManager = null;
    private IvoryManagedConnectionFactory managedConnectionFactory = null;
    private Reference reference = null;

    public IvoryConnectionFactory(ConnectionManager cm, IvoryManagedConnectionFactory mcf)
    {
        connectionManager = cm;
        managedConnectionFactory = mcf;
    }

    /**
     * Passes a null spec, which the manager receives as null request info.
     */
    public Connection getConnection() throws ResourceException { return getConnection(null); }

    public Connection getConnection(ConnectionSpec spec) throws ResourceException
    {
        // The cast succeeds for an IvoryConnectionSpec, which implements both interfaces. Any
        // other ConnectionSpec that is not a ConnectionRequestInfo fails here with a
        // ClassCastException. Equal user and password make specs equal, which lets the manager
        // match requests.
        return (Connection) connectionManager.allocateConnection(managedConnectionFactory, (ConnectionRequestInfo) spec);
    }

    public ResourceAdapterMetaData getMetaData() { return new IvoryResourceAdapterMetaData(); }

    public RecordFactory getRecordFactory() throws ResourceException
    {
        // Records cannot be obtained through this factory.
        throw new NotSupportedException(ServerUtil.getMessages().getExecuteUnsupportedMsg());
    }

    public void setReference(Reference reference) { this.reference = reference; }

    public Reference getReference() { return reference; }
}
