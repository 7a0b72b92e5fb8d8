/*
 * Adds CTG channel and container support to the base session flow. createChannel builds a Channel
 * from the session's trimmed channel name, and setChannelReference attaches it to the ECI request
 * before issueLink flows it. putContainer creates that channel on first use after prepareForLink
 * and adds containers; getContainer later copies one container's data into a caller buffer. Put
 * failures go to the session error, making the next issueLink return -71, while get failures are
 * numbered into the container text that getContainerErrorString returns and clears.
 */
package fenvaza.ivory.server.eci;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.Container;
import com.ibm.ctg.client.exceptions.ContainerNotFoundException;

import java.nio.ByteBuffer;

/**
 * EciSupportChannelsContainers class extends the EciSupport class to provide
 * channels and containers support.
 */
public class EciSupportChannelsContainers extends EciSupport {

	/**
	 * Shared by all sessions of this instance; reset only by getContainerErrorString.
	 */
	private int containerErrCount = 0;

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#putContainer(java.lang.Object,
	 *      java.lang.String, java.lang.String, byte[])
	 */
	public void putContainer(Object sess, String channel, String container,
			byte[] data) {
		IvoryEciSession session = (IvoryEciSession) sess;

		try {
			Channel ctgChannel = (Channel) session.ctgChannel;

			// With no channel name, createChannel fails and sets the session error, so the put
			// below is skipped.
			if (ctgChannel == null) {
				createChannel(session);
				ctgChannel = (Channel) session.ctgChannel;
			}

			if (session.errMsg == null) {
				container = container.trim();
				ctgChannel.createContainer(container, data);
			}
		} catch (Exception e) {
			// Goes to the session error, not the container messages, so the next issueLink returns
			// -71.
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
		IvoryEciSession session = (IvoryEciSession) sess;
		int datlen = 0;

		try {
			// The trimmed channel name is used only in messages; the data always comes from the
			// session's channel.
			channel = channel.trim();
			Channel ctgChannel = (Channel) session.ctgChannel;

			if (ctgChannel != null) {
				container = container.trim();
				Container ctgGetContainer = ctgChannel.getContainer(container);

				if (ctgGetContainer != null) {
					byte[] data = ctgGetContainer.getBITData();
					if (data != null) {
						// Copies the smaller of BITLength and the data length: a 40-byte container
						// with BITLength 100 copies and returns 40, and the buffer is then rewound
						// to 0.
						datlen = BITLength < data.length ? BITLength : data.length;
						BITData.put(data, 0, datlen);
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
		} catch (ContainerNotFoundException e) {
			appendContainerError(session, "Cannot get Container " + container
					+ " from Channel " + channel + ", Container does not exist.");
		} catch (Exception e) {
			appendContainerError(session,
					"Exception occurred during retrieval of Container "
							+ container + ". Exception details: "
							+ e.getMessage());
		}

		return datlen;
	}

	/**
	 * Create a channel.
	 * 
	 * @param session
	 */
	protected void createChannel(IvoryEciSession session) {
		try {
			session.channelName = session.channelName.trim();
			session.ctgChannel = new Channel(session.channelName);
		} catch (Exception e) {
			session.errMsg = "Exception occurred during create Channel "
					+ session.channelName + " request. Exception details: "
					+ e.getMessage();
		}
	}

	/**
	 * Set the channel reference in the current ECI request.
	 * 
	 * @param session
	 */
	protected void setChannelReference(IvoryEciSession session) {
		// getContainer reads from this same Channel object after the flow.
		session.request.channel = (Channel) session.ctgChannel;
	}

	/**
	 * @see fenvaza.ivory.server.eci.IEciJni#getContainerErrorString(java.lang.Object)
	 */
	public String getContainerErrorString(Object sess) {
		IvoryEciSession session = (IvoryEciSession) sess;
		String ret = session.containerErrMsg;
		// Clearing both the text and the counter makes the next message start a fresh numbered
		// list.
		session.containerErrMsg = null;
		containerErrCount = 0;
		return ret;
	}

	/**
	 * Append a container error message.
	 * 
	 * @param session
	 * @param message
	 */
	private void appendContainerError(IvoryEciSession session, String message) {
		containerErrCount++;

		if (session.containerErrMsg == null)
			session.containerErrMsg = message;
		else {
			// Messages A then B become 1. A 2. B; a third C appends 3. C.
			if (containerErrCount == 2)
				session.containerErrMsg = "1. " + session.containerErrMsg;
			session.containerErrMsg += " " + String.valueOf(containerErrCount)
					+ ". " + message;
		}
	}

}
