/*
 * The contract each fingerprint backend follows. FingerprintVerifyManager calls
 * setAlgorithmHelper, then canAuthenticate, then authenticate, and later onDestroy. deleteKeyPair
 * passes on KeyStoreException from the helper's key removal.
 */
package com.zentafen.biometric.fingerprint;

import android.app.Activity;
import android.content.Context;

import com.zentafen.biometric.fingerprint.bean.VerificationDialogStyleBean;
import com.zentafen.biometric.uitls.IAlgorithmHelper;

import java.security.KeyStoreException;

public interface IFingerprint {
    void setAlgorithmHelper(IAlgorithmHelper helper);
    boolean canAuthenticate(Context context, FingerprintCallback callback);
    void authenticate(Activity activity, final VerificationDialogStyleBean dialogStyleBean, FingerprintCallback callback);
    void onDestroy();

    void deleteKeyPair() throws KeyStoreException;
}
