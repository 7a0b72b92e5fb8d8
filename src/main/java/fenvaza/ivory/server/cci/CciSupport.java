/*
 * Wraps a CCI gateway so callers hold opaque session objects. createSession opens one connection
 * per region and returns the session even when connecting fails. issueLink runs a synchronous
 * send-receive call and stores the reply, which getCurrentComm reads. commitRoll or destroySession
 * end the work. Sessions created with fUow begin a local transaction lazily on their first link
 * and keep it open until commitRoll. An error recorded on a session makes every later issueLink
 * return -71 without calling the gateway, and getErrorString exposes its text.
 */
package fenvaza.ivory.server.cci;

import com.unikix.cci.eci.ECIConnectionSpec;
import com.unikix.cci.eci.ECIInteractionSpec;
import com.unikix.cci.eci.ECIManagedConnectionFactory;
import com.unikix.cci.eci.GenericRecord;

import java.util.Vector;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

public class CciSupport {
	private String regionPrefix=null;
	/**
	 * Tracks each session from createSession until destroySession removes it, including sessions
	 * whose connection failed.
	 */
	private Vector sessions=null;
	/**
	 * Shared by all sessions of this instance, so getCurrentComm returns the reply of whichever
	 * session most recently linked without an exception.
	 */
	private byte[] lastResponse=null;
	private class IvoryCciSession{
		public Connection cciConn=null;
		public String errMsg=null;
		public boolean fUow=false;
		public boolean fInFlight=false;
		}
	public CciSupport(String regionPfx) {
		regionPrefix=regionPfx;
		sessions=new Vector();
		}
	public Object createSession(String regionName,String host,String port,String userId,String pswd,boolean fUow){
		IvoryCciSession result=new IvoryCciSession();
		result.fUow=fUow;
		sessions.add(result);
		// Used when port is not a parseable integer, for example "abc" or null.
		int portNum=7865;
		try {
			portNum=Integer.parseInt(port);
			}
		catch(NumberFormatException e){}
		try {
			ECIManagedConnectionFactory mcf=new ECIManagedConnectionFactory();
			mcf.setNameServiceHost(host);
			mcf.setNameServicePort(new Integer(portNum));
			// The configured prefix is prepended, so prefix "T" with region "ABC" targets region
			// "TABC".
			mcf.setRegionName(regionPrefix+regionName);
			ConnectionFactory connectionFactory=(ConnectionFactory)mcf.createConnectionFactory();
			if(userId!=null){ // use credentials
				ECIConnectionSpec connSpec=new ECIConnectionSpec();
				connSpec.setUserName(userId);
				connSpec.setPassword(pswd);
				result.cciConn=connectionFactory.getConnection(connSpec);
				}
			else result.cciConn=connectionFactory.getConnection();
			}
		catch(Exception e){
			// A failed connection leaves cciConn null, and the errMsg set here makes issueLink
			// return -71 before it would touch the connection.
			result.errMsg="Exception occurred attempting to create a connection to the CCI Gateway."+
							" Exception details: "+e.getMessage();
			}
		return result;
		}
	public int issueLink(Object session,String functionName,byte[] request,int responseLength){
		int rc=0;
		IvoryCciSession myConn=(IvoryCciSession)session;
		if(myConn.errMsg!=null)return -71;
		try {
			if(myConn.fUow && !myConn.fInFlight){ // begin unit of work
				// Setting fInFlight keeps this transaction open across later links until
				// commitRoll clears it.
				myConn.cciConn.getLocalTransaction().begin();
				myConn.fInFlight=true;
				}
			// execute the cci function; the same record carries request and response
			ECIInteractionSpec iSpec=new ECIInteractionSpec();
			iSpec.setInteractionVerb(ECIInteractionSpec.SYNC_SEND_RECEIVE);
			iSpec.setFunctionName(functionName);
			GenericRecord grec=new GenericRecord(request);
			myConn.cciConn.createInteraction().execute(iSpec,grec,grec);
			lastResponse=grec.getBytes();
			}
		catch(Exception e){
			setErrorMessage(myConn,e.getMessage());
			// -72 reports this call's failure, and because errMsg is now non-null, later calls on
			// this session return -71.
			if(rc==0)rc=-72;
			}
		return rc;
		}
	public byte[] getCurrentComm(){return lastResponse;}
	public void commitRoll(Object session,boolean fCommit){
		IvoryCciSession myConn=(IvoryCciSession)session;
		if(myConn.fUow && myConn.fInFlight){
			try {
				if(fCommit) {
					myConn.cciConn.getLocalTransaction().commit();
				} else {
					myConn.cciConn.getLocalTransaction().rollback();
				}
			}
			catch(Exception e) {
				setErrorMessage(myConn,e.getMessage());
			}
			// Cleared even if commit or rollback threw, so a later issueLink on this session
			// starts a new transaction.
			myConn.fInFlight=false;
		}
	}
	public void destroySession(Object session,boolean fCommit){
		commitRoll(session,fCommit);
		IvoryCciSession myConn=(IvoryCciSession)session;
		// Close failures, including the null connection of a session that never connected, are
		// ignored so the session is still removed.
		try{myConn.cciConn.close();}
		catch(Exception e){}
		myConn.cciConn=null;
		sessions.remove(myConn);
		}
	public String getErrorString(Object session){
		return ((IvoryCciSession)session).errMsg;
		}
	private void setErrorMessage(IvoryCciSession myConn,String exMsg){
		String errStr="";
		// Even with a null exception message errMsg becomes non-null, which blocks the session
		// like any other error.
		if(exMsg!=null) errStr+=" Exception occurred, exception details: "+exMsg;
		myConn.errMsg=errStr;
		}
	}
