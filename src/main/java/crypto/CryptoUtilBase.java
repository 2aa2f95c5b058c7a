/*
 * Registers the BouncyCastle provider once, when the first subclass is loaded.
 */
package crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 国密工具类的基类: registers BouncyCastle ("BC"), which the SM3/SM4 helpers ask for by name,
 * before any of them is used.
 */
public abstract class CryptoUtilBase {
    static {
        // The lookup comes first so that a second class load, or a provider another component
        // already added, does not register a duplicate.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
