/*
 * Builds a TLS socket factory that presents a chosen client certificate. The constructor reads
 * keystore path, password and type from the javax.net.ssl system properties and clears
 * forcingAlias, so setForcingAlias and any overrides must come before
 * getSSLSocketFactoryForIvoryClient. That method loads the keystore and wraps each X509 key
 * manager in an IvoryClientX509KeyManager bound to the alias. On failure it returns null and
 * leaves a message for isError and getErrorString. The wrappers are kept so that, after
 * connections have shaken hands, isAliasForcedCertificateChainOrPrivateKeyNull can tell whether
 * the alias lacked a chain or key.
 */
package fenvaza.ivory.server.clientsocket;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

public class SSLSocketFactoryProducer {
	private static final String ibmVendorPrefix="ibm";
	private static final String sunKeyManagerAlgorithm="SunX509";
	private static final String ibmKeyManagerAlgorithm="IbmX509";
	@SuppressWarnings("unused")
	private static final String jksKeyStoreType="JKS";
	private static final String tlsProtocol="TLS";
	private String keystoreFilePath=null;		// Java system property javax.net.ssl.keyStore
	private String  keystorePassword=null;	// Java system property javax.net.ssl.keyStorePassword
	private String  keystoreType=null;			// Java system property javax.net.ssl.keyStoreType
	private String forcingAlias=null; 				// client certificate alias to force
	private String errorMessage=null;
	private IvoryClientX509KeyManager[] keyManagers=null;
	private int keyManagerCount=0;

	public SSLSocketFactoryProducer(){
		loadSystemProperties();
	}
	private void loadSystemProperties(){
        keystoreFilePath=System.getProperty("javax.net.ssl.keyStore");
        keystorePassword=System.getProperty("javax.net.ssl.keyStorePassword");
        keystoreType=System.getProperty("javax.net.ssl.keyStoreType");
        // The type falls back from the property to the platform default and then to "JKS", so it
        // is never blank after loading.
        if(isBlank(keystoreType)) keystoreType=KeyStore.getDefaultType();
        if(isBlank(keystoreType)) keystoreType="JKS";
        forcingAlias=null;
        errorMessage=null;
	}
    public String getKeystoreFilePath(){return keystoreFilePath;}
    public void setKeystoreFilePath(String keystoreFilePath){this.keystoreFilePath=keystoreFilePath;}
    public String getKeystorePassword(){return keystorePassword;}
    public void setKeystorePassword(String keystorePassword){this.keystorePassword=keystorePassword;}
    public String getKeystoreType(){return keystoreType;}
    public void setKeystoreType(String keystoreType){this.keystoreType=keystoreType;}
    public String getForcingAlias(){return forcingAlias;}
    public void setForcingAlias(String forcingAlias){this.forcingAlias=forcingAlias;}
    public boolean isError(){return (errorMessage!=null);}
    public String getErrorString(){return errorMessage;}
    public boolean isAliasForcedCertificateChainOrPrivateKeyNull(){
    	boolean result=false;
    	if(this.keyManagers!=null){
    		// Scans only the filled slots and returns true as soon as any wrapper saw a null chain
    		// or key; it returns false before any factory is built.
    		for(int i=0;i<this.keyManagerCount;i++){
    			IvoryClientX509KeyManager ikm=this.keyManagers[i];
    			if(ikm==null) break;
    			if(ikm.isAliasForcedCertificateChainOrPrivateKeyNull()){
    				result=true;
    				break;
    			}
    		}
    	}
    	return result;
    }

	public SSLSocketFactory getSSLSocketFactoryForIvoryClient(){
		SSLSocketFactory result=null;
		// The checks run in order, so only the first missing value is reported and no factory is
		// made.
		if(isBlank(keystoreFilePath))
			errorMessage="The system javax.net.ssl.keyStore property value is not defined";
		else if(isBlank(keystorePassword))
			errorMessage="The system javax.net.ssl.keyStorePassword property value is not defined";
		else if(isBlank(forcingAlias))
			errorMessage="Client certificate alias value is not defined";
		else {
			// prepare the password
			char[] passWd=keystorePassword.toCharArray();
			// do the work
			try {
				// set up KeyManagerFactory to read all keys in the key store
				FileInputStream fis = new FileInputStream(keystoreFilePath);
				// Builds a KeyManagerFactory for the algorithm chooseKeyManagerAlgorithm selects,
				// which reads every key in the loaded store.
				KeyManagerFactory kmf=KeyManagerFactory.getInstance(chooseKeyManagerAlgorithm());
				KeyStore ks=KeyStore.getInstance(keystoreType);
				// The same password opens the keystore and its private keys.
				ks.load(fis, passWd);
				kmf.init(ks, passWd);
				fis.close();
				// get KeyManagerFactory's KeyManager array and substitute or decorate with IvoryX509KeyManagers
				KeyManager[] kma=kmf.getKeyManagers();
				int kmaCnt=0;
				if(kma!=null)kmaCnt=kma.length;
				keyManagers=new IvoryClientX509KeyManager[kmaCnt];
				keyManagerCount=0;
				// Entries are replaced in place, so the array given to the context holds the
				// wrappers. Other key managers pass through unchanged, which is why keyManagers
				// can have empty trailing slots that keyManagerCount excludes.
				for(int i=0;i<kma.length;i++){
					if(kma[i] instanceof X509KeyManager){
						IvoryClientX509KeyManager ikm=
							new IvoryClientX509KeyManager((X509KeyManager)kma[i],forcingAlias);
						kma[i]=ikm;
						keyManagers[keyManagerCount]=ikm;
						keyManagerCount++;
					}
				}
				// prepare and initialize an SSLContext for a TLS to be used between the client and a server.
				SSLContext ctx=SSLContext.getInstance(tlsProtocol);
				// Null trust managers and random source make the context use the platform
				// defaults.
				ctx.init(kma, null, null);
				// get the SocketFactory from the SSLContext and return it to the client
				result=ctx.getSocketFactory();
			}
			catch(Exception e){
				// Any failure, such as a wrong password or an unknown keystore type, leaves result
				// null and stores the exception text.
				this.errorMessage=e.getMessage();
			}
		}
		return result;
	}

	private static String chooseKeyManagerAlgorithm(){
		// The vendor check runs only if the platform reports no default algorithm. A vendor
		// starting with "ibm" in any letter case picks IbmX509; any other or missing vendor picks
		// SunX509.
		String result=KeyManagerFactory.getDefaultAlgorithm();
		if(isBlank(result)){
			String vmVendor=System.getProperty("java.vm.vendor");
			if(vmVendor != null && vmVendor.toLowerCase().startsWith(ibmVendorPrefix)) result=ibmKeyManagerAlgorithm;
			else result=sunKeyManagerAlgorithm;
		}
		return result;
	}

	/**
	 * Null or whitespace-only strings count as blank.
	 */
	private static boolean isBlank(String inString){return (inString==null||inString.trim().length()<=0)?true:false;}
}
