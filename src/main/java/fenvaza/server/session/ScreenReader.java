/*
 * Serves a screen request against a 3270 emulator. readScreen runs up to three readOnce passes,
 * and each pass hands the request to a SessionRequestHandler, waits on a shared monitor for field
 * events or timeouts, and then builds the reply from the handler. The field listener callbacks set
 * the paused flag and wake the monitor, and a read goes on only while paused is true and close has
 * not run. When the request carries an AID key, the field-length snapshots from
 * ScreenSnapshotReader are compared between passes to decide whether to retry.
 */
package fenvaza.server.session;

import Ivory.XPlainContainer;

import fenvaza.emulator.FieldListener;
import fenvaza.emulator.Screen3270;
import fenvaza.emulator.ScreenHostEvent;
import fenvaza.server.grid.ScreenContainer;
import fenvaza.server.grid.VerifyState;

public class ScreenReader implements FieldListener {

	/**
	 * Written into a reply's AID key when readOnce skipped verification. setAidKey keeps it as a
	 * suffix after a retry count.
	 */
	private static String notIssuedMarker = "NotIssued";
	private TerminalHost host;
	private SessionRequestHandler poller;
	private Screen3270 terminal;
	private SessionListener listener;
	private ScreenContainer currentBuffer;
	private ScreenContainer lastBuffer;
	private boolean initialized = false;
	private boolean paused = false;
	private boolean closing = false;
	/**
	 * Lock that readOnce waits on with timeouts. close and the field change and field exit
	 * callbacks notify it, and TerminalSession waits on it in connect.
	 */
	private Object monitor = new Object();

	public ScreenReader(TerminalHost host) {
		this.host = host;
		poller = new SessionRequestHandler(host);
		terminal = host.getTerminal();
		currentBuffer = new ScreenContainer();
		lastBuffer = new ScreenContainer();
		listener = host.getListener();
		if (terminal != null)
			terminal.addFieldListener(this);
		// If any collaborator is missing, the reader shuts down at once, so isClosed reports true
		// and every later read returns null.
		if (host == null || poller == null || terminal == null
				|| listener == null)
			close();
	}

	public void close() {
		// Set before the notify so that a thread woken from the monitor sees isClosed as true and
		// stops.
		closing = true;
		synchronized (monitor) {
			monitor.notify();
		}
		host = null;
		if (poller != null)
			poller.release();
		poller = null;
		if (terminal != null)
			terminal.removeFieldListener(this);
		terminal = null;
		if (currentBuffer != null)
			currentBuffer.clear();
		currentBuffer = null;
		listener = null;
		if (lastBuffer != null)
			lastBuffer.clear();
		lastBuffer = null;
	}

