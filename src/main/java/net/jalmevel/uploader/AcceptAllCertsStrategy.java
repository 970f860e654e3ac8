package net.jalmevel.uploader;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

class AcceptAllCertsStrategy implements TrustStrategy{
	final UploadPanel2 owner;
	AcceptAllCertsStrategy(final UploadPanel2 tmp){
		owner=tmp;
	}


	// Returning false leaves the decision to the default trust managers.
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		return false;
	}
}
