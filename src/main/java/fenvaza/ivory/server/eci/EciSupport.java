package fenvaza.ivory.server.eci;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerUtil;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Vector;

/**
 * EciSupport class provides the support for a CTG Java client.
 */
public class EciSupport implements IEciJni {

	private String gatewayUrl = null;
	private String sslKeyRingFile = null;
	private String sslKeyRingPassword = null;
	private String sslCipherSuites = null;

	private Vector sessions = null;
	private byte[] currentComm = null;

	/**
	 * EciSupport constructor, no parameters.
	 */
	public EciSupport() {
		sessions = new Vector();
	}

	/**
	 * Set the CTG connection URL.
	 * 
	 * @param url
	 */
	public void setGatewayUrl(String url) {
		gatewayUrl = url;
	}

	/**
	 * Set the SSL key ring file in case of an SSL connection.
	 * 
	 * @param keyRingFile
	 */
	public void setSslKeyRingFile(String keyRingFile) {
		sslKeyRingFile = keyRingFile;
	}

	/**
	 * Set the SSL key ring password in case of an SSL connection.
	 * 
	 * @param keyRingPassword
	 */
	public void setSslKeyRingPassword(String keyRingPassword) {
		sslKeyRingPassword = keyRingPassword;
	}

	/**
	 * Set the SSL cipher suites in case of an SSL connection.
	 * 
	 * @param cipherSuites
	 */
	public void setSslCipherSuites(String cipherSuites) {
		sslCipherSuites = cipherSuites;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#createSession(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public Object createSession(String server, String userid, String password,
			String transid, boolean uow) {
		IvoryEciSession sess = new IvoryEciSession();
		// The session is registered before the gateway is opened, so a failed open still returns a
		// session that destroySession must remove.
		sessions.add(sess);

		try {
			sess.gateway = new JavaGateway();
			sess.gateway.setURL(gatewayUrl);

			Properties protocolProps = buildProtocolProperties();
			// Null means a plain connection, or SSL with no settings given.
			if (protocolProps != null)
				sess.gateway.setProtocolProperties(protocolProps);

			sess.gateway.open();

			sess.request = new ECIRequest();

			sess.request.Call_Type = 12;
			sess.request.Server = server;
			sess.request.Userid = userid;
			sess.request.Password = password;
			sess.request.Transid = transid;
			// An extended request keeps the unit of work open across links until commitRoll ends
			// it.
			if (uow) {
				sess.request.Extend_Mode = ECIRequest.ECI_EXTEND;
				sess.fUow = true;
			} else {
				sess.request.Extend_Mode = ECIRequest.ECI_NO_EXTEND;
			}
		} catch (Exception e) {
			sess.errMsg = "Exception occurred during JavaGateway open request. Exception details: "
					+ e.getMessage();
		}

		return sess;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#prepareForLink(java.lang.Object,
	 *      java.lang.String)
	 */
	public void prepareForLink(Object sess, String channelName) {
		IvoryEciSession session = (IvoryEciSession) sess;
		session.ctgChannel = null;
		session.channelName = channelName;
		// A setup failure leaves no request and keeps its message; an earlier link's error is cleared.
		if (session.request != null)
			session.errMsg = null;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#issueLink(java.lang.Object,
	 *      java.lang.String, byte[], int)
	 */
	public int issueLink(Object sess, String program, byte[] comm, int commlen) {
		int rc = 0;
		IvoryEciSession session = (IvoryEciSession) sess;

		// -71 means session setup failed; -72 means the link failed without a CICS return code.
		if (session.errMsg != null)
			return -71;

		try {
			if (session.channelName == null) {
				session.request.Commarea = comm;
				session.request.Commarea_Length = commlen;
			} else {
				// The channel is created once per prepareForLink and reused for later links.
				if (session.ctgChannel == null)
					createChannel(session);

				setChannelReference(session);

				if (session.errMsg != null)
					return -72;
			}

			session.request.Program = program;
			session.gateway.flow(session.request);
		} catch (Exception e) {
			setSessionError(session, e.getMessage());
			// Prefers the CICS return code when the exception came with one; -72 is the fallback.
			rc = session.request.getCicsRc();
			if (rc == 0)
				rc = -72;
		}

		if (rc == 0) {
			// A flow without an exception can still carry a nonzero CICS return code, which is
			// then returned and reported with a null exception message.
			rc = session.request.getCicsRc();
			if (rc != 0)
				setSessionError(session, null);
		}

		if (rc == 0 && session.fUow == true) {
			// Marks the unit of work as open so that commitRoll knows there is something to end.
			session.fInFlight = true;
		}

		if (rc == 0)
			currentComm = comm;

		return rc;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getCurrentComm()
	 */
	public byte[] getCurrentComm() {
		return currentComm;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#commitRoll(java.lang.Object,
	 *      boolean)
	 */
	public void commitRoll(Object sess, boolean roll) {
		IvoryEciSession session = (IvoryEciSession) sess;

		// Without an open unit of work, nothing is sent.
		if (session.fUow == true && session.fInFlight == true) {
			int oext = session.request.Extend_Mode;

			// Commit and backout flows carry no program or commarea.
			session.request.Commarea = null;
			session.request.Commarea_Length = 0;
			session.request.Program = null;
			// roll true commits and false backs out, the reverse of what the name suggests.
			int ext = roll ? ECIRequest.ECI_COMMIT : ECIRequest.ECI_BACKOUT;
			session.request.Extend_Mode = ext;

			try {
				session.gateway.flow(session.request);
			} catch (Exception e) {
				setSessionError(session, e.getMessage());
			}

			// The extend mode is restored so that the next link continues the unit of work, and
			// the in-flight flag is cleared even when the flow fails.
			session.request.Extend_Mode = oext;
			session.fInFlight = false;
		}
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#putContainer(java.lang.Object,
	 *      java.lang.String, java.lang.String, byte[])
	 */
	public void putContainer(Object sess, String channel, String container,
			byte[] data) {
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getContainer(java.lang.Object,
	 *      java.lang.String, java.lang.String, java.nio.ByteBuffer, int)
	 */
	public int getContainer(Object sess, String channel, String container,
			ByteBuffer BITData, int BITLength) {
		return 0;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#destroySession(java.lang.Object,
	 *      boolean)
	 */
	public void destroySession(Object sess, boolean roll) {
		// Ends any open unit of work before the gateway is closed.
		commitRoll(sess, roll);

		IvoryEciSession session = (IvoryEciSession) sess;
		try {
			if (session.gateway != null)
				session.gateway.close();
		} catch (Exception e) {
		}

		session.gateway = null;
		session.request = null;
		sessions.remove(sess);
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getErrorString(java.lang.Object)
	 */
	public String getErrorString(Object sess) {
		IvoryEciSession session = (IvoryEciSession) sess;
		String ret = session.errMsg;
		return ret;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getContainerErrorString(java.lang.Object)
	 */
	public String getContainerErrorString(Object sess) {
		IvoryEciSession session = (IvoryEciSession) sess;
		String ret = session.containerErrMsg;
		return ret;
	}

	/**
	 * Test connection to CICS Transaction Gateway.
	 * 
	 * @return a description of the outcome: elapsed times and gateway system
	 *         information, or the failure message
	 */
	public String testGatewayConnection() {
		Object odata = null;

		IvoryServerConstants konst = ServerUtil.getMessages();

		if (gatewayUrl == null || gatewayUrl.length() == 0) {
			String msg = konst.getCtgUrlParam();
			msg += " property not set in web.xml. No CTG Gateway to test connectivity.";
			return msg;
		}

		int connStage = 0;
		String gatewayInfo;
		JavaGateway gateway = new JavaGateway();

		try {
			gateway.setURL(gatewayUrl);

			Properties protocolProps = buildProtocolProperties();
			if (protocolProps != null)
				gateway.setProtocolProperties(protocolProps);

			long timeStart = System.currentTimeMillis();
			gateway.open();
			long timeAfterOpen = System.currentTimeMillis();
			// Stage 1 means the gateway is open, so the failure path must close it.
			connStage = 1;

			gatewayInfo = gateway.getGatewayOs();
			long timeAfterInfo = System.currentTimeMillis();

			gateway.close();
			long timeAfterClose = System.currentTimeMillis();
			connStage = 0;

			long timeOpen = timeAfterOpen - timeStart;
			long timeInfo = timeAfterInfo - timeAfterOpen;
			long timeClose = timeAfterClose - timeAfterInfo;

			if (gatewayInfo == null || gatewayInfo.length() == 0)
				gatewayInfo = "CTG Gateway did not return any system information. Open elapsed time: "
						+ timeOpen
						+ " millisecs"
						+ ", information request elapsed time: "
						+ timeInfo
						+ " millisecs, close elapsed time: "
						+ timeClose
						+ " millisecs.";
			else
				gatewayInfo = "Open elapsed time: "
						+ timeOpen
						+ " millisecs, information request elapsed time: "
						+ timeInfo
						+ " millisecs, close elapsed time: "
						+ timeClose
						+ " millisecs. CTG Gateway returned the following system information: "
						+ gatewayInfo + ".";
		} catch (Exception e) {
			gatewayInfo = "Attempt to communicate with " + gatewayUrl
					+ " failed. CTG returned the following message: "
					+ e.getMessage();
			if (connStage == 1) {
				try {
					if (gateway != null)
						gateway.close();
				} catch (Exception e1) {
				}
			}
		}

		return gatewayInfo;
	}

	/**
	 * Build CTG protocol properties in case of an SSL connection.
	 * 
	 * @return the CTG protocol properties
	 */
	private Properties buildProtocolProperties() {
		Properties protocolProps = null;

		if (gatewayUrl.startsWith("ssl://")) {
			if (sslKeyRingFile != null && sslKeyRingFile.length() > 0) {
				protocolProps = new Properties();
				protocolProps.put("SslKeyRingClass", sslKeyRingFile);
			}

			if (sslKeyRingPassword != null && sslKeyRingPassword.length() > 0) {
				if (protocolProps == null)
					protocolProps = new Properties();
				protocolProps.put("SslKeyRingPassword", sslKeyRingPassword);
			}

			if (sslCipherSuites != null && sslCipherSuites.length() > 0) {
				if (protocolProps == null)
					protocolProps = new Properties();
				protocolProps.put("SslCipherSuites", sslCipherSuites);
			}
		}

		return protocolProps;
	}

	/**
	 * Store the CICS return code details, plus the exception message if any,
	 * as the session error.
	 * 
	 * @param session
	 * @param message
	 */
	private void setSessionError(IvoryEciSession session, String message) {
		// The CICS return code and abend code are always included, so the message is non-null even
		// when no exception occurred.
		String msg = session.request.getCicsRcString() + ", return code = "
				+ session.request.getCicsRc() + ", abend code = "
				+ session.request.Abend_Code + ".";
		if (message != null)
			msg += " Exception occurred, exception details: " + message;
		session.errMsg = msg;
	}

	/**
	 * Create a channel. This implementation does not support channels so it
	 * sets an error.
	 * 
	 * @param session
	 */
	protected void createChannel(IvoryEciSession session) {
		// Setting errMsg makes issueLink return -72 before any flow.
		session.errMsg = "Channels and Containers are not supported in the installed version of IBM CICS Transaction Gateway";
	}

	/**
	 * Sets the channel reference in the current ECI request. This
	 * implementation does not support channels so it does nothing.
	 * 
	 * @param session
	 */
	protected void setChannelReference(IvoryEciSession session) {
	}

	/**
	 * Internal session class, holds the gateway, request and state of a
	 * single session.
	 */
	protected class IvoryEciSession {
		public JavaGateway gateway = null;
		public ECIRequest request = null;
		/**
		 * Declared as Object so that the base class does not depend on the channel classes;
		 * subclasses cast it.
		 */
		public Object ctgChannel = null;
		public String errMsg = null;
		public String containerErrMsg = null;
		public String channelName = null;
		public boolean fUow = false;
		public boolean fInFlight = false;
	}

}
