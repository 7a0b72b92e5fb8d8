/*
 * Tests the Ivory server servlet inside a web application that a helper starts once for the class,
 * and also outside it. With no license present, the servlet's init fails and its holder stays
 * unavailable. The status page, the internal web service deploy page and the trial-license form
 * still answer. Two tests load the native library themselves. One calls the servlet's service
 * method from a wrapper servlet to reach the native request engine without init. The other checks
 * float and decimal-string conversions to hexadecimal floating point.
 */
package fenvaza.ivory.server.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Ivory.Gt3270wsSoapTest;
import fenvaza.ivory.server.jniglue.Glue;

public class IvoryServerServletTest {

    /**
     * Shared by every test: the web application started in start, and its base URL. The URL is
     * read from the first connector so it matches whatever port was bound.
     */
    private static Server webApp;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        webApp = Gt3270wsSoapTest.startWebApp();
        base = "http://localhost:" + ((ServerConnector) webApp.getConnectors()[0]).getLocalPort() + "/IvoryWS";
    }

    @AfterClass
    public static void stop() throws Exception {
        webApp.stop();
    }

    @Test
    public void theLicenceGateKeepsTheServerServletFromRunning() throws Exception {
        // The servlet's init threw an unavailable exception carrying the license message. The
        // holder is therefore marked unavailable, and a POST to a service endpoint gets a non-200
        // status.
        ServletHolder holder = ((WebAppContext) webApp.getHandler()).getServletHandler().getServlet("IvoryServerServlet");
        assertFalse(holder.isAvailable());
        assertEquals("Ivory Server cannot run, Unable to locate the license file.",
                holder.getUnavailableException().getMessage());
        assertFalse(Gt3270wsSoapTest.http("POST", base + "/svc.commarea", "text/plain", "x").startsWith("200"));
    }

    @Test
    public void ivpPageReportsEachCheck() throws Exception {
        String page = Gt3270wsSoapTest.http("GET", base + "/ivp.srv", null, null);
        assertTrue(page.startsWith("200 "));
        // Tags become spaces and runs of whitespace collapse to one, so phrases split across table
        // cells can be matched as plain text.
        String text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(text, text.contains("Native library absolute path " + new File("target/native/libIvoryServer4J.so").getAbsolutePath()));
        assertTrue(text, text.contains("Attempted loading native library Succeeded."));
        assertTrue(text, text.contains("Attempted build version cross check Succeeded."));
        assertTrue(text, text.contains("Attempted license key check Failed. Unable to locate the license file."));
        assertTrue(text, text.contains("Attempted IBM CTG availability check Succeeded."));
        assertTrue(text, text.contains("The Ivory Data Hub JDBC Driver is not available."));
        // {Empty value} is what the page shows where no initialization file is set.
        assertTrue(text, text.contains("Work variable initialization file absolute path {Empty value}"));
        for (String row : new String[] { "JDOM compatibility", "IBM CTG availability", "Data Hub JDBC Driver availability",
                "CCI Gateway availability", "DataAccess JDBC Driver availability", "tcEXPRESS JDBC Driver availability" }) {
            assertTrue(row, text.contains(row));
        }
    }

    @Test
    public void manageIwsDeploysTheInstallerFolder() throws Exception {
        // Prepares a one-file installer folder. The Deploy action copies it under the deploy
        // directory's IvoryWebServices/IvoryWS/ivoryiws tree, and the copy must hold the same
        // bytes.
        File source = new File("target/ivory/iws/ivorytca");
        source.mkdirs();
        Files.write(new File(source, "getVersionInfo.ivs").toPath(), "v1".getBytes());
        String page = Gt3270wsSoapTest.http("GET", base + "/manageiws.srv?dataAccessButton=Deploy", null, null);
        assertTrue(page, page.contains("Manage Ivory Server Internal Web Services"));
        File deployed = new File("target/ivory/deploy/IvoryWebServices/IvoryWS/ivoryiws/ivorytca/getVersionInfo.ivs");
        assertEquals("v1", new String(Files.readAllBytes(deployed.toPath())));
    }

    @Test
    public void trialLicenceUpdateIsRefusedWithoutASignedLicence() throws Exception {
        // With no license file present, a form post asking for TRIAL is refused with the
        // invalid-or-permanent message.
        String reply = Gt3270wsSoapTest.http("POST", base + "/UpdateTrialLicense", "application/x-www-form-urlencoded",
                "userlevel=TRIAL");
        assertTrue(reply, reply.contains("Invalid or permanent license."));
    }

    @Test
    public void behindTheGateARequestRunsThroughTheNativeEngine() throws Exception {
        // Loaded explicitly so the native engine is available to the servlet's request handling in
        // this test.
        System.load(new File("target/native/libIvoryServer4J.so").getAbsolutePath());
        // The servlet's request handling, as it runs once init has passed the licence check.
        IvoryServerServlet ivory = new IvoryServerServlet();
        // Port 0 gives a free port, read back from the connector below.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/IvoryWS");
        // Jetty initialises only this wrapper. The wrapped IvoryServerServlet never runs init, so
        // the license gate is not reached and each request goes straight to its service method.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                ivory.service(req, res);
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/IvoryWS";
            String reply = Gt3270wsSoapTest.http("POST", url + "/orders.commarea", "text/xml", "<order>42</order>");
            assertTrue(reply, reply.startsWith("200 "));
            assertTrue(reply, reply.contains("Method: POST\nURI: /IvoryWS/orders.commarea\nContent-Type: text/xml"));
            // The engine echoes method, URI, content type and body, and Content-Length 17 is the
            // length of "<order>42</order>".
            assertTrue(reply, reply.endsWith("Content-Length: 17\n\n<order>42</order>"));
            // A GET carries no body, so the engine answers with the no-POST-data message instead
            // of an echo.
            String empty = Gt3270wsSoapTest.http("GET", url + "/orders.commarea", null, null);
            assertTrue(empty, empty.contains("No POST data provided."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void floatingPointConversionsToIbmHexadecimal() {
        System.load(new File("target/native/libIvoryServer4J.so").getAbsolutePath());
        // The static conversions return the four-byte form of a float or the eight-byte form of a
        // double in hexadecimal floating point.
        assertArrayEquals(new byte[] { 0x41, 0x10, 0, 0 }, Glue.convertToIBMFloat(1.0f));
        assertArrayEquals(new byte[] { (byte) 0xC2, 0x76, (byte) 0xA0, 0 }, Glue.convertToIBMFloat(-118.625f));
        assertArrayEquals(new byte[] { 0x40, (byte) 0x80, 0, 0, 0, 0, 0, 0 }, Glue.convertToIBMDouble(0.5));
        Glue glue = new Glue();
        // The instance conversion parses a decimal string. With true as the second argument, the
        // eight bytes come wrapped in a '%' byte at each end, ten bytes in all.
        assertArrayEquals(new byte[] { 0x42, 0x64, 0, 0, 0, 0, 0, 0 }, glue.convertStringToHFP("100", false));
        assertArrayEquals(new byte[] { '%', (byte) 0xC1, 0x10, 0, 0, 0, 0, 0, 0, '%' }, glue.convertStringToHFP("-1", true));
        // The error message stays null after successful conversions. A non-decimal string returns
        // null and leaves a message that names the input.
        assertNull(glue.getStringToHFPErrorMessage());
        assertNull(glue.convertStringToHFP("12a", false));
        assertEquals("Not a decimal number: 12a", glue.getStringToHFPErrorMessage());
    }
}
