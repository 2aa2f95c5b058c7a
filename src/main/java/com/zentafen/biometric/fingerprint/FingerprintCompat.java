/*
 * Runs fingerprint verification through FingerprintManagerCompat with a custom FingerprintDialog.
 * setAlgorithmHelper stores the helper and its CryptoObject, and canAuthenticate checks hardware,
 * then enrollment. authenticate starts the sensor with that CryptoObject and shows the dialog.
 * authCallback turns sensor events into dialog tips and forwards failure and success to the stored
 * callback. The dialog and the CancellationSignal stop each other: dismissing cancels the signal,
 * and cancelling dismisses the dialog. The single shared instance holds callback, dialog and
 * signal, and each authenticate call overwrites them.
 */
package com.zentafen.biometric.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.elleno.onetalk.app.ydyj.R;
import com.zentafen.biometric.fingerprint.bean.VerificationDialogStyleBean;
import com.zentafen.biometric.uitls.IAlgorithmHelper;
import com.zentafen.common.CommonUtils;

import java.security.KeyStoreException;
import java.security.PublicKey;

public class FingerprintCompat implements IFingerprint {
    public FingerprintDialog dialog;
    public CancellationSignal cancellationSignal;
    public FingerprintManagerCompat.CryptoObject cryptoObject;
    public IAlgorithmHelper algorithmHelper;
    public static volatile FingerprintCompat instance;

    public FingerprintCallback callback;
    public FingerprintCompat(IAlgorithmHelper helper) {
        this.algorithmHelper = helper;
    }

    /**
     * Double-checked locking on the volatile field. The helper argument is used only when the
     * instance is first created and is ignored afterwards, so callers apply a new helper through
     * setAlgorithmHelper.
     */
    public static FingerprintCompat getInstance(IAlgorithmHelper helper) {
        if (instance == null) {
            synchronized (FingerprintCompat.class) {
                if (instance == null) {
                    instance = new FingerprintCompat(helper);
                }
            }
        }
        return instance;
    }

    @Override
    public void authenticate(final Activity activity, final VerificationDialogStyleBean dialogStyleBean, FingerprintCallback callback) {
        final Context context = activity.getApplicationContext();
        this.callback = callback;
        final FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        // A fresh signal is made on every call, because a signal stays cancelled once cancelled
        // and could not stop a new scan.
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                dismissDialog();
            }
        });

        // The cryptoObject comes from the latest setAlgorithmHelper call; the flags are 0 and no
        // handler is passed.
        fingerprintManagerCompat.authenticate(cryptoObject, 0, cancellationSignal, authCallback, null);

        dialog = FingerprintDialog.newInstance().setActionListener(dialogActionListener)
                .setDialogStyle(dialogStyleBean);
        dialog.show(activity.getFragmentManager(), "FingerprintAndrM");
    }

    @Override
    public boolean canAuthenticate(Context context, FingerprintCallback callback) {
        if (!FingerprintManagerCompat.from(context).isHardwareDetected()) {
            callback.onHwUnavailable();
            return false;
        } else if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
            callback.onNoneEnrolled();
            return false;
        }
        return true;
    }

    @Override
    public void deleteKeyPair() throws KeyStoreException {
        algorithmHelper.deleteKeyPair();
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * onDismiss cancels the scan only while the signal is still live. Cancelling fires the
     * listener set in authenticate, which dismisses the dialog again, and the isCanceled check
     * stops this from repeating.
     */
    public final FingerprintDialog.OnDialogActionListener dialogActionListener = new FingerprintDialog.OnDialogActionListener() {
        @Override
        public void 	onDismiss() {
            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
        }

        @Override
        public void 	onCancle() {
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void 	onUsepwd() {
            if (callback != null) {
                callback.onUsepwd();
            }
        }
    };

    public FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // FINGERPRINT_ERROR_CANCELED is expected after the signal is cancelled on dismissal,
            // so it gets no tip. Other errors only show a red tip, and the callback is not told.
            if(errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                dialog.setTip(errString.toString(), R.color.lib_device_color_FF5555);
            }
        }


        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            dialog.setTip(CommonUtils.getCommonApp().getString(R.string.lib_device_verify_failed),
                    R.color.lib_device_color_FF5555);
            // callback is cleared by onDestroy, so a failure arriving afterwards is not reported.
            if (callback != null) {
                callback.onFailed();
            }

        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // Help hints, such as a partial read, are shown as tips without ending the scan.
            dialog.setTip(helpString.toString(), R.color.lib_device_color_FF5555);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            dialog.setTip(CommonUtils.getCommonApp().getString(R.string.lib_device_verify_success),
                    R.color.lib_device_color_82C785);
            // Any exception from the helper or the callback is printed and swallowed, so the
            // dialog below is still dismissed.
            try {
                callback.onSucceededByM(result, getPublicKey(), algorithmHelper.getAlgoType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }
    };

    public PublicKey getPublicKey() {
        return algorithmHelper.getPublicKey();
    }

    @Override
    public void onDestroy() {
        // Only the callback is dropped; the singleton, dialog, helper and cryptoObject stay in
        // place for later reuse.
        callback = null;
    }

    @Override
    public void setAlgorithmHelper(IAlgorithmHelper helper) {
        // The helper is replaced even if getCryptObjectM throws; in that case cryptoObject keeps
        // its previous value.
        this.algorithmHelper = helper;

        try {
            this.cryptoObject = helper.getCryptObjectM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
