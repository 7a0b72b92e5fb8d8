/*
 * Supplies the environment-dependent pieces the base session manager needs: the license key file
 * name from an init parameter, the live request URI, console logging and the manager name. init
 * stores the environment before running the base initialization, and registers the manager in
 * WSInstances.staticInstances only when that succeeds. destroy shuts down and deregisters it.
 */
package fenvaza.server.webservice;

/**
 * A utility class that hides the work needed to maintain multiple
 * sessions for the web service
 */
public class WSMultiSessionMgr extends WSMultiSessionMgrBase
{
    /**
     * A compile-time constant, so it is already set when the base class field initializers call
     * getMgrName during construction.
     */
    private static final String MANAGER_NAME = "Ivory 3270 Gateway";
    private static final String LICENSE_KEY_PARAM = "KeyFile";

    private IWSEnvironment environment = null;
    private boolean destroyed = false;

    public WSMultiSessionMgr()
    {
    }

    public String init(IWSEnvironment env)
    {
        // Must be set before super.init(), which may read it through getLicenseKeyFile.
        environment = env;

        String retError = super.init();
        if (retError == null)
        {
            synchronized (WSInstances.staticInstances)
            {
                WSInstances.staticInstances.addElement(this);
            }
        }
        else
        {
            retError = ERRMSGPREFIX + retError;
        }

        return retError;
    }
    @Override
    protected String getLicenseKeyFile()
    {
        String keyFileName = environment.getInitParam(LICENSE_KEY_PARAM);
        return keyFileName;
    }
    @Override
    protected String getLiveRequestURI()
    {
        // no environment when initialized without one
        if (environment == null)
        {
            return null;
        }
        return environment.getRequestURI();
    }
    @Override
    public void log(String message)
    {
        System.out.println(message);
    }
    @Override
    protected String getMgrName()
    {
        return MANAGER_NAME;
    }

    @Override
    public void destroy()
    {
        boolean doDestroy = false;
        // The flag is checked and set under the lock, so concurrent or repeated calls run shutdown
        // and removal at most once.
        synchronized (this)
        {
            if (destroyed == false)
            {
                doDestroy = true;
                destroyed = true;
            }
        }
        if (doDestroy == true)
        {
            super.shutdown();
            synchronized (WSInstances.staticInstances)
            {
                WSInstances.staticInstances.removeElement(this);
            }
        }
    }
}
