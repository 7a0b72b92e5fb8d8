/*
 * Runs the web app in Jetty against a local 3270 host, then drives the Gt3270ws SOAP service over
 * HTTP: the WSDL, an initialize/process/destroy round trip, a fault for an unknown syncID, and the
 * admin status, zoom, disconnect and about pages. The host and server are shared by all tests and
 * started once. Replies are handled as "code body" strings and checked with string and regex
 * matches.
 */
package Ivory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tn3270host.Tn3270Host;

/**
 * The 3270 web service and its admin page, served by Jetty from the project's own web.xml.
 */
public class Gt3270wsSoapTest {

    private static Server server;
    private static String base;
    /**
     * The web service connects to this host through the port it reports via getPort.
     */
    private static Tn3270Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = new Tn3270Host(0, false);
        server = startWebApp();
        // The base URL uses the port Jetty actually bound, since Server(0) takes any free one.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/IvoryWS";
    }

    /** Starts the web app in src/main/webapp on a free port. */
    public static Server startWebApp() throws Exception {
        Server jetty = new Server(0);
        WebAppContext app = new WebAppContext("src/main/webapp", "/IvoryWS");
        // This descriptor is applied on top of the app's own web.xml.
        app.setOverrideDescriptor("target/jetty/override-web.xml");
        // Classes come from the test class path first, the same ones the test itself uses, such as
        // BuildControl3270ws.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        return jetty;
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server stops before the host closes, so no session is still using it.
        server.stop();
        host.close();
    }

    /** Sends a request and returns the status code and body, as "code body". */
    public static String http(String method, String url, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            // SOAP 1.1 over HTTP expects a SOAPAction header; here it is the quoted empty value.
            c.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // Error replies are read from the error stream, so fault bodies with status 500 can be
        // checked; that stream may be null.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(data);
        }
        // E.g. "200 <soap...>", which lets callers check the status with startsWith("200 ").
        return code + " " + data.toString("UTF-8");
    }

    private static String soap(String operation, String container) throws Exception {
        // The container fields go in the single arg0 element of the operation, in the urn:Ivory
        // namespace.
        String envelope = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' xmlns:i='urn:Ivory'><s:Body>"
                + "<i:" + operation + "><i:arg0>" + container + "</i:arg0></i:" + operation + "></s:Body></s:Envelope>";
        return http("POST", base + "/services/Gt3270ws", "text/xml; charset=utf-8", envelope);
    }

    private static String initialize() throws Exception {
        // The session targets the local host's port as an 80x24 model with code page 37.
        String reply = soap("initialize", "<i:clientID>tester</i:clientID><i:connected>false</i:connected><i:initParams>"
                + "<i:host>localhost</i:host><i:port>" + host.getPort() + "</i:port><i:secured>false</i:secured>"
                + "<i:model>T3270M2</i:model><i:codePage>37</i:codePage><i:timeoutMins>5</i:timeoutMins>"
                + "<i:unbindClear>false</i:unbindClear><i:instanceValid>true</i:instanceValid></i:initParams>"
                + "<i:traceEnabled>false</i:traceEnabled>");
        assertTrue(reply, reply.startsWith("200 "));
        return reply;
    }

    private static String first(String regex, String text) {
        // Returns group 1 of the first match; a missing match fails the test with the searched
        // text.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }

    private static String processContainer(String syncId) {
        // The process request sends one modified, unprotected field at row 3, column 12 and
        // presses Enter.
        return "<i:syncID>" + syncId + "</i:syncID><i:connected>true</i:connected><i:screen>"
                + "<i:size><i:width>80</i:width><i:height>24</i:height></i:size><i:XPlainField><i:position>"
                + "<i:row>3</i:row><i:column>12</i:column></i:position><i:attbProtected>false</i:attbProtected>"
                + "<i:attbModified>true</i:attbModified><i:text>SOAP HELLO</i:text></i:XPlainField>"
                + "<i:unformatted>false</i:unformatted><i:instanceValid>true</i:instanceValid></i:screen>"
                + "<i:aidKey>enter</i:aidKey><i:traceEnabled>false</i:traceEnabled>";
    }

    @Test
    public void wsdlListsTheOperations() throws Exception {
        String wsdl = http("GET", base + "/services/Gt3270ws?wsdl", null, null);
        assertTrue(wsdl.startsWith("200 "));
        for (String op : new String[] { "initialize", "process", "destroy" }) {
            assertTrue(op, wsdl.contains("<wsdl:operation name=\"" + op + "\">"));
        }
    }

    @Test
    public void initializeProcessDestroy() throws Exception {
        String reply = initialize();
        // The syncID from initialize identifies the session in every later request.
        String syncId = first("<syncID>([^<]+)</syncID>", reply);
        assertTrue(reply.contains("<connected>true</connected>"));
        assertTrue(reply.contains("<clientID>tester</clientID>"));
        assertTrue(reply.contains("<text>STAND-IN 3270 HOST</text>"));
        assertTrue(reply.contains("<size><width>80</width><height>24</height></size>"));

        String next = soap("process", processContainer(syncId));
        // The host answers with the AID key and the typed field text.
        assertTrue(next, next.contains("<text>AID ENTER TYPED SOAP HELLO</text>"));
        assertEquals(syncId, first("<syncID>([^<]+)</syncID>", next));

        String end = soap("destroy", "<i:syncID>" + syncId + "</i:syncID><i:connected>true</i:connected><i:traceEnabled>false</i:traceEnabled>");
        assertTrue(end, end.contains("<connected>false</connected>"));
    }

    @Test
    public void processWithAWrongSyncIdIsAFault() throws Exception {
        // This syncID did not come from initialize, so the service answers with a SOAP fault.
        String fault = soap("process", processContainer("0123_9.1"));
        assertTrue(fault, fault.startsWith("500 "));
        assertTrue(fault, first("<faultstring>([^<]+)</faultstring>", fault).endsWith("Session instance was not found"));
    }

    @Test
    public void adminPageShowsZoomsAndDisconnects() throws Exception {
        String syncId = first("<syncID>([^<]+)</syncID>", initialize());
        // The session id is the syncID up to its last dot, e.g. "0123_9.1" gives "0123_9".
        String sessionId = syncId.substring(0, syncId.lastIndexOf('.'));
        String admin = base + "/gt3270wsAdmin";
        String status = http("GET", admin, null, null);
        assertTrue(status, status.contains("Ivory 3270 Gateway System Status"));
        assertTrue(status, status.contains("<td>Number of current connections</td>"));
        // The service URI is taken, URL-encoded, from the page's dosubmit call.
        String uri = first("dosubmit\\(this.form,'([^']+)'\\)", status);
        assertEquals("IvoryWS/services/Gt3270ws", java.net.URLDecoder.decode(uri, "UTF-8"));

        String form = "application/x-www-form-urlencoded";
        String zoom = http("POST", admin, form, "_ID_command=Zoom+In&_ID_gtselected=" + URLEncoder.encode(uri, "UTF-8"));
        assertTrue(zoom, zoom.contains("id='" + sessionId + "'"));
        assertTrue(zoom, zoom.contains("<td>tester</td>"));

        // procInstance disconnects the selected session; after it, the page no longer lists the
        // session and process faults.
        String after = http("POST", admin, form, "_ID_command=procInstance&instanceURI=" + URLEncoder.encode(uri, "UTF-8")
                + "&_ID_gtselected=" + sessionId);
        assertTrue(after, !after.contains("id='" + sessionId + "'"));
        String fault = soap("process", processContainer(syncId));
        assertTrue(fault, fault.contains("Session instance was not found"));

        String about = http("GET", admin + "?_ID_command=about", null, null);
        // The about page must show the same version and build stamps the code reports.
        assertTrue(about, about.contains("Version: " + BuildControl3270ws.getVersionStamp()));
        assertTrue(about, about.contains("Build: " + BuildControl3270ws.getBuildStamp()));
    }
}
