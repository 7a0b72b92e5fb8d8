package fenvaza.server.webservice;

import Ivory.XPlainContainer;

import fenvaza.fileutil.StringUtil;
import fenvaza.connect.LicenseCheck;
import fenvaza.server.grid.ScreenContainer;
import fenvaza.server.core.ServerStatistics;
import fenvaza.server.core.SessionManager;

import java.util.Vector;

/**
 * A utility class that hides the work needed to maintain multiple
 * sessions for a web service
 */
public abstract class WSMultiSessionMgrBase implements SessionManager
{
    /**
     * These fields are initialized during construction of the base class, so getMgrName() must not
     * depend on subclass fields, which are not yet set at that point.
     */
    private final String mgrName = getMgrName();
    protected final String ERRMSGPREFIX = mgrName + " error - ";
    private final String shutdownMessage = mgrName + " shutting down, total number of accepted users was ";
    private static final String REJECTED_USERS_TEXT = ", total number of rejected users was ";
    private final String shutdownDoneMessage = mgrName + " has been shutdown";
    private final String initDoneMessage = mgrName + " initialized successfully";
    private final String initWarningMessage = mgrName + " completed initialization, users will be warned of license check failure ";
    private final String missingKeyFileMessage = ERRMSGPREFIX + "KeyFile initialization parameter not found";
    private final String[] errorMessages = {"Method called but provided parameters are null",
                                            "Invalid method call order",
                                            "Session instance was not found"};

    // The collection of session instances
    protected Vector sessionInstances = new Vector();

    // This object's thread removes session instances as they expire
    private WSSessionCleanup sessionCleanup = null;

    // Counts accepted and rejected users
    private ServerStatistics userTracker = null;

    // If true, the license check is skipped
    private boolean skipLicenseCheck = true;
    // The license error string if the license check fails
    private String licenseError = null;

    // The web service URI
    private String requestUri = null;

    protected abstract String getLicenseKeyFile();
    protected abstract String getLiveRequestURI();
    public abstract void log(String message);
    protected abstract String getMgrName();
    public abstract void destroy();

    protected String init()
    {
        userTracker = new ServerStatistics(0);

        licenseError = checkLicense();
        String pError = licenseError;
        // The cleanup thread is started only when the license check passed.
        if (pError == null)
        {
            // start the session cleanup thread
            sessionCleanup = new WSSessionCleanup(sessionInstances, userTracker, this);
            sessionCleanup.start();
        }

        if (pError != null)
        {
            log(ERRMSGPREFIX + pError);
        }
        else if (isLicensed() == false)
        {
            log(initWarningMessage);
        }
        else
        {
            log(initDoneMessage);
        }

        return pError;
    }

    private String checkLicense()
    {
        String retError = null;
        if (skipLicenseCheck == false)
        {
            String keyFileName = getLicenseKeyFile();

            if (keyFileName == null)
            {
                retError = missingKeyFileMessage;
            }
            else
            {
                LicenseCheck licenseCheck = new LicenseCheck();
                licenseCheck.setTerminalType(3270);
                int retCode = licenseCheck.checkLicense(4, keyFileName);

                // A return code of 1 only logs a warning; 2 is an error unless the
                // expired-but-verified case below applies.
                if (retCode == 1)
                {
                    log(licenseCheck.getBetaWarning());
                }
                else if (retCode == 2)
                {
                    // error!
                    retError = licenseCheck.getErrorMessage();

                    // An expired license whose address is verified or a
                    // broadcast address is only logged, not treated as an error
                    if ( (licenseCheck.isAddressVerified() == true) ||
                            (licenseCheck.isBroadcastAddress() == true) )
                    {
                        if (licenseCheck.isExpired() == true)
                        {
                            log(ERRMSGPREFIX + retError);
                            retError = null;
                        }
                    }
                }
            }
        }

        return retError;
    }

    public XPlainContainer processClientRequest(int callId, XPlainContainer clientRequest) throws WSException
    {
        WSSessionInstanceBase remoteUser = null;
        XPlainContainer response = null;
        String error = null;
        boolean sessionClosed = false;
        String clientSyncID = null;

        if (clientRequest != null)
        {
            // normalize the container
            clientRequest = ScreenContainer.normalize(clientRequest);
            clientSyncID = clientRequest.syncID;

            // The URI is read only on the first request that sees it as null and then kept.
            if (requestUri == null)
            {
                requestUri = getLiveRequestURI();
            }
            if (isValidCallOrder(clientSyncID, callId) == true)
            {
                // Give this client his own instance for the duration of this request
                remoteUser = getInstance(clientSyncID);
                if (remoteUser == null)
                {
                    error = errorMessages[2];
                }
            }
            else
            {
                error = errorMessages[1];
            }
        }
        else
        {
            error = errorMessages[0];
        }

        if (remoteUser != null)
        {
            // Set the client id
            remoteUser.setClientId(clientRequest.clientID);

            // Go into a critical section for this session instance
            remoteUser.enterCriticalSection();
            try
            {
                // Process the client request
                response = remoteUser.processClientRequest(callId, clientRequest);
            }
            catch (WSSessionCloseException e)
            {
                // Do what has to happen to close this session
                response = remoteUser.genDisconnectResponse();
                sessionClosed = true;
            }
            catch (RuntimeException e)
            {
                remoteUser.exitCriticalSection();
                throw e;
            }
            // Exit the critical section for this session instance
            if (sessionClosed == true)
            {
                // Remove the instance
                remoteUser.exitCriticalSection();
                sessionCleanup.removeInstance(remoteUser);
                remoteUser = null;
            }
            else
            {
                remoteUser.exitCriticalSection();
            }

            return response;
        }
        else
        {
            remoteUser = null;
            WSException ex = null;
            if (error != null)
            {
                ex = new WSException(error);
            }
            else
            {
                ex = new WSException();
            }
            // A WSException is always thrown when no instance was obtained.
            throw ex;
        }
    }
    // Check that the method has been called in the correct order
    private boolean isValidCallOrder(String clientSyncID, int callId)
    {
        boolean validOrder = false;

        // init() without a sync ID is okay
        if ( (clientSyncID == null) &&
                (callId == WSCallIDs.INIT) )
        {
            validOrder = true;
        }
        // process() or destroy() with a sync ID is okay
        else if ( (clientSyncID != null) &&
                (callId != WSCallIDs.INIT) )
        {
            validOrder = true;
        }

        return validOrder;
    }

