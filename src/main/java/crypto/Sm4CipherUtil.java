/*
 * Encrypts bytes with SM4 in ECB mode with PKCS5 padding through the JCE provider registered as
 * "BC". getCipher builds and initializes the Cipher, and encrypt runs it over the whole input.
 */
package crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 SM4加密工具类
 */
public abstract class Sm4CipherUtil extends CryptoUtilBase {
    public static byte[] encrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Mode 1 is Cipher.ENCRYPT_MODE. Padding always adds bytes, so 5 input bytes give 16 and
        // 16 give 32.
        Cipher cipher = getCipher("SM4/ECB/PKCS5Padding", 1, key);
        return cipher.doFinal(data);
    }

    public static Cipher getCipher(String transformation, int mode, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        // Throws NoSuchProviderException unless the "BC" provider is registered.
        Cipher cipher = Cipher.getInstance(transformation, "BC");
        SecretKeySpec keySpec = new SecretKeySpec(key, "SM4");
        cipher.init(mode, keySpec);
        return cipher;
    }


}
