/*
 * Derives a 16-byte SM4 key by appending a fixed suffix to the seed and hashing the UTF-8 bytes
 * with SM3. It keeps the first 16 of the 32 digest bytes, so the same seed always gives the same
 * key.
 */
package crypto;

import java.nio.charset.StandardCharsets;

/**
 由字符串经 sm3 摘要派生 16 字节的 sm4 密钥
 */
public abstract class Sm4KeyDerivation {
    public static byte[] deriveKeyBytes(String seed) {
        if (seed != null && seed.length() != 0) {
            String salted = seed + "示例科技";
            byte[] saltedBytes = salted.getBytes(StandardCharsets.UTF_8);
            byte[] offset = Sm3Util.digest(saltedBytes);
            byte[] key = new byte[16];
            System.arraycopy(offset, 0, key, 0, 16);
            return key;
        }
        // Null and empty seeds are rejected.
        throw (new IllegalArgumentException());
    }


}
