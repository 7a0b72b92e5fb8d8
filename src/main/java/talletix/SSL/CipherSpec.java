/*
 * Maps an SSL cipher-suite code to the parameters needed to run it: the MAC algorithm, key
 * exchange, server certificate type, key-material and IV sizes, the export flag, and a new
 * symmetric cipher for each direction. Both constructors go through initialize, which picks the
 * settings through a chain of equality tests on the suite code. matches then checks a
 * certificate's public-key algorithm against serverCertType. The small int constants also serve as
 * array indexes into hashSize, pad1, pad2 and the label tables in toString, so their values must
 * stay 0, 1, 2 (and 3).
 */
package talletix.SSL;

import talletix.Arcfour;
import talletix.DES;
import talletix.DES_EDE;
import talletix.NullCipher;
import talletix.SymmetricCipher;
import talletix.Utils;

class CipherSpec {

  /**
   * SSL cipher suites as integers.
   */
  public static final short SSL_NULL_WITH_NULL_NULL=             0x0000;
  /**
   * Each code is compared in initialize against an int argument. Codes without a constant here,
   * such as 0x0006, 0x0007 and 0x000b to 0x0010, match no branch.
   */
  public static final short SSL_RSA_WITH_NULL_MD5=               0x0001;
  public static final short SSL_RSA_WITH_NULL_SHA=               0x0002;
  public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5=      0x0003;
  public static final short SSL_RSA_WITH_RC4_128_MD5=            0x0004;
  public static final short SSL_RSA_WITH_RC4_128_SHA=            0x0005;
  public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA=  0x0008;
  public static final short SSL_RSA_WITH_DES_CBC_SHA=            0x0009;
  public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA=       0x000a;
  public static final short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA=0x0011;
  public static final short SSL_DHE_DSS_WITH_DES_CBC_SHA=         0x0012;
  public static final short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA=    0x0013;
  public static final short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA= 0x0014;
  public static final short SSL_DHE_RSA_WITH_DES_CBC_SHA=          0x0015;
  public static final short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA=     0x0016;
  public static final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5=    0x0017;
  public static final short SSL_DH_anon_WITH_RC4_128_MD5=          0x0018;
  public static final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA= 0x0019;
  public static final short SSL_DH_anon_WITH_DES_CBC_SHA=           0x001a;
  public static final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA=      0x001b;

  /**
   * Hash algorithm types
   */
  public static final int NULL=0;
  /**
   * MD5 and SHA index hashSize, pad1, pad2 and the hash label table in toString. Renumbering them
   * would make those lookups return the wrong entry or go out of bounds.
   */
  public static final int MD5=1;
  public static final int SHA=2;
  
  /**
   * hash sizes (MD5, SHA)
   */
  public static final int[] hashSize={/*NULL*/0, /*MD5*/16, /*SHA*/20};

  /**
   * Public key types
   */
  public static final int ANON=0;
  /**
   * These values are shared by keyExchange and serverCertType. In initialize, keyExchange only
   * takes ANON, RSA or DH, and serverCertType only takes ANON, RSA or DSA.
   */
  public static final int RSA=1;
  public static final int DH=2;
  public static final int DSA=3;


  /**
   * pads used in the MAC computation
   */
  public static byte[][] pad1=new byte[3][], pad2=new byte[3][];
  static {
    // Only the MD5 and SHA slots are filled: pad1[NULL] and pad2[NULL] stay null. MD5 pads are 48
    // bytes and SHA pads are 40 bytes, with pad1 all 0x36 and pad2 all 0x5c. The arrays are static
    // and public, so every instance shares them and any writer changes them for all.
    pad1[MD5]=new byte[48]; pad2[MD5]=new byte[48];
    Utils.setArray(pad1[MD5], (byte)0x36); Utils.setArray(pad2[MD5], (byte)0x5c);
    pad1[SHA]=new byte[40]; pad2[SHA]=new byte[40];
    Utils.setArray(pad1[SHA], (byte)0x36); Utils.setArray(pad2[SHA], (byte)0x5c);
  }

