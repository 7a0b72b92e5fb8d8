package minerio;

import java.nio.charset.Charset;
import java.util.HashMap;

/*
 * Facilities handed to a custom delegate program.
 */

public interface IMineRioCallback {
	
	/*
	 * Returns the number of parameters passed to executeMineRio.
	 */	
	public int getNumberOfParameters();

	/*
	 * Returns the byte array of the parameter at parmIndex
	 * (0 to getNumberOfParameters()-1).
	 */	
	public byte[] getParameter( int parmIndex );
	
	/*
	 * Dumps length bytes of data, starting at offset, in hex into the trace.
	 */	
	public void dumpToTrace( byte[] data , int offset , int length );
	
	/*
	 * Writes a text message into the trace.
	 */	
	public void writeToTrace( String value );	

	/*
	 * Returns the charset of the host.
	 */	
	public Charset getHostCharset();
	
	/*
	 * Returns the Ivory properties.
	 */	
	public HashMap getIvoryProperties();
	
	/*
	 * Returns the error message from getIvoryProperties(), if any.
	 */	
	public String getIvoryPropertiesErrorMsg();
}
