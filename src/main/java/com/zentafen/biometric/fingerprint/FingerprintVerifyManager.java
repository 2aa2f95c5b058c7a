/*
 * Sets up and starts a fingerprint check. The Builder collects the activity, callback, dialog
 * texts, colors and flags, and build picks a default algorithm helper when none is given. The
 * private constructor then does all the work: it chooses a backend by Android version, applies the
 * helper, checks whether the device can authenticate, copies the builder's styling into a dialog
 * style and starts authentication. So calling build() shows the prompt at once, and onDestroy
 * releases the backend's callback.
 */
package com.zentafen.biometric.fingerprint;

import android.app.Activity;

import com.zentafen.IDeviceMgr;
import com.zentafen.biometric.fingerprint.bean.VerificationDialogStyleBean;
import com.zentafen.biometric.uitls.IAlgorithmHelper;
import com.zentafen.common.CommonUtils;

import keystore.AndroidVersion;
import keystore.RsaCipherHelper;
import keystore.RsaSignHelper;

public class FingerprintVerifyManager {

    /**
     * Stays null below Android M and after onDestroy.
     */
    public IFingerprint fingerprint;

    /**
     * 仅供SDK内部调用
     */
    private FingerprintVerifyManager(FingerprintVerifyManager.Builder builder, IAlgorithmHelper helper) {

        // Q and above with enableAndroidP uses BiometricFingerprint, and P with the flag uses
        // CompatFingerprint; every other case from M upward uses FingerprintCompat. For example,
        // on Android P with enableAndroidP false, FingerprintCompat is chosen.
        if (AndroidVersion.isAtLeastQ()) {
            if (builder.isAndroidPEnabled(builder)) {
                fingerprint = BiometricFingerprint.getInstance(helper);
            } else {
                fingerprint = FingerprintCompat.getInstance(helper);
            }
        } else if (AndroidVersion.isAtLeastP()) {
            if (builder.isAndroidPEnabled(builder)) {
                fingerprint = CompatFingerprint.getInstance(helper);
            } else {
                fingerprint = FingerprintCompat.getInstance(helper);
            }
        } else if (AndroidVersion.isAtLeastM()) {
            fingerprint = FingerprintCompat.getInstance(helper);
        } else {
            // Below M no backend is created; the callback is told the hardware is unavailable, and
            // fingerprint stays null.
            builder.getCallback(builder).onHwUnavailable();
            return;
        }

        // The getInstance calls return shared instances that keep their first helper, so the
        // current helper is applied here on every build.
        fingerprint.setAlgorithmHelper(helper);

        // When this returns false, the backend has already reported the reason through the
        // callback, so nothing more is done.
        if (!fingerprint.canAuthenticate(CommonUtils.getAppContext(), builder.getCallback(builder))) {
            return;
        }

        // Unset builder fields arrive here as 0 for colors, false for the flag and null for texts.
        VerificationDialogStyleBean dialogStyle = new VerificationDialogStyleBean();
        dialogStyle.setCancelTextColor(builder.getCancelTextColor(builder));
        dialogStyle.setUsepwdTextColor(builder.getUsepwdTextColor(builder));
        dialogStyle.setFingerprintColor(builder.getFingerprintColor(builder));
        dialogStyle.setUsepwdVisible(builder.isUsepwdVisible(builder));
        dialogStyle.setTitle(builder.getTitle(builder));
        dialogStyle.setSubTitle(builder.getSubTitle(builder));
        dialogStyle.setDescription(builder.getDescription(builder));
        dialogStyle.setCancelBtnText(builder.getCancelBtnText(builder));

        fingerprint.authenticate(builder.getActivity(builder),dialogStyle, builder.getCallback(builder));
    }
    /**
     * The field is cleared, so a second call does nothing.
     */
    public void onDestroy() {
        if (fingerprint != null) {
            fingerprint.onDestroy();
            fingerprint = null;
        }
    }

    /**
     * Public chainable setters fill the fields. The static getters take the builder as an argument
     * and are what the constructor reads from.
     */
    public static class Builder {
        public final Activity activity;
        public FingerprintCallback callback;
        public int cancelTextColor;
        public int usepwdTextColor;
        public int fingerprintColor;
        public boolean usepwdVisible;
        public String title;
        public String subTitle;
        public String description;
        public String cancelBtnText;
        public IDeviceMgr deviceMgr;

