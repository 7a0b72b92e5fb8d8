/*
 * Drives a local 3270 session against an in-process TN3270 host. The test sets emulator options
 * and timeouts and registers screen verify items. It then connects, reads and writes fields, sends
 * an AID and disconnects. A second test shows that connecting to a port with no listener makes
 * connectSession return an error string, where success returns null.
 */
package fenvaza.ivory.server.local3270ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import tn3270host.Tn3270Host;

public class IvoryServer3270wsLocalTest {

    @Test
    public void connectExchangeAndDisconnect() throws Exception {
        Tn3270Host host = new Tn3270Host(0, true);
        try {
            IvoryServer3270wsLocal local = new IvoryServer3270wsLocal();
            local.setEmulatorOptions("localhost", Integer.toString(host.getPort()), "T3270M2", "37", null, false);
            local.setSessionTimeout("2");
            local.setResponseTimeout("10");
            // Each verify item matches an 80x24 screen by text at row 5, column 2. The third
            // number equals the text's length: 5 for READY, 21 for the typed line.
            local.addVerifyItem("80", "24", "0", "0", null, "5,2,5,READY", "ready");
            local.addVerifyItem("80", "24", "0", "0", null, "5,2,21,AID ENTER TYPED HELLO", "typed");
            assertNull(local.connectSession());
            assertEquals("READY", local.getScreenFieldValue("5", "1", null));
            assertEquals("ready", local.getCurrentScreenID());
            assertTrue(local.setScreenFieldValue("3", "12", "HELLO"));
            local.setCursorAid("3", "13", "ENTER");
            local.exchange();
            assertEquals("AID ENTER TYPED HELLO", local.getScreenFieldValue("5", "1", null));
            // Index 1 is the second verify item, so the screen after the exchange matched "typed".
            assertEquals(1, local.getVerifySelectedIndex());
            assertEquals("typed", local.getCurrentScreenID());
            local.disconnectSession();
            // Disconnecting resets the selected index to -999.
            assertEquals(-999, local.getVerifySelectedIndex());
        } finally {
            host.close();
        }
    }

    @Test
    public void connectingToAClosedPortReportsTheFailure() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that has no listener when
        // connectSession tries it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        IvoryServer3270wsLocal local = new IvoryServer3270wsLocal();
        local.setEmulatorOptions("localhost", Integer.toString(port), "T3270M2", null, null, false);
        local.setResponseTimeout("5");
        assertEquals("Connection to TN3270 server failed, server = localhost, port = " + port, local.connectSession());
    }
}
