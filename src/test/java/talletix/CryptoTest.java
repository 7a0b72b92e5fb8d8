/*
 * Compares the library's digests, HMACs, block and stream ciphers, padding and password-based
 * encryption byte for byte with the JDK on fixed input. Class setup fixes the library's default
 * random source and lifts the JDK's key length policy. Digests are read by calling computeCurrent
 * and copying digestBits, which computeCurrent fills without ending the running hash.
 */
package talletix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's digests, MACs and ciphers give what the JDK gives on the same input.
 */
public class CryptoTest {

    /**
     * 55 ASCII bytes, not a multiple of the 8-byte DES block, so PKCS5 padding adds one byte of
     * value 1 to reach 56.
     */
    static final byte[] DATA = "The quick brown fox jumps over the lazy dog, twice over".getBytes(StandardCharsets.US_ASCII);
    /**
     * 24 bytes: the DES tests take the first 8, RC2 and RC4 the first 16, and DES-EDE all 24.
     */
    static final byte[] KEY24 = hex("0123456789abcdeffedcba987654321089abcdef01234567");
    /**
     * 8 bytes, one DES or RC2 block.
     */
    static final byte[] IV = hex("1234567890abcdef");

    @BeforeClass
    public static void fixedRandom() {
        // Set once for the class, before any test runs. The JDK property lets the JDK side accept
        // these key sizes.
        RandomBitsSource.setDefault(new MD5RandomBitsSource(false));
        Security.setProperty("crypto.policy", "unlimited");
    }

    static byte[] hex(String s) {
        return java.util.HexFormat.of().parseHex(s);
    }

