/*
 * Holds an RSA modulus and exponent and reads and writes them as a DER structure containing two
 * INTEGERs. output writes the structure header, then each integer's header and bytes, and input
 * reads them back in the same order. length builds the same headers as output, so both must change
 * together. getEncoded and setBytes run output and input over byte arrays and turn IOException
 * into IllegalStateException. Subclasses state through isPublic which half of a key pair they
 * hold.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public abstract class RSAKey
    implements Key, Streamable
{
    BigInteger modulus;
    BigInteger exponent;
    static final long serialVersionUID = 8756434678097652937L;
    public RSAKey()
    {
    }

    public RSAKey(BigInteger modulus, BigInteger exponent)
    {
        setModulusExponent(modulus, exponent);
    }

    public RSAKey(byte encoded[])
    {
        setBytes(encoded);
    }

    public String getAlgorithm()
    {
        return "RSA";
    }

    public byte[] getEncoded()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            output(stream);
            return stream.toByteArray();
        } catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public BigInteger getExponent()
    {
        return exponent;
    }

    public String getFormat()
    {
        return "PKCS1-DER";
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public void input(InputStream stream)
        throws IOException
    {
        ASN1Header header = new ASN1Header();
        // The first header read is the enclosing structure, and the second belongs to the modulus
        // INTEGER that inputASN1Integer then reads.
        header.input(stream);
        header.input(stream);
        modulus = ASN1Utils.inputASN1Integer(header, stream);
        header.input(stream);
        exponent = ASN1Utils.inputASN1Integer(header, stream);
    }

    public abstract boolean isPublic();

    public int length()
    {
        // Builds the same headers as output; the structure header's total length covers both
        // integers.
        ASN1Header modulusHeader = ASN1Utils.integerHeader(modulus);
        ASN1Header exponentHeader = ASN1Utils.integerHeader(exponent);
        ASN1Header structHeader = ASN1Utils.structHeader(modulusHeader.totalLength() + exponentHeader.totalLength());
        return structHeader.totalLength();
    }

    public int modulusLength()
    {
        return Utils.length(modulus);
    }

    public void output(OutputStream stream)
        throws IOException
    {
        ASN1Header modulusHeader = ASN1Utils.integerHeader(modulus);
        ASN1Header exponentHeader = ASN1Utils.integerHeader(exponent);
        ASN1Header structHeader = ASN1Utils.structHeader(modulusHeader.totalLength() + exponentHeader.totalLength());
        structHeader.output(stream);
        modulusHeader.output(stream);
        ASN1Utils.outputASN1Integer(modulus, stream);
        exponentHeader.output(stream);
        ASN1Utils.outputASN1Integer(exponent, stream);
    }

    public void setBytes(byte encoded[])
    {
        try
        {
            input(new ByteArrayInputStream(encoded));
        } catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public void setModulusExponent(BigInteger modulus, BigInteger exponent)
    {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("modulus = ");
        buffer.append(modulus);
        buffer.append(", exponent = ");
        buffer.append(exponent);
        return buffer.toString();
    }
}
