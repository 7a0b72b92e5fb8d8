/*
 * Implements the gateway session API over the JCA CICS resource adapter. createSession looks up an
 * ECI connection factory by JNDI name and keeps a connection, an interaction and a synchronous
 * send-receive spec in a per-session object. A link either sends a commarea record, or, after
 * prepareForLink names a channel, sends an input channel record filled by putContainer and
 * receives an output channel read by getContainer. Errors are kept as strings on the session
 * rather than thrown, and a session error makes issueLink return -71. The expected order is
 * createSession, then per link prepareForLink, any putContainer, issueLink and any getContainer,
 * and finally destroySession.
 */
package fenvaza.ivory.server.eci;

import com.ibm.connector2.cics.ECIChannelRecord;
import com.ibm.connector2.cics.ECIConnectionFactory;
import com.ibm.connector2.cics.ECIConnectionSpec;
import com.ibm.connector2.cics.ECIInteractionSpec;

import java.nio.ByteBuffer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.Record;

/**
 * EciJcaSupport class provides the support for a CTG JCA client whose
 * connection factory is looked up through JNDI.
 */
public class EciJcaSupport implements IEciJni {

	/**
	 * Sessions created by this instance; each is added before its setup runs and removed only by
	 * destroySession.
	 */
	private Vector sessions = null;
	/**
	 * Commarea of the last link that returned 0 on any session of this instance, not tracked per
	 * session.
	 */
	private byte[] currentComm = null;
	/**
	 * Numbers container messages; it is shared by all sessions and never reset in this class, so
	 * numbering continues across links and sessions.
	 */
	private int containerErrCount = 0;

