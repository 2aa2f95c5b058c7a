/*
 * Provides an RSA cipher for the fingerprint and biometric prompt crypto objects, backed by an
 * Android Keystore key pair that requires user authentication. getCipher creates the pair on first
 * use, caches the cipher in a public field, and returns it set to decrypt with the private key.
 * deleteKeyPair clears both the keystore entry and the cache, so the next call starts over. Before
 * the first decrypt, a fixed plaintext encrypted with the public key is stored in a preferences
 * entry. That entry is emptied whenever a new pair is generated, so the ciphertext is always made
 * with the current key.
 */
package keystore;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.zentafen.IDeviceMgr;
import com.zentafen.biometric.uitls.IAlgorithmHelper;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.common.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class RsaCipherHelper implements IAlgorithmHelper {

    public KeyStore keyStore;
    /**
     * Cache filled by getCipher; once set, it is returned as is without re-initialization.
     */
    public Cipher cipher;
    public IDeviceMgr deviceMgr;

    public RsaCipherHelper(IDeviceMgr deviceMgr) {
        try {
            this.deviceMgr = deviceMgr;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteKeyPair() throws KeyStoreException {
        if (keyStore != null) {
            keyStore.deleteEntry("com.zentafen.fido.SignHelper");
        }
        // Dropping the cached cipher keeps it from outliving the deleted key.
        cipher = null;
    }

    @Override
    public FingerprintManagerCompat.CryptoObject getCryptObjectM() {
        // Also refreshes the cached field, so both crypto-object getters share one cipher.
        cipher = getCipher();
        return new FingerprintManagerCompat.CryptoObject(cipher);
    }

    @Override
    public BiometricPrompt.CryptoObject getCryptObjectP() {
        cipher = getCipher();
        return new BiometricPrompt.CryptoObject(cipher);
    }

    @Override
    public PublicKey getPublicKey() {
        return null;
    }

    @Override
    public String getAlgoType() {
        return "SMF";
    }

    /**
     * 创建加密对象
     */
    public final Cipher getCipher() {
        try {
            if (cipher != null) {
                return cipher;
            }

            // walks the existing aliases; nothing is done with them
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                aliases.nextElement();
            }

            // Generation happens only when the alias is absent; an existing entry is reused as is.
            if (!keyStore.containsAlias("com.zentafen.fido.SignHelper")) {
                KeyPairGenerator instance = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("com.zentafen.fido.SignHelper",

                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true);
                // setInvalidatedByBiometricEnrollment exists only from API 24 (N), hence the
                // guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(true);
                }

                instance.initialize(builder.build());
                instance.generateKeyPair();
                // An empty marker tells the check below to encrypt again with the new public key.
                SharedPreferencesUtil.put("com.zentafen.fido", "");
            }

            // The cast needs an asymmetric entry; if the shared alias holds the AES helper's
            // secret key instead, it throws ClassCastException, which leaves through sneakyThrow.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.zentafen.fido.SignHelper", null);
            PublicKey publicCert = privateKeyEntry.getCertificate().getPublicKey();
            PrivateKey privateKey = (privateKeyEntry.getPrivateKey());

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
            // An empty value means no ciphertext exists yet for the current key pair.
            String s = SharedPreferencesUtil.getString("com.zentafen.fido");
            // The encrypted marker is written once per key; later calls go straight to decrypt mode.
            if (TextUtils.isEmpty(s)) {
                // The public key comes from the entry's certificate, so this step runs without the
                // private key.
                cipher.init(Cipher.ENCRYPT_MODE, publicCert);
                SharedPreferencesUtil.put("com.zentafen.fido", Base64Utils.encodeToString(cipher.doFinal("123456".getBytes())));
            }
            // The cipher is re-initialized for decryption whether or not it was just used to
            // encrypt, so callers always receive a decrypt-mode cipher.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            return cipher;
        } catch (Throwable t) {
            // Checked exceptions reach the caller unchanged via sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