        /**
         * 是否在Android P及以上使用系统指纹界面
         */
        public boolean enableAndroidP;
        public IAlgorithmHelper algorithmHelper;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * begin to define params
         * @param deviceMgr
         * @return
         */
        public FingerprintVerifyManager.Builder deviceMgr(IDeviceMgr deviceMgr) {
            this.deviceMgr = deviceMgr;
            return this;
        }

        public Builder enableAndroidP(boolean enable) {
            this.enableAndroidP = enable;
            return this;
        }

        /**
         * A null argument is ignored, so an earlier helper is kept.
         */
        public FingerprintVerifyManager.Builder algorithmHelper(IAlgorithmHelper algorithmHelper) {
            if(algorithmHelper != null) {
                this.algorithmHelper = algorithmHelper;
            }
            return this;
        }
        public FingerprintVerifyManager build() {
            // With no helper given, deviceMgr decides the default: RsaCipherHelper wraps deviceMgr
            // when it is set, and RsaSignHelper is used otherwise.
            if(algorithmHelper == null){
                if(deviceMgr != null){
                    algorithmHelper = new RsaCipherHelper(deviceMgr);
                }else{
                    algorithmHelper = new RsaSignHelper();
                }
            }
            return new FingerprintVerifyManager(this, algorithmHelper);
        }

        /**
         * fingerprint callback. required
         * @param callback
         * @return
         */
        public FingerprintVerifyManager.Builder callback(FingerprintCallback callback) {
            this.callback = callback;
            return this;
        }
        public FingerprintVerifyManager.Builder cancelTextColor(int cancelTextColor) {
            this.cancelTextColor = cancelTextColor;
            return this;
        }
        public FingerprintVerifyManager.Builder usepwdTextColor(int usepwdTextColor) {
            this.usepwdTextColor = usepwdTextColor;
            return this;
        }
        public FingerprintVerifyManager.Builder fingerprintColor(int fingerprintColor) {
            this.fingerprintColor = fingerprintColor;
            return this;
        }
        public FingerprintVerifyManager.Builder usepwdVisible(boolean usepwdVisible) {
            this.usepwdVisible = usepwdVisible;
            return this;
        }
        public FingerprintVerifyManager.Builder title(String title) {
            this.title = title;
            return this;
        }
        public FingerprintVerifyManager.Builder subTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }
        public FingerprintVerifyManager.Builder description(String description) {
            this.description = description;
            return this;
        }

        public FingerprintVerifyManager.Builder cancelBtnText(String cancelBtnText) {
            this.cancelBtnText = cancelBtnText;
            return this;
        }
        public static boolean isUsepwdVisible(FingerprintVerifyManager.Builder builder) {
            return builder.usepwdVisible;
        }
        public static String getTitle(FingerprintVerifyManager.Builder builder) {
            return builder.title;
        }
        public static String getSubTitle(FingerprintVerifyManager.Builder builder) {
            return builder.subTitle;
        }
        public static boolean isAndroidPEnabled(FingerprintVerifyManager.Builder builder) {
            return builder.enableAndroidP;
        }
        public static String getDescription(FingerprintVerifyManager.Builder builder) {
            return builder.description;
        }

        public static Activity getActivity(FingerprintVerifyManager.Builder builder) {
            return builder.activity;
        }
        public static String getCancelBtnText(FingerprintVerifyManager.Builder builder) {
            return builder.cancelBtnText;
        }
        public static FingerprintCallback getCallback(FingerprintVerifyManager.Builder builder) {
            return builder.callback;
        }
        public static int getCancelTextColor(FingerprintVerifyManager.Builder builder) {
            return builder.cancelTextColor;
        }
        public static int getUsepwdTextColor(FingerprintVerifyManager.Builder builder) {
            return builder.usepwdTextColor;
        }
        public static int getFingerprintColor(FingerprintVerifyManager.Builder builder) {
            return builder.fingerprintColor;
        }
    }
}
