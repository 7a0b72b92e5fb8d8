package fenvaza.server.webservice;

import Ivory.XPlainContainer;

import fenvaza.server.core.UserSession;
import fenvaza.server.session.TerminalControl;
import fenvaza.server.session.TerminalSession;

import java.io.IOException;

/**
 * A subclass of UserSession that implements a web service instance by maintaining
 * the session and timeout value.
 */
public abstract class WSSessionInstanceBase extends UserSession
{
	/**
	 * This one-minute default applies until applyTimeout() or setTimeoutValue() changes it.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 60000;

	private TerminalControl session = null;
	private long timeoutMillis = DEFAULT_TIMEOUT_MS;
	// trace parameters not part of the container
	private boolean traceEnabled = false;
	private String  traceData = null;

	/**
	 * Called before the session is closed, for work specific to the implementation.
	 */
	protected abstract void lastChanceBeforeClose();

	/**
	 * If the subclass returns true, a new sync ID is generated with each request.
	 */
	protected abstract boolean isNewUniqueIDPerRequest();

	/**
	 * Constructor
	 */
	public WSSessionInstanceBase(long num)
	{
		super(num);
	}

	public void setTimeoutValue(int minutes)
	{
		// Minutes are converted to milliseconds in int arithmetic; for example 30 minutes gives
		// 1800000.
		timeoutMillis = minutes * 60000;
	}

	protected XPlainContainer processClientRequest(int callID, XPlainContainer clientRequest) throws WSSessionCloseException
	{
		XPlainContainer response = null;

		// Keep the trace parameters for the response
		copyTraceState(clientRequest);

		switch (callID)
		{
			case WSCallIDs.INIT:
			{
				response = startSession(clientRequest);
				break;
			}
			case WSCallIDs.PROCESS:
			{
				response = continueSession(clientRequest);
				break;
			}
			default:
			{
				break;
			}
		}

		// Throw the WSSessionCloseException to close this session, if we have encountered an
		// abnormal disconnect or the call ID is destroy()
		if ( (response == null) ||
				(response.connected == false) ||
				(callID == WSCallIDs.DESTROY) )
		{
			try
			{
				close();
			}
			catch (IOException e)
			{
				throw new WSSessionCloseException();
			}
		}

		return response;
	}
	
	private XPlainContainer startSession(XPlainContainer instanceParams)
	{
		XPlainContainer response = null;
	
		// A second INIT on an instance that already holds a session returns null, which then
		// closes the instance.
		if ( (instanceParams != null) &&
			  (session == null) )
		{
			// generate a new sync id
			updateSyncId(true);
			
			// apply the timeout
			applyTimeout(instanceParams);
			
			// pass the sync id to the session
			instanceParams.syncID = getSyncId();
			
			// create the session and connect
			session = new TerminalSession();
			
			response = session.connect(instanceParams);
		}
	
		return response;
	}
	
	private XPlainContainer continueSession(XPlainContainer instanceVars)
	{
		XPlainContainer response = null;

		if (instanceVars != null)
		{
	        // set the sync id, a new one if the implementation asks for it
	        instanceVars.syncID = updateSyncId(isNewUniqueIDPerRequest());

	        // This assumes startSession() has created a session; a PROCESS before a successful
	        // INIT would have none.
	        response = session.getBuffer(instanceVars);
		}

		return response;
	}

	private void applyTimeout(XPlainContainer clientConnectionSettings)
	{
		int inputTimeout = 0;
		if ( (clientConnectionSettings != null) &&
			 (clientConnectionSettings.initParams != null) &&
			 (clientConnectionSettings.initParams.timeoutMins > 0) )
		{
			inputTimeout = clientConnectionSettings.initParams.timeoutMins;
		}
		// Without a valid input timeout, fall back to 1 minute
		if (inputTimeout == 0)
		{
			inputTimeout = 1;
		}

		setTimeoutValue(inputTimeout);
	}
	
	/**
	 * Builds a response that reports the session as disconnected.
	 */
    protected XPlainContainer genDisconnectResponse()
    {
        XPlainContainer response = new XPlainContainer();
        
        // set the sync id
        response.syncID = updateSyncId(isNewUniqueIDPerRequest());
        // set the flag as false
        response.connected = false;
        // perform trace
        response.traceEnabled = traceEnabled;
        response.traceData = traceData;
        
        return response;
    }
    
	private void copyTraceState(XPlainContainer clientRequest)
	{
		if (clientRequest != null)
		{
			// trace parameters not part of the container
			traceData = clientRequest.traceData;
			traceEnabled = clientRequest.traceEnabled;
		}
		else
		{
			// trace parameters not part of the container
			traceData = null;
			traceEnabled = false;
		}
	}

	public boolean isTimedout()
	{
		boolean retVal = false;
		
		long diff = System.currentTimeMillis() - getLastAccessTime();
		// A negative difference, from a clock that moved back, never counts as timed out.
		if ( (diff > 0) &&
		     (diff > timeoutMillis) )
		{
			retVal = true;
		}

		return retVal;
	}

	@Override
	public String getRemoteHost()
	{
		String clientAddr = super.getRemoteHost();
		if ( (clientAddr == null) ||
		     (clientAddr.trim().length() == 0) )
		{
			clientAddr = "unknown";
		}

		return clientAddr;
	}

	@Override
	public void close() throws IOException
	{
		// Only clean up if the session has not been closed yet
		if (isClosed() == false)
		{
			// The isClosed() check makes a repeated close() do nothing and throw nothing.
			releaseResources();
			
			indicateFinalClose();
		}
	}

	private void releaseResources()
	{
		// Do whatever needs to be done for the specific implementation of this class
		lastChanceBeforeClose();
		
		// Disconnect and drop the session
		if (session != null)
		{
			session.disconnect();
		}
		session = null;
	}

	/**
	 * Marks the instance as closed, leaves its critical section and throws an
	 * IOException to signal the final close.
	 */
	protected void indicateFinalClose() throws IOException
	{
		setClosed(true);
		
		// release the synchronize lock held from the current Thread
		exitCriticalSection();
		
		// Throwing is the signal for a final close; processClientRequest turns it into
		// WSSessionCloseException.
		throw new IOException();
	}
}
