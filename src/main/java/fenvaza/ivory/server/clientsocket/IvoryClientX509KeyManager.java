/*
 * Wraps an X509KeyManager so a TLS client always offers one fixed alias, while alias listing and
 * the server-side choice pass through to the delegate. getCertificateChain and getPrivateKey
 * forward to the delegate and raise sticky flags when it returns null.
 * isAliasForcedCertificateChainOrPrivateKeyNull reports these flags once the handshake has asked
 * for the chain or key.
 */
package fenvaza.ivory.server.clientsocket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

// Always chooses the forced client alias and records whether its chain or key was missing
class IvoryClientX509KeyManager implements X509KeyManager {
	private X509KeyManager delegate=null;
	private String alias=null;
	private boolean chainMissing=false;
	private boolean keyMissing=false;

	/**
	 * Private so that instances are built only through the constructor taking a delegate and an
	 * alias.
	 */
	@SuppressWarnings("unused")
	private IvoryClientX509KeyManager() {}

	public IvoryClientX509KeyManager (X509KeyManager delegate, String alias) {
		this.delegate = delegate;
		this.alias=alias;
	}

	public boolean isAliasForcedCertificateChainOrPrivateKeyNull() {return chainMissing||keyMissing;}
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] allAliases=new String[0];
		if (delegate != null) allAliases=this.delegate.getClientAliases(keyType, issuers);
		return allAliases;
	}
    /**
     * Ignores key types, issuers and socket, and returns the alias even if the delegate holds no
     * such entry.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    	return this.alias;
    }
    public String[] getServerAliases(String keyType, Principal[] issuers) {
    	String[] allAliases=new String[0];
		if (delegate != null) allAliases=this.delegate.getServerAliases(keyType, issuers);
		return allAliases;
	}
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    	String retval=null;
		if (delegate != null) retval=this.delegate.chooseServerAlias(keyType, issuers, socket);
    	return retval;
    }
    public X509Certificate[] getCertificateChain(String alias) {
    	X509Certificate[] cert=null;
		if (delegate != null) cert=this.delegate.getCertificateChain(alias);
		// The flag is never cleared, so a single missing chain keeps the report true for the life
		// of this object.
		if(chainMissing==false && cert==null) this.chainMissing=true;
		// An empty array replaces null for the caller.
		if(cert==null)cert = new X509Certificate[0];
    	return cert;
    }
    public PrivateKey getPrivateKey(String alias) {
    	PrivateKey key=null;
		if (delegate != null) key=this.delegate.getPrivateKey(alias);
		// Unlike the chain, a missing key is still returned as null after the flag is raised.
		if(keyMissing==false && key==null) this.keyMissing=true;
    	return key;
    }
}
