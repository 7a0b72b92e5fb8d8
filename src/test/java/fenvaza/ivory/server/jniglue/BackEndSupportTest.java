/*
 * Loads the native engine library once, then drives each back-end support object that Glue hands
 * out. params() builds a GlueParamsContainer with a gateway URL and the IBM037 host charset,
 * glueFor runs processRequest on a new Glue, and each allocate call on that Glue stores its
 * support object in a field of the same container, where the test reads it. Covered here: ECI
 * through the gateway, with channels and through JCA; CCI; TCA and tcEXPRESS JDBC record packing;
 * DataHub; MineRio delegates; and Glue's socket and HTTP helpers. Every test builds its own
 * container from params().
 */
package fenvaza.ivory.server.jniglue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import fenvaza.ivory.server.eci.EciJcaSupport;
import fenvaza.ivory.server.eci.EciSupportChannelsContainers;
import fenvaza.ivory.server.eci.IEciJni;
import fenvaza.ivory.server.tcajdbc.TcaJDBCSupport;

/**
 * The back-end support that the native engine calls through Glue, started where the engine would
 * start it: inside a request, with Glue's allocate methods.
 */
public class BackEndSupportTest {

    @BeforeClass
    public static void loadEngine() {
        // System.load needs an absolute path; the relative one resolves against the working
        // directory, so the tests must run from the project root.
        System.load(new File("target/native/libIvoryServer4J.so").getAbsolutePath());
    }

    /** A Glue inside a request, as the engine sees it. */
    static Glue glueFor(GlueParamsContainer params) {
        Glue glue = new Glue();
        // processRequest runs before any allocate call, so the supports are created inside a
        // request, as the class comment describes.
        glue.processRequest(params);
        return glue;
    }

    static GlueParamsContainer params() {
        GlueParamsContainer params = new GlueParamsContainer();
        // The gateway address used by the ECI tests; eciSessionWithABadGatewayUrlFails replaces it
        // with an unusable one.
        params.ctgUrlString = "tcp://localhost:2006";
        params.hostCharset = java.nio.charset.Charset.forName("IBM037");
        return params;
    }

    /**
     * Runs a full commarea round trip: create a session, prepare with no channel, link to
     * ECHOPROG, expect the same bytes back, commit and destroy. The uow flag goes only to
     * createSession; the commit flag is always true.
     */
    private static void linkCommarea(IEciJni eci, boolean uow) {
        Object session = eci.createSession("CICSA", "USER1", "PASS1", "CPMI", uow);
        assertNull(eci.getErrorString(session));
        eci.prepareForLink(session, null);
        byte[] commarea = "HELLO CICS".getBytes(StandardCharsets.US_ASCII);
        // issueLink returns 0 on success, and getCurrentComm then holds the commarea as the
        // program returned it.
        assertEquals(0, eci.issueLink(session, "ECHOPROG", commarea, commarea.length));
        assertArrayEquals(commarea, eci.getCurrentComm());
        eci.commitRoll(session, true);
        assertNull(eci.getErrorString(session));
        eci.destroySession(session, true);
    }

    @Test
    public void eciLinksThroughTheGateway() {
        GlueParamsContainer params = params();
        glueFor(params).allocateEciJni(false);
        linkCommarea(params.eciJni, true);

        // A failed link leaves the session usable for the next one.
        Object session = params.eciJni.createSession("CICSA", null, null, null, false);
        params.eciJni.prepareForLink(session, "CHAN1");
        // With fCTGChannels left false, a channel link fails with -72; preparing again without a
        // channel makes the next link succeed.
        assertEquals(-72, params.eciJni.issueLink(session, "CHANPROG", null, 0));
        params.eciJni.prepareForLink(session, null);
        assertEquals(0, params.eciJni.issueLink(session, "ECHOPROG", new byte[1], 1));
    }

