/*
 * Builds a throwaway CA and a leaf certificate with the running JDK's keytool, then checks this
 * library's RSA, DSA, X.509 and PKCS#12 code against the JDK's own classes, in both directions
 * where both can produce the data. makeKeys creates the key material once per JVM and records the
 * folder in the static dir, which SslTest reads too. The JDK creates keys, signatures and
 * ciphertexts that the library must read, and the JDK checks what the library produces.
 */
package talletix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys, signatures, certificates and PKCS#12 files made by the JDK and its keytool, read and
 * checked here.
 */
public class KeysTest {

    /**
     * Null until makeKeys has built the keys. It doubles as the "already built" flag, so both test
     * classes can call makeKeys and the keys are made only once.
     */
    static File dir;
    /**
     * Passed as -storepass on every keytool call and used to open the stores and their keys, so
     * one password serves both the store and each key entry.
     */
    static final String PASSWORD = "changeit";

    /** Runs keytool in the test folder; legacy writes PKCS#12 in the old PBE format. */
    static void keytool(boolean legacy, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>();
        // Taken from java.home so the keytool matches the JVM running the tests.
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        if (legacy) {
            // The -J prefix hands the option to keytool's own JVM rather than to keytool.
            command.add("-J-Dkeystore.pkcs12.legacy");
        }
        command.addAll(java.util.Arrays.asList(args));
        // Appended after the caller's arguments, so every call uses the same password and store
        // type without repeating them.
        command.addAll(java.util.Arrays.asList("-storepass", PASSWORD, "-storetype", "PKCS12"));
        // Relative names such as "ca.p12" resolve inside dir. The merged error stream lets a
        // single read drain all output.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The output is read before waitFor, so a chatty keytool cannot block on a full pipe while
        // this thread waits for it.
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** A CA and a "localhost" certificate it signed, in ca.p12 and (legacy) leaf.p12. */
    @BeforeClass
    public static void makeKeys() throws Exception {
        // Set before the early return, so each caller resets the default random source even when
        // the keys already exist.
        RandomBitsSource.setDefault(new MD5RandomBitsSource(false));
        if (dir != null) {
            return;
        }
        dir = Files.createTempDirectory("talletix").toFile();
        // Shared key options: a 1024-bit RSA key, SHA1withRSA and 30 days of validity.
        String[] rsa = { "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA", "-validity", "30" };
        // "bc:c" marks the CA certificate as a certificate authority in its basic constraints.
        keytool(false, concat(new String[] { "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA,O=Example,C=US",
                "-ext", "bc:c", "-keystore", "ca.p12" }, rsa));
        keytool(true, concat(new String[] { "-genkeypair", "-alias", "leaf", "-dname", "CN=localhost,O=Example,C=US",
                "-keystore", "leaf.p12" }, rsa));
        keytool(false, "-certreq", "-alias", "leaf", "-keystore", "leaf.p12", "-file", "leaf.csr");
        keytool(false, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "leaf.csr", "-outfile", "leaf.cer",
                "-sigalg", "SHA1withRSA", "-validity", "30");
        keytool(false, "-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
        // The CA certificate must be in leaf.p12 before the signed reply is imported on the next
        // line, so keytool can chain the reply to a certificate it holds.
        keytool(true, "-importcert", "-alias", "ca", "-file", "ca.cer", "-keystore", "leaf.p12", "-noprompt");
        keytool(true, "-importcert", "-alias", "leaf", "-file", "leaf.cer", "-keystore", "leaf.p12", "-noprompt");
        // Once the reply is installed, the CA's separate entry is removed, leaving the leaf key
        // entry with the chain keytool built.
        keytool(true, "-delete", "-alias", "ca", "-keystore", "leaf.p12");
    }

    /**
     * Pads a to the combined length, then copies b after it. For example, 10 entries and 8 entries
     * give 18, with b starting at index 10.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static X509 x509(String name) throws IOException {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            return new X509(in);
        }
    }

    /**
     * The JDK's parse of the same file, used as the reference for the library's X509.
     */
    static X509Certificate jdkCertificate(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Opens the store and the key with the same PASSWORD.
     */
    static java.security.PrivateKey jdkKey(String store, String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, store))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return (java.security.PrivateKey) ks.getKey(alias, PASSWORD.toCharArray());
    }

    @Test
    public void rsaPkcs1EncryptsForTheJdkAndSignsWhatTheJdkVerifies() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey pub = new RSAPublicKey(pair.getPublic().getEncoded());
        RSAPrivateKey priv = KeyUtils.convertPKCS8(pair.getPrivate());
        byte[] message = "session key bytes".getBytes();

        RSApkcs1 rsa = new RSApkcs1();
        // Random bits are supplied for the encrypting side, which needs them for padding.
        rsa.setRandomBitsSource(RandomBitsSource.getDefault());
        rsa.setEncryptionKey(pub);
        byte[] encrypted = rsa.encrypt(message);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(javax.crypto.Cipher.DECRYPT_MODE, pair.getPrivate());
        // Passes only if the library's output carries the PKCS#1 v1.5 encryption padding that the
        // JDK strips.
        assertArrayEquals(message, jdk.doFinal(encrypted));

        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, pair.getPublic());
        RSApkcs1 decrypter = new RSApkcs1();
        decrypter.setDecryptionKey(priv);
        assertArrayEquals(message, decrypter.decrypt(jdk.doFinal(message)));

