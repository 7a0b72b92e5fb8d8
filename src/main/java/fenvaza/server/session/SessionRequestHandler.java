package fenvaza.server.session;

import fenvaza.server.grid.CellPosition;
import fenvaza.server.grid.ConnectionSettings;
import fenvaza.server.grid.ScreenContainer;
import fenvaza.server.grid.ScreenModel;
import fenvaza.server.grid.VerifyList;
import fenvaza.server.grid.VerifyState;
import fenvaza.server.grid.VerifyStatus;

import java.util.Calendar;
import java.util.Vector;

/**
 * Handles a session request against a terminal host.
 */
public class SessionRequestHandler
{
    /**
     * The host is set only by the constructor and cleared by release(); every method that uses it
     * afterwards must cope with null.
     */
    private TerminalHost     host = null;
    private VerifyTracker tracker = null;
    private ScreenContainer request = null;
    private ScreenState lastState = null;
    private boolean syncEnabled = true;

    /**
     * Creates a new SessionRequestHandler with the supplied TerminalHost.  The
     * supplied host provides access to the terminal session.
     * @param termHost A TerminalHost that provides access to the terminal session
     */
    public SessionRequestHandler(TerminalHost termHost)
    {
        host = termHost;
        tracker = new VerifyTracker(host);
    }

    /**
     * Releases all resources associated with the SessionRequestHandler
     */
    public void release()
    {
        host = null;
        if (tracker != null)
        {
            tracker.release();
        }
        request = null;
    }

    /**
     * Sets the current session request and passes the request time to the
     * verify tracker (-1 if there is no request).
     * @param req A ScreenContainer containing a session request
     */
    public void setRequest(ScreenContainer req)
    {
        request = req;

        long now = -1;
        if (request != null)
        {
            // Milliseconds since the epoch; a null request leaves -1, which the tracker receives
            // as the no-request marker.
            now = Calendar.getInstance().getTime().getTime();
        }
        if (tracker != null)
        {
            tracker.setRequestTime(now);
            // The tracker is reset on every new request, so verify state never carries over from
            // the previous request.
            tracker.reset();
        }
    }

    /**
     * Populates the supplied ScreenContainer with the session response.  If
     * the supplied ScreenContainer is <code>null</code> then a new
     * ScreenContainer is created and populated with the response.  The
     * populated ScreenContainer is then returned.
     * @return A ScreenContainer containing the session response
     */
    public ScreenContainer buildResponse(ScreenContainer inResp)
    {
        ScreenContainer response = inResp;
        if (response == null)
        {
            response = new ScreenContainer();
        }

        String syncId      = null;
        String clientId    = null;
        String requestUri  = null;
        String traceData   = null;
        boolean traceEnabled = false;
        ConnectionSettings initParams = null;
        VerifyList verifyParams = null;
        String aidKey = null;
        if (request != null)
        {
            syncId = request.getSyncId();
            clientId = request.getClientId();
            requestUri = request.getRequestUri();
            traceData = request.getTraceData();
            traceEnabled = request.isTraceEnabled();
            // With sync disabled, the init params, verify params and aid key are not echoed back
            // and the response gets nulls for them.
            if (syncEnabled == true)
            {
                initParams = request.getInitParams();
                verifyParams = request.getVerifyParams();
                aidKey = request.getAidKey();
            }
        }
        if ( (host != null) && (response != null) )
        {
            ScreenModel screen = null;
            ScreenSnapshotReader buffer = new ScreenSnapshotReader(host);

            // Build the screen within a looping block that detects changes
            // in the TerminalHost session
            do
            {
                // The state is cloned before the snapshot so a change made by the host during the
                // snapshot shows up as inequality and forces another pass.
                lastState = (ScreenState)host.getState().clone();
                screen = buffer.snapshotFrom(tracker);
            }
            while (lastState.equals(host.getState()) == false);
            // Detaching happens only after the loop ends, since every pass reads through the same
            // reader.
            buffer.detach();

            response.setSyncId(syncId);
            response.setClientId(clientId);
            response.setRequestUri(requestUri);
            response.setTraceData(traceData);
            response.setTraceEnabled(traceEnabled);
            // The connected flag is taken from isInputPaused(), not from a separate connection
            // check.
            response.setConnected(host.isInputPaused());

            if (initParams != null)
            {
                // Copies are handed out so later changes to the response do not touch the
                // request's objects.
                response.setInitParams(initParams.copy());
            }
            else
            {
                response.setInitParams((ConnectionSettings)null);
            }
            if (verifyParams != null)
            {
                response.setVerifyParams(verifyParams.copy());
            }
            else
            {
                response.setVerifyParams((VerifyList)null);
            }

            VerifyState vState = null;
            if (tracker != null)
            {
                vState = tracker.getVerifyState();
            }
            if (vState != null)
            {
                response.setVerifyStatus(vState.copy());
            }
            else
            {
                response.setVerifyStatus((VerifyState)null);
            }

            response.setAidKey(aidKey);
            response.setScreen(screen);

            CellPosition cursorPos = null;
            // A cursor position is only reported while input is paused and a screen was captured;
            // otherwise the response carries null.
            if ( (host.isInputPaused() == true) &&
                 (screen != null) )
            {
                cursorPos = new CellPosition(host.getCursorColumn(),
                                              screen.getSize());
            }
            response.setCursorPosition(cursorPos);
        }
        else if (response != null)
        {
            // Without a host, lastState is dropped so the next checkSessionChanged() call counts
            // as a change.
            lastState = null;

            // Clearing first removes everything left from an earlier use of the same container;
            // only the three identifiers are restored.
            response.clear();
            response.setSyncId(syncId);
            response.setClientId(clientId);
            response.setRequestUri(requestUri);
        }

        return response;
    }

