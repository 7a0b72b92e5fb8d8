package fenvaza.server.session;

import fenvaza.emulator.Screen3270;

/**
 * Follows what the terminal reports to its session: 10 connected, 20 screen changed, 30 closed.
 * Every report moves the state counter on; the listener is ready once a screen has arrived since
 * the last refresh(), which is called before an AID key is sent.
 */
public class SessionListener {

	private int state = 0;
	private boolean ready = false;
	private TerminalOptions options = new TerminalOptions();

	public SessionListener() {
	}

	public synchronized void request(int event, Screen3270 terminal) {
		// Every event counts, including a close, so a changed state always means something
		// happened.
		state++;
		// Any other event, such as 30, leaves the listener not ready.
		ready = (event == 10 || event == 20);
	}

	public synchronized void refresh() {
		ready = false;
	}

	public synchronized boolean isReady() {
		return ready;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Hands the options over once; later calls return null.
	 */
	public synchronized TerminalOptions takeOptions() {
		TerminalOptions result = options;
		options = null;
		return result;
	}

	public synchronized void dispose() {
		// After dispose, takeOptions returns null.
		ready = false;
		options = null;
	}
}
