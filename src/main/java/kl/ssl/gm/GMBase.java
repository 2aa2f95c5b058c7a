/*
 * Runs once, on first class use: it re-registers BouncyCastle, builds the shared CRYPTO from a
 * seeded JCA provider, registers the JSSE provider, then logs elapsed time.
 */
package kl.ssl.gm;

import java.security.SecureRandom;
import java.security.Security;

import kl.ssl.gmvpn.crypto.TlsCrypto;
import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCryptoProvider;
import kl.ssl.jsse.provider.KlGMJsseProvider;
import kl.ssl.log.SpendTimeLog;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GMBase {

    public static final TlsCrypto CRYPTO;

    static {
        long gmSmFStart = System.currentTimeMillis();
        // Removing first lets a fresh instance replace any existing "BC" entry, because
        // addProvider ignores an already-registered name.
        Security.removeProvider("BC");
        //注册bc
        Security.addProvider(new BouncyCastleProvider());
        //构造国密crypto
        JcaTlsCryptoProvider cryptoProvider = new JcaTlsCryptoProvider();
        cryptoProvider.setProvider(new BouncyCastleProvider());
        CRYPTO = cryptoProvider.create(new SecureRandom());
        //注册国密sslContext供jdk使用
        Security.addProvider(new KlGMJsseProvider(cryptoProvider));
        SpendTimeLog.d("gmssl-smf gm crypto init", "spend time :" + (System.currentTimeMillis() - gmSmFStart));
    }
}
