/*
 * Runs SSL 3.0 handshakes and data between this library and the JDK, each side taking each role,
 * and fetches pages over HTTPS from the JDK's HttpsServer. setUp builds one static JDK SSLContext
 * from KeysTest's leaf.p12 and CA certificate; every test reuses it. The JDK echo server runs on
 * its own thread and reports through a one-slot queue. It puts either the negotiated protocol with
 * the line, or the exception that ended it, so the test thread can assert on the server's view
 * after its own exchange.
 */
package talletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import talletix.SSL.SSLCertificate;
import talletix.SSL.SSLCertificateVerifier;
import talletix.SSL.SSLParams;
import talletix.SSL.SSLSocket;
import talletix.https.HttpsURLConnection;

/**
 * SSL 3.0 between this library and the JDK, both ways, and HTTPS.
 */
public class SslTest {

    /**
     * SSLv2Hello lets the JDK side also accept a client hello in SSL 2.0 format alongside SSL 3.0.
     */
    static final String[] SSL3 = { "SSLv3", "SSLv2Hello" };
    /**
     * A single suite that both sides must support: RSA key exchange, 3DES in CBC mode and SHA-1.
     */
    static final String[] SUITES = { "SSL_RSA_WITH_3DES_EDE_CBC_SHA" };
    static SSLContext jdk;

