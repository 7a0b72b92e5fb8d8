/*
 * Stand-in 3270 host (not part of the product): a small TN3270 / TN3270E server for trying and
 * testing the emulator. It negotiates the terminal type (plain TN3270) or the TN3270E device type
 * and functions, sends a formatted screen (a protected title, an input field and a status line),
 * and answers every AID with a new screen showing the AID and what was typed; Clear leaves the
 * screen empty.
 *
 *   java -cp target/classes tn3270host.Tn3270Host PORT [plain|tn3270e]
 */
package tn3270host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class Tn3270Host implements Runnable {

    static final int IAC = 0xFF, SB = 0xFA, SE = 0xF0, WILL = 0xFB, DO = 0xFD, EOR = 0xEF;
    static final int TTYPE = 0x18, OPT_EOR = 0x19, BINARY = 0x00, TN3270E = 0x28;
    static final Charset EBCDIC = Charset.forName("IBM037");
    /** Screen rows and columns of the model 2 terminal. */
    static final int COLUMNS = 80;
    /** Where the input field's data starts, and its length. */
    static final int INPUT = 2 * COLUMNS + 12, INPUT_LENGTH = 20;

    private final ServerSocket server;
    private final boolean tn3270e;

    public Tn3270Host(int port, boolean tn3270e) throws IOException {
        this.server = new ServerSocket(port);
        this.tn3270e = tn3270e;
        Thread t = new Thread(this, "tn3270-host");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(() -> serve(s), "tn3270-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (tn3270e) {
                negotiateTn3270e(in, out);
            } else {
                negotiatePlain(in, out);
            }
            send(out, screen("", ""));
            while (true) {
                byte[] record = readRecord(in);
                int start = tn3270e ? 5 : 0;
                if (record.length <= start) {
                    continue;
                }
                int aid = record[start] & 0xFF;
                if (aid == 0x6D) {
                    send(out, new byte[] { (byte) 0xF1, (byte) 0xC2 });
                } else {
                    send(out, screen(aidName(aid), typed(record, start + 3)));
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private void negotiatePlain(DataInputStream in, OutputStream out) throws IOException {
        out.write(new byte[] { (byte) IAC, (byte) DO, TTYPE });
        expect(in, WILL, TTYPE);
        out.write(new byte[] { (byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC, (byte) SE });
        readSubnegotiation(in);
        out.write(new byte[] { (byte) IAC, (byte) DO, OPT_EOR, (byte) IAC, (byte) WILL, OPT_EOR,
                (byte) IAC, (byte) DO, BINARY, (byte) IAC, (byte) WILL, BINARY });
        expect(in, WILL, BINARY);
        expect(in, DO, BINARY);
    }

    private void negotiateTn3270e(DataInputStream in, OutputStream out) throws IOException {
        out.write(new byte[] { (byte) IAC, (byte) DO, TN3270E });
        expect(in, WILL, TN3270E);
        out.write(new byte[] { (byte) IAC, (byte) SB, TN3270E, 8, 2, (byte) IAC, (byte) SE });
        byte[] request = readSubnegotiation(in); // 28 02 07 type [01 lu]
        String type = new String(request, 3, request.length - 3, "US-ASCII");
        String lu = "LU01";
        int connect = type.indexOf('\u0001');
        if (connect >= 0) {
            lu = type.substring(connect + 1);
            type = type.substring(0, connect);
        }
        ByteArrayOutputStream is = new ByteArrayOutputStream();
        is.write(new byte[] { (byte) IAC, (byte) SB, TN3270E, 2, 4 });
        is.write(type.getBytes("US-ASCII"));
        is.write(1);
        is.write(lu.getBytes("US-ASCII"));
        is.write(new byte[] { (byte) IAC, (byte) SE });
        out.write(is.toByteArray());
        byte[] functions = readSubnegotiation(in); // 28 03 07 codes...
        ByteArrayOutputStream fis = new ByteArrayOutputStream();
        fis.write(new byte[] { (byte) IAC, (byte) SB, TN3270E, 3, 4 });
        fis.write(functions, 3, functions.length - 3);
        fis.write(new byte[] { (byte) IAC, (byte) SE });
        out.write(fis.toByteArray());
    }

    /** Reads telnet commands until IAC verb option arrives. */
    private static void expect(DataInputStream in, int verb, int option) throws IOException {
        while (true) {
            if (in.readUnsignedByte() == IAC && in.readUnsignedByte() == verb && in.readUnsignedByte() == option) {
                return;
            }
        }
    }

    /** Reads up to the next IAC SB ... IAC SE and returns what lies between. */
    private static byte[] readSubnegotiation(DataInputStream in) throws IOException {
        while (!(in.readUnsignedByte() == IAC && in.readUnsignedByte() == SB)) {
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            int b = in.readUnsignedByte();
            if (b == IAC) {
                int next = in.readUnsignedByte();
                if (next == SE) {
                    return data.toByteArray();
                }
                b = next;
            }
            data.write(b);
        }
    }

    /** Reads one record up to IAC EOR, undoubling IAC IAC. */
    private static byte[] readRecord(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            int b = in.readUnsignedByte();
            if (b == IAC) {
                int next = in.readUnsignedByte();
                if (next == EOR) {
                    return data.toByteArray();
                }
                if (next != IAC) {
                    continue; // a telnet command between records
                }
            }
            data.write(b);
        }
    }

    /** Sends a 3270 data stream as one record, with the TN3270E header when negotiated. */
    private void send(OutputStream out, byte[] stream) throws IOException {
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        if (tn3270e) {
            rec.write(new byte[5]);
        }
        for (byte b : stream) {
            rec.write(b);
            if ((b & 0xFF) == IAC) {
                rec.write(b);
            }
        }
        rec.write(IAC);
        rec.write(EOR);
        out.write(rec.toByteArray());
        out.flush();
    }

    /** Erase/Write of the screen: title, input field with the cursor, and the status line. */
    static byte[] screen(String aid, String typed) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(new byte[] { (byte) 0xF5, (byte) 0xC3 });
        field(s, 0, 0x60, "STAND-IN 3270 HOST");
        field(s, 2 * COLUMNS, 0x60, "INPUT ===>");
        field(s, INPUT - 1, 0x40, "");
        s.write(0x13); // insert cursor
        field(s, INPUT + INPUT_LENGTH, 0x60, "");
        field(s, 4 * COLUMNS, 0x60, aid.isEmpty() ? "READY" : "AID " + aid + " TYPED " + typed);
        return s.toByteArray();
    }

    private static void field(ByteArrayOutputStream s, int address, int attribute, String text) throws IOException {
        s.write(new byte[] { 0x11, (byte) (address >> 8), (byte) address, 0x1D, (byte) attribute });
        s.write(text.getBytes(EBCDIC));
    }

    /** The text of the SBA-ordered fields in an inbound read (after AID and cursor address). */
    private static String typed(byte[] record, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < record.length; i++) {
            if (record[i] == 0x11) {
                i += 2;
            } else {
                text.append(new String(record, i, 1, EBCDIC));
            }
        }
        return text.toString().trim();
    }

    static String aidName(int aid) {
        if (aid == 0x7D) {
            return "ENTER";
        }
        String pf = "\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u007a\u007b\u007c"
                + "\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u004a\u004b\u004c";
        int i = pf.indexOf(aid);
        if (i >= 0) {
            return "PF" + (i + 1);
        }
        String pa = "\u006c\u006e\u006b";
        i = pa.indexOf(aid);
        return i >= 0 ? "PA" + (i + 1) : "0x" + Integer.toHexString(aid);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3270;
        boolean e = args.length > 1 && args[1].equalsIgnoreCase("tn3270e");
        Tn3270Host host = new Tn3270Host(port, e);
        System.out.println("3270 host listening on port " + host.getPort() + (e ? " (TN3270E)" : " (TN3270)"));
        Thread.currentThread().join();
    }
}