	/**
	 * EciJcaSupport constructor, no parameters.
	 */
	public EciJcaSupport() {
		sessions = new Vector();
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#createSession(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public Object createSession(String server, String userid, String password,
			String transid, boolean uow) {
		// The session is registered and returned even when setup fails, so the caller still gets
		// an object to pass to getErrorString and destroySession.
		IvoryEciJcaSession sess = new IvoryEciJcaSession();
		sessions.add(sess);

		try {
			InitialContext ctx = new InitialContext();
			ECIConnectionFactory ctgFactory;
			// The server argument is used as the JNDI name of the connection factory.
			ctgFactory = (ECIConnectionFactory) ctx.lookup(server);

			ECIConnectionSpec ctgConnectionSpec = new ECIConnectionSpec();
			if (userid != null && userid.length() > 0)
				ctgConnectionSpec.setUserName(userid);
			if (password != null && password.length() > 0)
				ctgConnectionSpec.setPassword(password);
			sess.ctgConnection = ctgFactory.getConnection(ctgConnectionSpec);

			sess.ctgInteraction = sess.ctgConnection.createInteraction();
			sess.ctgISpec = new ECIInteractionSpec();
			sess.ctgISpec
					.setInteractionVerb(ECIInteractionSpec.SYNC_SEND_RECEIVE);
			if (transid != null && transid.length() > 0) {
				sess.ctgISpec.setTPNName(transid);
				sess.ctgISpec.setTranName(transid);
			}
		} catch (Exception e) {
			// setupFailed keeps this message across prepareForLink, so every later issueLink on
			// this session returns -71.
			sess.setupFailed = true;
			sess.errMsg = "Exception occurred during IBM CICS resource adapter connection factory allocation. Exception details: "
					+ e.getMessage();
		}

		return sess;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#prepareForLink(java.lang.Object,
	 *      java.lang.String)
	 */
	public void prepareForLink(Object sess, String channelName) {
		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;
		session.ctgiChannel = null;
		session.ctgoChannel = null;
		session.channelName = null;
		// Clears the previous link's error but keeps a setup failure; the channel records are
		// dropped so each link starts with empty input and output channels.
		if (!session.setupFailed)
			session.errMsg = null;

		// A null channel name selects the commarea path in issueLink.
		if (channelName != null)
			session.channelName = channelName.trim();
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#issueLink(java.lang.Object,
	 *      java.lang.String, byte[], int)
	 */
	public int issueLink(Object sess, String program, byte[] comm, int commlen) {
		int rc = 0;

		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;

		// -71 means the session was unusable before the call: a failed setup, or a putContainer
		// error since prepareForLink.
		if (session.errMsg != null)
			return -71;

		try {
			session.ctgISpec.setFunctionName(program);

			if (session.channelName == null) {
				session.ctgISpec.setCommareaLength(commlen);
				Record reci = new EciJcaCommareaRecord();
				((EciJcaCommareaRecord) reci).setCommarea(comm);
				// The same record is input and output, so the reply is read back into the caller's
				// comm array, up to that array's length.
				session.ctgInteraction.execute(session.ctgISpec, reci, reci);
				currentComm = comm;
			} else {
				// Creates the channel records here if no putContainer did, so a link with a
				// channel name but no containers still sends a channel.
				ensureChannels(session);
				session.ctgInteraction.execute(session.ctgISpec,
						session.ctgiChannel, session.ctgoChannel);
				if (session.errMsg != null)
					return -72;
			}
		} catch (Exception e) {
			// rc is still 0 here, so every exception yields -72 with its message as the session
			// error.
			session.errMsg = e.getMessage();
			if (rc == 0)
				rc = -72;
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
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#putContainer(java.lang.Object,
	 *      java.lang.String, java.lang.String, byte[])
	 */
	public void putContainer(Object sess, String channel, String container,
			byte[] data) {
		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;

		try {
			ensureChannels(session);
			if (session.errMsg == null) {
				container = container.trim();
				session.ctgiChannel.put(container, data);
			}
		} catch (Exception e) {
			session.errMsg = "Exception occurred during create Container "
					+ container + " request. Exception details: "
					+ e.getMessage();
		}
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getContainer(java.lang.Object,
	 *      java.lang.String, java.lang.String, java.nio.ByteBuffer, int)
	 */
	public int getContainer(Object sess, String channel, String container,
			ByteBuffer BITData, int BITLength) {
		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;
		int datlen = 0;

		try {
			if (session.ctgoChannel != null) {
				container = container.trim();
				if (session.ctgoChannel.containsKey(container)) {
					byte[] data = (byte[]) session.ctgoChannel.get(container);
					if (data != null && data.length > 0) {
						// Copies at most BITLength bytes: with BITLength 100 and 250 bytes of
						// data, 100 bytes are copied and 100 is returned.
						datlen = BITLength < data.length ? BITLength
								: data.length;
						BITData.put(data, 0, datlen);
						// Rewinds the buffer so the caller reads from its start.
						BITData.position(0);
					} else
						appendContainerError(session, "Container " + container
								+ " does not contain any data.");
				} else
					appendContainerError(session, "Container " + container
							+ " does not exist within Channel " + channel
							+ ".");
			} else
				appendContainerError(session, "Cannot get Container "
						+ container + " from Channel " + channel
						+ ", Channel does not exist.");
		} catch (Exception e) {
			appendContainerError(session,
					"Exception occurred during retrieval of Container "
							+ container + ". Exception details: "
							+ e.getMessage());
		}

		return datlen;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#destroySession(java.lang.Object,
	 *      boolean)
	 */
	public void destroySession(Object sess, boolean roll) {
		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;

		try {
			// Failures, including the null interaction left by a failed setup, are ignored so the
			// session is still removed; the roll flag has no effect.
			session.ctgInteraction.close();
			session.ctgConnection.close();
		} catch (Exception e) {
		}

		sessions.remove(sess);
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getErrorString(java.lang.Object)
	 */
	public String getErrorString(Object sess) {
		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;
		String ret = session.errMsg;
		return ret;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getContainerErrorString(java.lang.Object)
	 */
	public String getContainerErrorString(Object sess) {
		IvoryEciJcaSession session = (IvoryEciJcaSession) sess;
		// The accumulated messages are returned without being cleared.
		String ret = session.containerErrMsg;
		return ret;
	}

	private void ensureChannels(IvoryEciJcaSession session)
			throws ResourceException {
		// Both records take the session's channel name, which is null if prepareForLink got none.
		if (session.ctgiChannel == null)
			session.ctgiChannel = new ECIChannelRecord(session.channelName);

		if (session.ctgoChannel == null)
			session.ctgoChannel = new ECIChannelRecord(session.channelName);
	}

	private void appendContainerError(IvoryEciJcaSession session,
			String message) {
		containerErrCount++;

		if (session.containerErrMsg == null)
			session.containerErrMsg = message;
		else {
			// The 1. prefix is added only when the shared counter reaches exactly 2: messages A
			// then B give 1. A 2. B, and a third C appends 3. C.
			if (containerErrCount == 2)
				session.containerErrMsg = "1. " + session.containerErrMsg;
			session.containerErrMsg += " " + String.valueOf(containerErrCount)
					+ ". " + message;
		}
	}

	private class IvoryEciJcaSession {
		public Connection ctgConnection = null;
		public Interaction ctgInteraction = null;
		public ECIInteractionSpec ctgISpec = null;
		/**
		 * Sent with the link and filled by putContainer.
		 */
		public ECIChannelRecord ctgiChannel = null;
		/**
		 * Receives the link's reply containers, read by getContainer.
		 */
		public ECIChannelRecord ctgoChannel = null;
		public String errMsg = null;
		public boolean setupFailed = false;
		public String containerErrMsg = null;
		public String channelName = null;
	}

}
