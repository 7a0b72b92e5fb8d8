/*
 * Opens a TLS client connection and stores the SSLSocket in the inherited socket field, so
 * SocketConnection supplies the streams, timeout and close; unlike the plain host constructor, it
 * does not set TCP no-delay. The second constructor wraps an already created SSLSocket.
 */
package fenvaza.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslSocketConnection extends SocketConnection
{
    public static boolean supportsSsl()
    {
        return true;
    }
    
	
	public SslSocketConnection(String theHost, int thePort) throws IOException
	{
		try {
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, null);
			SSLSocketFactory factory = context.getSocketFactory();
			
			SSLSocket sock = (SSLSocket)factory.createSocket(theHost, thePort);
			SSLParameters params = sock.getSSLParameters();
			// With HTTPS endpoint identification, the handshake also checks that the server
			// certificate matches theHost.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sock.setSSLParameters(params);
			sock.setNeedClientAuth(false);
			addLegacyCipherSuites(sock);
			socket = sock;
		}
		catch (Exception e) {
			// Every setup or connect failure is rethrown as one IOException with a fixed message.
			throw new java.io.IOException("SSLSOCK IOException");
		}
	}
	
	/**
	 * Enables every supported cipher suite plus the legacy DES suite.
	 */
	private void addLegacyCipherSuites(SSLSocket s)
	{
	    List<String> list = new ArrayList<String>(Arrays.asList(s.getSupportedCipherSuites()));
	    list.add("SSL_RSA_WITH_DES_CBC_SHA");
	    s.setEnabledCipherSuites(list.toArray(new String[] {}));
	}
	
	public SslSocketConnection(SSLSocket theSocket)
	{
		socket = theSocket;
	}	
}