    @Test
    public void eciChannelsAndContainers() {
        GlueParamsContainer params = params();
        // With this flag set, allocateEciJni yields EciSupportChannelsContainers, as the next
        // assertion checks.
        params.fCTGChannels = true;
        glueFor(params).allocateEciJni(false);
        IEciJni eci = params.eciJni;
        assertTrue(eci instanceof EciSupportChannelsContainers);
        Object session = eci.createSession("CICSA", null, null, null, false);
        eci.prepareForLink(session, "CHAN1");
        // The container is put as "INPUT " with a trailing blank but read back as "INPUT", so the
        // test expects trailing blanks in container names not to matter.
        eci.putContainer(session, "CHAN1", "INPUT ", "DATA1".getBytes());
        assertEquals(0, eci.issueLink(session, "CHANPROG", null, 0));
        ByteBuffer out = ByteBuffer.allocate(16);
        // getContainer returns the number of bytes copied into out, here 5, with 16 as the limit.
        assertEquals(5, eci.getContainer(session, "CHAN1", "INPUT", out, 16));
        assertEquals("DATA1", new String(out.array(), 0, 5));
        // A missing container returns 0 and sets an error string that getContainerErrorString
        // reports, rather than throwing.
        assertEquals(0, eci.getContainer(session, "CHAN1", "MISSING", out, 16));
        assertEquals("Cannot get Container MISSING from Channel CHAN1, Container does not exist.",
                ((EciSupportChannelsContainers) eci).getContainerErrorString(session));
        eci.destroySession(session, false);
    }

    @Test
    public void eciThroughTheCicsResourceAdapter() {
        // The JNDI factory property lets allocateEciJni(true) build the JCA path; the finally
        // block clears it so later tests start without it.
        System.setProperty("java.naming.factory.initial", "cicsregion.RegionContextFactory");
        try {
            GlueParamsContainer params = params();
            glueFor(params).allocateEciJni(true);
            assertTrue(params.eciJni instanceof EciJcaSupport);
            linkCommarea(params.eciJni, false);
        } finally {
            System.clearProperty("java.naming.factory.initial");
        }
    }

    @Test
    public void eciSessionWithABadGatewayUrlFails() {
        GlueParamsContainer params = params();
        params.ctgUrlString = "nowhere";
        glueFor(params).allocateEciJni(false);
        Object session = params.eciJni.createSession("CICSA", null, null, null, false);
        // The session is still created with the bad URL; the failure shows at the link as -71, and
        // the gateway-open text goes to getErrorString.
        assertEquals(-71, params.eciJni.issueLink(session, "P", new byte[1], 1));
        assertTrue(params.eciJni.getErrorString(session).startsWith("Exception occurred during JavaGateway open request."));
    }

    @Test
    public void cciLinksThroughTheUniKixGateway() {
        GlueParamsContainer params = params();
        params.cciBindPrefixString = "eis/";
        glueFor(params).allocateCciSupport();
        // The port goes to the CCI session as the text "7865", not as a number.
        Object session = params.cciSupport.createSession("REGION1", "localhost", "7865", "USER1", "PASS1", true);
        assertNull(params.cciSupport.getErrorString(session));
        byte[] commarea = "CCI DATA".getBytes();
        assertEquals(0, params.cciSupport.issueLink(session, "ECHOPROG", commarea, commarea.length));
        assertArrayEquals(commarea, params.cciSupport.getCurrentComm());
        params.cciSupport.destroySession(session, true);
    }

    private static final Charset EBCDIC = Charset.forName("IBM037");

    /** Runs one TCA request; with no output buffer the SQL runs as an update. */
    private static TcaJDBCSupport tca(TcaJDBCSupport support, GlueParamsContainer params, String host, String sql,
            ByteBuffer out) {
        // The same support object is reused across a test, so every setting is applied again after
        // prepareForRequest; only host, SQL and buffer differ between calls.
        support.prepareForRequest();
        support.setGlueParamsContainer(params);
        support.setHostName(host);
        support.setPort("446");
        support.setDatabaseType(1);
        support.setUserid("DBUSER");
        support.setPassword("DBPASS");
        support.setMaxRecords(100);
        support.setSQLStatement(sql);
        if (out != null) {
            support.setOutputBuffer(out);
            // The buffer length is taken from its capacity; a 28-byte buffer holds two 14-byte
            // records.
            support.setOutputBufferLength(out.capacity());
        }
        support.processRequest();
        return support;
    }

