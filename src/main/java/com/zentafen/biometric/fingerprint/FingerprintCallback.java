/*
 * Receives the outcome of a fingerprint check: missing hardware, no enrolled fingerprints, or
 * success on the FingerprintManagerCompat path or the BiometricPrompt path, each with the helper's
 * public key and algorithm type. It also reports failure, a switch to password entry, and
 * cancellation.
 */
package com.zentafen.biometric.fingerprint;

import android.hardware.biometrics.BiometricPrompt;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.security.PublicKey;

public interface FingerprintCallback {
    void onHwUnavailable();
    void onNoneEnrolled();
    void onSucceededByM(FingerprintManagerCompat.AuthenticationResult result, PublicKey oldPubkey, String oldAlgo);
    void onSucceededByP(BiometricPrompt.AuthenticationResult result, PublicKey oldPubkey, String oldAlgo);
    void onFailed();
    void onUsepwd();
    void onCancel();
}
