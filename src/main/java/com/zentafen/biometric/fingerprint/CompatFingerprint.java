/*
 * Shows the platform BiometricPrompt tied to a crypto object from an IAlgorithmHelper and reports
 * its outcome to a FingerprintCallback. Availability is checked with FingerprintManagerCompat,
 * hardware first and enrolment second. Order of use: get the shared instance, call
 * setAlgorithmHelper to load cryptoObject, then call authenticate. Prompt events arrive on the
 * main thread in authCallback and go to whatever callback the field holds when they fire.
 * onDestroy empties that field.
 */
package com.zentafen.biometric.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.elleno.onetalk.app.ydyj.R;
import com.zentafen.biometric.fingerprint.bean.VerificationDialogStyleBean;
import com.zentafen.biometric.uitls.IAlgorithmHelper;

import java.security.KeyStoreException;
import java.security.PublicKey;

public class CompatFingerprint implements IFingerprint {

    /**
     * Lazily created by getInstance; volatile for its double-checked lock.
     */
    public static volatile CompatFingerprint instance;
    public IAlgorithmHelper algorithmHelper;
    /**
     * Null until setAlgorithmHelper fetches it without error; authenticate passes it straight to
     * the prompt.
     */
    public BiometricPrompt.CryptoObject cryptoObject;
    /**
     * Replaced on each authenticate call, so events from an earlier prompt reach the newest
     * callback.
     */
    public FingerprintCallback callback;

    public CompatFingerprint(IAlgorithmHelper algorithmHelper) {
        this.algorithmHelper = algorithmHelper;
    }

    /**
     * The lock is taken on FingerprintCompat.class rather than on this class; the helper argument
     * matters only for the call that creates the instance.
     */
    public static CompatFingerprint getInstance(IAlgorithmHelper algorithmHelper) {
        if (instance == null) {
            synchronized (FingerprintCompat.class) {
                if (instance == null) {
                    instance = new CompatFingerprint(algorithmHelper);
                }
            }
        }
        return instance;
    }


    @Override
    public void setAlgorithmHelper(IAlgorithmHelper algorithmHelper) {
        this.algorithmHelper = algorithmHelper;
        try {
            // On failure the trace is printed and the previous cryptoObject is kept.
            cryptoObject = algorithmHelper.getCryptObjectP();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void authenticate(Activity activity, VerificationDialogStyleBean bean, final FingerprintCallback callback) {
        Context applicationContext = activity.getApplicationContext();
        this.callback = callback;
        // Null or empty title and cancel text fall back to string resources.
        String title = TextUtils.isEmpty(bean.getTitle()) ? applicationContext.getString(R.string.lib_device_fingerprint_verification) : bean.getTitle();
        String cancelText = TextUtils.isEmpty(bean.getCancelBtnText()) ? applicationContext.getString(R.string.lib_device_cancel) : bean.getCancelBtnText();
        // The negative button is handled by the executor itself; the click listener does nothing.
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(applicationContext)
                .setTitle(title)
                .setNegativeButton(cancelText,
                        runnable -> onCancelClicked(cancelText, runnable),
                        (dialog, which) -> { });

        // Optional lines are added only when the bean supplies non-empty text.
        if (!TextUtils.isEmpty(bean.getSubTitle())) {
            builder.setSubtitle(bean.getSubTitle());
        }
        if (!TextUtils.isEmpty(bean.getDescription())) {
            builder.setDescription(bean.getDescription());
        }

        final BiometricPrompt biometricPrompt = builder.build();
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(this::notifyCancel);

        // Callbacks are delivered on the main thread through the context's main executor.
        biometricPrompt.authenticate(cryptoObject, cancellationSignal,
                applicationContext.getMainExecutor(), authCallback);

    }

    @Override
    public boolean canAuthenticate(Context context, FingerprintCallback callback) {
        // Checked in order: a device with a sensor but no enrolled fingerprints passes this test
        // and is reported by onNoneEnrolled below.
        if (!FingerprintManagerCompat.from(context).isHardwareDetected()) {
            callback.onHwUnavailable();
            return false;
        } else if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
            callback.onNoneEnrolled();
            return false;
        }
        return true;
    }


    /**
     * Reports onCancel when the prompt's cancel button is pressed, provided a callback is still
     * held.
     */
    private void onCancelClicked(String cancelText, Runnable runnable) {
        new StringBuilder().append("authenticate: cancelText = ").append(cancelText);
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void deleteKeyPair() throws KeyStoreException {
        algorithmHelper.deleteKeyPair();
    }

    @Override
    public void onDestroy() {
        // After this, authCallback and onCancelClicked drop events because of their null checks.
        this.callback = null;
    }

    /**
     * Listener for the CancellationSignal created in authenticate.
     */
    private void notifyCancel() {
        callback.onCancel();
    }



    public final BiometricPrompt.AuthenticationCallback authCallback =
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    if (callback != null) {
                        try {
                            // Success carries the prompt result with the current helper's public
                            // key and algorithm type; an exception from either is printed and no
                            // callback follows.
                            callback.onSucceededByP(result, getPublicKey(),algorithmHelper.getAlgoType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (callback != null) {
                        // Every error ends the prompt, so each error code is reported as a cancel.
                        switch (errorCode) {
                            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED: {
                                callback.onCancel();
                                break;
                            }
                            default:
                                callback.onCancel();
                        }
                    }
                }

                // Help messages are only passed to the superclass.
                @Override
                public void onAuthenticationHelp(int helpCode,
                                                 CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            };


    public final PublicKey getPublicKey() {
        return algorithmHelper.getPublicKey();
    }

}
