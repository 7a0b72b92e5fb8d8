package fenvaza.terminal.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates between host EBCDIC code pages and Unicode through java.nio.charset. Mixed code
 * pages (933, 937) carry double-byte characters between SO (0x0E) and SI (0x0F).
 */
public class ShapeTable {

    private static final short SO = 0x0E;
    private static final short SI = 0x0F;
    private static final short QUESTION_MARK = 0x6F;
    /**
     * Caches each code page's lookup, failures too (as null), so a page is looked up only once.
     */
    private static final Map<Integer, Charset> CHARSETS = new HashMap<Integer, Charset>();

    private static synchronized Charset charset(int cp) {
        if (!CHARSETS.containsKey(cp)) {
            Charset cs = null;
            // Pads two-digit pages to three digits: 37 becomes IBM037 and Cp037.
            String digits = cp < 100 ? "0" + cp : Integer.toString(cp);
            // Tries each naming the JDK may use for the page; the first one found wins.
            for (String name : new String[] { "IBM" + digits, "x-IBM" + cp, "Cp" + digits }) {
                try {
                    cs = Charset.forName(name);
                    break;
                } catch (RuntimeException e) {
                }
            }
            CHARSETS.put(cp, cs);
        }
        return CHARSETS.get(cp);
    }

    private static Charset charsetOrDefault(int cp) {
        Charset cs = charset(cp);
        // Unsupported pages fall back to code page 37.
        return cs != null ? cs : charset(37);
    }

    private static ByteBuffer encodeStrict(char ch, int cp) throws CharacterCodingException {
        // REPORT makes unmappable characters throw instead of being replaced, so callers can tell
        // them apart.
        CharsetEncoder encoder = charsetOrDefault(cp).newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return encoder.encode(CharBuffer.wrap(new char[] { ch }));
    }

    public static boolean isSupported(int cp) {
        return charset(cp) != null;
    }

    /** Mixed single- and double-byte code pages. */
    public static boolean isDbcs(int cp) {
        return cp == 933 || cp == 937;
    }

    public static boolean isDoubleByte(int cp) {
        return isDbcs(cp);
    }

    /** Pure double-byte code pages, in which every character is full width. */
    public static boolean isFullWidth(int cp) {
        return cp == 834 || cp == 835;
    }

    public static boolean isThai(int cp) {
        return cp == 838;
    }

    /** The Unicode character of a single EBCDIC byte. */
    public static int toChar(short ebcdic, int cp) {
        CharBuffer chars = charsetOrDefault(cp).decode(ByteBuffer.wrap(new byte[] { (byte) ebcdic }));
        // A byte that decodes to no character gives 0.
        return chars.length() > 0 ? chars.get(0) : 0;
    }

    /** The EBCDIC byte of a character, '?' (0x6F) when it has no single-byte code. */
    public static short toEbcdic(short ch, int cp) {
        try {
            ByteBuffer bytes = encodeStrict((char) ch, cp);
            // Only a one-byte code counts; a double-byte code also gives '?'.
            if (bytes.remaining() == 1) {
                return (short) (bytes.get(0) & 0xFF);
            }
        } catch (CharacterCodingException e) {
        }
        return QUESTION_MARK;
    }

    public static int normalizeCode(short code) {
        // Drops sign extension: a short of -1 gives 255.
        return code & 0xFF;
    }

    /** Throws IllegalArgumentException when the code page cannot encode the character. */
    public static void validateChar(short ch, int cp) {
        checkEncodable(ch, cp);
    }

    public static void checkEncodable(short ch, int cp) {
        try {
            encodeStrict((char) ch, cp);
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Character 0x" + Integer.toHexString(ch & 0xFFFF)
                    + " cannot be encoded in code page " + cp);
        }
    }

    /** The character of a double-byte sequence {SO, b1, b2, SI}; 0 when it has none. */
    public static short encode(short[] sequence, int cp) {
        byte[] bytes = new byte[sequence.length];
        for (int i = 0; i < sequence.length; i++) {
            // Only the low byte of each value is kept.
            bytes[i] = (byte) sequence[i];
        }
        CharBuffer chars = charsetOrDefault(cp).decode(ByteBuffer.wrap(bytes));
        // Only the first decoded character is returned.
        return chars.length() > 0 ? (short) chars.get(0) : 0;
    }

    /**
     * The host bytes of a character: {SO, b1, b2, SI} for a double-byte character, else one byte
     * ('?' when the code page has no code for it).
     */
    public static short[] decode(short ch, int cp) {
        ByteBuffer bytes;
        try {
            bytes = encodeStrict((char) ch, cp);
        } catch (CharacterCodingException e) {
            return new short[] { QUESTION_MARK };
        }
        short[] codes = new short[bytes.remaining()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (short) (bytes.get(i) & 0xFF);
        }
        // A two-byte code is wrapped in SO and SI, giving four values.
        if (codes.length == 2) {
            return new short[] { SO, codes[0], codes[1], SI };
        }
        return codes;
    }
}
