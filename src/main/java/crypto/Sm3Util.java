/*
 * Computes the SM3 digest of a byte array in one pass and returns the 32-byte hash;
 * Sm4KeyDerivation takes its key from it.
 */
package crypto;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
sm3摘要算法实现
*/

public abstract class Sm3Util extends CryptoUtilBase {
    public static byte[] digest(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return out;
    }


}