    /**
     * Returns <code>true</code> if the current session request carries an
     * aid key index
     * @return <code>true</code> if the request carries an aid key index
     */
    boolean hasSyncId()
    {
        boolean synced = false;

        if ( (request != null) &&
             (request.getAidKeyIndex() != -1) )
        {
            synced = true;
        }

        return synced;
    }

    /**
     * Returns <code>true</code> if the current session request is flagged
     * as nonstop.
     * @return <code>true</code> if the current session request is complete
     */
    boolean isComplete()
    {
        boolean complete = false;

        if ( (request != null) &&
             (request.isAidNonstop() == true) )
        {
            complete = true;
        }

        return complete;
    }

    /**
     * Sends the aid key indicated in the current session request to the
     * session.  Returns <code>true</code> if the key has been sent.
     * @return <code>true</code> if the sync-id has been applied
     */
    boolean applySyncId()
    {
        boolean applied = false;

        if ( (host != null) &&
             (request != null) )
        {
            int aidIndex = request.getAidKeyIndex();
            try
            {
                // An index of -1 means the request carries no aid key, so nothing is sent and
                // false is returned.
                if (aidIndex != -1)
                {
                    host.sendKey(aidIndex);
                    applied = true;
                }
            }
            catch (Exception e)
            {
                applied = false;
            }
        }

        return applied;
    }

    /**
     * Clears the field at the cursor position of the current session
     * request.  Returns <code>true</code> if a cursor position was present.
     * @return <code>true</code> if the client-id has been applied
     */
    boolean applyClientId()
    {
        boolean applied = false;

        if (request != null)
        {
            int cursorIndex = -1;
            if (request.getCursorPosition() != null)
            {
                cursorIndex = request.getCursorPosition().getIndex();
            }
            if (cursorIndex != -1)
            {
                // This uses the host without a null check, unlike the other methods.
                host.clearField(cursorIndex);
                applied = true;
            }
        }

        return applied;
    }

    /**
     * Updates the terminal session using the screen buffer and cursor
     * position available in the current session request.  The screen buffer
     * is written and the field at the request's cursor position (or the
     * host's cursor position if the request has none) is cleared.  Returns
     * <code>true</code> if the session has been updated.
     * @return <code>true</code> if the session has been updated.
     */
    boolean updateSession()
    {
        boolean updated = false;

        if ( (request != null) &&
             (host != null) )
        {
            ScreenModel screen = request.getScreen();
            int cursorIndex = -1;
            if (request.getCursorPosition() != null)
            {
                cursorIndex = request.getCursorPosition().getIndex();
            }
            else
            {
                // With no cursor in the request, the host's cursor column is used as the field
                // index.
                cursorIndex = host.getCursorColumn();
            }

            ScreenSnapshotReader buffer = new ScreenSnapshotReader(host);
            // The request screen is written before the field is cleared, so the clear acts on the
            // updated buffer.
            buffer.applyBuffer(screen);
            buffer.detach();
            if (cursorIndex != -1)
            {
                host.clearField(cursorIndex);
            }

            updated = true;
        }

        return updated;
    }

    /**
     * Returns <code>true</code> if the session state equals the state seen
     * at the previous call.  Otherwise the current state is remembered for
     * the next call.
     * @return <code>true</code> if the session state is unchanged
     */
    boolean checkSessionChanged()
    {
        boolean changed = false;

        // A released host yields no state.
        ScreenState state = (host != null) ? host.getState() : null;
        if (state != null)
        {
            if (lastState != null)
            {
                changed = lastState.equals(state);
            }
            if (changed == false)
            {
                lastState = (ScreenState)state.clone();
            }
        }

        return changed;
    }

    /**
     * Returns <code>true</code> if the current screen of the terminal session
     * matches the screen in the current session request.
     * @return <code>true</code> if the expected and current screens match
     */
    boolean matchesSession()
    {
        boolean matched = false;

        if ( (host != null) &&
             (request != null) )
        {
            ScreenModel screen = request.getScreen();
            ScreenSnapshotReader buffer = new ScreenSnapshotReader(host);
            ScreenModel compareScreen = buffer.snapshotScreen();
            buffer.detach();

            if ( (compareScreen != null) &&
                 (compareScreen.sameAs(screen) == true) )
            {
                matched = true;
            }
        }

        return matched;
    }

