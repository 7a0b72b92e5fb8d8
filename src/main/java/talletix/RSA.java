/*
 * Raises a value to the set key's exponent modulo its modulus; the key chosen decides whether this
 * encrypts, decrypts or signs.
 */
package talletix;

import java.math.BigInteger;

public class RSA
{
    private RSAKey key;
    public RSA()
    {
    }
    public RSA(RSAKey rsaKey)
    {
        setKey(rsaKey);
    }

    public BigInteger performOp(BigInteger value)
    {
        return value.modPow(key.getExponent(), key.getModulus());
    }

    public void setKey(RSAKey rsaKey)
    {
        key = rsaKey;
    }
}
