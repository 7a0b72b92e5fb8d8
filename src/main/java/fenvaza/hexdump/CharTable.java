package fenvaza.hexdump;

import java.nio.charset.Charset;

/**
 * Translates EBCDIC (code page 037) bytes into the characters a hex dump prints beside them.
 */
public class CharTable {

    /**
     * Decodes every byte value 0 to 255 once, in order, so that character i of the string belongs
     * to byte i.
     */
    private static final String EBCDIC = new String(fill(), Charset.forName("IBM037"));

    private static byte[] fill() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        return all;
    }

    /** The character of an EBCDIC byte (0-255). */
    public static short translate(short ebcdic) {
        // The 0xFF mask keeps the index in 0..255, so a negative short maps to its low byte.
        return (short) EBCDIC.charAt(ebcdic & 0xFF);
    }
}
