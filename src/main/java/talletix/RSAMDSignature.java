/*
 * Verifies RSA signatures: the signature is opened with the public key through RSApkcs1, the
 * DigestInfo structure is parsed, a digest is chosen by its object identifier, and the document's
 * hash is compared with the stored one. Constructors that take a private key ignore it, and sign
 * always throws. The document and signature bytes are set through the constructors that take them.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RSAMDSignature
    extends Signature
{
    private RSAPublicKey publicKey;
    private RSApkcs1 cipher;
    public RSAMDSignature()
    {
    }

    public RSAMDSignature(RSAPublicKey key)
    {
        publicKey = key;
        cipher = new RSApkcs1();
        // The public key is set as the decryption key because verification recovers the DigestInfo
        // by applying the public exponent.
        cipher.setDecryptionKey(publicKey);
    }

    public RSAMDSignature(RSAPublicKey key, RSAPrivateKey privateKey)
    {
        this(key);
    }

    public RSAMDSignature(RSAPublicKey key, RSAPrivateKey privateKey, byte document[])
    {
        this(key);
        this.document = document;
    }

    public RSAMDSignature(RSAPublicKey key, byte signatureBytes[], byte document[]) {
        this(key);
        this.signatureBytes = signatureBytes;
        this.document = document;
    }
    public RSAMDSignature(X509 certificate, byte signatureBytes[], byte document[])
    {
        this((RSAPublicKey) certificate.key, signatureBytes, document);
    }

    public String algName()
    {
        return "RSA_with_MD";
    }

    public byte[] sign()
    {
        throw new RuntimeException("Signing not implemented for talletix.RSAMDSignature");
    }

    public boolean verify()
        throws AuthenticationException, CipherException
    {
        try
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(cipher.decrypt(signatureBytes));
            // DigestInfo: algorithm identifier followed by the digest
            ASN1Header header = new ASN1Header();
            // Reads the outer structure, the algorithm-identifier structure and the OID header,
            // then the OID; the parameters field is skipped, and the last header's body is the
            // expected digest.
            header.input(stream);
            header.input(stream);
            header.input(stream);
            int algorithmID[] = ASN1Utils.inputASN1ObjectID(header, stream);
            header.input(stream);
            header.skipBody(stream);
            header.input(stream);
            byte expectedDigest[] = header.readBody(stream);
            MessageDigest digest;
            if (ASN1Utils.isPrefix(ASN1Utils.rsaID, algorithmID))
            {
                // Under the rsaID prefix the OID must have exactly two more arcs, the first equal
                // to 2; the last selects MD5 for 5 or MD2 for 2.
                if ((algorithmID.length != ASN1Utils.rsaID.length + 2) || (algorithmID[ASN1Utils.rsaID.length] != 2))
                    throw new CipherException("Unknown digest algorithm");
                switch (algorithmID[ASN1Utils.rsaID.length + 1])
                {
                    case 5:
                        digest = new MD5();
                        break;

                    case 2:
                        digest = new MD2();
                        break;

                    default:
                        throw new CipherException(new StringBuffer("Unsupported MD").append(algorithmID[algorithmID.length - 1]).toString());
                }
            } else
            if (ASN1Utils.isPrefix(ASN1Utils.oiwAlgID, algorithmID))
            {
                // Under the oiwAlgID prefix exactly one more arc is allowed, and only 26 is
                // accepted, selecting SHA.
                if (algorithmID.length != ASN1Utils.oiwAlgID.length + 1)
                    throw new CipherException("Unknown digest algorithm");
                switch (algorithmID[ASN1Utils.oiwAlgID.length])
                {
                    case 26:
                        digest = new SHA();
                        break;

                    default:
                        throw new CipherException("Unknown digest algorithm");
                }
            } else
            {
                throw new CipherException("Unknown digest algorithm");
            }
            // A digest mismatch returns false, while a malformed structure or an unknown algorithm
            // throws instead.
            digest.update(document);
            digest.computeCurrent();
            return digest.isEqual(expectedDigest);
        }
        catch (IOException e)
        {
            // Parse failures from the stream are reported as CipherException.
            throw new CipherException(e.toString());
        }
    }

}
