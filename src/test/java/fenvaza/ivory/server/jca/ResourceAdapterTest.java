/*
 * Exercises the resource adapter's CCI connection factory under different RunLocal and RunRemote
 * settings. Each test builds an IvoryManagedConnectionFactory with the same target paths and
 * derives a ConnectionFactory from it. It then opens a Connection with a local or remote spec and
 * executes interactions against an endpoint. Remote calls go to an in-process HTTP server that
 * records each request line, Authorization header and body. With RunLocal off, a local call to the
 * status page is answered and a call to another endpoint is refused. Pool matching and close
 * events are tested directly on a ManagedConnection.
 */
package fenvaza.ivory.server.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.jca.cci.IvoryConnection;
import fenvaza.ivory.server.jca.cci.IvoryConnectionSpec;
import fenvaza.ivory.server.jca.cci.IvoryInteractionSpec;
import fenvaza.ivory.server.jca.cci.IvoryJDomDocumentRecord;
import fenvaza.ivory.server.jca.cci.IvoryLocalConnectionSpec;
import fenvaza.ivory.server.jca.cci.IvoryRemoteConnectionSpec;
import fenvaza.ivory.server.jca.cci.IvoryStringRecord;
import fenvaza.ivory.server.jca.spi.IvoryManagedConnectionFactory;

public class ResourceAdapterTest {

    /**
     * Points the factory at a license file, deploy folder and native library under target. The
     * tests expect that license file to be absent, as the license message asserted below shows.
     */
    private static IvoryManagedConnectionFactory factory(String runLocal, String runRemote) {
        IvoryManagedConnectionFactory mcf = new IvoryManagedConnectionFactory();
        mcf.setKeyLicFile(new File("target/ivory/ivory.lic").getAbsolutePath());
        mcf.setDeployDir(new File("target/ivory/deploy").getAbsolutePath());
        mcf.setNativeLibrary(new File("target/native/libIvoryServer4J.so").getAbsolutePath());
        mcf.setRunLocal(runLocal);
        mcf.setRunRemote(runRemote);
        return mcf;
    }

    /**
     * A null function name gives a request with no RESTRequest query, as the first remote call
     * shows.
     */
    private static IvoryInteractionSpec endpoint(String endpoint, String function) {
        IvoryInteractionSpec spec = new IvoryInteractionSpec();
        spec.setEndpoint(endpoint);
        spec.setFunctionName(function);
        return spec;
    }

