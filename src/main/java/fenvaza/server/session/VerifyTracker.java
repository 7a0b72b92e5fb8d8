/*
 * Checks a request's verify list against a snapshot of a terminal host's screen, and exposes that
 * snapshot as a ScreenBuffer. reset records the listener's state count as a baseline.
 * evaluateVerifyState then reads the screen, only while the host has input paused, and compares it
 * with each expected item, counting host writes since that baseline. release resets and drops the
 * host, after which no screen is read and the write count is 0.
 */
package fenvaza.server.session;

import fenvaza.emulator.Screen3270;
import fenvaza.server.grid.ScreenContainer;
import fenvaza.server.grid.ScreenData;
import fenvaza.server.grid.VerifyList;
import fenvaza.server.grid.VerifyState;
import fenvaza.server.grid.VerifyStatus;

import java.util.Vector;

/**
 * Checks the screen of a terminal host against the verify list of a request. The screen read for
 * the last check is kept, so the response shows the screen that was verified.
 */
public class VerifyTracker implements ScreenBuffer {

	private TerminalHost host;
	/**
	 * A negative value means no request time is set, and the timeout check is then skipped.
	 */
	private long requestTime = -1;
	/**
	 * Listener state at the last reset; subtracted to get writes since then, e.g. 12 at reset and
	 * 15 now gives 3.
	 */
	private int changesAtReset = 0;
	private VerifyState verifyState = null;
	/**
	 * Snapshot from the last successful read; null, or 0 for the sizes, after reset.
	 */
	private char[] chars = null;
	private short[] attributes = null;
	private int columns = 0;
	private int rows = 0;

	public VerifyTracker(TerminalHost host) {
		this.host = host;
	}

	public void release() {
		reset();
		host = null;
	}

	public void setRequestTime(long time) {
		requestTime = time;
	}

	/**
	 * Forgets the last check and starts counting host writes from now.
	 */
	public void reset() {
		verifyState = null;
		chars = null;
		attributes = null;
		columns = 0;
		rows = 0;
		// The baseline is taken after clearing; with no host or listener it is 0.
		changesAtReset = hostChanges();
	}

	public VerifyState getVerifyState() {
		return verifyState;
	}

	/**
	 * Compares the screen with each verify item of the request. Returns null when the request has
	 * no verify list.
	 */
	public VerifyState evaluateVerifyState(ScreenContainer req) {
		// A null request is treated like one with no verify list, and the previous result is
		// dropped.
		VerifyList expected = (req != null) ? req.getVerifyParams() : null;
		if (expected == null) {
			verifyState = null;
			return null;
		}
		boolean readable = readScreen();
		Vector items = null;
		if (expected.getItems() != null) {
			// The actual list is built in the shape of the expected one, and its items are read by
			// the same index i below.
			VerifyList actual = readable ? new VerifyList(expected, chars, attributes, columns, rows) : null;
			int writes = hostChanges() - changesAtReset;
			items = new Vector();
			for (int i = 0; i < expected.getItems().size(); i++) {
				ScreenData item = (ScreenData) expected.getItems().elementAt(i);
				VerifyStatus status = null;
				// A null expected item keeps a null status at its index, so the positions still
				// line up.
				if (item != null) {
					status = new VerifyStatus();
					status.setMapName(item.getMapName());
					if (readable) {
						ScreenData screen = (ScreenData) actual.getItems().elementAt(i);
						status.setScreenSizeStatus(item.compareScreenSize(screen));
						status.setAttributeNumberStatus(item.compareAttributeNumber(screen));
						status.setAttributeOffsetsStatus(item.compareAttributeOffsets(screen));
						status.setTextItemsStatus(item.compareTextItems(screen));
						status.setSendNumberStatus(item.compareSendNumber(writes));
					} else {
						status.setAllUnknown();
					}
				}
				items.addElement(status);
			}
		}
		verifyState = new VerifyState();
		verifyState.setItems(items);
		// Timed out only when a request time is set and more than timeoutSecs have passed, e.g. 30
		// seconds gives a 30000 ms limit; the long literal keeps the product from overflowing int.
		verifyState.setTimedout(requestTime >= 0
				&& System.currentTimeMillis() - requestTime > expected.getTimeoutSecs() * 1000L);
		return verifyState;
	}

	private boolean readScreen() {
		// The screen counts as unreadable unless the host is present and paused for input.
		Screen3270 terminal = (host != null && host.isInputPaused()) ? host.getTerminal() : null;
		if (terminal == null) {
			return false;
		}
		// The characters are cloned, so later host writes do not change the verified snapshot.
		chars = terminal.getCharacters().clone();
		attributes = terminal.getFieldLengths();
		columns = terminal.getDisplayColumns();
		rows = terminal.getDisplayRows();
		return true;
	}

	private int hostChanges() {
		SessionListener listener = (host != null) ? host.getListener() : null;
		return (listener != null) ? listener.getState() : 0;
	}

	public char[] getChars() {
		return chars;
	}

	public short[] getAttributes() {
		return attributes;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}
}
