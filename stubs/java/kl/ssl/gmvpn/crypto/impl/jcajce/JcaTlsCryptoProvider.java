package kl.ssl.gmvpn.crypto.impl.jcajce;

import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.jcajce.util.DefaultJcaJceHelper;
import org.bouncycastle.jcajce.util.JcaJceHelper;
import org.bouncycastle.jcajce.util.ProviderJcaJceHelper;

/**
 * Stand-in for the GM-TLS provider's JcaTlsCryptoProvider (outside code): makes a JcaTlsCrypto over
 * the given JCA provider.
 */
public class JcaTlsCryptoProvider {
    private JcaJceHelper helper = new DefaultJcaJceHelper();

    public JcaTlsCryptoProvider setProvider(Provider provider) {
        helper = new ProviderJcaJceHelper(provider);
        return this;
    }

    public JcaTlsCrypto create(SecureRandom random) {
        return new JcaTlsCrypto(helper, random);
    }
}
