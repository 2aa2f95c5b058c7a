/*
 * Encrypts UTF-8 text with an SM4 key derived from a seed and returns lowercase hex; 3 text bytes
 * give 16 cipher bytes, which is 32 hex characters.
 */
package crypto;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

/**
基于字符串摘要的密钥加密算法
 */
public abstract class Sm4HexCipher {

    public static String encryptToHex(String seed, String text) {
        String result;
        try {
            byte[] key = Sm4KeyDerivation.deriveKeyBytes(seed);
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = Sm4CipherUtil.encrypt(key, plain);
            result = Hex.toHexString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

}