    @BeforeClass
    public static void setUp() throws Exception {
        // This JVM (Surefire gives each test class its own) may speak SSL 3.0.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        // Reuses the keys when KeysTest already ran in this JVM; otherwise it creates them.
        KeysTest.makeKeys();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(KeysTest.dir, "leaf.p12"))) {
            keys.load(in, KeysTest.PASSWORD.toCharArray());
        }
        // The key manager presents the leaf key and its chain from leaf.p12 when the JDK acts as
        // server.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, KeysTest.PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading from null yields an empty store, to which only the test CA is then added.
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", KeysTest.jdkCertificate("ca.cer"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        // The context is "TLS", but each socket or server below narrows it to SSL 3.0 and the one
        // suite.
        jdk = SSLContext.getInstance("TLS");
        jdk.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    /** Trusts the test CA by the MD5 fingerprint of its certificate. */
    static SSLParams trustingParams() throws Exception {
        SSLParams params = new SSLParams();
        params.setRNG(RandomBitsSource.getDefault());
        // The fingerprint is the MD5 checked in KeysTest, so the client accepts the chain only if
        // it leads to this CA.
        params.setRootCAFingerprints(new byte[][] { KeysTest.x509("ca.cer").getFingerprint() });
        return params;
    }

    /** A JDK SSL 3.0 server that answers one line with "echo: " and the line. */
    static SSLServerSocket jdkServer(BlockingQueue<Object> outcome) throws IOException {
        // Port 0 takes a free port; tests read it back with getLocalPort.
        SSLServerSocket server = (SSLServerSocket) jdk.getServerSocketFactory().createServerSocket(0);
        server.setEnabledProtocols(SSL3);
        server.setEnabledCipherSuites(SUITES);
        // Serves exactly one connection. The queue receives one entry per server whatever happens,
        // so a single poll collects it.
        new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String line = in.readLine();
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println("echo: " + line);
                outcome.add(((javax.net.ssl.SSLSocket) s).getSession().getProtocol() + " " + line);
            } catch (Exception e) {
                // Handshake failures also reach the queue, which
                // anUntrustedCertificateEndsTheHandshake relies on.
                outcome.add(e);
            }
        }).start();
        return server;
    }

    /**
     * Sends one line and reads one line back. The fresh reader may buffer past the line, which is
     * harmless because only one line is expected.
     */
    private static String exchange(InputStream in, OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
        return new BufferedReader(new InputStreamReader(in)).readLine();
    }

    @Test
    public void clientTalksToAJdkServer() throws Exception {
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        try (SSLServerSocket server = jdkServer(outcome)) {
            // This constructor already fails when the server cannot be trusted, as the
            // untrusted-certificate test shows.
            SSLSocket socket = new SSLSocket("localhost", server.getLocalPort(), trustingParams());
            assertEquals("echo: hello from talletix", exchange(socket.getInputStream(), socket.getOutputStream(), "hello from talletix"));
            // poll gives null after 10 seconds, which then fails the comparison instead of hanging
            // the test.
            assertEquals("SSLv3 hello from talletix", outcome.poll(10, TimeUnit.SECONDS));
            socket.close();
        }
    }

    @Test
    public void serverTalksToAJdkClient() throws Exception {
        SSLParams params = new SSLParams();
        params.setRNG(RandomBitsSource.getDefault());
        try (FileInputStream in = new FileInputStream(new File(KeysTest.dir, "leaf.p12"))) {
            // The server presents the leaf key and chain from leaf.p12 as read by the library.
            params.setServerCert(new SSLCertificate(new KeyPairPKCS12(KeysTest.PASSWORD, in)));
        }
        talletix.SSL.SSLServerSocket server = new talletix.SSL.SSLServerSocket(0, params);
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write(("echo: " + line + "\n").getBytes());
                s.getOutputStream().flush();
                outcome.add(line);
            } catch (Exception e) {
                outcome.add(e);
            }
        }).start();
        try (javax.net.ssl.SSLSocket client = (javax.net.ssl.SSLSocket) jdk.getSocketFactory().createSocket("localhost",
                server.getLocalPort())) {
            // The JDK client offers only SSL 3.0, so the library's server must handle it.
            client.setEnabledProtocols(new String[] { "SSLv3" });
            client.setEnabledCipherSuites(SUITES);
            assertEquals("echo: hello from the JDK", exchange(client.getInputStream(), client.getOutputStream(), "hello from the JDK"));
            assertEquals("SSLv3", client.getSession().getProtocol());
        }
        // Confirms that the server thread read the same line the client sent.
        assertEquals("hello from the JDK", outcome.poll(10, TimeUnit.SECONDS));
        server.close();
    }

    @Test
    public void anUntrustedCertificateEndsTheHandshake() throws Exception {
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        try (SSLServerSocket server = jdkServer(outcome)) {
            // These params have no root CA fingerprints, so the library must reject the JDK
            // server's certificate.
            SSLParams params = new SSLParams();
            params.setRNG(RandomBitsSource.getDefault());
            try {
                new SSLSocket("localhost", server.getLocalPort(), params);
                fail("handshake with an untrusted server");
            } catch (IOException e) {
                // refused
            }
            // The library's refusal must reach the JDK server as an SSLException about the
            // certificate.
            Object serverSide = outcome.poll(10, TimeUnit.SECONDS);
            assertTrue(String.valueOf(serverSide), serverSide instanceof javax.net.ssl.SSLException);
            assertTrue(((Exception) serverSide).getMessage(), ((Exception) serverSide).getMessage().contains("certificate"));
        }
    }

    @Test
    public void httpsGetFromAJdkServer() throws Exception {
        // A backlog of 0 lets the system choose.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(jdk) {
            @Override
            public void configure(HttpsParameters p) {
                p.setProtocols(SSL3);
                p.setCipherSuites(SUITES);
            }
        });
        HttpHandler page = exchange -> {
            byte[] body = "<html>over SSL 3.0</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
        server.createContext("/page", page);
        // The root context answers requests with no path, such as the one at 399.
        server.createContext("/", page);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://localhost:" + server.getAddress().getPort() + "/page");
            // A 302 with an absolute Location back to /page; -1 sends no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpsURLConnection conn = new HttpsURLConnection("https://localhost:" + server.getAddress().getPort() + "/page");
            conn.setSSLParams(trustingParams());
            assertEquals(200, conn.getResponseCode());
            assertEquals("<html>over SSL 3.0</html>", new String(conn.getInputStream().readAllBytes()));
            HttpsURLConnection moved = new HttpsURLConnection("https://localhost:" + server.getAddress().getPort() + "/moved");
            moved.setSSLParams(trustingParams());
            // The page body arrives through /moved, so the connection must have followed the
            // redirect.
            assertEquals("<html>over SSL 3.0</html>", new String(moved.getInputStream().readAllBytes()));
            // The URL has no path, and the root context serves it.
            HttpsURLConnection root = new HttpsURLConnection("https://localhost:" + server.getAddress().getPort());
            root.setSSLParams(trustingParams());
            assertEquals(200, root.getResponseCode());
        } finally {
            // 0 stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
