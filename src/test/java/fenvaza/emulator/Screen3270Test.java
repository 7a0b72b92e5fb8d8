/*
 * Tests the Screen3270 emulator against a Tn3270Host started on a free port in each test, run in
 * both plain and TN3270E mode. open sets the model, code page, host and port, registers a field
 * listener that pushes event names into the shared queue, and then connects; connect starts the
 * host first and waits for the READY screen. awaitScreen uses that queue only to pace its polling
 * of the busy flag and the screen text until a 10-second deadline. After each test, tearDown calls
 * reconnect if the screen is still connected and then closes the host.
 */
package fenvaza.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import fenvaza.keys.AidKeys;
import tn3270host.Tn3270Host;

public class Screen3270Test {

    private Tn3270Host host;
    private Screen3270 screen;
    /** "enter", "exit", "change" events as the emulator fires them. */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @After
    public void tearDown() throws Exception {
        if (screen != null && screen.isConnected()) {
            screen.reconnect();
        }
        if (host != null) {
            host.close();
        }
    }

    private void open(int port) {
        screen = new Screen3270();
        screen.setModel(Screen3270.MODEL_2);
        screen.setCodePage(37);
        screen.setHost("localhost");
        screen.setPort(port);
        screen.addFieldListener(new FieldListener() {
            public void onFieldEnter(ScreenHostEvent e) { events.add("enter"); }
            public void onFieldExit(ScreenHostEvent e) { events.add("exit"); }
            public void onFieldChange(ScreenHostEvent e) { events.add("change"); }
            public void onFieldSelect(ScreenHostEvent e) { events.add("select"); }
        });
        screen.connect();
    }

    private void connect(boolean tn3270e) throws Exception {
        host = new Tn3270Host(0, tn3270e);
        open(host.getPort());
        awaitScreen("READY");
    }

    /** Waits until the screen is unlocked and shows the text. */
    private void awaitScreen(String text) throws Exception {
        // The 10-second deadline covers the host's first screen and every reply; when it passes,
        // the AssertionError shows what the screen held.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The polled event is thrown away: the call waits up to 100 ms, or less if a field
            // event arrives, so the check below reruns soon after the emulator reacts.
            events.poll(100, TimeUnit.MILLISECONDS);
            // Text alone is not enough; the screen must also be unlocked, so a keystroke sent next
            // is not refused.
            if (!screen.isBusy() && screenText().contains(text)) {
                return;
            }
        }
        throw new AssertionError("screen never showed " + text + ": " + screenText());
    }

    /** The screen as text, attribute cells and nulls as blanks. */
    private String screenText() {
        // Clone so that blanking attribute cells changes only this copy and not the array the
        // emulator returned.
        char[] cells = screen.getCharacters().clone();
        // Each entry is used as the cell index of a field attribute; those cells hold attribute
        // bytes, not text.
        for (short attribute : screen.getFieldLengths()) {
            cells[attribute] = ' ';
        }
        // Unwritten cells are NULs; turning them into blanks lets contains() and trim() treat them
        // as spaces.
        return new String(cells).replace('\0', ' ');
    }

    private short inputField() {
        // Row 2, column 12 on an 80-column screen: 2 * 80 + 12 = 172, so its attribute byte sits
        // at 171.
        return (short) (2 * 80 + 12);
    }

    @Test
    public void firstScreenShowsTextFieldsAndCursorOverPlainTn3270() throws Exception {
        connect(false);
        assertTrue(screen.isConnected());
        assertEquals(24, screen.getDisplayRows());
        assertEquals(80, screen.getDisplayColumns());
        assertEquals("STAND-IN 3270 HOST", screen.getText((short) 1, (short) 18));
        short[] attributes = screen.getFieldLengths();
        assertEquals(5, attributes.length);
        // The input field's attribute is the third of the five attributes and sits one cell before
        // the field, at 171.
        assertEquals(inputField() - 1, attributes[2]);
        assertTrue(screen.getField((short) 1).isProtected());
        assertFalse(screen.getField(inputField()).isProtected());
        assertEquals(inputField(), screen.getCursor());

        // The screen is saved and read back through the file constructor; then a blank 80 by 43
        // file checks that a loaded screen reports the dimensions from the file.
        String path = new java.io.File("target/screen3270test.scr").getAbsolutePath();
        screen.saveScreen(path);
        assertEquals("STAND-IN 3270 HOST", new Screen3270(path).getText((short) 1, (short) 18));
        new ScreenFile().save(path, new char[80 * 43], new short[0], 80, 43);
        Screen3270 loaded = new Screen3270(path);
        assertEquals(80, loaded.getColumns());
        assertEquals(43, loaded.getColumnsCount());
    }

    @Test
    public void tn3270eSessionShowsTheFirstScreen() throws Exception {
        connect(true);
        assertTrue(screenText().contains("INPUT ===>"));
        assertEquals(inputField(), screen.getCursor());
    }

    @Test
    public void typedTextComesBackAfterEnter() throws Exception {
        connect(true);
        screen.putText(inputField(), "HELLO 3270");
        assertEquals("HELLO 3270", screen.getText(inputField(), (short) 10));
        screen.sendAidKey(AidKeys.KEY_ENTER);
        awaitScreen("AID ENTER TYPED HELLO 3270");
    }

    @Test
    public void pfKeyAndClear() throws Exception {
        connect(false);
        screen.sendAidKey(AidKeys.KEY_PF3);
        awaitScreen("AID PF3 TYPED");
        screen.clear();
        // clear() leaves no text to wait for, so this waits on the busy flag alone, under the same
        // 10-second limit.
        long end = System.currentTimeMillis() + 10000;
        while (screen.isBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(screen.isBusy());
        assertEquals(0, screen.getFieldLengths().length);
        assertEquals("", screenText().trim());
    }

    @Test
    public void modifyFieldWithoutPairsKeepsTheDataAfterIt() throws Exception {
        connect(false);
        // Write: SBA to the input field's attribute, MF with no pairs, then "AB".
        short[] write = { 0xF1, 0xC3, 0x11, 0x00, 171, 0x2C, 0x00, 0xC1, 0xC2 };
        // The data stream goes straight into onDataReceived, not through the host, so only the
        // parser is under test; 171 is inputField() - 1.
        screen.onDataReceived(write, write.length, (short) 0);
        assertEquals("AB", screen.getText(inputField(), (short) 2));
    }

    @Test
    public void protectedFieldRefusesTyping() throws Exception {
        connect(false);
        // Position 5 lies inside the protected banner, so putText there must leave the banner
        // unchanged.
        assertFalse(screen.canWriteAt((short) 5, 'X'));
        screen.putText((short) 5, "X");
        assertEquals("STAND-IN 3270 HOST", screen.getText((short) 1, (short) 18));
        assertTrue(screen.canWriteAt(inputField(), 'X'));
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        connect(true);
        events.clear();
        // Here reconnect ends the session: the screen reports disconnected, and exactly one exit
        // event is expected.
        screen.reconnect();
        assertFalse(screen.isConnected());
        assertEquals("exit", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closedPortGivesAnErrorEvent() throws Exception {
        int port;
        // The socket is bound and then closed, which leaves a port number with nothing listening
        // on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        open(port);
        // A refused connection is reported to listeners as an exit event, not as an exception from
        // open.
        assertEquals("exit", events.poll(10, TimeUnit.SECONDS));
        assertFalse(screen.isConnected());
    }
}
