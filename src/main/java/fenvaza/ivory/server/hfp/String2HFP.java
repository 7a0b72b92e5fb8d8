/*
 * Parses the string as a BigDecimal and scales its magnitude by powers of 16 until it is a
 * fraction in [1/16, 1). It then rounds that fraction to 56 bits and packs the sign, the biased
 * exponent and the fraction big-endian into eight bytes. Each genHFP starts by clearing the last
 * result and message, so afterwards exactly one of getHFPByteArray and getErrorMessage is
 * non-null.
 */
package fenvaza.ivory.server.hfp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Converts a decimal number string exactly to an 8-byte IBM hexadecimal floating point value:
 * a sign bit, a 7-bit excess-64 exponent of 16 and a 56-bit fraction, rounded to nearest. With
 * encloseInPercentSigns the result is framed by '%' bytes.
 */
public class String2HFP implements IString2HFP {

    private static final BigDecimal SIXTEEN = BigDecimal.valueOf(16);
    private static final BigDecimal ONE_SIXTEENTH = new BigDecimal("0.0625");
    private static final BigInteger FRACTION_LIMIT = BigInteger.ONE.shiftLeft(56);

    private byte[] hfp = null;
    private String errorMessage = null;

    public String2HFP() {
    }

    public void reset() {
        hfp = null;
        errorMessage = null;
    }

    public void genHFP(String src, boolean encloseInPercentSigns) {
        reset();
        BigDecimal value;
        try {
            value = new BigDecimal(src.trim());
        } catch (RuntimeException e) {
            errorMessage = "Not a decimal number: " + src;
            return;
        }
        byte[] bytes = new byte[8];
        if (value.signum() != 0) {
            BigDecimal fraction = value.abs();
            int exponent = 0;
            // Dividing by 16 is exact in BigDecimal because 1/16 terminates. The exponent caps
            // keep both loops finite for huge or tiny inputs, which the range check then rejects.
            // Example: 1 becomes 0.0625 with exponent 1.
            while (fraction.compareTo(BigDecimal.ONE) >= 0 && exponent <= 64) {
                fraction = fraction.divide(SIXTEEN);
                exponent++;
            }
            while (fraction.compareTo(ONE_SIXTEENTH) < 0 && exponent >= -65) {
                fraction = fraction.multiply(SIXTEEN);
                exponent--;
            }
            // 0.0625 times 2^56 gives a mantissa of 2^52, so 1 packs as 41 10 00 00 00 00 00 00.
            BigInteger mantissa = fraction.multiply(new BigDecimal(FRACTION_LIMIT)).setScale(0, RoundingMode.HALF_EVEN)
                    .toBigIntegerExact();
            // A fraction just under 1 can round up to 2^56, one bit too wide; shifting out one hex
            // digit and raising the exponent renormalises it.
            if (mantissa.equals(FRACTION_LIMIT)) {
                mantissa = mantissa.shiftRight(4);
                exponent++;
            }
            if (exponent + 64 > 127 || exponent + 64 < 0) {
                errorMessage = "Out of the hexadecimal floating point range: " + src;
                return;
            }
            bytes[0] = (byte) ((value.signum() < 0 ? 0x80 : 0) | (exponent + 64));
            for (int i = 7; i >= 1; i--) {
                bytes[i] = mantissa.byteValue();
                mantissa = mantissa.shiftRight(8);
            }
        }
        if (encloseInPercentSigns) {
            byte[] framed = new byte[bytes.length + 2];
            framed[0] = '%';
            System.arraycopy(bytes, 0, framed, 1, bytes.length);
            framed[framed.length - 1] = '%';
            bytes = framed;
        }
        hfp = bytes;
    }

    public byte[] getHFPByteArray() {
        return hfp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
