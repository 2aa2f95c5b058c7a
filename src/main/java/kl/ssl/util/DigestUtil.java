/*
 * Returns the SHA-1 hash of a string as 40 lowercase hex characters, hashing the bytes given by
 * the platform default charset.
 */
package kl.ssl.util;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;

public class DigestUtil {
    public static String digest(String input) {
        Digest digest = new SHA1Digest();
        byte[] resBuf = new byte[digest.getDigestSize()];
        byte[] bytes = input.getBytes();
        digest.update(bytes, 0, bytes.length);
        digest.doFinal(resBuf, 0);
        return Hex.toHexString(resBuf);
    }
}
