/*
 * Does the SDK's RSA work with the platform providers: encrypting text under a Base64 public key,
 * signing with a PKCS#8 private key, and checking SHA256withRSA signatures. Each method catches
 * every failure and reports it through its return value (null, an empty array or false). Callers
 * must test that value rather than wait for an exception.
 */
package com.zentafen.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the SDK: password encryption under the server's public key, and FIDO signatures.
 */
public class RsaUtil {

    /**
     * RSA/PKCS#1 encryption of the UTF-8 text under a Base64 X.509 public key; Base64 result.
     */
    public static String encrypt(String text, String base64PublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64Utils.decodeDefault(base64PublicKey)));
            // PKCS#1 v1.5 padding caps the plaintext at the key length in bytes minus 11, so a
            // 2048-bit key takes at most 245 UTF-8 bytes; longer text fails and returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return android.util.Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("RsaUtil", "encrypt: " + e);
            return null;
        }
    }

    /**
     * Signs the data with a PKCS#8 private key; an empty array when signing fails.
     */
    public static byte[] signBytes(byte[] data, byte[] pkcs8PrivateKey, String algorithm) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8PrivateKey));
            // algorithm goes straight to Signature.getInstance, so it must name an RSA scheme such
            // as SHA256withRSA to fit the RSA key.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            LogUtil.e("RsaUtil", "signBytes: " + e);
            return new byte[0];
        }
    }

    /**
     * SHA256withRSA check of the signature under an X.509 public key.
     */
    public static boolean verifySign(byte[] data, byte[] sign, byte[] x509PublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509PublicKey));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            // Malformed keys and provider errors also give false, the same answer as a signature
            // that does not match.
            return false;
        }
    }
}
