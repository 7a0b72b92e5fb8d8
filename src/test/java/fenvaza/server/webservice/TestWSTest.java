/*
 * Tests the web service layer that keeps 3270 sessions across calls, keyed by a sync ID that init
 * returns. One test runs init, process and destroy through TestWS against an in-process host. The
 * others call WSMultiSessionMgr and UserSession directly. They check refused call orders, the
 * parsing of session and sync IDs, and an idle session being closed by a background cleanup that
 * updates the user tracker's counts.
 */
package fenvaza.server.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Ivory.XPlainContainer;
import fenvaza.server.core.UserSession;
import fenvaza.server.gt3270wsdirect.GT3270wsDirectTest;
import tn3270host.Tn3270Host;

public class TestWSTest {

    private Tn3270Host host;

    @Before
    public void startHost() throws Exception {
        // Unlike the direct tests, the host is started with false as its second argument.
        host = new Tn3270Host(0, false);
    }

    @After
    public void stopHost() throws Exception {
        host.close();
    }

    @Test
    public void initProcessDestroyKeepOneSyncId() {
        TestWS ws = new TestWS();
        XPlainContainer reply = ws.init(GT3270wsDirectTest.initRequest(host.getPort()));
        assertTrue(reply.connected);
        // The sync ID from init ties every later call to this session.
        String syncId = reply.syncID;
        assertNotNull(syncId);
        GT3270wsDirectTest.inputField(reply).text = "ABC";
        GT3270wsDirectTest.inputField(reply).attbModified = true;
        reply.aidKey = "pf5";
        // No verify list is sent with this request.
        reply.verifyParams = null;
        XPlainContainer next = ws.process(reply);
        // process returns the same sync ID it was given, so it stays the same for the whole
        // session.
        assertEquals(syncId, next.syncID);
        assertTrue(next.screen.fields[4].text, next.screen.fields[4].text.startsWith("AID PF5 TYPED ABC"));
        XPlainContainer end = ws.destroy(next);
        assertFalse(end.connected);
        // After destroy the session is gone, and process on the old container returns null instead
        // of throwing.
        assertNull("the session is gone", ws.process(next));
        ws.shutdown();
    }

    /**
     * Runs one request that must fail and returns the WSException message.
     */
    private static String error(WSMultiSessionMgr mgr, int callId, XPlainContainer c) {
        try {
            mgr.processClientRequest(callId, c);
            fail("no error");
        } catch (WSException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void requestsOutOfOrderOrForUnknownSessionsAreRefused() {
        WSMultiSessionMgr mgr = new WSMultiSessionMgr();
        assertNull(mgr.init(null));
        XPlainContainer blank = new XPlainContainer();
        // A container with no sync ID cannot go to PROCESS. With a sync ID that names no live
        // session, PROCESS reports the session missing, while INIT with a sync ID is an order
        // error.
        assertEquals("Invalid method call order", error(mgr, WSCallIDs.PROCESS, blank));
        XPlainContainer stale = new XPlainContainer();
        stale.syncID = "0123abcd_7.1";
        assertEquals("Session instance was not found", error(mgr, WSCallIDs.PROCESS, stale));
        assertEquals("Invalid method call order", error(mgr, WSCallIDs.INIT, stale));
        // A null container for DESTROY is refused with the null-parameters message.
        assertEquals("Method called but provided parameters are null", error(mgr, WSCallIDs.DESTROY, null));
        mgr.destroy();
    }

    @Test
    public void syncAndSessionIdsLeadBackToTheSession() {
        UserSession session = new WSSessionInstance(WSSessionInstanceBase.nextSessionNumber());
        // true makes a new sync ID and false returns the current one. Either that ID or the
        // session ID parses back to the same session key.
        String syncId = session.updateSyncId(true);
        String key = session.getSessionKey();
        assertEquals(key, UserSession.getSessionPart(UserSession.parseSessionId(syncId)));
        assertEquals(key, UserSession.getSessionPart(UserSession.parseSessionId(session.getSessionId())));
        assertEquals(syncId, session.updateSyncId(false));
        assertFalse(syncId.equals(session.updateSyncId(true)));
        // A string with no instance number gives -1.
        assertEquals(-1, UserSession.getInstanceNumber("no-number"));
        // markInUse returns whether the session was already in use. After two marks, it takes two
        // exits before the session reads free again.
        assertFalse(session.markInUse());
        assertTrue(session.markInUse());
        session.exitCriticalSection();
        session.exitCriticalSection();
        assertFalse(session.markInUse());
    }

    @Test
    public void idleSessionIsClosedByTheCleanupThread() throws Exception {
        WSMultiSessionMgr mgr = new WSMultiSessionMgr();
        mgr.init(null);
        XPlainContainer request = GT3270wsDirectTest.initRequest(host.getPort());
        // A one-minute timeout. The loop polls every half second for up to 90 seconds while the
        // cleanup thread removes the session.
        request.initParams.timeoutMins = 1;
        assertTrue(mgr.processClientRequest(WSCallIDs.INIT, request).connected);
        assertEquals(1, mgr.getInstances().size());
        assertEquals(1, mgr.getUserTracker().getCurrentConnections());
        long end = System.currentTimeMillis() + 90000;
        while (mgr.getInstances().size() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals(0, mgr.getInstances().size());
        assertEquals(0, mgr.getUserTracker().getCurrentConnections());
        // Current connections drop back to 0, while accepted users and total connections still
        // count the closed session.
        assertEquals(1, mgr.getUserTracker().getAcceptedUsers());
        assertEquals(1, mgr.getUserTracker().getTotalConnections());
        mgr.destroy();
    }
}