    @Test
    public void remoteRequestsGoOverHttpWithBasicAuth() throws Exception {
        List<String> seen = new ArrayList<String>();
        // Port 0 lets the system pick a free port. The handler stores "method URI Authorization
        // body" for each request so whole lines can be compared, then replies with a fixed XML
        // document whose length is sent before the body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/IvoryWS", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] reply = "<reply>done</reply>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // RunLocal off and RunRemote on, so every request in this test goes over HTTP.
            ConnectionFactory cf = (ConnectionFactory) factory("false", "true").createConnectionFactory();
            IvoryRemoteConnectionSpec spec = new IvoryRemoteConnectionSpec();
            spec.setUserid("user");
            // The password has a non-ASCII character, so the Basic credentials asserted below also
            // pin down UTF-8 encoding of user:password.
            spec.setPassword("s\u00e9cret");
            spec.setRemoteUriPrefix("http://localhost:" + server.getAddress().getPort() + "/IvoryWS/");
            Connection connection = cf.getConnection(spec);
            Interaction interaction = connection.createInteraction();

            IvoryStringRecord out = new IvoryStringRecord();
            // With an input record the call is sent as a PUT whose body is the record's string.
            // The reply body lands unchanged in the output string record.
            interaction.execute(endpoint("orders.commarea", null), new IvoryStringRecord("request"), out);
            String auth = "Basic " + Base64.getEncoder().encodeToString("user:s\u00e9cret".getBytes(StandardCharsets.UTF_8));
            assertEquals("PUT /IvoryWS/orders.commarea " + auth + " request", seen.get(0));
            assertEquals("<reply>done</reply>", out.getString());

            IvoryJDomDocumentRecord doc = new IvoryJDomDocumentRecord();
            // A null input record makes the call a GET with an empty body, and "list" travels as
            // the RESTRequest query parameter. The endpoint's leading slash is not doubled after
            // the prefix's trailing slash, which gives /IvoryWS/rest/parts.
            interaction.execute(endpoint("/rest/parts", "list"), null, doc);
            assertEquals("GET /IvoryWS/rest/parts?RESTRequest=list " + auth + " ", seen.get(1));
            // A document record parses the same reply as XML, so the root element's text is
            // "done".
            assertEquals("done", doc.getJDomDocument().getRootElement().getText());

            try {
                // The two-argument execute form throws, so only the three-argument form returns
                // results.
                interaction.execute(endpoint("orders.commarea", null), new IvoryStringRecord("x"));
                fail("two-argument execute ran");
            } catch (ResourceException e) {
                assertTrue(e.getMessage().startsWith("execute(InteractionSpec,Record) is not supported"));
            }
            connection.close();
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void localIvpRequestAnswersWithTheStatusPage() throws Exception {
        // Both settings are off, and the factory is still created without a license.
        ConnectionFactory cf = (ConnectionFactory) factory("false", "false").createConnectionFactory();
        Connection connection = cf.getConnection(new IvoryLocalConnectionSpec());
        IvoryStringRecord out = new IvoryStringRecord();
        // The status page endpoint is answered locally even with RunLocal off, and its text
        // reports the license check attempt.
        connection.createInteraction().execute(endpoint("ivp.srv", null), null, out);
        assertTrue(out.getString(), out.getString().contains("Attempted license key check"));
        try {
            connection.createInteraction().execute(endpoint("orders.commarea", null), new IvoryStringRecord("x"), out);
            fail("ran a local request with RunLocal off");
        } catch (ResourceException e) {
            assertTrue(e.getMessage().startsWith("RunLocal configuration setting is set to false"));
        }
    }

    @Test
    public void localRequestsNeedALicence() {
        try {
            // With RunLocal on, createConnectionFactory itself fails with the license message, so
            // no connection can be obtained.
            factory("true", "false").createConnectionFactory();
            fail("local requests were allowed without a licence");
        } catch (ResourceException e) {
            assertEquals("Ivory Server cannot run, Unable to locate the license file.", e.getMessage());
        }
    }

    @Test
    public void behindTheLicenceGateALocalRequestRunsThroughTheNativeEngine() throws Exception {
        IvoryManagedConnectionFactory mcf = factory("false", "false");
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
        // What initialize leaves behind when the licence check passes: the environment holds the
        // settings, and local running is on.
        assertEquals("Ivory Server cannot run, Unable to locate the license file.", mcf.getIvoryServerEnvironment()
                .checkRequest(ServerUtil.getMessages(), mcf.getIvoryServerParams(), mcf, false));
        // Turning RunLocal on after the factory exists gets past the creation-time failure. The
        // check above still reports the missing license, yet the local call below goes through.
        mcf.setRunLocal("true");
        Connection connection = cf.getConnection(new IvoryLocalConnectionSpec());
        IvoryStringRecord out = new IvoryStringRecord();
        // The native engine echoes the request: the reply names the URI and ends with headers and
        // body, where Content-Length 4 is the length of "PING".
        connection.createInteraction().execute(endpoint("orders.commarea", null), new IvoryStringRecord("PING"), out);
        assertTrue(out.getString(), out.getString().contains("URI: orders.commarea"));
        assertTrue(out.getString(), out.getString().endsWith("Content-Length: 4\n\nPING"));
    }

    @Test
    public void aConnectionSpecOfAnotherClassIsRefused() throws Exception {
        ConnectionFactory cf = (ConnectionFactory) factory("false", "true").createConnectionFactory();
        // An anonymous subclass is neither the local nor the remote spec class. getConnection
        // still accepts it, and the refusal comes when an interaction is created.
        Connection connection = cf.getConnection(new IvoryConnectionSpec() {
        });
        try {
            connection.createInteraction();
            fail("interaction created");
        } catch (ResourceException e) {
            assertEquals("ConnectionSpec invalid, must be of type IvoryLocalConnectionSpec or IvoryRemoteConnectionSpec",
                    e.getMessage());
        }
    }

    @Test
    public void connectionsAreMatchedByUserAndHandedBackOnClose() throws Exception {
        IvoryManagedConnectionFactory mcf = factory("false", "true");
        IvoryRemoteConnectionSpec alice = new IvoryRemoteConnectionSpec();
        alice.setUserid("alice");
        alice.setPassword("pw");
        IvoryRemoteConnectionSpec aliceAgain = new IvoryRemoteConnectionSpec();
        aliceAgain.setUserid("alice");
        aliceAgain.setPassword("pw");
        IvoryRemoteConnectionSpec bob = new IvoryRemoteConnectionSpec();
        bob.setUserid("bob");
        bob.setPassword("pw");
        // The subject is null, so the spec alone carries the user identity that matching compares.
        ManagedConnection managed = mcf.createManagedConnection(null, alice);
        Set<ManagedConnection> pool = new HashSet<ManagedConnection>();
        pool.add(managed);
        // aliceAgain is a separate object with the same userid and password, and it matches the
        // pooled connection. bob differs in userid and gets null, which tells a pool no existing
        // connection fits.
        assertSame(managed, mcf.matchManagedConnections(pool, null, aliceAgain));
        assertNull(mcf.matchManagedConnections(pool, null, bob));

        List<Object> closed = new ArrayList<Object>();
        // Only connectionClosed records anything: the handle that each close event carries.
        managed.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) { closed.add(event.getConnectionHandle()); }
            public void localTransactionStarted(ConnectionEvent event) { }
            public void localTransactionCommitted(ConnectionEvent event) { }
            public void localTransactionRolledback(ConnectionEvent event) { }
            public void connectionErrorOccurred(ConnectionEvent event) { }
        });
        // A handle from the managed connection keeps the spec it was opened with. Closing it must
        // raise exactly one closed event naming that same handle.
        IvoryConnection handle = (IvoryConnection) managed.getConnection(null, aliceAgain);
        assertNotNull(handle.getIvoryConnectionSpec());
        handle.close();
        assertEquals(1, closed.size());
        assertSame(handle, closed.get(0));
    }
}
