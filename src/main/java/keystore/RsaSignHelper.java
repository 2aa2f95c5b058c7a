/*
 * Supplies a SHA256withRSA Signature, initialized to sign with an Android Keystore private key, to
 * the fingerprint and biometric prompt crypto objects. getSignature caches both the Signature and
 * the key pair in public fields. It loads an existing entry under the shared alias or generates a
 * new pair. getPublicKey reads the cached pair, so getSignature must run first. deleteKeyPair
 * removes the entry and clears both caches.
 */
package keystore;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.zentafen.biometric.uitls.IAlgorithmHelper;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;

public class RsaSignHelper implements IAlgorithmHelper {

    public KeyStore keyStore;
    public Signature signature;
    /**
     * Set only by getSignature; until then it is null and getPublicKey throws
     * NullPointerException.
     */
    public KeyPair keyPair;

    public RsaSignHelper() {
        try {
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
        // Clearing both caches makes the next getSignature reload or regenerate the key.
        signature = null;
        keyPair = null;
    }

    @Override
    public FingerprintManagerCompat.CryptoObject getCryptObjectM() {
        Signature signature = getSignature();
        return new FingerprintManagerCompat.CryptoObject(signature);
    }

    @Override
    public BiometricPrompt.CryptoObject getCryptObjectP() {
        Signature signature = getSignature();
        return new BiometricPrompt.CryptoObject(signature);
    }

    @Override
    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    /**
     * 初始化签名对象
     */
    public final Signature getSignature() {
        try {
            // A cached Signature is returned without another initSign.
            if (signature != null) {
                return signature;
            }

            PrivateKey privateKey;
            // getEntry returns null when the alias is missing, which takes the generation branch.
            KeyStore.Entry key = keyStore.getEntry("com.zentafen.fido.SignHelper", null);
            if (key != null) {
                // Any other entry type, for example a secret key left by the AES helper under the
                // same alias, makes this return null instead of a Signature.
                if (key instanceof KeyStore.PrivateKeyEntry) {
                    privateKey = ((KeyStore.PrivateKeyEntry) key).getPrivateKey();
                    // The public half comes from the certificate the keystore keeps with the
                    // private key.
                    PublicKey publicKey = keyStore.getCertificate("com.zentafen.fido.SignHelper").getPublicKey();
                    keyPair = new KeyPair(publicKey, privateKey);
                } else {
                    return null;
                }
            } else {
                /*** 不存在 生成密钥对 */
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                // The key is allowed SHA-256 and SHA-512 with PKCS#1 padding; the SHA256withRSA
                // signature below fits within that. No user-authentication requirement is set
                // here.
                generator.initialize(new KeyGenParameterSpec.Builder("com.zentafen.fido.SignHelper",
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build());
                keyPair = generator.generateKeyPair();
                privateKey = keyPair.getPrivate();
            }

            signature = Signature.getInstance("SHA256withRSA");
            // After initSign, the caller feeds data through update and sign on the returned
            // object.
            signature.initSign(privateKey);
            return signature;
        } catch (Throwable t) {
            // Checked exceptions reach the caller unchanged via sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getAlgoType() {
        return "RSA_SIGN";
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
