package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.jca.spi.IvoryManagedConnection;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;

/*
 * Local transaction that performs no work; the adapter does not support local 
 * transaction demarcation.
 */
public class IvoryLocalTransaction implements LocalTransaction {
  /**
   * Kept but never used by any method of this class.
   */
  IvoryManagedConnection mc;

  public IvoryLocalTransaction(IvoryManagedConnection mc) {
    this.mc = mc;
  }

  /**
   * begin, commit and rollback do nothing, so no work is ever grouped or undone by them.
   */
  public void begin() throws ResourceException {
  }

  public void commit() throws ResourceException {
  }

  public void rollback() throws ResourceException {
  }

}