        RSApkcs1 signer = new RSApkcs1();
        signer.setEncryptionKey(priv);
        // NONEwithRSA checks a PKCS#1 signature over the bytes exactly as given, with no digest.
        // The assertion therefore holds only if encrypting with the private key yields such a
        // signature.
        Signature raw = Signature.getInstance("NONEwithRSA");
        raw.initVerify(pair.getPublic());
        raw.update(message);
        assertTrue(raw.verify(signer.encrypt(message)));
    }

    @Test
    public void rsaSignaturesOfTheJdkVerify() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey pub = new RSAPublicKey(pair.getPublic().getEncoded());
        byte[] document = "signed document".getBytes();
        for (String algorithm : new String[] { "SHA1withRSA", "MD5withRSA" }) {
            Signature s = Signature.getInstance(algorithm);
            s.initSign(pair.getPrivate());
            s.update(document);
            byte[] signature = s.sign();
            // Each algorithm wraps a different digest, so both must be recognised on the verifying
            // side.
            assertTrue(algorithm, new RSAMDSignature(pub, signature, document).verify());
            assertFalse(algorithm, new RSAMDSignature(pub, signature, "forged document".getBytes()).verify());
        }
    }

    @Test
    public void dsaSignaturesGoBothWays() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        // A 1024-bit key fits the SHA-1 digest of the SHA1withDSA signatures used on the JDK side.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        DSAPublicKey pub = new DSAPublicKey(pair.getPublic().getEncoded());
        DSAPrivateKey priv = new DSAPrivateKey(pair.getPrivate().getEncoded());
        byte[] document = "signed document".getBytes();

        // The constructor that takes the private key and a random source signs. The one at 160,
        // given a signature, verifies it.
        byte[] ours = new DSA(pub, priv, RandomBitsSource.getDefault(), document).sign();
        Signature jdk = Signature.getInstance("SHA1withDSA");
        jdk.initVerify(pair.getPublic());
        jdk.update(document);
        assertTrue(jdk.verify(ours));

        jdk.initSign(pair.getPrivate());
        jdk.update(document);
        byte[] theirs = jdk.sign();
        assertTrue(new DSA(pub, theirs, document).verify());
        assertFalse(new DSA(pub, theirs, "other".getBytes()).verify());
    }

    @Test
    public void x509CertificateFieldsAndSignature() throws Exception {
        X509 leaf = x509("leaf.cer");
        X509Certificate jdk = jdkCertificate("leaf.cer");
        assertEquals("localhost", leaf.getSubject().getName());
        assertEquals("Test CA", leaf.getIssuer().getName());
        assertEquals("Example", leaf.getSubject().getOrganizationName());
        // Certificate times hold whole seconds, so both sides are cut to seconds before comparing.
        // For example, 1700000000123 ms and 1700000000000 ms both give 1700000000.
        assertEquals(jdk.getNotBefore().getTime() / 1000, leaf.getNotBeforeDate().getTime() / 1000);
        assertEquals(jdk.getNotAfter().getTime() / 1000, leaf.getNotAfterDate().getTime() / 1000);
        assertEquals(((java.security.interfaces.RSAPublicKey) jdk.getPublicKey()).getModulus(),
                ((RSAPublicKey) leaf.getPublicKey()).getModulus());
        // The library's fingerprint must equal the MD5 of the DER encoding.
        assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest(jdk.getEncoded()), leaf.getFingerprint());
        leaf.setIssuerCertificate(x509("ca.cer"));
        assertTrue(leaf.verify());
        // The leaf is not self-signed, so checking it against its own key must either return false
        // or throw. Both outcomes pass.
        leaf.setIssuerCertificate(leaf);
        try {
            assertFalse(leaf.verify());
        } catch (AuthenticationException e) {
            // signed by another key
        }
    }

    @Test
    public void legacyPkcs12GivesItsKeyAndChain() throws Exception {
        KeyPairPKCS12 p12;
        try (FileInputStream in = new FileInputStream(new File(dir, "leaf.p12"))) {
            p12 = new KeyPairPKCS12(PASSWORD, in);
        }
        // Checks the file's integrity with the password given to the constructor.
        assertTrue(p12.verify());
        Vector chain = p12.getCertificateChain();
        // The leaf certificate comes first in the chain.
        assertEquals("localhost", ((X509) chain.elementAt(0)).getSubject().getName());
        java.security.interfaces.RSAPrivateCrtKey jdk = (java.security.interfaces.RSAPrivateCrtKey) jdkKey("leaf.p12", "leaf");
        assertEquals(jdk.getPrivateExponent(), ((RSAPrivateKey) p12.getPrivateKey()).getExponent());
        // The stream is reopened because the first read consumed it.
        try (FileInputStream in = new FileInputStream(new File(dir, "leaf.p12"))) {
            new KeyPairPKCS12("wrong", in).verify();
            // A false from verify does not satisfy this test: fail throws an AssertionError, which
            // is an Error and escapes the catch below. A wrong password must therefore raise an
            // exception.
            fail("opened with the wrong password");
        } catch (IOException | AuthenticationException | RuntimeException e) {
            // refused
        }
    }
}
