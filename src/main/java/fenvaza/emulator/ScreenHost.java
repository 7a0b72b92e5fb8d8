package fenvaza.emulator;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Display and connection operations the emulator calls on its host component.
 */
public interface ScreenHost {

	static final String  COPYRIGHT  = "Copyright 1999, 2006 Example Vendor Co. All rights reserved.";

	public void setCursorPosition(int position);

    public void connect(String hostName, int port, String luName)
            throws UnknownHostException, IOException;

	public void disconnect();
	/**
	 * The attribute is meant for position idx of the given array.
	 */
	public void writeAttribute(short[] attributes, int idx, short attribute);
	public void setKeyboardLocked(boolean locked);
	public void writeText(String text);
    public void setTitle(String title);
    public void refresh();
    public void clearScreen();
    public void beep();
    /**
     * Takes four single-byte colour values: background, foreground, highlight and protected text.
     */
    public void setColors(byte background, byte foreground,
                          byte hilight, byte protect);
    public String getTitle();
    public void setStatusText(String sztext);
}
