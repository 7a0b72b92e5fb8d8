package fenvaza.server.webservice;

/**
 * Implementation of WSSessionInstanceBase class that gets
 * used by default
 */
public class WSSessionInstance extends WSSessionInstanceBase
{
	/**
	 * Constructor
	 */
	public WSSessionInstance(long num)
	{
		super(num);
	}

	/**
	 * Does nothing for this implementation
	 */
	@Override
	protected void lastChanceBeforeClose()
	{
	}
	
	/**
	 * Implementation method as required.  Used by WSSessionInstanceBase class.
	 */
	@Override
	protected boolean isNewUniqueIDPerRequest()
	{
	   // False keeps one sync id for the life of the session.
	   return false;
	}
}
