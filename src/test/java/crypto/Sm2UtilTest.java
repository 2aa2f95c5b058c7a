/*
 * Checks that Sm2Util.encryptBase64 produces a Base64 SM2 ciphertext that Bouncy Castle can
 * decrypt with the matching private key.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;

import java.security.SecureRandom;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class Sm2UtilTest {
    @Test
    public void encryptsForTheHolderOfThePrivateKey() throws Exception {
        // The key pair is generated on Sm2Util's own curve parameters, so the encrypting public
        // key and the decrypting private key belong to the same curve.
        ECDomainParameters domain = new ECDomainParameters(Sm2Util.curveParams.getCurve(),
                Sm2Util.curveParams.getG(), Sm2Util.curveParams.getN());
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
        // the 04-prefixed uncompressed point, as a server hands it out
        String base64Key = Base64.toBase64String(pub.getQ().getEncoded(false));

        // Sm2Util receives only the Base64 public key text, as a server would hand it out.
        String cipher = Sm2Util.encryptBase64("password-123", base64Key);

        // Decrypting in C1C2C3 mode succeeds only if encryptBase64 lays out its ciphertext in that
        // same order.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, (ECPrivateKeyParameters) pair.getPrivate());
        byte[] data = Base64.decode(cipher);
        byte[] plain = engine.processBlock(data, 0, data.length);
        // The decrypted bytes must equal the default-charset bytes of the original string.
        assertArrayEquals("password-123".getBytes(), plain);
    }
}
