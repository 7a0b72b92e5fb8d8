package fenvaza.ivory.server.license;

import java.util.Base64;

/**
 * Base64 of the licence file's binary values (keys, signatures, modulus and exponent).
 */
public class Base64Codec {

    /**
     * Uses the basic encoder: padded output with no line breaks.
     */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Decodes, skipping line breaks and other characters outside the alphabet. */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