  /**
   * Stored as a short. initialize narrows its int argument with a cast.
   */
  public short cipherSuite;     // the cipher spec as an integer
  /**
   * initialize always creates two separate objects, so the client and server directions never
   * share one cipher instance.
   */
  public SymmetricCipher clientCipher, serverCipher; // the cipher used

  public int MACalgorithm;      // the MAC algorithm identifier

  /**
   * For export suites the first figure is smaller than the second. For example, export RC4
   * generates 5 bytes but works with 16, and export DES generates 5 but works with 8. For
   * non-export suites the two are equal, and for NULL ciphers both are 0.
   */
  public int keyMaterial,       // number of bytes of key material to generate
             expKeyMaterial;    // number of bytes of key material to generate
                                // and export

  public int IVsize;            // size of ivs

  public int keyExchange;       // KeyExchangeAlgorithm for this ciphersuite
  public int serverCertType;    // ClientCertificateType for this ciphersuite
  public boolean isExportable;  // true if this is an exportable CipherSpec

  /**
   * The default is the null suite: no MAC, anonymous, zero key material and a NullCipher in both
   * directions.
   */
  public CipherSpec() {
    this(SSL_NULL_WITH_NULL_NULL);
  }

  /**
   * The int is narrowed to a short, so a value outside the short range wraps before it is stored.
   * Matching, however, uses the unnarrowed int.
   */
  public CipherSpec(int cipherSuite) {
    initialize(cipherSuite);
  }

