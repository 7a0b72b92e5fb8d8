/*
 * Opens plain or TLS client sockets and hands them back as an opaque object wrapping the socket
 * and its two streams, which the send, receive and close methods cast back. The methods swallow
 * I/O exceptions. createConnectSocket signals failure by returning null, the receive methods by a
 * short count read through getLastReceiveCount, and sendSocket and closeDestroySocket not at all.
 * A null socket object makes the other methods do nothing and return their buffer or zero.
 */
package fenvaza.ivory.server.clientsocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ClientSocket {

	public static Object createConnectSocket(String host, int port, boolean fSsl) {
		ClientSocketContainer retObj=null;
		try {
			Object useSocket=null;
			Socket cSock=null;
			if (fSsl) {
				try {
					//*** associate the platform default TrustManager with this socket connection ***//
		            SSLContext sc = SSLContext.getInstance("TLSv1.2");
		            // Null arguments make the context use the platform's default key managers,
		            // trust managers and random source.
		            sc.init(null, null, null);
		            SSLSocket sSock=(SSLSocket)sc.getSocketFactory().createSocket(host, port);
		            sSock.setNeedClientAuth(false);
		            // Enables every suite the socket supports plus one extra named suite; this
		            // runs before the handshake, which starts on the first read or write.
		            enableLegacyCipherSuites(sSock);
		            //*** end socket set up custom to just this connection ***//
		            cSock=(Socket)sSock;
				} catch (Exception skip) {cSock=null;}
			} else {
				cSock=new Socket(host, port);
			}
			// cSock is null only when TLS setup threw, and the method then returns null.
			if (cSock != null) {
				// get i/o streams
				InputStream iStream = cSock.getInputStream();
				OutputStream oStream = cSock.getOutputStream();
				// repackage pointer as object
				ClientSocketContainer returnPtr=new ClientSocketContainer();
				returnPtr.socket = cSock;
				returnPtr.iStream = iStream;
				returnPtr.oStream = oStream;
				// set for return
				retObj=returnPtr;
			}
		} catch (Exception skip) {retObj=null;}
		return retObj;
	}
	/**
	 * Appends a comma after every element, so {"a","b"} gives "a,b," while a null or empty array
	 * gives "".
	 */
	private static String join(String[] arrStr) {
		String retVal = "";
		StringBuffer strBuff=new StringBuffer();
		if (arrStr != null && arrStr.length > 0) {
			int i = 0;
			while (i < arrStr.length) {
				strBuff.append(arrStr[i]);
				strBuff.append(",");
				i++;
			}
			retVal = strBuff.toString();
		}
		return retVal;
	}
	private static void enableLegacyCipherSuites (SSLSocket socket) {
		List<String> currentSupportedCipherSuites = new ArrayList<String> (Arrays.asList(socket.getSupportedCipherSuites()));
		currentSupportedCipherSuites.add("SSL_RSA_WITH_DES_CBC_SHA");
		socket.setEnabledCipherSuites(currentSupportedCipherSuites.toArray(new String [0]));
	}
	public static void closeDestroySocket(Object objSkt) {
		if (objSkt != null) {
			ClientSocketContainer finalSkt=(ClientSocketContainer)objSkt;
			try{
				// A close that throws skips the remaining closes and leaves all three references
				// set.
				finalSkt.iStream.close();
				finalSkt.oStream.close();
				finalSkt.socket.close();

				// drop references
				finalSkt.iStream=null;
				finalSkt.oStream=null;
				finalSkt.socket=null;
			} catch (Exception skip) {}
		}
		return;
	}
	public static void sendSocket(Object objSkt, byte[] buff) {
		if (objSkt != null) {
			ClientSocketContainer rcvSkt=(ClientSocketContainer)objSkt;
			try{
				// Write failures are dropped, so the caller gets no sign that the bytes were not
				// sent.
				rcvSkt.oStream.write(buff);
			} catch (Exception skip) {}
		}
		return;
	}
	
	/**
	 * Like receiveSocket, but each read waits at most timeOutMillSec; a timeout ends reading
	 * through the caught exception and keeps the bytes already read.
	 */
	public static byte[] receiveSocketTimeout(Object objSkt, byte[] buff, boolean filled, int timeOutMillSec) {
		if (objSkt != null) {
			ClientSocketContainer rcvSkt=(ClientSocketContainer)objSkt;
			int offSet=0, numRead=0, readSize=buff.length;
			try {
				// keep reading until the buffer is full when filled is set
				do {
					// Set before every read, and it stays on the socket afterwards, so later
					// receiveSocket calls also time out.
					rcvSkt.socket.setSoTimeout(timeOutMillSec);
					numRead=rcvSkt.iStream.read(buff, offSet, readSize-offSet);
					// A return of -1 at end of stream, or 0 for an empty buffer, stops the loop.
					if(numRead <= 0) break;
					offSet=offSet+numRead;
				} while (offSet != readSize && filled);
			} catch (Exception skip) {}
			rcvSkt.lastRecvCount=offSet;
		}
		
		return buff;
	}	
	/**
	 * With filled set, reads until buff is full or the stream ends. For a 100-byte buffer
	 * receiving 60 then 40 bytes, offSet reaches 100 and stops; without filled only the first 60
	 * are taken. The same array is returned, and only its first lastRecvCount bytes are new.
	 */
	public static byte[] receiveSocket(Object objSkt, byte[] buff, boolean filled) {
		if (objSkt != null) {
			ClientSocketContainer rcvSkt=(ClientSocketContainer)objSkt;
			int offSet=0, numRead=0, readSize=buff.length;
			try {
				// keep reading until the buffer is full when filled is set
				do {
					numRead=rcvSkt.iStream.read(buff, offSet, readSize-offSet);
					if(numRead <= 0) break;
					offSet=offSet+numRead;
				} while (offSet != readSize && filled);
			} catch (Exception skip) {}
			// Recorded even after an exception, so the count covers the bytes that arrived before
			// the failure.
			rcvSkt.lastRecvCount=offSet;
		}
		return buff;
	}	
	public static int getLastReceiveCount(Object objSkt){
		int retVal=0;
		// Zero for a null socket object.
		if (objSkt != null) retVal=((ClientSocketContainer)objSkt).lastRecvCount;
		return retVal;
	}

}