    /**
     * This method returns the WSSessionInstanceBase instance that is to be
     * used with this client request.  Creates a new session if there is
     * no sync ID or looks for the existing session using the sync ID.
     */
    protected WSSessionInstanceBase getInstance(String clientSyncID)
    {
        WSSessionInstanceBase remoteUser = null;
        String foundInstance = null;

        if (clientSyncID == null)
        {
            // This is a new user
            remoteUser = createSession();
        }
        else
        {
            // Get the existing instance
            foundInstance = clientSyncID;
        }

        if (foundInstance != null)
        {
            if (remoteUser == null)
            {
                // Only existing sessions are looked up; a new session comes from createSession(),
                // which already marked it in use.
                remoteUser = findSessionInstance(foundInstance);
            }
            if (remoteUser != null)
            {
                // markInUse() returning true is treated as the instance already being in use, so
                // this request gets none.
                if (remoteUser.markInUse() == true)
                {
                    remoteUser = null;
                }
            }
        }

        return remoteUser;
    }

    private WSSessionInstanceBase findSessionInstance(String clientSyncID)
    {
        WSSessionInstanceBase foundItem = null;
        // Get the session ID and instance number from the clientSyncID
        String clientSid = WSSessionInstanceBase.parseSessionId(clientSyncID);
        String clientSession = WSSessionInstanceBase.getSessionPart(clientSid);
        int clientNumber = WSSessionInstanceBase.getInstanceNumber(clientSid);
        // The instance number must parse but is not compared; only the session key decides the
        // match.
        if ( (clientSession != null) &&
                (clientNumber != -1) )
        {
            synchronized (sessionInstances)
            {
                for (int pos = 0; pos < sessionInstances.size(); pos++)
                {
                    WSSessionInstanceBase obj = (WSSessionInstanceBase)sessionInstances.elementAt(pos);
                    // Matching is on the session key alone, so the first instance with that key is
                    // returned.
                    if (obj.getSessionKey().equals(clientSession) == true)
                    {
                        foundItem = obj;
                        break;
                    }
                }
            }
        }

        return foundItem;
    }

    /**
     * Creates a new instance if the user tracker accepts a new user.  Returns the instance,
     * or returns null if the user is not accepted.
     */
    protected WSSessionInstanceBase createSession()
    {
        WSSessionInstanceBase instance = null;
        // A user rejected by the tracker gets no session and counts as rejected.
        if (userTracker.addUser(true) == true)
        {
            instance = WSSessionFactory.createSession();
            if (instance != null)
            {
                // The instance is marked in use before it is added, so the cleanup thread sees it
                // as in use from the start.
                instance.markInUse();

                // now add it to the instances collection
                addSessionInstance(instance);
            }
        }

        return instance;
    }

    private void addSessionInstance(WSSessionInstanceBase instance)
    {
        synchronized (sessionInstances)
        {
            sessionInstances.addElement(instance);
        }
    }

    public void closeSession(String remoteAddr)
    {
        if (StringUtil.isEmpty(remoteAddr) == false)
        {
            // The address string is passed to the lookup as a sync id.
            WSSessionInstanceBase obj = findSessionInstance(remoteAddr);
            closeSession(obj);
        }
    }

    public void closeSession(WSSessionInstanceBase instance)
    {
        if (instance != null)
        {
            sessionCleanup.removeInstance(instance);
        }
    }

    /**
     * A stored license error is re-checked on every call, so a later successful check clears it.
     */
    public boolean isLicensed()
    {
        // default to licensed
        boolean retVal = true;
        if (licenseError != null)
        {
            // Check to see if this error still exists
            licenseError = checkLicense();
            if (licenseError != null)
            {
                retVal = false;
            }
        }

        return retVal;
    }
    public String getLicenseErrorString()
    {
        return licenseError;
    }

    public Vector getInstances()
    {
        // The live collection is returned; callers must synchronize on it as this class does.
        return sessionInstances;
    }

    public ServerStatistics getUserTracker()
    {
        return userTracker;
    }
    public String getRequestURI()
    {
        String ret = requestUri;
        if (requestUri == null)
        {
            ret = "Unknown";
        }
        return ret;
    }

    protected void shutdown()
    {
        // shutdown the session cleanup thread
        if (sessionCleanup != null)
        {
            // The cleanup thread is interrupted and not joined, so it may still be running briefly
            // after shutdown.
            sessionCleanup.interrupt();
            sessionCleanup = null;
        }

        // Log a shutdown message
        log(shutdownMessage + userTracker.getAcceptedUsers() + REJECTED_USERS_TEXT + userTracker.getRejectedUsers());
        // Log the shutdownDoneMessage
        log(shutdownDoneMessage);
    }
}
