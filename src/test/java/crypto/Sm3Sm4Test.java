/*
 * Checks the SM3 digest and SM4 helpers against the standard example vectors, and the hex cipher
 * built on a seed-derived key.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class Sm3Sm4Test {
    // GB/T 32905 example 1 and GB/T 32907 example 1
    private static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
    /**
     * The standard example key is used both as the SM4 key and as the single plaintext block.
     */
    private static final byte[] SM4_KEY = Hex.decode("0123456789abcdeffedcba9876543210");

    @Test
    public void sm3DigestsTheStandardVector() {
        assertEquals(SM3_ABC, Hex.toHexString(Sm3Util.digest("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void sm4EncryptsTheStandardBlockAndDecryptsBack() throws Exception {
        // With 16 bytes of input, PKCS#5 adds a whole second block of padding, which is why 32
        // bytes come out.
        byte[] cipher = Sm4CipherUtil.encrypt(SM4_KEY, SM4_KEY);

        // ECB with PKCS#5: the standard block, then a whole block of padding
        assertEquals(32, cipher.length);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(Arrays.copyOf(cipher, 16)));
        // Decryption goes through getCipher with an explicit transformation, so the test checks
        // that encrypt uses SM4/ECB/PKCS5Padding.
        byte[] plain = Sm4CipherUtil.getCipher("SM4/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, SM4_KEY).doFinal(cipher);
        assertArrayEquals(SM4_KEY, plain);
    }

    @Test
    public void hexCipherUsesTheKeyDerivedFromTheSeed() throws Exception {
        String hex = Sm4HexCipher.encryptToHex("seed", "明文 text");

        // Deriving the key from the same seed again must give the 16-byte key that encryptToHex
        // used, or the decrypt below fails.
        byte[] key = Sm4KeyDerivation.deriveKeyBytes("seed");
        assertEquals(16, key.length);
        byte[] plain = Sm4CipherUtil.getCipher("SM4/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key).doFinal(Hex.decode(hex));
        // The plaintext mixes non-ASCII and ASCII characters, so it round-trips only if both sides
        // use UTF-8.
        assertEquals("明文 text", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void hexCipherGivesNullForAnEmptySeed() {
        // An empty seed gives null rather than a ciphertext.
        assertNull(Sm4HexCipher.encryptToHex("", "text"));
    }
}
