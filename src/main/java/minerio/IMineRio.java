package minerio;

/*
 * Interface for custom-delegate programs that work on the parameters passed in by the host.
 */

public interface IMineRio {
	
	/*
	 * Called with the parameters passed in by the host.
	 *
	 * callback - gives access to the parameters and the trace
	 *
	 * Throws an exception if an error occurred.
	 */	
	public void executeMineRio( IMineRioCallback callback ) throws Exception;
}
