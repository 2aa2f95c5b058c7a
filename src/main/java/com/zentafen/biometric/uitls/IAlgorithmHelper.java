/*
 * A fingerprint-unlocked key pair seen through two crypto object getters, one for each fingerprint
 * API level, plus its public key, algorithm name and deletion from the key store.
 */
package com.zentafen.biometric.uitls;

import android.hardware.biometrics.BiometricPrompt;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.security.KeyStoreException;
import java.security.PublicKey;

/**
 * A key in the device key store that a fingerprint unlocks: the crypto object handed to the
 * fingerprint API (M: FingerprintManagerCompat, P: BiometricPrompt), its public key and its
 * algorithm name.
 */
public interface IAlgorithmHelper {

    void deleteKeyPair() throws KeyStoreException;

    FingerprintManagerCompat.CryptoObject getCryptObjectM();

    BiometricPrompt.CryptoObject getCryptObjectP();

    PublicKey getPublicKey();

    String getAlgoType();
}