    /**
     * Returns <code>true</code> if the tracked verify state has timed out.
     * @return <code>true</code> if the session is locked
     */
    boolean isLocked()
    {
        boolean locked = false;
        VerifyState state = null;

        if (tracker != null)
        {
            state = tracker.getVerifyState();
        }
        if (state != null)
        {
            locked = state.isTimedout();
        }

        return locked;
    }

    /**
     * Evaluates the verify state of the current request and selects the
     * first available verify item.  Returns <code>true</code> if an item was
     * selected, if there is no verify state or item list, or if the verify
     * state has timed out.
     * @return <code>true</code> the session was acquired
     */
    boolean tryAcquireDefault()
    {
        // Items are scanned in order and the first available one is selected; -1 marks that none
        // was found.
        int itemWithNoLocks = 0;
        boolean acquired = true;
        VerifyState state = null;

        if (tracker != null)
        {
            state = tracker.evaluateVerifyState(request);
        }
        if (state != null)
        {
            boolean sessionLocked = state.isTimedout();
            itemWithNoLocks = -1;
            Vector items = state.getItems();
            if (items != null)
            {
                for (int lp = 0; lp < items.size(); lp++)
                {
                    Object obj = items.elementAt(lp);
                    if ( (obj != null) &&
                         (obj instanceof VerifyStatus) == true)
                    {
                        VerifyStatus stat = (VerifyStatus)obj;
                        if (isAvailable(stat, sessionLocked) == true)
                        {
                            itemWithNoLocks = lp;
                            break;
                        }
                    }
                }
                // With items but none available, the result is true only when the verify state has
                // timed out.
                if (itemWithNoLocks > -1)
                {
                    acquired = true;
                    state.setSelectedItemIndex(itemWithNoLocks);
                }
                else
                {
                    acquired = sessionLocked;
                }
            }
            else
            {
                // A verify state with no item list counts as acquired.
                acquired = true;
            }
        }

        return acquired;
    }

    /**
     * Same as <code>tryAcquireDefault()</code>, except that the send number
     * status of the items is ignored when <code>useDefaultDefinition</code>
     * is <code>true</code>.
     * @return <code>true</code> the session was acquired
     */
    boolean tryAcquire(boolean useDefaultDefinition)
    {
        int itemWithNoLocks = 0;
        boolean acquired = true;
        VerifyState state = null;

        if (tracker != null)
        {
            state = tracker.evaluateVerifyState(request);
        }
        if (state != null)
        {
            boolean sessionLocked = state.isTimedout();
            if (useDefaultDefinition == false)
            {
                // A timed-out state also ignores the send number status, just as if the default
                // definition had been requested.
                useDefaultDefinition = sessionLocked;
            }
            itemWithNoLocks = -1;
            Vector items = state.getItems();
            if (items != null)
            {
                for (int lp = 0; lp < items.size(); lp++)
                {
                    Object obj = items.elementAt(lp);
                    if ( (obj != null) &&
                         (obj instanceof VerifyStatus) == true)
                    {
                        VerifyStatus stat = (VerifyStatus)obj;
                        if (isAvailable(stat, useDefaultDefinition) == true)
                        {
                            itemWithNoLocks = lp;
                            break;
                        }
                    }
                }
                if (itemWithNoLocks > -1)
                {
                    acquired = true;
                    state.setSelectedItemIndex(itemWithNoLocks);
                }
                else
                {
                    // Here sessionLocked, not useDefaultDefinition, decides the result, so asking
                    // for the default definition alone does not make an empty scan succeed.
                    acquired = sessionLocked;
                }
            }
            else
            {
                acquired = true;
            }
        }

        return acquired;
    }


    /**
     * Determine if the supplied VerifyStatus is available.  The status is
     * available if none of its checked statuses equals 2.  The send number
     * status is only checked if <code>locked</code> is <code>false</code>.
     * @param state the verify status to evaluate
     * @param locked boolean indicating if the session is locked
     * @return <code>true</code> if the status is available
     */
    private boolean isAvailable(VerifyStatus state, boolean locked)
    {
        boolean available = false;

        if (state != null)
        {
            boolean excl = false;
            if (locked == false)
            {
                // The send number status only excludes the item when locked is false.
                excl = (state.getSendNumberStatus() == 2);
            }
            // A status value of 2 in any of the checked statuses makes the item unavailable.
            if ( (excl == false) &&
                 (state.getScreenSizeStatus() != 2) &&
                 (state.getAttributeNumberStatus() != 2) &&
                 (state.getAttributeOffsetsStatus() != 2) &&
                 (state.getTextItemsStatus() != 2) )
            {
                available = true;
            }
        }

        return available;
    }
}
