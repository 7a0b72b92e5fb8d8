/*
 * Listens on a TCP port through a ServerSocket bound in the constructor; each accept blocks for
 * one client and wraps its socket as a SocketConnection. Passing port 0 binds a free port, which
 * getLocalPort then reports.
 */
package fenvaza.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerListener implements ConnectionListener
{
	private ServerSocket serverSocket = null;


    public ServerListener(int thePort) throws IOException
    {
		serverSocket = new ServerSocket(thePort);
    }

    public int getLocalPort()
    {
        return serverSocket.getLocalPort();
    }

	public Connection2 accept() throws IOException 
	{
		Socket sock = serverSocket.accept();

		return new SocketConnection(sock);
	}

    public void close() throws IOException 
    {
		if (serverSocket != null) serverSocket.close();
		serverSocket = null;
    }
}
