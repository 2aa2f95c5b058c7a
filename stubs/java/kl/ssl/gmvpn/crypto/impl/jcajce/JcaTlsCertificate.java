package kl.ssl.gmvpn.crypto.impl.jcajce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kl.ssl.gmvpn.crypto.TlsCertificate;

/**
 * Stand-in for the GM-TLS provider's JcaTlsCertificate (outside code): an X.509 certificate parsed
 * through the crypto's JCA provider (BouncyCastle, which reads SM2 certificates).
 */
public class JcaTlsCertificate implements TlsCertificate {
    private final X509Certificate certificate;

    public JcaTlsCertificate(JcaTlsCrypto crypto, byte[] encoding) throws IOException {
        try {
            CertificateFactory factory = crypto.getHelper().createCertificateFactory("X.509");
            certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoding));
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to decode certificate", e);
        }
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    @Override
    public byte[] getEncoded() throws IOException {
        try {
            return certificate.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
