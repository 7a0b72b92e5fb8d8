/*
 * Callbacks that a terminal session gives ScreenReader and ScreenSnapshotReader: the emulator,
 * offset-based writes and field checks, key sends, keyboard and pause state, screen size,
 * listener, options and timeout. TerminalSession is the implementation shown.
 */
package fenvaza.server.session;

import fenvaza.connect.TerminalSize;
import fenvaza.emulator.Screen3270;

public interface TerminalHost {
	
	public abstract Screen3270 getTerminal();
	
	public abstract boolean sendString(int offset, String s, boolean force);
	
	public abstract boolean isUnprotected(int offset);
	
	public abstract void sendKey(int key);
	
	public abstract int getCursorColumn();
	
	public abstract void clearField(int offset);
	
	public abstract boolean isInputPaused();
	
	public abstract boolean isKeyboardBusy();
	
	public abstract TerminalSize getDimensions();
	
	public abstract SessionListener getListener();
	
	public abstract TerminalOptions getOptions();
	
	public abstract int getTimeout();

	public abstract ScreenState getState();
	
}
/**
 * Terminal host interface
 */
