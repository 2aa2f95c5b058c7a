package kl.ssl.jsse.provider;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the GM-TLS provider's trust manager (kl.ssl.jsse, outside code). With
 * validateCertChain off (no chain given, built-in CA) the server certificate is not checked against
 * a chain; otherwise the platform's PKIX trust manager decides.
 */
public class ProvX509TrustManager implements X509TrustManager {
    public static volatile boolean validateCertChain = true;
    public static volatile boolean validateFullCertChain = false;

    private final X509TrustManager delegate;

    public ProvX509TrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("empty server certificate chain");
        }
        if (validateCertChain) {
            delegate.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