    /**
     * Builds the host record the JDBC support is expected to produce: a 4-byte big-endian int, the
     * name padded with blanks to 8 characters in IBM037, and a 2-byte big-endian short, 14 bytes
     * in all. For example, record(1, "BOLT", 10) is 00 00 00 01, then "BOLT    " in EBCDIC, then
     * 00 0A.
     */
    private static byte[] record(int id, String name, int qty) {
        ByteBuffer b = ByteBuffer.allocate(14).order(ByteOrder.BIG_ENDIAN);
        b.putInt(id).put(String.format("%-8s", name).getBytes(EBCDIC)).putShort((short) qty);
        return b.array();
    }

    @Test
    public void tcaQueryFillsHostRecordsAndPages() {
        GlueParamsContainer params = params();
        glueFor(params).allocateTcaJDBCSupport();
        TcaJDBCSupport tca = params.tcaJDBCSupport;
        tca(tca, params, "dbhost", "create table parts(id integer, name varchar(8), qty smallint)", null);
        assertEquals(tca.getErrorMsg(), 0, tca.getReturnCode());
        tca(tca, params, "dbhost", "insert into parts values (1,'BOLT',10),(2,'NUT',20),(3,'SCREW',30)", null);

        // Only two of the three rows fit in 28 bytes, so the first page returns 2 records and
        // isMoreData() is true.
        ByteBuffer out = ByteBuffer.allocate(28);
        assertTrue(tca(tca, params, "dbhost", "select id, name, qty from parts order by id", out).isMoreData());
        assertEquals(14, tca.getRecordLength());
        assertEquals(2, tca.getNumRecsReturned());
        byte[] expected = new byte[28];
        System.arraycopy(record(1, "BOLT", 10), 0, expected, 0, 14);
        System.arraycopy(record(2, "NUT", 20), 0, expected, 14, 14);
        assertArrayEquals(expected, out.array());

        // clear() rewinds the same buffer before getMoreData fills it with the next page: one
        // record, after which isMoreData() turns false.
        out.clear();
        assertTrue(tca.getMoreData());
        assertEquals(1, tca.getNumRecsReturned());
        assertTrue(!tca.isMoreData());
        // Only the first 14 bytes are compared, since the rest of the buffer is not part of this
        // page.
        assertArrayEquals(record(3, "SCREW", 30), Arrays.copyOf(out.array(), 14));

        tca(tca, params, "dbhost", "create table rates(rate decimal(9,8))", null);
        tca(tca, params, "dbhost", "insert into rates values (0.00000005)", null);
        out.clear();
        tca(tca, params, "dbhost", "select rate from rates", out);
        // decimal(9,8) packs as 5 bytes: 0.00000005 scaled by 10^8 is 5, which as 9 digits plus a
        // sign nibble gives 00 00 00 00 5C, with C as the positive sign.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x5C }, Arrays.copyOf(out.array(), 5));
    }

    @Test
    public void tcaAndTcExpressReportBadUrlsAndSql() {
        GlueParamsContainer params = params();
        Glue glue = glueFor(params);
        glue.allocateTcaJDBCSupport();
        // An empty host gives return code 2, and the message shows the connection string built
        // with an empty /H: value.
        tca(params.tcaJDBCSupport, params, "", "select 1", ByteBuffer.allocate(8));
        assertEquals(2, params.tcaJDBCSupport.getReturnCode());
        assertEquals("Invalid TCA connection string: jdbc:TCAJDBC /D:DB2 /H: /P:446", params.tcaJDBCSupport.getErrorMsg());
        // An unknown table gives return code 8, and the message names it in upper case.
        tca(params.tcaJDBCSupport, params, "dbhost", "select nothing from nowhere", ByteBuffer.allocate(8));
        assertEquals(8, params.tcaJDBCSupport.getReturnCode());
        assertTrue(params.tcaJDBCSupport.getErrorMsg().contains("NOWHERE"));

        glue.allocateTcExpressJDBCSupport();
        TcaJDBCSupport tce = params.tcExpressJDBCSupport;
        // tcEXPRESS with no data source set fails with code 2, and its connection string ends
        // right after the prefix.
        tce.prepareForRequest();
        tce.setGlueParamsContainer(params);
        tce.setSQLStatement("select 1");
        tce.setOutputBuffer(ByteBuffer.allocate(8));
        tce.setOutputBufferLength(8);
        tce.processRequest();
        assertEquals(2, tce.getReturnCode());
        assertEquals("Invalid tcEXPRESS connection string: jdbc:tcEXPRESS ", tce.getErrorMsg());
    }