  /**
   * A suite that matches no branch sets only cipherSuite. All other fields keep Java defaults: 0,
   * which reads as NULL or ANON, false, and null ciphers.
   */
  private void initialize(int suite) {
    cipherSuite=(short)suite;
    if(suite == SSL_NULL_WITH_NULL_NULL) {
      isExportable=true;
      MACalgorithm=NULL;
      keyExchange=ANON;
      serverCertType=ANON;
      IVsize=0;
      keyMaterial=expKeyMaterial=0;
      clientCipher=new NullCipher();
      serverCipher=new NullCipher();
    } else if(suite == SSL_RSA_WITH_NULL_MD5) {
      isExportable=true;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=MD5;
      IVsize=0;
      keyMaterial=expKeyMaterial=0;
      clientCipher=new NullCipher();
      serverCipher=new NullCipher();
    } else if(suite == SSL_RSA_WITH_NULL_SHA) {
      isExportable=true;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=SHA;
      IVsize=0;
      keyMaterial=expKeyMaterial=0;
      clientCipher=new NullCipher();
      serverCipher=new NullCipher();
    } else if(suite == SSL_RSA_EXPORT_WITH_RC4_40_MD5) {
      isExportable=true;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=MD5;
      keyMaterial=5;
      expKeyMaterial=16;
      IVsize=0;
      clientCipher=new Arcfour();
      serverCipher=new Arcfour();
    } else if(suite == SSL_RSA_WITH_RC4_128_MD5) {
      isExportable=false;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=MD5;
      keyMaterial=16;
      expKeyMaterial=16;
      IVsize=0;
      clientCipher=new Arcfour();
      serverCipher=new Arcfour();
    } else if(suite == SSL_RSA_WITH_RC4_128_SHA) {
      isExportable=false;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=SHA;
      keyMaterial=16;
      expKeyMaterial=16;
      IVsize=0;
      clientCipher=new Arcfour();
      serverCipher=new Arcfour();
    } else if(suite == SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA) {
      isExportable=true;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=SHA;
      keyMaterial=5;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_RSA_WITH_DES_CBC_SHA) {
      isExportable=false;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=SHA;
      keyMaterial=8;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_RSA_WITH_3DES_EDE_CBC_SHA) {
      isExportable=false;
      serverCertType=RSA;
      keyExchange=RSA;
      MACalgorithm=SHA;
      // 3*8 gives 24 bytes, used for the DES_EDE cipher rather than the single 8-byte DES key.
      keyMaterial=3*8;
      expKeyMaterial=3*8;
      IVsize=8;
      clientCipher=new DES_EDE(1);
      serverCipher=new DES_EDE(1);
    } else if(suite == SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA) {
      isExportable=true;
      keyExchange=DH;
      serverCertType=RSA;
      MACalgorithm=SHA;
      keyMaterial=5;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_DHE_RSA_WITH_DES_CBC_SHA) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=RSA;
      MACalgorithm=SHA;
      keyMaterial=8;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=RSA;
      MACalgorithm=SHA;
      keyMaterial=3*8;
      expKeyMaterial=3*8;
      IVsize=8;
      clientCipher=new DES_EDE(1);
      serverCipher=new DES_EDE(1);
    } else if(suite == SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA) {
      isExportable=true;
      keyExchange=DH;
      serverCertType=DSA;
      MACalgorithm=SHA;
      keyMaterial=5;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_DHE_DSS_WITH_DES_CBC_SHA) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=DSA;
      MACalgorithm=SHA;
      keyMaterial=8;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=DSA;
      MACalgorithm=SHA;
      keyMaterial=3*8;
      expKeyMaterial=3*8;
      IVsize=8;
      clientCipher=new DES_EDE(1);
      serverCipher=new DES_EDE(1);
    } else if(suite == SSL_DH_anon_EXPORT_WITH_RC4_40_MD5) {
      isExportable=true;
      keyExchange=DH;
      serverCertType=ANON;
      MACalgorithm=MD5;
      keyMaterial=5;
      expKeyMaterial=16;
      IVsize=0;
      clientCipher=new Arcfour();
      serverCipher=new Arcfour();
    } else if(suite == SSL_DH_anon_WITH_RC4_128_MD5) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=ANON;
      MACalgorithm=MD5;
      keyMaterial=16;
      expKeyMaterial=16;
      IVsize=0;
      clientCipher=new Arcfour();
      serverCipher=new Arcfour();
    } else if(suite == SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA) {
      isExportable=true;
      keyExchange=DH;
      serverCertType=ANON;
      MACalgorithm=SHA;
      keyMaterial=5;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_DH_anon_WITH_DES_CBC_SHA) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=ANON;
      MACalgorithm=SHA;
      keyMaterial=8;
      expKeyMaterial=8;
      IVsize=8;
      clientCipher=new DES(1);
      serverCipher=new DES(1);
    } else if(suite == SSL_DH_anon_WITH_3DES_EDE_CBC_SHA) {
      isExportable=false;
      keyExchange=DH;
      serverCertType=ANON;
      MACalgorithm=SHA;
      keyMaterial=3*8;
      expKeyMaterial=3*8;
      IVsize=8;
      clientCipher=new DES_EDE(1);
      serverCipher=new DES_EDE(1);
    }
  }
  
  /**
   * is this cipher suite appropriate for the type of certificate?
   */
  public boolean matches(SSLCertificate cert) {
    // Short-circuit evaluation means the ANON case returns true without touching cert, so cert is
    // only dereferenced for RSA or DSA. The algorithm name must equal "RSA" or "DSA" exactly, case
    // included.
    return (serverCertType == ANON
	    || (serverCertType == RSA && cert.getPublicKey().getAlgorithm().equals("RSA"))
	    || (serverCertType == DSA && cert.getPublicKey().getAlgorithm().equals("DSA")));
  }

  public String toString() {
    // The tables are indexed directly by MACalgorithm, keyExchange and serverCertType.
    // keyExchange's index 0 (ANON) is labelled "NULL".
    String[] hash={"NULL","MD5","SHA"};
    String[] keyExch={"NULL","RSA","DH"};
    String[] pubkey={"ANON","RSA","DH","DSA"};
    // The hex code is printed without leading zeros. For example, 0x0016 prints as "0x16" and
    // 0x000a prints as "0xa".
    return "cipherSuite = 0x"+Integer.toString(cipherSuite, 16)
	 + ", clientCipher = "+clientCipher+", serverCipher = "+serverCipher
	 + ", MACalgorithm = "+hash[MACalgorithm]
	 + ", keyMaterial = "+keyMaterial+", expKeyMaterial = "+expKeyMaterial
	 + ", IVsize = "+IVsize
	 + ", keyExchange = "+keyExch[keyExchange]
	 + ", serverCertType = "+pubkey[serverCertType]
	 + ", isExportable = "+isExportable;
  }

}
