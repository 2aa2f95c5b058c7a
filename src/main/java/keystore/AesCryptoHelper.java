/*
 * Provides an AES/CBC cipher for the fingerprint and biometric prompt crypto objects, using a
 * user-authenticated AES key held in the Android Keystore. Both crypto-object getters go through
 * createCipher, which gets the key from getSecretKey and, if the alias is empty, from generateKey.
 * The constructor flag picks the direction: encryption saves the cipher's new IV in shared
 * preferences under "Device_AesIv", and decryption reads it back. An encrypt-mode helper therefore
 * has to run before a decrypt-mode one. The key alias is the same one the RSA helpers in this
 * package use, so deleteKeyPair removes whatever key currently sits there.
 */
package keystore;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.zentafen.biometric.uitls.IAlgorithmHelper;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.common.utils.SharedPreferencesUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

public class AesCryptoHelper implements IAlgorithmHelper {

    /**
     * Stays null if getInstance throws in the constructor; deleteKeyPair guards against that null.
     */
    public KeyStore keyStore;
    public boolean encryptMode;

    public AesCryptoHelper(boolean encryptMode) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any entry lookup, and the Android Keystore takes no
            // input stream, hence null.
            keyStore.load(null);
            this.encryptMode = encryptMode;
        } catch (Exception e) {
            // Failures are only printed, so the object is still constructed.
            e.printStackTrace();
        }
    }

    @Override
    public void deleteKeyPair() throws KeyStoreException {
        if (keyStore != null) {
            keyStore.deleteEntry("com.zentafen.fido.SignHelper");
        }
    }

    @Override
    public FingerprintManagerCompat.CryptoObject getCryptObjectM() {
        // Passing true lets createCipher make one more attempt after deleting an invalidated key.
        Cipher cipher = createCipher(true);
        return new FingerprintManagerCompat.CryptoObject(cipher);
    }

    @Override
    public BiometricPrompt.CryptoObject getCryptObjectP() {
        Cipher cipher = createCipher(true);
        return new BiometricPrompt.CryptoObject(cipher);
    }

    @Override
    public PublicKey getPublicKey() {
        // A symmetric key has no public part to hand out.
        return null;
    }

    /**
     * Creates a {@link Cipher} which is used with the {@link KeyStore} key for authentication.
     * An invalidated key is deleted and an exception is thrown.
     */
    public final Cipher createCipher(boolean retry) {
        try {
            Key key = getSecretKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            try {
                // No IV is supplied in encrypt mode, so the cipher makes its own, and CBC
                // decryption later needs exactly that IV.
                if (encryptMode) {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] iv = cipher.getIV();
                    // Stored as Base64 text so the bytes fit a string preference; each
                    // encrypt-mode call overwrites it, so only the latest IV is kept.
                    SharedPreferencesUtil.put("Device_AesIv", Base64Utils.encodeToString(iv));
                } else {
                    String savedIv = SharedPreferencesUtil.getString("Device_AesIv");
                    // Decryption depends on an IV saved by an earlier encrypt-mode call.
                    if (!TextUtils.isEmpty(savedIv)) {
                        byte[] decode = Base64Utils.decode(savedIv);
                        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(decode));
                    }
                }
                return cipher;
            } catch (KeyPermanentlyInvalidatedException e) {
                // Deleting the invalidated entry makes the next getSecretKey generate a fresh key
                // under the same alias.
                keyStore.deleteEntry("com.zentafen.fido.SignHelper");
                if (retry) {
                    createCipher(false);
                }
                throw new Exception("Could not create the cipher for fingerprint authentication.", e);
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions unchanged, so callers see the original type
            // without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getAlgoType() {
        return "AES";
    }

    /**
     * Returns the key from the {@link KeyStore}, generating it first in {@link #generateKey()}
     * when it does not exist.
     */
    public final Key getSecretKey()
            throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // Also true when the alias is missing, which triggers key generation.
        if (!keyStore.isKeyEntry("com.zentafen.fido.SignHelper")) {
            generateKey();
        }
        return keyStore.getKey("com.zentafen.fido.SignHelper", null);
    }

    /*** 密钥创建*/
    public final void generateKey()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        /**
         * 创建一个 {@link KeyGenParameterSpec} 实例，并将其用于 {@link KeyGenerator}
         * 密钥生成器。确保设置用户验证要求。设置此属性后，只有在通过
         * 前台，用户验证成功
         */
        keyGenerator.init(new KeyGenParameterSpec.Builder("com.zentafen.fido.SignHelper", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        // The returned key is not kept here; getSecretKey reads it back from the keystore by
        // alias.
        keyGenerator.generateKey();
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast does not check anything, so the original throwable is thrown
        // as is; the RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
