/*
 * Drives one 3270 emulator per session. connect builds and configures the emulator from init
 * parameters, creates the ScreenReader, starts a ConnectionTask on its own thread, waits on the
 * reader's monitor, and reads the screen once input is paused. It also serves as the TerminalHost
 * that the reader and snapshot code call back into: it wraps offsets by the display size and
 * ignores emulator IllegalStateExceptions. disconnect closes the reader and listener and drops the
 * emulator.
 */
package fenvaza.server.session;

import Ivory.XPlainContainer;
import Ivory.XPlainInitParams;

import fenvaza.connect.TerminalSize;
import fenvaza.emulator.EmulatorListener;
import fenvaza.emulator.LicenseInfo;
import fenvaza.emulator.Screen3270;
import fenvaza.server.grid.ConnectionSettings;

public class TerminalSession implements TerminalControl, TerminalHost,
		EmulatorListener {
	
	/**
	 * In seconds; connect waits up to 45000 ms on the reader's monitor.
	 */
	private static final int DEFAULT_TIMEOUT_SECONDS = 45;
	
	private Screen3270 terminal = null; 
	
	private ScreenReader reader = null;
	
	private SessionListener listener = null;
	
	/**
	 * Set by setPendingKey. While it is true, the next sendKey sends pendingKey instead of its
	 * argument and then clears both.
	 */
	private boolean started = false;
	
	private int pendingKey = 0x00;
	
	public TerminalSession() {
		listener = new SessionListener();
	}
	
	/**
	 * Returns null if input is already paused, the params configure no emulator, or input is still
	 * not paused after the wait. The wait ends early when a field change, field exit or close
	 * notifies the monitor.
	 */
	public XPlainContainer connect(XPlainContainer params) {
		XPlainContainer result = null;
		if (isInputPaused())
			return result;
		boolean instanceValid = false;
		if (params != null)
			instanceValid = isValidParams(params.initParams);
		if (instanceValid == true) {
			reader = new ScreenReader(this);
		}
		if (isReady()) {
			startReading();
			if (isInputPaused() == false) {
				try {
					long wait = (getTimeout() * 1000);
					synchronized (reader.getMonitor()) {
						reader.getMonitor().wait(wait);
					}
				} catch (InterruptedException ex) {
				}
			}
			if (isInputPaused()) {
				result = readSafely(params);
			}
		}
		return result;
	}
	
	public XPlainContainer getBuffer(XPlainContainer params) {
		XPlainContainer result = null;
		if (params != null) {
			if (isInputPaused()) {
				result = readSafely(params);
			}
		}
		return result;
	}
	
	/**
	 * The writing task starts before the reader closes, because startWriting checks paused through
	 * the reader.
	 */
	public synchronized void disconnect() {
		startWriting();
		if (reader != null) {
			reader.close();
		}
		if (listener != null) {
			listener.dispose();
		}
		reader = null;
		listener = null;
		terminal = null;
	}
	
	public Screen3270 getTerminal() {
		return terminal;
	}
	
	public boolean sendString(int offset, String s, boolean force) {
		boolean result = false;
		if (terminal == null)
			return result;
		if (offset < 0)
			return result;
		// Offsets wrap by the display size: on a 1920-position display, 1925 writes at 5.
		offset = offset % terminal.getDisplaySize();
		try {
			if (offset >= 0) {
				result = terminal.putText((short)offset, s, false);
				// With force set, a refused write unlocks the keyboard, but the call still returns
				// false.
				if (force == true && result == false) {
					terminal.unlockKeyboard();
				}
			}
		} catch (IllegalStateException ex) {
		}
		return result;
	}
	
	public boolean isUnprotected(int offset) {
		// Reports a position as writable when the offset is negative or there is no emulator.
		if (offset < 0)
			return true;
		if (terminal == null)
			return true;
		offset = offset % terminal.getDisplaySize();
		return (terminal.canWriteAt((short)offset, '3'));
	}
	
	public void sendKey(int key) {
		if (terminal == null)
			return;
		try {
			if (started == false) {
				// Four codes map to dedicated emulator calls, -1 does nothing, and every other
				// code is sent as an AID key.
				switch (key) {
				case 35:
					terminal.beginTransfer(35);
					break;
				case 37:
					terminal.beginTransfer(37);
					break;
				case 28:
					terminal.clear();
					break;
				case 33:
					terminal.attention();
					break;
				case -1:
					break;
				default:
					terminal.sendAidKey(key);
					break;
				}
			} else {
				started = false;
				terminal.sendAidKey(pendingKey);
				pendingKey = 0x00;
			}
		} catch (IllegalStateException ex) {
		}
	}
	
	public int getCursorColumn() {
		short result = 0;
		if (terminal != null)
			result = terminal.getCursor();
		return result;
	}
	
	public void clearField(int offset) {
		if (terminal == null)
			return;
		if (offset < 0)
			return;
		offset = offset % terminal.getDisplaySize();
		terminal.moveCursorTo(offset, false);
	}
	
	public boolean isInputPaused() {
		boolean result = false;
		if (reader != null)
			result = reader.isPaused();
		return result;
	}
	
	public boolean isKeyboardBusy() {
		// The keyboard is taken as busy when there is no emulator.
		boolean result = true;
		if (terminal != null) {
			result = terminal.isBusy();
		}
		return result;
	}
	
	public TerminalSize getDimensions() {
		// Falls back to 80 by 24 when there is no emulator.
		int columns = TerminalSize.SIZE_80_24.getColumns();
		int rows = TerminalSize.SIZE_80_24.getRows();
		if (terminal != null) {
			columns = terminal.getDisplayColumns();
			rows = terminal.getDisplayRows();
		}
		return TerminalSize.forSize(columns, rows);
	}
	
	public SessionListener getListener() {
		return listener;
	}
	
	public TerminalOptions getOptions() {
		TerminalOptions result = null;
		if (listener != null)
			result = listener.takeOptions();
		if (result == null)
			result = new TerminalOptions();
		return result;
	}
	
	public int getTimeout() {
		return DEFAULT_TIMEOUT_SECONDS;
	}

	public ScreenState getState() {
		// -1 stands for no listener; a cursor of -1 and not busy stand for no emulator.
		int changes = (listener != null) ? listener.getState() : -1;
		if (terminal == null)
			return new ScreenState(changes, -1, false);
		return new ScreenState(changes, terminal.getCursor(), terminal.isBusy());
	}
	
	/**
	 * Only the first call takes effect; later calls are ignored until sendKey clears started.
	 */
	public void setPendingKey(int key) {
		if (started == false) {
			started = true;
			pendingKey = key;
		}
	}
	
	private boolean isValidParams(XPlainInitParams init) {
		boolean result = false;
		if (init != null) {
			if (init.instanceValid == true) {
				ConnectionSettings params = new ConnectionSettings();
				params.loadInitParams(init);
				result = configureTerminal(params);
			}
		}
		return result;
	}
	
	private boolean configureTerminal(ConnectionSettings settings) {
		boolean result = false;
		if (settings != null) {
			String host = settings.getHost();
			if (host != null) {
				// A model other than 3270 leaves terminal null and returns false, so connect
				// creates no reader.
				if (settings.isModel3270()) {
					terminal = new Screen3270();
				} else {
					terminal = null;
				}
				if (terminal != null) {
					terminal.setSslBusy(true);
					terminal.setHost(settings.getHost());
					terminal.setPort(settings.getPort());
					terminal.setSsl(settings.isSecured());
					int modelNumber = settings.getModelNumber();
					boolean isAlternate = settings.isAlternateModel();
					int modelType = LicenseInfo.modeFromPrefix(
							Integer.toString(modelNumber), isAlternate);
					terminal.setModel(modelType);
					String name = settings.getLuName();
					if (name != null && name.trim().length() > 0) {
						terminal.setLuName(name.trim());
					}
					terminal.setCodePage(settings.getCodePage());
					terminal.setTimeout(settings.getTimeoutMins());
					terminal.addEmulatorListener(this);
					terminal.setAutoWrap(settings.isUnbindClear());
					result = true;
				}
			}
		}
		return result;		
	}
	
	/**
	 * Runs only before input is paused, while startWriting runs only after.
	 */
	private void startReading() {
		if (terminal != null) {
			if (isInputPaused() == false) {
				ConnectionTask task = new ConnectionTask(terminal, true);
				new Thread(task).start();
			}
		}
	}
	
	private void startWriting() {
		if (terminal != null) {
			if (isInputPaused()) {
				ConnectionTask task = new ConnectionTask(terminal, false);
				new Thread(task).start();
			}
		}
	}
	
	/**
	 * Any exception from the read gives null, which connect and getBuffer return as it is.
	 */
	private XPlainContainer readSafely(XPlainContainer buffer) {
		XPlainContainer result = null;
		try {
			if (reader != null) {
				result = reader.readScreen(buffer);
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Without valid params no reader exists, so this stays false.
	 */
	private boolean isReady() {
		boolean result = false;
		if (terminal != null) {
			if (reader != null) {
				if (listener != null)
					result = true;
			}
		}
		return result;
	}
	
}
/*
 * Driver class for the terminal emulator. Reads and writes a single (3270) terminal instance.
 */