    @Test
    public void tcExpressQueryFillsHostRecords() {
        GlueParamsContainer params = params();
        glueFor(params).allocateTcExpressJDBCSupport();
        TcaJDBCSupport tce = params.tcExpressJDBCSupport;
        // One support object runs all three statements; only the select gets an output buffer, so
        // the create and insert run as updates.
        for (String sql : new String[] { "create table items(id integer, name char(8), qty smallint)",
                "insert into items values (501,'ABCD',77),(502,'EFGH',78)", "select id, name, qty from items order by id" }) {
            tce.prepareForRequest();
            tce.setGlueParamsContainer(params);
            tce.setDb2DataSource("DSN1");
            tce.setMaxRecords(10);
            tce.setSQLStatement(sql);
            if (sql.startsWith("select")) {
                tce.setOutputBuffer(ByteBuffer.allocate(28));
                tce.setOutputBufferLength(28);
            }
            tce.processRequest();
            assertEquals(tce.getErrorMsg(), 0, tce.getReturnCode());
        }
        // The record length and buffer read here come from the last request in the loop, the
        // select.
        assertEquals(14, tce.getRecordLength());
        byte[] records = tce.getOutputBuffer().array();
        assertArrayEquals(record(501, "ABCD", 77), Arrays.copyOf(records, 14));
        // The second record starts at 14, and its name at 14 + 4 = 18; only the 4 name characters
        // are compared.
        assertEquals("EFGH", new String(records, 18, 4, EBCDIC));
    }

    @Test
    public void dataHubQueriesSimulatesAndReportsAMissingDriver() throws Exception {
        GlueParamsContainer params = params();
        glueFor(params).allocateDataHubJDBCSupport();
        fenvaza.ivory.server.datahubjdbc.DataHubJDBCSupport hub = params.dataHubJDBCSupport;
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // table outlives each request.
        String url = "jdbc:h2:mem:datahub;DB_CLOSE_DELAY=-1";
        hub.processRequest("create table docs(xml varchar(40))", url, 2, false, true);
        assertEquals(0, hub.processRequest("insert into docs values ('<a>1</a>'), ('<a>2</a>')", url, 2, false, true));
        assertEquals(0, hub.processRequest("select xml from docs order by xml", url, 1, false, true));
        // Selected XML values come back joined in row order with no separator.
        assertEquals("<a>1</a><a>2</a>", hub.getResultsXml());
        // This insert, passed false as its last argument, does not survive the mode-6 call with no
        // SQL that follows; the select at 431 still finds two rows.
        assertEquals(0, hub.processRequest("insert into docs values ('<a>3</a>')", url, 2, false, false));
        assertEquals(0, hub.processRequest(null, url, 6, false, false));
        assertEquals(0, hub.processRequest("select xml from docs order by xml", url, 1, false, true));
        assertEquals("<a>1</a><a>2</a>", hub.getResultsXml());

        File simulation = File.createTempFile("datahub", ".xml");
        Files.write(simulation.toPath(), "<rows>\n<row/>\n</rows>\n".getBytes());
        assertEquals(0, hub.simulateProcessRequest(simulation.getPath()));
        // Simulation reads the file, drops its line breaks and returns the joined text as the
        // result.
        assertEquals("<rows><row/></rows>", hub.getResultsXml());
        simulation.delete();
        // Once the simulation file is deleted, simulateProcessRequest returns 999.
        assertEquals(999, hub.simulateProcessRequest(simulation.getPath()));

        // With the fourth argument true, the request fails with 1, and the message names the
        // driver class it could not use.
        assertEquals(1, hub.processRequest("select 1", "jdbc:h2:mem:other", 1, true, true));
        assertTrue(hub.getErrorMsg(), hub.getErrorMsg().contains("com.ivory.jdbcDriver.IvoryDriver"));
    }

