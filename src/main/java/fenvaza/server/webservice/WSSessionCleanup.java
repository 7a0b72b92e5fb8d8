package fenvaza.server.webservice;

import fenvaza.server.core.ServerStatistics;
import fenvaza.server.core.UserSession;
import fenvaza.server.core.SessionCleanupBase;
import fenvaza.server.core.SessionManager;

import java.util.Vector;

/**
 * This class sets up a thread that removes instances when they have expired
 */
public class WSSessionCleanup extends SessionCleanupBase
{
    public WSSessionCleanup(Vector instanceVector, ServerStatistics counter, SessionManager mgr)
    {
        super(instanceVector, counter, mgr);
    }

    /**
     * Evaluates the current instances of WSSessionInstanceBase and removes
     * every instance that has timed out.
     */
    @Override
    protected void cleanupInstances()
    {
        UserSession[] instances = getInstanceSnapshot();
        if (instances != null)
        {
            for (int i = 0; i < instances.length; i++)
            {
                WSSessionInstanceBase instance = null;
                if ( (instances[i] != null) &&
                        (instances[i] instanceof WSSessionInstanceBase) == true)
                {
                    instance = (WSSessionInstanceBase)instances[i];
                }

                if ( (instance != null) &&
                        (instance.isTimedout() == true) )
                {
                    removeInstance(instance);
                }
            }
        }
    }
}
