package fenvaza.ivory.server.clientsocket;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

//*** Note:  Does not verify x509 certificate chain for any certs coming in on the socket ***//
class EmptyX509TrustManager implements X509TrustManager {
    public X509Certificate[] getAcceptedIssuers(){
    	return null;
    }
    /**
     * No check throws CertificateException, so any chain and auth type pass.
     */
    public void checkServerTrusted(X509Certificate[] certs, String authType)
    throws CertificateException{
    }
    public void checkClientTrusted(X509Certificate[] certs, String authType)
    throws CertificateException{
    }
}