    @Test
    public void mineRioRunsTheReverseStringSamples() throws Exception {
        GlueParamsContainer params = params();
        glueFor(params).allocateMineRioSupport();
        fenvaza.ivory.server.minerio.MineRioSupport mineRio = params.custDelegateSupport;

        assertEquals(0, mineRio.prepareForExecution("minerio.ReverseStringUseCopybookParam", 0, true));
        // The copybook is 32 blank-padded text bytes followed by a 4-byte little-endian int set to
        // 5; the delegate reverses the text in place, and the test expects the int to read 6
        // afterwards.
        byte[] copybook = new byte[36];
        Arrays.fill(copybook, (byte) ' ');
        System.arraycopy("HELLO".getBytes(), 0, copybook, 0, 5);
        ByteBuffer.wrap(copybook, 32, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(5);
        mineRio.addParameter(copybook);
        assertEquals(0, mineRio.executeMineRio());
        assertEquals("OLLEH", new String(copybook, 0, 5));
        assertEquals(6, ByteBuffer.wrap(copybook, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

        assertEquals(0, mineRio.prepareForExecution("minerio.ReverseStringWorkVarParams", 0, false));
        byte[] text = "ABC".getBytes();
        // Each parameter is written back into the same array: text is reversed in place, and the
        // little-endian count goes from 1 to 2.
        byte[] count = { 1, 0, 0, 0 };
        mineRio.addParameter(text);
        mineRio.addParameter(count);
        assertEquals(0, mineRio.executeMineRio());
        assertEquals("CBA", new String(text));
        assertEquals(2, count[0]);

        // An unknown delegate class makes prepareForExecution return nonzero.
        assertTrue(mineRio.prepareForExecution("minerio.NoSuchDelegate", 0, false) != 0);
    }

    @Test
    public void mqPutWithoutAQueueManagerTakesTheErrorPath() throws Exception {
        GlueParamsContainer params = params();
        glueFor(params).allocateMineRioSupport();
        fenvaza.ivory.server.minerio.MineRioSupport mineRio = params.custDelegateSupport;
        assertEquals(0, mineRio.prepareForExecution("minerio.mq.GIIMQDelegate", 0, false));
        byte[] parms = new byte[256];
        Arrays.fill(parms, (byte) ' ');
        ByteBuffer b = ByteBuffer.wrap(parms);
        // ByteBuffer is big-endian by default, so these ints are stored high byte first; the queue
        // manager name goes at 16, the queue name at 64, and -1 at 112 and 116.
        b.putInt(8, 0).putInt(12, 1);
        System.arraycopy("QM1".getBytes(), 0, parms, 16, 3);
        System.arraycopy("Q1".getBytes(), 0, parms, 64, 2);
        b.putInt(112, -1).putInt(116, -1);
        // Zeroes the ten ints from 120 to 156, so the result fields read below start at 0.
        for (int i = 120; i < 160; i += 4) {
            b.putInt(i, 0);
        }
        mineRio.addParameter(parms);
        mineRio.addParameter(new byte[364]);
        mineRio.addParameter(new byte[364]);
        mineRio.addParameter("MESSAGE".getBytes());
        // executeMineRio still returns 0; the failed put is reported inside parms, through the
        // ints at 148, 152 and 156 and the text from 160.
        assertEquals(mineRio.getErrorMessage(), 0, mineRio.executeMineRio());
        assertEquals(1, b.getInt(156));
        assertEquals(2, b.getInt(148));
        assertTrue(b.getInt(152) != 0);
        assertEquals("MQPUT: Set Queue Manager Error", new String(parms, 160, 30));
    }

    @Test
    public void idmsDelegatePostsToTheIvoryServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The stub answers 404 with no body for program NOPROG, and otherwise echoes the request
        // with its last 4 bytes replaced by DONE in EBCDIC.
        server.createContext("/IvoryWS/gtivory.commarea", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (new String(body, 172, 8, EBCDIC).equals("NOPROG  ")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] parm = "DONE".getBytes(EBCDIC);
            // The test expects parm to read DONE afterwards, so the delegate must copy the reply's
            // trailing bytes back into the second parameter.
            System.arraycopy(parm, 0, body, body.length - 4, 4);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GlueParamsContainer params = params();
            glueFor(params).allocateMineRioSupport();
            fenvaza.ivory.server.minerio.MineRioSupport mineRio = params.custDelegateSupport;
            assertEquals(0, mineRio.prepareForExecution("minerio.IDMS.GIIIDMSDelegate", 0, false));
            byte[] block = new byte[724];
            // 0x40 is the EBCDIC blank, so every field left unset reads as spaces.
            Arrays.fill(block, (byte) 0x40);
            put(block, 0, "<IVORY IDMS CLIENT> ");
            put(block, 20, "02");
            put(block, 22, "localhost");
            // The port is written as decimal text in EBCDIC, like the other fields.
            put(block, 86, Integer.toString(server.getAddress().getPort()));
            put(block, 172, "IDMSPROG");
            put(block, 308, "00");
            ByteBuffer.wrap(block).putInt(400, 0);
            byte[] parm = "WAIT".getBytes(EBCDIC);
            mineRio.addParameter(block);
            mineRio.addParameter(parm);
            assertEquals(mineRio.getErrorMessage(), 0, mineRio.executeMineRio());
            assertEquals("DONE", new String(parm, EBCDIC));

            // prepareForExecution is called again before the second run, with the same block and
            // parm added afresh.
            assertEquals(0, mineRio.prepareForExecution("minerio.IDMS.GIIIDMSDelegate", 0, false));
            put(block, 172, "NOPROG  ");
            // A longer old message is left at 184 so that the trimmed comparison below only passes
            // if the new message blanks the whole 120-byte area.
            put(block, 184, "AN OLDER MESSAGE THAT IS LONGER THAN THE NEW ONE, LEFT IN THE BLOCK BY AN EARLIER CALL");
            mineRio.addParameter(block);
            mineRio.addParameter(parm);
            assertEquals(mineRio.getErrorMessage(), 0, mineRio.executeMineRio());
            // The HTTP status comes back as a big-endian int at 180.
            assertEquals(404, ByteBuffer.wrap(block).getInt(180));
            assertEquals("Program NOPROG   was not found in IDMS/DC.", new String(block, 184, 120, EBCDIC).trim());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Copies without padding, so a shorter text leaves earlier bytes in place; that is why NOPROG
     * is written with two trailing blanks, to cover all of IDMSPROG.
     */
    private static void put(byte[] block, int offset, String text) {
        byte[] bytes = text.getBytes(EBCDIC);
        System.arraycopy(bytes, 0, block, offset, bytes.length);
    }

    @Test
    public void socketsAndHttpRequestsThroughGlue() throws Exception {
        try (ServerSocket echo = new ServerSocket(0)) {
            // The echo peer reads 5 bytes twice and waits 300 ms before each reply, so both
            // receives must block; its exceptions only end the thread.
            Thread t = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[5];
                    for (int i = 0; i < 2; i++) {
                        int n = in.readNBytes(buf, 0, 5);
                        Thread.sleep(300);
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                }
            });
            t.start();
            Glue glue = glueFor(params());
            Object socket = glue.createConnectSocket("localhost", echo.getLocalPort(), false);
            glue.sendSocket(socket, "PING!".getBytes());
            // The timed receive must outlast the 300 ms delay; getLastReceiveCount then reports
            // the 5 bytes read.
            byte[] received = glue.receiveSocketTimeout(socket, new byte[5], false, 5);
            assertEquals(5, glue.getLastReceiveCount(socket));
            assertEquals("PING!", new String(received));
            glue.sendSocket(socket, "PONG!".getBytes());
            assertEquals("PONG!", new String(glue.receiveSocket(socket, new byte[5], false)));
            glue.closeDestroySocket(socket);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        StringBuilder seen = new StringBuilder();
        server.createContext("/svc", exchange -> {
            // Records the method, the X-Test header and the body, so the assertion below checks
            // all three arrived.
            seen.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestHeaders().getFirst("X-Test"))
                    .append(' ').append(new String(exchange.getRequestBody().readAllBytes()));
            byte[] reply = "OK".getBytes();
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            Glue glue = glueFor(params());
            // flip() sets position 0 and limit 4, so the post sends exactly the four bytes of
            // DATA.
            ByteBuffer body = ByteBuffer.allocateDirect(4).put("DATA".getBytes());
            body.flip();
            // The header text uses CRLF line endings, and the call returns the HTTP status, here
            // the handler's 201.
            assertEquals(201, glue.performPostRequest(url + "/svc", "X-Test: one\r\n", null, body, 5, 5, 1));
            assertEquals("POST one DATA", seen.toString());
            // No context is registered for /missing, so the JDK HttpServer answers 404, which
            // performGetRequest returns.
            assertEquals(404, glue.performGetRequest(url + "/missing", "", null, 5, 5, 2));
        } finally {
            server.stop(0);
        }
    }
}