    /**
     * Encrypts with the JDK's Cipher to give the expected bytes. params is null for ECB and for
     * the stream cipher.
     */
    static byte[] jdk(String transformation, String algorithm, byte[] key, java.security.spec.AlgorithmParameterSpec params,
            byte[] data) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation);
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), params);
        return c.doFinal(data);
    }

    /**
     * digestBits is an array the digest reuses, so it is cloned before a later computeCurrent
     * overwrites it.
     */
    private static byte[] digest(MessageDigest md, byte[] data) {
        md.update(data);
        md.computeCurrent();
        return md.digestBits.clone();
    }

    @Test
    public void digestsMatchTheJdk() throws Exception {
        assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest(DATA), digest(new MD5(), DATA));
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(DATA), digest(new SHA(), DATA));
        assertArrayEquals(java.security.MessageDigest.getInstance("MD2").digest(DATA), digest(new MD2(), DATA));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.toHexString(digest(new MD5(), "abc".getBytes())).toLowerCase());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.toHexString(digest(new SHA(), "abc".getBytes())).toLowerCase());
    }

    @Test
    public void computeCurrentLeavesTheRunningDigestAndCloneCopiesIt() throws Exception {
        SHA sha = new SHA();
        sha.update(Arrays.copyOf(DATA, 10));
        byte[] bits = sha.digestBits;
        // computeCurrent writes into the same array and keeps the running state, so the later
        // update continues the same hash. The clone taken next carries on separately with only the
        // first 10 bytes.
        sha.computeCurrent();
        assertTrue(bits == sha.digestBits);
        SHA copy = (SHA) sha.clone();
        sha.update(Arrays.copyOfRange(DATA, 10, DATA.length));
        sha.computeCurrent();
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(DATA), sha.digestBits);
        copy.computeCurrent();
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(DATA, 10)), copy.digestBits);
        // init replaces the array, so an earlier reference no longer sees new results.
        sha.init();
        assertTrue(bits != sha.digestBits);
    }

    @Test
    public void hmacsMatchTheJdk() throws Exception {
        byte[] key = "secret key".getBytes();
        // Each pair is the library's hash constant and the JDK Mac name. setKey on the same HMAC
        // must then give the JDK result for the new key.
        for (Object[] c : new Object[][] { { Utils.SHA_HASH, "HmacSHA1" }, { Utils.MD5_HASH, "HmacMD5" } }) {
            Mac mac = Mac.getInstance((String) c[1]);
            mac.init(new SecretKeySpec(key, (String) c[1]));
            HMAC hmac = new HMAC((Integer) c[0], key);
            assertArrayEquals((String) c[1], mac.doFinal(DATA), digest(hmac, DATA));
            byte[] newKey = "key 2".getBytes();
            mac.init(new SecretKeySpec(newKey, (String) c[1]));
            hmac.setKey(newKey);
            assertArrayEquals((String) c[1] + " after setKey", mac.doFinal(DATA), digest(hmac, DATA));
        }
    }

    /**
     * Sets PKCS5 padding, encrypts DATA with padding requested and compares the result with the
     * JDK ciphertext.
     */
    private static void roundTrip(SymmetricCipher cipher, byte[] expected) throws Exception {
        cipher.setPadding(new PKCS5());
        byte[] encrypted = cipher.encrypt(DATA, true);
        assertArrayEquals(cipher.algName(), expected, encrypted);
    }

    @Test
    public void blockAndStreamCiphersMatchTheJdk() throws Exception {
        // Mode 0 is checked against JDK ECB here, and mode 1 against CBC below.
        DES ecb = new DES(0);
        ecb.setKey(new SymmetricKey(Arrays.copyOf(KEY24, 8)));
        roundTrip(ecb, jdk("DES/ECB/PKCS5Padding", "DES", Arrays.copyOf(KEY24, 8), null, DATA));

        DES cbc = new DES(1);
        cbc.setIV(IV);
        cbc.setKey(new SymmetricKey(Arrays.copyOf(KEY24, 8)));
        byte[] expected = jdk("DES/CBC/PKCS5Padding", "DES", Arrays.copyOf(KEY24, 8), new IvParameterSpec(IV), DATA);
        roundTrip(cbc, expected);
        // A separate instance with the same IV and key decrypts the CBC ciphertext. Removing the
        // padding brings the 56 bytes back to the original 55.
        DES back = new DES(1);
        back.setIV(IV);
        back.setKey(new SymmetricKey(Arrays.copyOf(KEY24, 8)));
        back.setPadding(new PKCS5());
        assertArrayEquals(DATA, back.decrypt(expected, true));

        DES_EDE ede = new DES_EDE(1);
        ede.setIV(IV);
        ede.setKey(new SymmetricKey(KEY24));
        roundTrip(ede, jdk("DESede/CBC/PKCS5Padding", "DESede", KEY24, new IvParameterSpec(IV), DATA));

        RC2 rc2 = new RC2();
        rc2.setIV(IV);
        // 128 effective bits, the same value handed to the JDK's RC2ParameterSpec, because RC2
        // output depends on it.
        rc2.setEffectiveKeyLength(128);
        rc2.setKey(new SymmetricKey(Arrays.copyOf(KEY24, 16)));
        roundTrip(rc2, jdk("RC2/CBC/PKCS5Padding", "RC2", Arrays.copyOf(KEY24, 16), new RC2ParameterSpec(128, IV), DATA));

        Arcfour rc4 = new Arcfour();
        rc4.setKey(new SymmetricKey(Arrays.copyOf(KEY24, 16)));
        // A stream cipher needs no padding, so the one-argument encrypt is compared directly.
        assertArrayEquals(jdk("ARCFOUR", "ARCFOUR", Arrays.copyOf(KEY24, 16), null, DATA), rc4.encrypt(DATA));
    }

    @Test
    public void desRejectsDataThatIsNotWholeBlocks() {
        DES des = new DES(0);
        des.setKey(new SymmetricKey(Arrays.copyOf(KEY24, 8)));
        try {
            // Nine bytes is one block plus one byte, and with no padding set the cipher refuses
            // it.
            des.encrypt(Arrays.copyOf(DATA, 9));
            throw new AssertionError("encrypted a partial block");
        } catch (CipherException e) {
            assertEquals("Data size is not a multiple of block size", e.getMessage());
        }
    }

    @Test
    public void passwordBasedEncryptionReadsAJdkCiphertext() throws Exception {
        char[] password = "pass phrase".toCharArray();
        byte[] salt = hex("0102030405060708");
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("PBEWithMD5AndDES");
        // The same password, 8-byte salt and 1000 iterations are used on both sides.
        c.init(javax.crypto.Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password)),
                new PBEParameterSpec(salt, 1000));
        byte[] encrypted = c.doFinal(DATA);
        PKCS5 pbe = new PKCS5("pass phrase".getBytes(), salt, 1000, PKCS5.MD5_DES);
        assertArrayEquals(DATA, pbe.decrypt(encrypted));
        // With salt and iteration count fixed, encryption is deterministic and must reproduce the
        // JDK ciphertext exactly.
        assertArrayEquals(encrypted, new PKCS5("pass phrase".getBytes(), salt, 1000, PKCS5.MD5_DES).encrypt(DATA));
        // A wrong password derives a different key and IV, and decryption throws CipherException.
        assertThrows(CipherException.class,
                () -> new PKCS5("wrong".getBytes(), salt, 1000, PKCS5.MD5_DES).decrypt(encrypted));
    }
}
