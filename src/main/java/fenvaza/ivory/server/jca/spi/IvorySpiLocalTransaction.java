/*
 * A local transaction whose begin, commit and rollback do nothing, so these calls make no work
 * atomic. It only keeps the managed connection that created it.
 */
package fenvaza.ivory.server.jca.spi;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * 本地事务
 */
public class IvorySpiLocalTransaction implements LocalTransaction {
	IvoryManagedConnection mc;
	
	public IvorySpiLocalTransaction(IvoryManagedConnection mc) {
		this.mc = mc;
	}

	/**
	 * 开始事务，此处无需处理
	 */
	public void begin() throws ResourceException {
		
	}

	/**
	 * 提交事务，此处无需处理
	 */
	public void commit() throws ResourceException {
		
	}

	/**
	 * 回滚事务，此处无需处理
	 */
	public void rollback() throws ResourceException {
		
	}

}
