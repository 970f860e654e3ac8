package net.jalmevel.uploader;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

class StudyListTrustStrategy implements TrustStrategy{
	final StudyListPanel owner;
	StudyListTrustStrategy(final StudyListPanel owner){
		this.owner = owner;
	}


	// Returning false leaves the decision to the default trust managers.
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		return false;
	}
}
