package net.jalmevel.uploader;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Used by createPooledHttpClient. It behaves exactly like DefaultTrustStrategy and ignores its
 * arguments.
 */
final class DefaultTrustPoolingStrategy implements TrustStrategy {
    // Returning false leaves the chain to the default trust managers.
    @Override
    public boolean isTrusted(final X509Certificate[] chain,
                             final String authType) {
        return false;
    }
}
