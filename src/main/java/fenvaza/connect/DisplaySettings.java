/*
 * Groups terminal display and session options as public fields: name strings start as null, size,
 * cursor and timeout values as 0, and every feature flag as false, so a caller sets only what it
 * needs.
 */
package fenvaza.connect;

public class DisplaySettings
{
	public static final String copyright = "Copyright 1999, 2006 Example Corp. All rights reserved.";
	
	public String screenName = null;
	public String keyboardName = null;
	public String colorName = null;
	public String fontName = null;
	public int rows = 0;
	public int columns = 0;
	public int cursorRow = 0;
	public int cursorColumn = 0;
	public int timeout = 0;
	public boolean wrapEnabled = false;
	public boolean echoEnabled = false;
	public boolean blinkEnabled = false;
	public boolean insertMode = false;
	public boolean soundEnabled = false;
	public boolean colorEnabled = false;
	public boolean printEnabled = false;
	public boolean logEnabled = false;
	public boolean debugEnabled = false;
}
