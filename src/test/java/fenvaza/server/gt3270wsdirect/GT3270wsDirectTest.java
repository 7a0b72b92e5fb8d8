/*
 * Runs the direct 3270 web service calls against an in-process TN3270 host. The host is started
 * fresh on a free port before each test and closed after it. The flow is initialize, which
 * connects and returns the first screen. Then process sends the edited container with an AID key
 * and a verify list, and destroy ends the session. The static builders here are reused by the web
 * service tests.
 */
package fenvaza.server.gt3270wsdirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Ivory.XPlainContainer;
import Ivory.XPlainField;
import Ivory.XPlainInitParams;
import Ivory.XPlainSize;
import Ivory.XPlainVerify;
import Ivory.XPlainVerifyItem;
import tn3270host.Tn3270Host;

public class GT3270wsDirectTest {

    private Tn3270Host host;

    @Before
    public void startHost() throws Exception {
        host = new Tn3270Host(0, true);
    }

    @After
    public void stopHost() throws Exception {
        host.close();
    }

    /**
     * A minimal initialization request: host, port and model name, with instanceValid set on each
     * part built here.
     */
    public static XPlainContainer initRequest(int port) {
        XPlainContainer c = new XPlainContainer();
        c.initParams = new XPlainInitParams();
        c.initParams.host = "localhost";
        c.initParams.port = port;
        c.initParams.model = "T3270M2";
        c.initParams.instanceValid = true;
        return c;
    }

    /**
     * A verify item for an 80x24 screen, with its text items in the comma-separated form used
     * below.
     */
    public static XPlainVerifyItem textItem(String mapName, String textItems) {
        XPlainVerifyItem item = new XPlainVerifyItem();
        item.mapName = mapName;
        item.screenSize = new XPlainSize();
        item.screenSize.width = 80;
        item.screenSize.height = 24;
        item.textItemsString = textItems;
        item.instanceValid = true;
        return item;
    }

    /**
     * Returns the first unprotected field in screen order, and fails the test if there is none.
     */
    public static XPlainField inputField(XPlainContainer reply) {
        for (XPlainField f : reply.screen.fields) {
            if (!f.attbProtected) {
                return f;
            }
        }
        throw new AssertionError("no input field");
    }

    @Test
    public void initializeProcessWithVerifyListAndDestroy() throws Exception {
        GT3270wsDirect direct = new GT3270wsDirect();
        XPlainContainer reply = direct.initialize(initRequest(host.getPort()));
        assertTrue(reply.connected);
        assertEquals(80, reply.screen.size.width);
        assertEquals(24, reply.screen.size.height);
        assertEquals(5, reply.screen.fields.length);
        assertEquals("STAND-IN 3270 HOST", reply.screen.fields[0].text);
        assertTrue(reply.screen.fields[0].attbProtected);
        // The first input field starts at row 3, column 12, and the cursor sits one column to its
        // right.
        XPlainField input = inputField(reply);
        assertEquals(3, input.position.row);
        assertEquals(12, input.position.column);
        assertEquals(3, reply.cursorPosition.row);
        assertEquals(13, reply.cursorPosition.column);

        // The field is flagged modified as well as given text, and the AID key is given in lower
        // case.
        input.text = "HELLO";
        input.attbModified = true;
        reply.aidKey = "enter";
        reply.verifyParams = new XPlainVerify();
        reply.verifyParams.timeoutSecs = 10;
        // The first item's text cannot match the host's line and the second can, so the selected
        // index is 1. Per item, text status 2 marks the mismatch and 1 the match.
        reply.verifyParams.verifyItems = new XPlainVerifyItem[] {
                textItem("other", "5,2,5,XXXXX"), textItem("typed", "5,2,21,AID ENTER TYPED HELLO") };
        XPlainContainer next = direct.process(reply);
        assertTrue(next.connected);
        assertEquals("AID ENTER TYPED HELLO", next.screen.fields[4].text);
        assertNotNull(next.verifyStatus);
        assertEquals(1, next.verifyStatus.selectedItemIndex);
        assertFalse(next.verifyStatus.requestTimedout);
        assertEquals(2, next.verifyStatus.verifyStatusItems[0].textItemsStatus);
        assertEquals(1, next.verifyStatus.verifyStatusItems[1].textItemsStatus);
        assertEquals(1, next.verifyStatus.verifyStatusItems[1].screenSizeStatus);

        assertFalse(direct.destroy(next).connected);
    }

    @Test(expected = Exception.class)
    public void processBeforeInitializeIsOutOfOrder() throws Exception {
        // process on a container that no initialize produced must throw, and any Exception
        // satisfies the test.
        new GT3270wsDirect().process(new XPlainContainer());
    }
}
