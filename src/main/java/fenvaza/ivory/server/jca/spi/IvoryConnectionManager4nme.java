/*
 * Hands out connection handles without pooling: each allocation builds a new managed connection
 * and takes one handle from it. The factory passed in is remembered and reused when a later call
 * passes null.
 */
package fenvaza.ivory.server.jca.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * 连接工厂管理器
 */
public class IvoryConnectionManager4nme implements ConnectionManager {
	private final static long version = 440;

	private ManagedConnectionFactory factory = null;
	
	/**
	 * 分配连接
	 */
	public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo info) throws ResourceException {
		if (factory != null) this.factory = factory;
		else if (this.factory == null) this.factory = new IvoryManagedConnectionFactory();
		// The subject is always null here, and the request info must be an IvoryConnectionSpec or
		// null, because the managed connection constructor casts it.
		return this.factory.createManagedConnection(null, info).getConnection(null, info);
	}
	
	/**
	 * 返回连接工厂
	 */
	public ManagedConnectionFactory getManagedConnectionFactory() {
		if (factory == null) factory = new IvoryManagedConnectionFactory();
		return factory;
	}

}
