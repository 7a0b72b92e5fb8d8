package fenvaza.server.session;

import Ivory.XPlainContainer;

/**
 * A terminal session driven by web service requests: connect with the initialize request, read
 * and write screens with each process request, and disconnect.
 */
public interface TerminalControl {

	/**
	 * Opens the session from the initialize request and returns the reply.
	 */
	public XPlainContainer connect(XPlainContainer params);

	public XPlainContainer getBuffer(XPlainContainer params);

	/**
	 * Ends the session; no reply container is returned.
	 */
	public void disconnect();
}
