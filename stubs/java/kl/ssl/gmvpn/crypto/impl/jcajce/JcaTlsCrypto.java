package kl.ssl.gmvpn.crypto.impl.jcajce;

import java.io.IOException;
import java.security.SecureRandom;

import kl.ssl.gmvpn.crypto.TlsCertificate;
import kl.ssl.gmvpn.crypto.TlsCrypto;

import org.bouncycastle.jcajce.util.JcaJceHelper;

/**
 * Stand-in for the GM-TLS provider's JcaTlsCrypto (outside code): the crypto over a JCA helper.
 */
public class JcaTlsCrypto implements TlsCrypto {
    private final JcaJceHelper helper;
    private final SecureRandom random;

    public JcaTlsCrypto(JcaJceHelper helper, SecureRandom random) {
        this.helper = helper;
        this.random = random;
    }

    public JcaJceHelper getHelper() {
        return helper;
    }

    public SecureRandom getSecureRandom() {
        return random;
    }

    @Override
    public TlsCertificate createCertificate(byte[] encoding) throws IOException {
        return new JcaTlsCertificate(this, encoding);
    }
}