	public void onFieldChange(ScreenHostEvent e) {
		if (!closing)
			listener.request(20, terminal);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	public void onFieldSelect(ScreenHostEvent e) {
	}

	public void onFieldEnter(ScreenHostEvent e) {
		// Between enter and exit, paused stays true. isClosed treats paused false as closed, so
		// reads run only inside this window. Enter does not notify the monitor.
		paused = true;
		if (!closing)
			listener.request(10, terminal);
	}

	public void onFieldExit(ScreenHostEvent e) {
		paused = false;
		if (!closing)
			listener.request(30, terminal);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	boolean isPaused() {
		return paused;
	}

	Object getMonitor() {
		return monitor;
	}

	/**
	 * Retries go on while the reply has no verify status index of zero or more. The counter starts
	 * at 1 and stops at 3, so there are at most three passes. For example, key ENTER needing three
	 * passes returns 3xENTER, or 3xENTER NotIssued if the last pass skipped verification.
	 */
	XPlainContainer readScreen(XPlainContainer buffer) {
		int failures = 1;
		boolean isInitialRequest = true;
		String offsets = null;
		Object last = null;
		boolean inputAidPresent = hasAidKey(buffer);
		XPlainContainer reply;
		while (true) {
			if (isInitialRequest)
				offsets = readOffsets();
			reply = readOnce(buffer, isInitialRequest, offsets);
			if (isClosed() || hasVerifyStatus(reply))
				break;
			boolean offsetsChanged = false;
			boolean matchesPending = false;
			if (inputAidPresent) {
				for (int i = 0; i < 25; i++) {
					String update = readOffsets();
					// True when the new snapshot equals the baseline, ignoring case, which ends
					// polling early.
					offsetsChanged = matchesIgnoreCase(offsets, update);
					matchesPending = matchesOffsetKey(update);
					if (offsetsChanged)
						break;
					sleepMillis(200);
				}
			} else
				sleepMillis(500);
			// With an AID key, a pass that neither matched the baseline nor saw the bare key with
			// no field lengths ends the retries.
			if (isClosed() || (inputAidPresent && !offsetsChanged
					&& !matchesPending)
					|| failures >= 3)
				break;
			isInitialRequest = false;
			failures++;
		}
		if (failures > 1)
			setAidKey(reply, prefixWithCount(getAidKey(buffer), failures));
		return reply;
	}

	/**
	 * Returns null on a null request or once closed. The first pass decides from listener
	 * readiness and keyboard input; later passes verify unless the keyboard is still busy after
	 * half the timeout. A verified reply gets index -1, and an unverified one gets -2 and the
	 * NotIssued AID key.
	 */
	private XPlainContainer readOnce(XPlainContainer buffer,
			boolean isInitialRequest, String offsets) {
		XPlainContainer result = null;
		if (buffer == null)
			return result;
		if (isClosed())
			return result;
		boolean inputAidPresent = hasAidKey(buffer);
		currentBuffer.fromContainer(buffer);
		boolean waitingFinal = false;
		boolean verifyRequired = false;
		boolean hasVerify = false;
		poller.setRequest(currentBuffer);
		boolean requestCompleted = poller.isComplete();
		if (isInitialRequest) {
			boolean ready = waitForStable(requestCompleted, false);
			boolean shouldWaitForInput = inputAidPresent && !requestCompleted;
			if (shouldWaitForInput) {
				if (!ready)
					verifyRequired = waitForInput();
				else
					verifyRequired = true;
			} else
				verifyRequired = true;
		} else {
			verifyRequired = true;
			if (host.isKeyboardBusy()) {
				try {
					synchronized (monitor) {
						long delay = computeWaitMillis(currentBuffer);
						// Later passes wait only half the timeout, so 10 seconds gives 5000 ms.
						delay /= 2;
						monitor.wait(delay);
					}
				} catch (InterruptedException e) {
				}
				if (host.isKeyboardBusy())
					verifyRequired = false;
			}
		}
		releaseBuffer(currentBuffer);
		int lastState = 0;
		if (verifyRequired && inputAidPresent && !requestCompleted) {
			boolean shouldVerify = true;
			resetPoll();
			// On the first pass, verification continues only if the field lengths still match the
			// baseline that readScreen took.
			if (isInitialRequest)
				shouldVerify = matchesIgnoreCase(offsets, readOffsets());
			if (shouldVerify)
				waitingFinal = checkReady();
			else
				verifyRequired = false;
		}
		if (verifyRequired) {
			boolean waitForChange = false;
			while (true) {
				waitForChange = false;
				// The loop sleeps only when nothing changed since the last pass. lastState starts
				// at 0, so a listener already at a nonzero state goes on without waiting on the
				// first iteration.
				if (waitingFinal && (listener.getState() == lastState))
					waitForChange = true;
				else {
					if (!waitingFinal && !requestCompleted) {
						if (listener.isReady()
								&& (listener.getState() == lastState))
							waitForChange = true;
					}
				}
				if (isClosed())
					break;
				if (waitForChange) {
					try {
						synchronized (monitor) {
							long delay = computeWaitMillis(currentBuffer);
							monitor.wait(delay);
						}
					} catch (InterruptedException e) {
					}
				}
				refreshScreen(currentBuffer);
				if (isClosed())
					break;
				lastState = listener.getState();
				// The loop keeps polling while usingDefaultListener is true. It ends when the
				// default can be acquired, or the request was already complete, unless the poller
				// is unlocked and the keyboard reads busy.
				boolean usingDefaultListener = !poller.tryAcquireDefault();
				if (requestCompleted)
					usingDefaultListener = false;
				if (poller.isLocked() == false)
					if (host.isKeyboardBusy())
						usingDefaultListener = true;
				if (usingDefaultListener == false)
					break;
			}
		} else
			hasVerify = true;
		if (!isClosed()) {
			lastBuffer = poller.buildResponse(lastBuffer);
			if (lastBuffer != null) {
				if (lastBuffer.getVerifyStatus() == null
						&& lastBuffer.isConnected()) {
					VerifyState vs = new VerifyState();
					vs.setSelectedItemIndex(verifyRequired ? -1 : -2);
					lastBuffer.setVerifyStatus(vs);
				}
				result = lastBuffer.toContainer();
			}
			if (poller != null)
				poller.setRequest(null);
			if (result != null && hasVerify == true)
				result.aidKey = notIssuedMarker;
		}
		return result;
	}

	/**
	 * Also true whenever paused is false, which is before any field enter or after a field exit.
	 */
	private boolean isClosed() {
		boolean result = false;
		if (closing || poller == null || terminal == null || listener == null
				|| currentBuffer == null)
			result = true;
		if (isPaused() == false)
			result = true;
		return result;
	}

	/**
	 * With extendedTimeout false, as readOnce calls it, the body runs once and sleeps 100 ms first
	 * only if the request was complete. Returns false when the listener is not ready and the
	 * session has not changed.
	 */
	private boolean waitForStable(boolean isComplete, boolean extendedTimeout) {
		boolean result = true;
		boolean sleep = false;
		int multiplier = 1;
		while (true) {
			if (isComplete)
				sleep = true;
			if (sleep == true)
				sleepMillis(100 * multiplier);
			if (isClosed())
				return result;
			boolean ready = listener.isReady();
			if (ready == false)
				ready = poller.checkSessionChanged();
			if (ready == false)
				result = false;
			if (!extendedTimeout || ready)
				break;
			sleep = true;
			multiplier = 2;
		}
		return result;
	}

	private boolean commitIfReady() {
		boolean result = false;
		if (poller != null) {
			poller.updateSession();
			if (poller.hasSyncId() == true) {
				SessionListener myListener = host.getListener();
				if (myListener != null)
					myListener.refresh();
				result = poller.applySyncId();
			}
		}
		return result;
	}

	private void resetPoll() {
		if (poller != null)
			poller.updateSession();
	}

	private boolean checkReady() {
		boolean result = false;
		if (poller != null) {
			if (poller.hasSyncId() == true) {
				SessionListener myListener = host.getListener();
				if (myListener != null)
					myListener.refresh();
				result = poller.applySyncId();
			}
		}
		return result;
	}

	/**
	 * Example: timeoutSecs 10 gives 10000 ms. A value of 0, a negative value, or 20 and above
	 * keeps 500 ms.
	 */
	private long computeWaitMillis(ScreenContainer buffer) {
		long wait = 500;
		long max = 20000;
		if (buffer != null) {
			if (buffer.getVerifyParams() != null) {
				int seconds = buffer.getVerifyParams().getTimeoutSecs();
				if (seconds > 0) {
					if ((seconds * 1000) < max)
						wait = (seconds * 1000);
				}
			}
		}
		return wait;
	}

	/**
	 * Checks up to six times, 200 ms apart. A free keyboard returns the handler's session match,
	 * and on the sixth check a free keyboard returns true regardless. A keyboard still busy
	 * returns false.
	 */
	private boolean waitForInput() {
		boolean result = false;
		int attempts = 0;
		int maxAttempts = 5;
		while (true) {
			if (!host.isKeyboardBusy()) {
				result = poller.matchesSession();
				if (attempts == maxAttempts)
					result = true;
			}
			if (result == true || attempts >= maxAttempts)
				break;
			sleepMillis(200);
			attempts++;
		}
		return result;
	}

	/**
	 * Returns the key plus comma-separated field lengths, the bare key when there are none, or an
	 * empty string when input is not paused.
	 */
	private String readOffsets() {
		String result = "";
		ScreenSnapshotReader snapshot = new ScreenSnapshotReader(host);
		result = snapshot.getOffsetsText("offsets:");
		return result;
	}

	private String getOffsetsKey() {
		return "offsets:";
	}

	private boolean matchesIgnoreCase(String key1, String key2) {
		boolean result = false;
		if (key1 != null && key2 != null)
			result = key1.equalsIgnoreCase(key2);
		return result;
	}

	private boolean matchesOffsetKey(String value) {
		boolean result = false;
		String key1 = getOffsetsKey();
		String key2 = value;
		if (key1 != null && key2 != null)
			result = key1.equalsIgnoreCase(key2);
		return result;
	}

	/**
	 * Indexes -1 and -2 set by readOnce count as absent, so they do not stop readScreen's retries.
	 */
	private boolean hasVerifyStatus(XPlainContainer c) {
		boolean result = false;
		if (c != null) {
			if (c.verifyStatus != null)
				result = (c.verifyStatus.selectedItemIndex >= 0);
		}
		return result;
	}

	private boolean hasAidKey(XPlainContainer buffer) {
		String aidKey = getAidKey(buffer);
		return (aidKey != null && aidKey.trim().length() > 0);
	}

	private String getAidKey(XPlainContainer buffer) {
		String result = null;
		if (buffer != null) {
			result = buffer.aidKey;
		}
		return result;
	}

	/**
	 * Replaces the AID key with the given one, appending a space and the marker when the current
	 * key is the marker. A null key leaves the buffer unchanged.
	 */
	private void setAidKey(XPlainContainer buffer, String aidKey) {
		if (buffer != null) {
			if (aidKey != null) {
				String currentKey = buffer.aidKey;
				String addedKey = notIssuedMarker;
				if (addedKey.equalsIgnoreCase(currentKey) == false) {
					currentKey = null;
				}
				StringBuffer newKey = new StringBuffer();
				newKey.append(aidKey);
				if (currentKey != null) {
					newKey.append(" ");
					newKey.append(addedKey);
				}
				buffer.aidKey = newKey.toString();
			}
		}
	}

	/**
	 * Returns null for a null or empty key, so setAidKey then changes nothing.
	 */
	private String prefixWithCount(String aidKey, int failures) {
		String result = null;
		if (aidKey != null && aidKey.length() > 0) {
			StringBuffer newKey = new StringBuffer();
			newKey.append(failures);
			newKey.append("x");
			newKey.append(aidKey);
			result = newKey.toString();
		}
		return result;
	}

	private void releaseBuffer(ScreenContainer buffer) {
		if (buffer != null) {
			long delay = buffer.getPreActionDelay();
			sleepMillis(delay);
		}
	}

	private void refreshScreen(ScreenContainer buffer) {
		if (buffer != null) {
			long delay = buffer.getPostActionDelay();
			sleepMillis(delay);
		}
	}

	/**
	 * Times of zero or less are skipped, and an interrupt ends the sleep without a trace.
	 */
	private void sleepMillis(long time) {
		if (time > 0) {
			try {
				Thread.currentThread();
				Thread.sleep(time);
			} catch (Exception ex) {
			}
		}
	}

}
/**
 * Source file for client/server terminal sessions
 */
