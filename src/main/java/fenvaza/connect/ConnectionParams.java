/*
 * Holds a host, port, user, password and session id as public fields, each null until a caller
 * assigns it.
 */
package fenvaza.connect;

public class ConnectionParams
{
	public static final String copyright = "Copyright 1999, 2006 Example Corp. All rights reserved.";
	
	public String host = null;
	public String port = null;
	public String user = null;
	public String password = null;
	public String sessionId = null;
}
