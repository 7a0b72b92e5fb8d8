/*
 * Declares the remote endpoint's three operations; each takes a request container, returns a reply
 * container, and may fail with RemoteException.
 */
package Ivory;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Gt3270Ws_Port extends Remote {
    public XPlainContainer initialize(XPlainContainer arg0) throws RemoteException;
    public XPlainContainer process(XPlainContainer arg0) throws RemoteException;
    public XPlainContainer destroy(XPlainContainer arg0) throws RemoteException;
}
