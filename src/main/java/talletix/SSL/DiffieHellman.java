package talletix.SSL;

import talletix.RandomBitsSource;

import java.math.BigInteger;

/**
 * Implements the Diffie-Hellman key agreement
 */

class DiffieHellman {

  private BigInteger p, g;   // prime modulus and generator

  private BigInteger gx,     // g raised to my random x, mod p
                     x;      // my random x

  private static BigInteger one=BigInteger.valueOf(1);

  /**
   * construct a Diffie-Hellman key pair
   *
   * @param prime is the prime modulus p to be used
   * @param generator is the generator g to be used
   * @param rng the random bit source to be used
   */
  public DiffieHellman(BigInteger prime, BigInteger generator, RandomBitsSource rng) {
    this.p=prime; this.g=generator;

    // x is redrawn until 1 < x < p and g^x mod p is not 1. A public value of 1 would make the
    // shared key 1 whatever the peer sends.
    do {                   // do until gx != 1
      do {                 // do until x >1 and x < p
	// This draws p.bitLength() random bits, so some draws reach p or more and are rejected.
	x=new BigInteger(p.bitLength(), rng);
      } while(x.compareTo(one) <= 0 || x.compareTo(p) >= 0);

      gx=g.modPow(x, p);
    } while(gx.equals(one));

  }

  /**
   * Returns the new Diffie-Hellman key
   *
   * @return the new key: g^xy (mod p)
   */
  public BigInteger getKey(BigInteger gy) {
    return gy.modPow(x, p);
  }

  /**
   * @return g^x (mod p) calculated internally
   */
  public BigInteger myValue() {
    return gx;
  }

  public String toString() {
    return "p = "+p+", g = "+g+", x = "+x+", gx = "+gx;
  }

}
