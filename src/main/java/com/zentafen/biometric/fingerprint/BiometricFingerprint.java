/*
 * Shows the platform BiometricPrompt tied to a crypto object from an IAlgorithmHelper and passes
 * its outcome on to a FingerprintCallback. A caller gets the shared instance and calls
 * setAlgorithmHelper so cryptoObject is fetched. It may then check canAuthenticate through the
 * androidx BiometricManager before calling authenticate. Prompt events arrive on the main thread
 * in authCallback, which reports success with the helper's public key and algorithm type, failed
 * attempts, and errors as onCancel. They go to whichever callback the field holds at that moment,
 * and onDestroy clears that field so later events are dropped.
 */
package com.zentafen.biometric.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.biometric.BiometricManager;

import com.elleno.onetalk.app.ydyj.R;
import com.zentafen.biometric.fingerprint.bean.VerificationDialogStyleBean;
import com.zentafen.biometric.uitls.IAlgorithmHelper;

import java.security.KeyStoreException;
import java.security.PublicKey;

public class BiometricFingerprint implements IFingerprint {

    /**
     * Shared instance made lazily by getInstance; volatile so the double-checked lock there sees a
     * fully built object.
     */
    public static volatile BiometricFingerprint instance;
    public IAlgorithmHelper algorithmHelper;
    /**
     * Stays null until setAlgorithmHelper succeeds; authenticate hands it to the prompt as is.
     */
    public BiometricPrompt.CryptoObject cryptoObject;
    /**
     * Set by authenticate and read when prompt events arrive, so a newer authenticate call also
     * receives events from an older prompt still on screen.
     */
    public FingerprintCallback callback;

    public BiometricFingerprint(IAlgorithmHelper algorithmHelper) {
        this.algorithmHelper = algorithmHelper;
    }

    /**
     * The helper is used only on the first call; once the instance exists, later arguments are
     * ignored and setAlgorithmHelper must be used to change it.
     */
    public static BiometricFingerprint getInstance(IAlgorithmHelper algorithmHelper) {
        if (instance == null) {
            synchronized (BiometricFingerprint.class) {
                if (instance == null) {
                    instance = new BiometricFingerprint(algorithmHelper);
                }
            }
        }
        return instance;
    }


    @Override
    public void setAlgorithmHelper(IAlgorithmHelper algorithmHelper) {
        this.algorithmHelper = algorithmHelper;
        try {
            // If this throws, the exception is printed and cryptoObject keeps its earlier value,
            // null if none was ever set.
            cryptoObject = algorithmHelper.getCryptObjectP();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void authenticate(Activity activity, VerificationDialogStyleBean bean, final FingerprintCallback callback) {
        Context applicationContext = activity.getApplicationContext();
        this.callback = callback;
        // TextUtils.isEmpty is true for null as well as "", so either falls back to the string
        // resource; the cancel text below follows the same rule.
        String title = TextUtils.isEmpty(bean.getTitle()) ? applicationContext.getString(R.string.lib_device_fingerprint_verification) : bean.getTitle();
        String cancelText = TextUtils.isEmpty(bean.getCancelBtnText()) ? applicationContext.getString(R.string.lib_device_cancel) : bean.getCancelBtnText();
        // The negative button is handled by the executor itself; the click listener does nothing.
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(applicationContext)
                .setTitle(title)
                .setNegativeButton(cancelText,
                        runnable -> onCancelClicked(cancelText, runnable),
                        (dialog, which) -> { })
                .setConfirmationRequired(false);


        // Subtitle and description are set only when non-empty, so the prompt shows no blank lines
        // for them.
        if (!TextUtils.isEmpty(bean.getSubTitle())) {
            builder.setSubtitle(bean.getSubTitle());
        }
        if (!TextUtils.isEmpty(bean.getDescription())) {
            builder.setDescription(bean.getDescription());
        }

        final BiometricPrompt biometricPrompt = builder.build();
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Runs notifyCancel when this signal is cancelled; the signal stays local to this method.
        cancellationSignal.setOnCancelListener(this::notifyCancel);

        // The main executor makes every authCallback method run on the UI thread.
        biometricPrompt.authenticate(cryptoObject, cancellationSignal,
                applicationContext.getMainExecutor(), authCallback);

    }


    @Override
    public boolean canAuthenticate(Context context, FingerprintCallback callback) {
        BiometricManager biometricManager = BiometricManager.from(context);
        // BIOMETRIC_WEAK accepts any enrolled biometric class, not only strong ones.
        int authenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        switch (authenticate) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                callback.onNoneEnrolled();
                return false;
            // Any other status, such as no hardware or a pending security update, is reported as
            // hardware unavailable.
            default:
                callback.onHwUnavailable();
                return false;
        }
    }


    /**
     * Runs as the negative button's executor; it never runs the given runnable, so the empty click
     * listener is never reached.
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
        // Clears the receiver so authCallback and onCancelClicked skip later events through their
        // null checks.
        this.callback = null;
    }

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
                            // Reads the public key and algorithm type from the current helper; if
                            // either throws, the exception is printed and the callback gets no
                            // result.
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
                        // Every error code, including user dismissal, lockout or timeout, ends the
                        // prompt and is reported as onCancel.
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

                // Help hints are not forwarded to the callback.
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
