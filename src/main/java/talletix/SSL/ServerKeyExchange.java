/*
 * Builds, encodes, parses and checks the handshake message in which the server sends either an RSA
 * modulus and exponent or the values p, g and gx, with an optional signature. When sending, one of
 * the first two constructors fills the values. length() or output() then encodes them into
 * paramBytes and signs clientRandom, serverRandom and paramBytes into sigBytes with the server
 * certificate's private key. When receiving, the state-only constructor is followed by input(),
 * which keeps the parameter bytes exactly as read and checks the signature.
 * state.currentCS.keyExchange picks the value set and serverCertType picks the signature form.
 */
package talletix.SSL;

import talletix.AuthenticationException;
import talletix.CipherException;
import talletix.DSA;
import talletix.DSAPrivateKey;
import talletix.DigestOutputStream;
import talletix.MD5;
import talletix.NullOutputStream;
import talletix.PublicKey;
import talletix.RSAPrivateKey;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.RandomBitsSource;
import talletix.SHA;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class ServerKeyExchange extends HandshakeMessage
{
    private SSLState state;

    /*
    RSA_EXPORT parameters
    */
    private Biguint modulus;
    private Biguint exponent;

    /*
    DH or DHE parameters
    */
    Biguint p;
    Biguint g;
    Biguint gx;
    DiffieHellman dh;

    /*
    Bytes to be hashed
    */
    private byte[] paramBytes;
    /**
     * Null until computed or read, which is what length() and output() test; empty when no
     * signature is sent.
     */
    private byte[] sigBytes;
    private RandomBitsSource rbs;
    ServerKeyExchange(RSAPublicKey pk, SSLState state)
    {
        this.state = state;
        modulus = new Biguint(pk.getModulus());
        exponent = new Biguint(pk.getExponent());
    }
    ServerKeyExchange(RandomBitsSource rbs, BigInteger p, 
                      BigInteger g, SSLState state){
        this.state = state;
        this.rbs = rbs;
        this.p = new Biguint(p);
        this.g = new Biguint(g);
        // The DiffieHellman object holds the server's secret; gx is computed once here, so every
        // later encoding repeats the same public value.
        dh = new DiffieHellman(this.p.val, this.g.val, this.rbs);
        gx = new Biguint(dh.myValue());
    }
    ServerKeyExchange(SSLState state)
    {
        this.state = state;
    }
    /**
     * The same byte string is hashed for the signature and written by output(), so both always see
     * identical bytes.
     */
    void computeParamBytes()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(state.currentCS.keyExchange == 2){
                p.output(baos);
                g.output(baos);
                gx.output(baos);
            }
            else{
                modulus.output(baos);
                exponent.output(baos);
            }
            paramBytes = baos.toByteArray();
        }
        catch(IOException e){}
    }
    private void computeSigBytes() throws IOException
    {
        // Starts empty, so a serverCertType other than 1 or 3 sends no signature and no length
        // prefix.
        sigBytes = new byte[0];
        if(state.currentCS.serverCertType == 1)
        {
            try
            {
                RSApkcs1 p1 = new RSApkcs1();

                p1.setEncryptionKey((RSAPrivateKey)state.serverCert.getPrivateKey());

                // The RSA form hashes clientRandom, serverRandom and paramBytes with MD5 and SHA,
                // so both randoms must be set in state first; the two digests are concatenated and
                // PKCS#1-encrypted with the private key.
                DigestOutputStream doMD5 = new DigestOutputStream(new NullOutputStream(), new MD5());
                state.clientRandom.output(doMD5);
                state.serverRandom.output(doMD5);
                doMD5.write(paramBytes);

                DigestOutputStream doSHA = new DigestOutputStream(new NullOutputStream(), new SHA());
                state.clientRandom.output(doSHA);
                state.serverRandom.output(doSHA);
                doSHA.write(paramBytes);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(doMD5.computeCurrent());
                baos.write(doSHA.computeCurrent());
                sigBytes = p1.encrypt(baos.toByteArray());
            }
            catch(Exception e)
            {
                throw new IOException(e.toString());
            }
        }
        else if(state.currentCS.serverCertType == 3){
            try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                state.clientRandom.output(baos);
                state.serverRandom.output(baos);
                baos.write(paramBytes);
                // The DSA form passes the raw concatenation of both randoms and paramBytes, with
                // the private key and rbs, and takes the encoded result from getBytes().
                DSA dsa = new DSA(null,
                                  (DSAPrivateKey) state.serverCert.getPrivateKey(),
                                  rbs, baos.toByteArray());
                sigBytes = dsa.getBytes();
            }
            catch(Exception e){
                throw new IOException(e.toString());
            }
        }
    }
    /**
     * Echoes the 2-byte length and the value bytes to os, so input() rebuilds paramBytes from
     * exactly the received bytes rather than from a re-encoding.
     */
    Biguint getInt(InputStream is, OutputStream os) throws IOException
    {
        int len = Utils.inputShort(is);
        byte[] b = new byte[len];
        Utils.inputByteArray(b, is);
        Utils.outputShort((short)len, os);
        os.write(b);
        return new Biguint(b);
    }
    RSAPublicKey getPublicKey()
    {
        return new RSAPublicKey(modulus.val, exponent.val);
    }
    public void input(InputStream is) throws IOException
    {
        Utils.input24bit(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(state.currentCS.keyExchange == 2){
            p = getInt(is, baos);
            g = getInt(is, baos);
            gx = getInt(is, baos);
        }
        else{
            modulus = getInt(is, baos);
            exponent = getInt(is, baos);
        }
        paramBytes = baos.toByteArray();

        // When serverCertType is 0, no signature field is read and nothing is verified.
        if(state.currentCS.serverCertType != 0)
        {
            sigBytes = new byte[Utils.inputShort(is)];
            Utils.inputByteArray(sigBytes, is);
            verifySignature();
        }
    }
    /**
     * Size including the 3-byte length header, triggering the lazy encoding and signing; 200
     * parameter bytes and a 128-byte signature give 3 + 200 + 2 + 128 = 333, an empty signature
     * gives 203.
     */
    public int length()
    {
        if(paramBytes == null)
            computeParamBytes();
        if(sigBytes == null){
            try{
                computeSigBytes();
            } catch (IOException e) {
                e.printStackTrace(); return 3;
            }
        }
        return 3 + paramBytes.length + (sigBytes.length == 0?0:2+sigBytes.length);
    }
    public void output(OutputStream os) throws IOException
    {
        // length() runs first and fills paramBytes and sigBytes; the header excludes its own 3
        // bytes, e.g. 330 for the 333-byte case.
        Utils.output24bit(length() - 3, os);

        if(paramBytes == null)
            computeParamBytes();
        if(sigBytes == null)
            computeSigBytes();
        os.write(paramBytes);
        if(sigBytes.length != 0){
            Utils.outputShort((short)sigBytes.length, os);
            os.write(sigBytes);
        }
    }
    public String toString()
    {
        if(state.currentCS.keyExchange == 2)
            return "p = "+p+", g = "+g+", gx = "+gx+", dh = "+dh;
        else
            return "modulus = "+modulus
                    +", exponent = "+exponent;
    }
    /**
     * For serverCertType 3 this delegates to the bottom certificate; for 1 it decrypts with the
     * RSA public key, reads 16 MD5 bytes then 20 SHA bytes, and compares both against fresh
     * digests. Cipher or authentication errors send an alert, abort the socket and rethrow; a
     * digest mismatch throws without an alert.
     */
    void verifySignature() throws IOException
    {
        try
        {
            PublicKey pk = state.serverCert.getPublicKey();
            if(state.currentCS.serverCertType  == 3){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                state.clientRandom.output(baos);
                state.serverRandom.output(baos);
                baos.write(paramBytes);
                if(!state.serverCert.getBottomCert().verifySignature(baos.toByteArray(), sigBytes))
                    throw new IOException("Invalid signature");
            }
            else if(state.currentCS.serverCertType  == 1){
                RSApkcs1 p1 = new RSApkcs1();
                p1.setDecryptionKey((RSAPublicKey)pk);
                byte[] decSig = p1.decrypt(sigBytes);

                ByteArrayInputStream bais = new ByteArrayInputStream(decSig);
                byte[] md5Hash = new byte[16];
                byte[] shaHash = new byte[20];
                Utils.inputByteArray(md5Hash, bais);
                Utils.inputByteArray(shaHash, bais);

                DigestOutputStream doMD5 = new DigestOutputStream(new NullOutputStream(), new MD5());
                state.clientRandom.output(doMD5);
                state.serverRandom.output(doMD5);
                doMD5.write(paramBytes);
                doMD5.computeCurrent();

                DigestOutputStream doSHA = new DigestOutputStream(new NullOutputStream(), new SHA());
                state.clientRandom.output(doSHA);
                state.serverRandom.output(doSHA);
                doSHA.write(paramBytes);
                doSHA.computeCurrent();

                if(!(doMD5.getMessageDigest().isEqual(md5Hash)
                        && doSHA.getMessageDigest().isEqual(shaHash)))
                    throw new IOException("Invalid signature");
            }
        }
        catch(CipherException e)
        {
            state.socket.sendAlert(2, 40);
            state.socket.abort();
            throw new IOException(e.toString());
        }
        catch(AuthenticationException e)
        {
            state.socket.sendAlert(2, 40);
            state.socket.abort();
            throw new IOException(e.toString());
        }
        if (DebugFlag.debug) SSLState.println("Valid signature on serverKeyExchange");
    }
}
