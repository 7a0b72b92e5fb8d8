/*
 * Holds one connected socket, its streams and the byte count of its latest receive.
 */
package fenvaza.ivory.server.clientsocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientSocketContainer {
	public Socket socket=null;
	public InputStream iStream=null;
	public OutputStream oStream=null;
	public int lastRecvCount=0;
	
	public ClientSocketContainer(){
		super();
	}
	
}
