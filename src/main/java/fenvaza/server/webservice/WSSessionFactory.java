package fenvaza.server.webservice;

/**
 * This class makes it invisible to the WSMultiSessionMgr class
 * as to how the WSSessionInstance class is instantiated.
 */
public class WSSessionFactory
{
	public static WSSessionInstanceBase createSession()
	{
		WSSessionInstanceBase ret = null;
		
		// calculate the session number
		long num = WSSessionInstanceBase.nextSessionNumber();

		ret = new WSSessionInstance(num);
		
		return ret;
	}
}
