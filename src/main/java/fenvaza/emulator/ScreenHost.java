/*
 * Contract for the component that owns the host connection and the visible screen: connecting and
 * disconnecting, sending records through onDataReceived, keyboard locking, text output, title,
 * colors, status text, refresh, clearing and beeping.
 */
package fenvaza.emulator;

import java.io.IOException;
import java.net.UnknownHostException;

public interface ScreenHost {

	static final String  COPYRIGHT  = "Copyright 1999, 2006 Example Vendor Co. All rights reserved.";

	public void setTimeoutMinutes(int value);

    /**
     * Declares both UnknownHostException and IOException, so callers must handle a failed name
     * lookup as well as other I/O failure.
     */
    public void connect(String hostName, int port, String luName)
            throws UnknownHostException, IOException;

	public void disconnect();
	/**
	 * Sends length bytes of outBuffer to the host as one record of data class dataCls.
	 */
	public void onDataReceived(short[] outBuffer, int length, short dataCls);
	public void setKeyboardLocked(boolean locked);
	public void writeText(String text);
    public void setTitle(String title);
    public void refresh();
    public void clearScreen();
    public void beep();
    public void setColors(byte background, byte foreground,
                          byte hilight, byte protect);
    public String getTitle();
    public void setStatusText(String sztext);
}
