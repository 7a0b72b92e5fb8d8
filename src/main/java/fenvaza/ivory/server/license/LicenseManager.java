/*
 * Reads licence text made of prefixed lines (key1=, key2=, key3=, hash1=, hash2=) and checks a
 * SHA1withRSA signature over key1+key2 against hash1+hash2, using a built-in public key.
 * readLicense and load both run parseProperties and then verifyLicense. verifyLicense passes a
 * verified key to activate, which Base64-decodes it, loads a LicenseInfo from the bytes and
 * attaches key3 as a LicenseKey. Failures come back as status codes on the returned LicenseInfo
 * rather than as exceptions. saveKey rewrites a licence file in the same line format with a new
 * key3 entry.
 */
package fenvaza.ivory.server.license;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * LicenseManager is to verify the digital licence of a user
 * 
 */
public class LicenseManager {

    private String licensePath;

    public String getLicensePath() {
        return licensePath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    /**
     * Any exception while reading or verifying is recorded on a fresh LicenseInfo with status
     * FLAG_SIXTEEN. The stream is not closed here, so the caller keeps ownership of it.
     */
    public LicenseInfo readLicense(InputStream inputstream) {
        LicenseInfo licenseinfo = new LicenseInfo();
        try {
            licenseinfo = verifyLicense(parseProperties(new BufferedReader(new InputStreamReader(inputstream))));
        } catch (Exception e) {
            licenseinfo.setStatus(LicenseConstants.FLAG_SIXTEEN);
            licenseinfo.setError(e);
        }
        return licenseinfo;
    }

    /**
     * load the local license file
     */
    public LicenseInfo load() {
        LicenseInfo licenseinfo = new LicenseInfo();

        String path = resolvePath();
        // A licence path that is unset or points to no file yields a fresh LicenseInfo with
        // STATUS_OK rather than an error status.
        if (path == null) {
            licenseinfo.setStatus(LicenseConstants.STATUS_OK);
        } else {
            try {
                FileInputStream fileinputstream = new FileInputStream(path);
                @SuppressWarnings("rawtypes")
                Hashtable properties = parseProperties(new BufferedReader(new InputStreamReader(fileinputstream)));
                // Parsing finishes and the stream is closed before signature verification starts.
                fileinputstream.close();
                licenseinfo = verifyLicense(properties);
                return licenseinfo;
            } catch (Exception e) {
                licenseinfo.setStatus(LicenseConstants.FLAG_SIXTEEN);
                licenseinfo.setError(e);
                return licenseinfo;
            }
        }
        return licenseinfo;
    }

    /**
     * store the license content, Base64-encoded, as key3 in the license file
     * 
     * @param licensecontent
     * @param path
     * @return whether the file was written
     */
    @SuppressWarnings("unchecked")
    public static boolean saveKey(String licensecontent, String path) {
        // parseProperties is an instance method, so a temporary manager is created only to call
        // it.
        LicenseManager licensemanager = new LicenseManager();
        try {
            FileInputStream fis = new FileInputStream(path);
            Hashtable<String, String> hashtable = licensemanager.parseProperties(new BufferedReader(new InputStreamReader(fis)));
            fis.close();
            // FileWriter truncates the file, so every entry read above is written back from the
            // table.
            BufferedWriter out = new BufferedWriter(new FileWriter(path));
            // UnsupportedEncodingException is an IOException, so an encoding failure also returns
            // false.
            byte[] abyte1 = licensecontent.getBytes("UTF-16LE");
            // Map keys keep their trailing '=', so writing key + value reproduces lines such as
            // key3=<value>, and an existing key3 is replaced. The UTF-16LE then Base64 encoding
            // matches how activate decodes key3.
            hashtable.put("key3=", new String(Base64Codec.encode(abyte1)));
            // Hashtable enumeration order is unspecified, so entries may be written in a different
            // order than they were read, which parseProperties does not depend on. Newlines go
            // only between entries, so there is no trailing newline.
            for (Enumeration<String> enume = hashtable.keys(); enume.hasMoreElements();) {
                String s = (String) enume.nextElement();
                String s1 = (String) hashtable.get(s);
                out.write(s + s1);
                if (enume.hasMoreElements()) {
                    out.newLine();
                }
            }
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * the licence path, or null if it is unset or does not exist
     */
    private String resolvePath() {
        String path = licensePath;
        if (path != null) {
            if (!new File(path).exists()) {
                path = null;
            }
        }
        return path;
    }

    /**
     * read the prefixed entries; lines without a prefix continue the previous entry
     * 
     * @param reader
     * @throws IOException
     */
    private Hashtable parseProperties(BufferedReader reader) throws IOException {
        // Lines before the first prefixed line are dropped, and a repeated prefix replaces the
        // earlier value. Continuation lines are trimmed and appended with no separator, so a value
        // split across lines is rejoined: 'key1=AB' followed by 'CD' stores 'ABCD' under 'key1='.
        Object obj = null;
        String prefix = null;
        String[] ALLOWED_PREFIX = { "key1=", "key2=", "key3=", "hash1=", "hash2=" };
        Hashtable<String, String> properties = new Hashtable<String, String>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() != 0) {
                if (startsWithAny(line, ALLOWED_PREFIX)) {
                    // The prefix, including '=', becomes the map key that verifyLicense and
                    // saveKey look up verbatim.
                    prefix = findPrefix(line, ALLOWED_PREFIX);
                    properties.put(prefix, line.substring(prefix.length()));
                    continue;
                } else if (prefix == null) {
                    continue;
                }
                String s1 = (String) properties.get(prefix);
                properties.put(prefix, s1 + line);
            }
        }
        return properties;
    }

    /**
     * Search prefix in the array
     * 
     * @param line
     * @param prefixes
     */
    private static boolean startsWithAny(String line, String[] prefixes) {
        // No prefix in the array is a prefix of another, so the first match in array order is the
        // only possible match.
        for (int i = 0; i < prefixes.length; i++)
            if (line.startsWith(prefixes[i]))
                return true;

        return false;
    }

    /**
     * find the matched prefix
     * 
     * @param line
     * @param prefixes
     * @return the matched prefix, or null
     */
    private String findPrefix(String line, String[] prefixes) {
        for (int i = 0; i < prefixes.length; i++) {
            String s1 = prefixes[i];
            if (line.startsWith(s1))
                return s1;
        }

        return null;
    }

    /**
     * verify the signature by key and signature value
     * 
     * @param key
     * @param signature
     */
    private boolean verifySignature(String key, String signature) {
        try {
            // The signed data is the UTF-16LE encoding of the Base64 key text, not its decoded
            // bytes, while the signature is Base64-decoded. Any exception yields false.
            byte[] abyte0 = key.getBytes("UTF-16LE");
            byte[] abyte1 = Base64Codec.decode(signature);
            return verifyRsa(abyte0, abyte1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * verify the RSA signature of the data
     * 
     * @param data
     * @param signature
     */
    private boolean verifyRsa(byte[] data, byte[] signature) {
        boolean verifiedRes = false;
        KeySpec keyspec = buildPublicKeySpec();
        try {
            KeyFactory keyfactory = KeyFactory.getInstance("RSA");
            PublicKey publickey = keyfactory.generatePublic(keyspec);
            // Any exception from key generation, algorithm lookup or verification is turned into
            // false.
            Signature signature_ = Signature.getInstance("SHA1withRSA");
            signature_.initVerify(publickey);
            signature_.update(data);
            verifiedRes = signature_.verify(signature);
        } catch (Exception e) {
            verifiedRes = false;
        }
        return verifiedRes;
    }

    /**
     * Builds the RSA public key from Base64 big-endian bytes. Signum 1 keeps the modulus and
     * exponent positive even when the top byte has its high bit set.
     */
    private KeySpec buildPublicKeySpec() {
        String modulusBase64 = "yu5/N63h4IQ9IPkATbsAoq+P2yqZDjm+YkPu59Pne/f9v1xv4FoEraWxVWW7HWv7z6vZW4NDRE1X+zLFxpY1shbbMe+cHcxuYc+uIQDrlY/CBv3nj+ErJbpyNhzwCYY81kKfYKgY/n+3XyL5XRhWIoVI/R1vvh4Tp3QIltypxbM=";
        String exponentBase64 = "AQAB";
        byte[] modulusBytes = Base64Codec.decode(modulusBase64);
        byte[] exponentBytes = Base64Codec.decode(exponentBase64);
        BigInteger modulus = new BigInteger(1, modulusBytes);
        BigInteger exponent = new BigInteger(1, exponentBytes);
        return new RSAPublicKeySpec(modulus, exponent);
    }

    @SuppressWarnings("rawtypes")
    private LicenseInfo verifyLicense(Hashtable hashtable) {
        LicenseInfo licenseinfo = new LicenseInfo();
        String key1 = (String) hashtable.get("key1=");
        String key2 = (String) hashtable.get("key2=");
        String hash1 = (String) hashtable.get("hash1=");
        String hash2 = (String) hashtable.get("hash2=");
        // A missing entry is concatenated as the text "null", so absent parts still produce
        // strings and go through the signature check like any other value.
        String key = key1 + key2;
        String signature = hash1 + hash2;
        if (!verifySignature(key, signature)) {
            licenseinfo.setStatus(LicenseConstants.FLAG_TWO);
        } else {
            String key3 = (String) hashtable.get("key3=");
            // Only a key that passed verification reaches activate, and key3 is not part of the
            // signed data.
            licenseinfo = activate(key, null, key3, licenseinfo);
            return licenseinfo;
        }
        return licenseinfo;
    }

    /**
     * An empty key gives FLAG_ONE. A payload that LicenseInfo.load cannot read gives a new
     * LicenseInfo with FLAG_FOUR. Otherwise key3, when present, becomes the LicenseKey, and
     * updateStatus recomputes the status.
     */
    private LicenseInfo activate(String s, Object s1, String s2, LicenseInfo licenseinfo) {
        if (s == null || s.length() == 0) {
            licenseinfo.setStatus(LicenseConstants.FLAG_ONE);
            return licenseinfo;
        }
        String s3 = null;
        byte abyte0[] = Base64Codec.decode(s);
        try {
            s3 = new String(abyte0, "UTF-16LE");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
        }
        // load reads the raw decoded bytes, not the UTF-16LE text decoded above.
        licenseinfo = LicenseInfo.load(new ByteArrayInputStream(abyte0));
        if (licenseinfo == null) {
            LicenseInfo licenseinfo1 = new LicenseInfo();
            licenseinfo1.setStatus(LicenseConstants.FLAG_FOUR);
            return licenseinfo1;
        }
        String s4 = null;
        if (s2 == null || s2.length() == 0) {
            // Without key3, only a trial licence gets a key, built from null.
            if (licenseinfo.isTrial()) {
                licenseinfo.setKey(new LicenseKey(null));
            }
        } else {
            try {
                // key3 is decoded in the reverse of saveKey's encoding: Base64 first, then
                // UTF-16LE.
                s4 = new String(Base64Codec.decode(s2), "UTF-16LE");
            } catch (UnsupportedEncodingException unsupportedencodingexception1) {
            }
            licenseinfo.setKey(new LicenseKey(s4));
        }
        licenseinfo.updateStatus();
        return licenseinfo;
    }

}
