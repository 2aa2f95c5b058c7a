/*
 * A single process-wide instance, reached through KZTSdkHolder, wraps the authentication manager
 * from KZTUiasMgr and a pluggable certificate helper, and builds login, QR confirmation, logout
 * and biometric flows from them. initSdk stores the sdkPath that initCertHelper later hands to the
 * helper, and setCertHelperImpl plus initCertHelper prepare the device manager used for signing.
 * QR confirmation reads state left by getQrInfo, and the FIDO and device managers are created
 * lazily and cached in fields. The synchronous methods mostly report failures through ResultBean
 * code and error rather than throwing, while logout and FIDO login do their server call on a
 * background thread and deliver results on the UI thread.
 */
package com.zentafen.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.JsonObject;
import com.zentafen.IDeviceMgr;
import com.zentafen.KztSdkConstant;
import com.zentafen.biometric.fingerprint.FingerprintCallback;
import com.zentafen.biometric.fingerprint.FingerprintVerifyManager;
import com.zentafen.biometric.uitls.IAlgorithmHelper;
import com.zentafen.common.CommonUtils;
import com.zentafen.common.bean.DeviceInfo;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.enums.HASH_TYPE;
import com.zentafen.common.utils.AppUtils;
import com.zentafen.common.utils.BluetoothUtil;
import com.zentafen.common.utils.DeviceUtils;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.common.utils.LogUtil;
import com.zentafen.common.utils.SharedPreferencesUtil;
import com.zentafen.common.utils.ThreadUtils;
import com.zentafen.common.utils.ToastUtils;
import com.zentafen.kzt.ssologin.IKztUiasMgr;
import com.zentafen.kzt.ssologin.KZTUiasMgr;
import com.zentafen.kzt.ssologin.SsoError;
import com.zentafen.kzt.ssologin.bean.InitResultBean;
import com.zentafen.kzt.ssologin.bean.NextAuthBean;
import com.zentafen.kzt.ssologin.bean.ReportStaticBean;
import com.zentafen.kzt.ssologin.bean.ScanQrResultBean;
import com.zentafen.kzt.ssologin.bean.ServerConfigBean;
import com.zentafen.kzt.ssologin.callback.KztCallback;
import com.zentafen.sdk.fido.FidoManager;
import com.zentafen.sdk.js.JsSdkManager;
import com.zentafen.sdk.pki.ICertHelperApi;
import com.zentafen.sdk.utils.SdkLogUtils;
import com.zentafen.sdk.utils.ServerConfigUtils;
import com.zentafen.sdk.view.KoalWebview;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import valdavel.HttpApiClient;
import valdavel.SsoLogger;

import cydatec.AuthCache;

import keystore.AesCryptoHelper;

import okhttp3.OkHttpClient;

public class KZTSdk {
    public ICertHelperApi certHelper;
    public IDeviceMgr deviceMgr;
    /**
     * Created on the first getFidoManager call and reused afterwards.
     */
    public FidoManager fidoManager;
    /**
     * Holds the verifier built by the latest showBiometricView call so that its wrapped callbacks
     * can destroy it.
     */
    public FingerprintVerifyManager fingerprintVerifier;
    /**
     * Taken from KZTUiasMgr.getInstance() in the constructor; most methods below still guard
     * against it being null.
     */
    public final IKztUiasMgr uiasMgr;
    /**
     * Last user id given to initCertHelper; a repeat call with the same id skips
     * re-initialisation.
     */
    public String lastUserId;
    /**
     * scanQrResult, qrTicket and qrCode are filled by getQrInfo and read by confirmQrInfo.
     */
    public ScanQrResultBean scanQrResult;
    public String qrTicket;
    public String qrCode;
    /**
     * Static so that initCertHelper can pass the path stored by initSdk on to the certificate
     * helper.
     */
    public static String sdkPath;

    /**
     * Returns the instance created when KZTSdkHolder is first initialised.
     */
    public static KZTSdk getInstance() {
        return KZTSdkHolder.get();
    }

    public static abstract class KZTSdkHolder {
        public static final KZTSdk instance = new KZTSdk();

        public static KZTSdk get() {
            return instance;
        }
    }

    public KZTSdk() {
        uiasMgr = KZTUiasMgr.getInstance();
    }

    @Deprecated
    public ResultBean<InitResultBean> authInit() {
        ResultBean<InitResultBean> resultBean = new ResultBean<>();
        // Code "-1" with an error text is the failure shape this class uses whenever a required
        // module is missing.
        if (uiasMgr == null) {
            resultBean.setCode("-1");
            resultBean.setError("认证模块初始化失败");
            return resultBean;
        }
        return uiasMgr.authInit();
    }

    public ResultBean<Boolean> confirmQrInfo() {
        ResultBean<Boolean> result = new ResultBean<>();
        // getQrInfo must have succeeded first, because the server random to confirm comes from its
        // result.
        if (scanQrResult == null) {
            result.setCode("-1");
            result.setError("请先获取二维码信息");
            return result;
        }
        if (uiasMgr == null) {
            result.setCode("-1");
            result.setError("认证模块初始化失败");
            return result;
        }
        String random = scanQrResult.getRandom();
        // With a certificate helper, the random is SM3-signed by the device manager and confirmed
        // as a pkcs7 signature through confirmQrInfoV2; without one, the raw random goes to
        // confirmQrInfo.
        if (certHelper != null) {

            //1.签名
            ResultBean<String> resultBean = getDeviceMgr().signMessage(random, HASH_TYPE.SM3.getTypeStr(), 1);
            if (!resultBean.isSuccess()) {
                result.setCode(resultBean.getCode());
                result.setError(resultBean.getError());
                return result;
            }
            String signValue = resultBean.getResultObj();
            //2.确认
            result = uiasMgr.confirmQrInfoV2(qrTicket, qrCode, signValue, "pkcs7");
        } else {
            result = uiasMgr.confirmQrInfo(qrTicket, qrCode, random);
        }

        return result;
    }

    public ICertHelperApi getCertHelper() {
        return certHelper;
    }

    /**
     * Lazily borrows the device manager from the certificate helper; it stays null while no helper
     * is set, and initDevice or initCertHelper may replace the cached value.
     */
    public IDeviceMgr getDeviceMgr() {
        if (deviceMgr == null) {
            if (certHelper != null) {
                deviceMgr = certHelper.getDeviceMgr();
            }
        }
        return deviceMgr;
    }

    public FidoManager getFidoManager() {
        // Needs a non-null uiasMgr; otherwise null is returned and nothing is cached.
        if (fidoManager == null && uiasMgr != null) {
            fidoManager = new FidoManager(this.getDeviceMgr(), uiasMgr);
        }
        return fidoManager;
    }

    public IKztUiasMgr getKZTUiasMgr() {
        return uiasMgr;
    }

    public ResultBean<ScanQrResultBean> getQrInfo(String ticket, String url) {
        ResultBean<ScanQrResultBean> result = new ResultBean<>();
        if (uiasMgr == null) {
            result.setCode("-1");
            result.setError("认证模块初始化失败");
            return result;
        }
        result = uiasMgr.getQrInfo(ticket, url);
        // Only a successful result replaces scanQrResult, but the ticket and url below are stored
        // either way, so after a failed call confirmQrInfo pairs the earlier QR result with the
        // new ticket and url.
        if (result.isSuccess()) {
            scanQrResult = result.getResultObj();
        }
        qrTicket = ticket;
        qrCode = url;
        return result;
    }

    public void initCertHelper(String userId) {
        SdkLogUtils.d("userId = " + userId);
        // Does nothing until setCertHelperImpl has supplied a helper, and nothing when userId is
        // empty.
        if (certHelper == null) {
            return;
        }
        if (!TextUtils.isEmpty(userId)) {
            try {
                // For the same user as last time it returns before releasing anything; for
                // example, calling initCertHelper("a") twice initialises only once.
                if (userId.equals(lastUserId)) {
                    return;
                } else {
                    // The id is recorded before releaseResource, so it stays recorded even if the
                    // release throws; that exception is only logged and initialisation goes on.
                    lastUserId = userId;
                }
                certHelper.releaseResource();
            } catch (Exception e) {
                SdkLogUtils.d("releaseResource " + e.getMessage());
            }
            String CdsExtJson = "";
            String cdsUrl = KztSdkConstant.cdsServerUrl;
            String sksUrl = KztSdkConstant.sksServerUrl;
            // With neither the CDS nor the SKS URL configured, the helper's device manager is set
            // up offline through initDevice. Otherwise the team config picks initOnline or init,
            // both given sdkPath, and the device manager is then re-read from the helper.
            if (TextUtils.isEmpty(cdsUrl) && TextUtils.isEmpty(sksUrl)) {
                initDevice(certHelper.getDeviceMgr(), userId, CdsExtJson);
            } else {
                if (KztSdkConstant.getTeamConfig().isUseOnlineMode()) {
                    certHelper.initOnline(userId, cdsUrl, sksUrl, CdsExtJson, sdkPath);
                } else {
                    certHelper.init(userId, cdsUrl, sksUrl, CdsExtJson, sdkPath);
                }
                //重新获取devicemgr
                deviceMgr = certHelper.getDeviceMgr();
            }

        }
    }

    /**
     * Fetches the tenant domain list from the config server with a signed GET and passes the
     * parsed tenants, along with uiasMgr and certHelper, to ServerConfigUtils. A failed request is
     * returned unchanged, and a parse error turns a successful response into code "-1".
     */
    public ResultBean<String> initConfigServer(String url) {
        HttpApiClient configHttpClient = new HttpApiClient(url,
                uiasMgr.getOkhttpClientBuilder(), false, null);
        String path = "/tenant-mgmt/v5/tenant/mgmt/domain/link/all/list";
        ResultBean<String> resultBean = configHttpClient.addSignedInterceptor(true).get(path, null);
        if (resultBean.isSuccess()) {
            String resultJson = resultBean.getResultObj();
            try {
                // Expects the response JSON to carry a "tenants" array of TenantsBean objects.
                List<ServerConfigBean.ResultBean.TenantsBean> tenants = GsonUtils.parseBeanArr(resultJson, "tenants", ServerConfigBean.ResultBean.TenantsBean.class);
                ServerConfigUtils.parseServerList(uiasMgr, certHelper, tenants);
            } catch (Exception e) {
                SsoLogger.logException("KZTSdk", e);
                resultBean.setCode("-1");
                resultBean.setError("响应信息解析失败");
            }

        }
        return resultBean;
    }

    public void initDevice(IDeviceMgr deviceMgr, String userId, String extraJson) {
        SdkLogUtils.d("");
        //离线设备
        this.deviceMgr = deviceMgr;
        // The field is replaced even when the argument is null, which clears the cached device
        // manager until getDeviceMgr fetches it again from certHelper.
        if (deviceMgr != null) {
            deviceMgr.init(userId, extraJson);
        }
    }

    /**
     * Stores the auth type name and label in AuthCache, registers the device info, sets up
     * logging, shared preferences and common utilities with the application context, and records
     * sdkPath both here and in KztSdkConstant.pkiSdkPath.
     */
    public void initSdk(Application context, String sdkPath, String logPath, String authName, String authTypeLabel, DeviceInfo deviceInfo) {
        SdkLogUtils.d("appKey = " + authName);
        AuthCache.lastAuthTypeName = authName;
        AuthCache.lastAuthTypeLabel = authTypeLabel;
        DeviceUtils.setDeviceInfoByApp(deviceInfo);
        LogUtil.setLogPath(logPath);
        LogUtil.init(context);
        KZTSdk.sdkPath = sdkPath;
        KztSdkConstant.pkiSdkPath = sdkPath;
        CommonUtils.init(context);
        SharedPreferencesUtil.init(context);
        LogUtil.e("KZTSdk", "sdk version = 5.7.7.1-97890df3-2024.0717(" + AppUtils.getAppVersionCode() + ")");
    }

    /**
     * Flow is: verify the PIN (device PIN or certificate PIN), fetch a server random, SM3-sign it,
     * then log in. A failure from getRandom or signMessage is returned to the caller as is.
     */
    public ResultBean<NextAuthBean> loginByCert(String pin, boolean isDeviceVerifyPin) {
        ResultBean<NextAuthBean> result = new ResultBean<>();
        if (uiasMgr == null) {
            result.setCode("-1");
            result.setError("认证模块初始化失败");
            return result;
        }
        if (certHelper == null) {
            result.setCode("-1");
            result.setError("证书助手模块初始化失败");
            return result;
        }

        // An empty PIN does not throw; the "-1" result falls through to the final return.
        if (TextUtils.isEmpty(pin)) {
            result.setCode("-1");
            result.setError("pin码不能为空");
        } else {
            ResultBean<String> resultVerifyPin = new ResultBean<>();
            // true checks the PIN with the device manager and false with certHelper.certIssuer;
            // either failure comes back through a raw cast, so the caller's NextAuthBean result
            // then carries only code and error.
            if (isDeviceVerifyPin) {
                //设备pin码
                resultVerifyPin = getDeviceMgr().verifyPin(pin);
                if (!resultVerifyPin.isSuccess()) {
                    SdkLogUtils.d("KZTSdk", resultVerifyPin.getError());
                    resultVerifyPin.setError(resultVerifyPin.getError());
                    // Prefixing with an empty string turns a null code into the text "null".
                    resultVerifyPin.setCode("" + resultVerifyPin.getCode());
                    return (ResultBean) resultVerifyPin;
                }
            } else {
                //证书pin码
                ResultBean<String> resultCertIssur = certHelper.certIssuer(pin);
                if (!resultCertIssur.isSuccess()) {
                    resultCertIssur.setCode("" + resultCertIssur.getCode());
                    resultCertIssur.setError(resultCertIssur.getError());
                    return (ResultBean) resultCertIssur;
                }
            }

            //1.random
            ResultBean<String> resultRandom = uiasMgr.getRandom();
            if (!resultRandom.isSuccess()) {
                return (ResultBean) resultRandom;
            }
            // The server random is read from the "random" field of the JSON string in the result.
            String random = GsonUtils.getString(resultRandom.getResultObj(), "random");
            //2.签名
            ResultBean<String> resultSignMessage = getDeviceMgr().signMessage(random, HASH_TYPE.SM3.getTypeStr(), 1);
            if (!resultSignMessage.isSuccess()) {
                return (ResultBean) resultSignMessage;
            }
            // The signature goes to uiasMgr.loginByCert as the second argument, with an empty
            // string as the first.
            String sign = resultSignMessage.getResultObj();
            //3.登录
            result = uiasMgr.loginByCert("", sign);
        }
        return result;
    }

    /**
     * Same steps as loginByCert, except the PIN is always checked by the device manager and its
     * failure code is passed on unchanged; the phone number and SMS code travel with the signature
     * to uiasMgr.loginByCertSms.
     */
    public ResultBean<NextAuthBean> loginByCertSms(String phone, String code, String pin) {
        ResultBean<NextAuthBean> result = new ResultBean<>();
        if (uiasMgr == null) {
            result.setCode("-1");
            result.setError("认证模块初始化失败");
            return result;
        }
        if (certHelper == null) {
            result.setCode("-1");
            result.setError("证书助手模块初始化失败");
            return result;
        }

        if (TextUtils.isEmpty(pin)) {
            result.setCode("-1");
            result.setError("pin码不能为空");
        } else {
            ResultBean<String> resultVerifyPin;
            //设备pin码
            resultVerifyPin = getDeviceMgr().verifyPin(pin);
            if (!resultVerifyPin.isSuccess()) {
                SdkLogUtils.d("KZTSdk", resultVerifyPin.getError());
                resultVerifyPin.setError(resultVerifyPin.getError());
                resultVerifyPin.setCode(resultVerifyPin.getCode());
                return (ResultBean) resultVerifyPin;
            }


            //1.random
            ResultBean<String> resultRandom = uiasMgr.getRandom();
            if (!resultRandom.isSuccess()) {
                return (ResultBean) resultRandom;
            }
            String random = GsonUtils.getString(resultRandom.getResultObj(), "random");
            //2.签名
            ResultBean<String> resultSignMessage = getDeviceMgr().signMessage(random, HASH_TYPE.SM3.getTypeStr(), 1);
            if (!resultSignMessage.isSuccess()) {
                return (ResultBean) resultSignMessage;
            }
            String sign = resultSignMessage.getResultObj();
            //3.登录
            result = uiasMgr.loginByCertSms("", phone, code, sign);
        }
        return result;
    }

    /**
     * Fido登录
     *
     * @param context  activity
     * @param callback 回调接口
     */
    public void loginByFido(Activity context, FidoManager.FidoCallback<NextAuthBean> callback) {

        // FidoManager.auth runs first, and only its success triggers the server login;
        // getFidoManager returns null when uiasMgr is null.
        getFidoManager().auth(context, new FidoManager.FidoCallback<String>() {
            /**
             * fido认证成功回调
             *
             * @param result 认证结果
             */
            @Override
            public void onSuccess(ResultBean<String> result) {
                // uiasMgr.loginByFido returns its result synchronously, so it runs on a background
                // thread; its result, failed or not, reaches callback.onSuccess on the UI thread.
                ThreadUtils.runInBackGroundThread(() -> {
                    completeFidoLogin(result, callback);
                });
            }

            /**
             * 取消fido回调
             */
            @Override
            public void onCancel() {
                // Cancellation skips the server login and is forwarded on the UI thread.
                ThreadUtils.runInUiThread(callback::onCancel);
            }

            /**
             * 完成fido登录
             *
             * @param result   fido认证成功返回的认证结果
             * @param callback 回调接口
             */
            private void completeFidoLogin(ResultBean<String> result, FidoManager.FidoCallback<NextAuthBean> callback) {
                // Passes the FIDO result object to the server login through the static uiasMgrOf
                // accessor.
                ResultBean<NextAuthBean> loginResult = uiasMgrOf(KZTSdk.this).loginByFido(result.getResultObj());
                ThreadUtils.runInUiThread(() -> callback.onSuccess(loginResult));
            }

        });

    }

    @Deprecated
    public ResultBean<NextAuthBean> loginByPwd(String account, String pwdEnc, String validCode, String validCodeId) {
        ResultBean<NextAuthBean> resultNextAuthBeanResultBean = new ResultBean<>();
        if (uiasMgr == null) {
            resultNextAuthBeanResultBean.setCode("-1");
            resultNextAuthBeanResultBean.setError("认证模块初始化失败");
            return resultNextAuthBeanResultBean;
        }
        return uiasMgr.loginByPwd(account, pwdEnc, validCode, validCodeId);
    }

    /**
     * Tags the certificate helper with the authnContextId of the current init result before the
     * SMS login; unlike setCertAuthExt, it assumes that uiasMgr, its init result and certHelper
     * are all set.
     */
    public ResultBean loginCdsBySms(String phone, String smsCode) {
        JsonObject extJson = new JsonObject();
        extJson.addProperty("authnContextId", uiasMgr.getInitResultBean().getAuthnContextId());
        certHelper.setAuthExt(extJson.toString());
        return certHelper.loginBySms(phone, smsCode);
    }

    public void logout(KztCallback<Boolean> callback) {
        // finishLogout makes a synchronous server call, so it runs off the calling thread.
        ThreadUtils.runInBackGroundThread(() -> {
            finishLogout(callback);
        });
    }

    public ResultBean<String> reportStatic(Context context) {
        // Builds a single-entry report of device id, MAC, Bluetooth name, client version and OS
        // details and sends it through uiasMgr.reportStatic; the hardware section is an empty
        // bean.
        String deviceId = DeviceUtils.getDeviceId();
        SdkLogUtils.d("KZTSdk", "reportStatic deviceId=" + deviceId);
        List<ReportStaticBean> reportStaticJson = new ArrayList<>();
        ReportStaticBean reportStaticBean = new ReportStaticBean(deviceId);
        reportStaticBean.setDeviceMac(DeviceUtils.getMacAddress());
        BluetoothUtil bluetoothUtil = new BluetoothUtil(context);
        reportStaticBean.setDeviceName(bluetoothUtil.getName());
        reportStaticBean.setHardwareInfo(new ReportStaticBean.HardwareInfoBean());
        ReportStaticBean.SoftwareInfoBean softwareInfo = new ReportStaticBean.SoftwareInfoBean();
        softwareInfo.setClientVersion(AppUtils.getAppVersionName());
        reportStaticBean.setSoftwareInfo(softwareInfo);
        ReportStaticBean.SystemInfoBean systemInfoBean = new ReportStaticBean.SystemInfoBean();
        systemInfoBean.setDeviceOsVersion("Android " + DeviceUtils.getVersionRelease());
        systemInfoBean.setDeviceOsDesign(DeviceUtils.getCpuAbi());
        systemInfoBean.setDeviceType(DeviceUtils.getPhoneModel());
        reportStaticBean.setSystemInfo(systemInfoBean);
        reportStaticJson.add(reportStaticBean);
        ResultBean<String> stringResultBean = uiasMgr.reportStatic(reportStaticJson);
        LogUtil.d("KZTSdk", "initListener: reportStatic=" + stringResultBean);
        return stringResultBean;
    }

    public void setCertAuthExt() {
        // Without an init result, only a log line is written and the helper's auth extension is
        // left as it was.
        if (uiasMgr != null && uiasMgr.getInitResultBean() != null) {
            JsonObject extJson = new JsonObject();
            extJson.addProperty("authnContextId", uiasMgr.getInitResultBean().getAuthnContextId());
            certHelper.setAuthExt(extJson.toString());
        } else {
            SdkLogUtils.d("未初始化");
        }


    }

    public void setCertHelperImpl(ICertHelperApi certHelper) {
        this.certHelper = certHelper;
    }

    public void setOkhttpBuilder(OkHttpClient.Builder builder) {
        // initConfigServer builds its HTTP client from uiasMgr.getOkhttpClientBuilder().
        uiasMgr.setOkhttpClientBuilder(builder);
    }

    public JsSdkManager setupJavascriptBridge(Context context, KoalWebview webView) {
        // Each call creates a new bridge bound to this SDK instance.
        return new JsSdkManager(context, webView, this);
    }

    public void showBiometricView(Activity context, boolean isEncryptMode, FidoManager.FidoCallback<Cipher> fidoCallback) {
        // isEncryptMode only configures the AES helper handed to the verifier.
        IAlgorithmHelper algorithmHelper = new AesCryptoHelper(isEncryptMode);
        // This wrapper destroys the current verifier before forwarding cancel or success to
        // fidoCallback, which may be null.
        FidoManager.FidoCallback callback = new FidoManager.FidoCallback() {
            @Override
            public void onCancel() {
                if (fingerprintVerifier != null) {
                    fingerprintVerifier.onDestroy();
                }
                if (fidoCallback != null) {
                    fidoCallback.onCancel();
                }

            }

            @Override
            public void onSuccess(ResultBean result) {
                if (fingerprintVerifier != null) {
                    fingerprintVerifier.onDestroy();
                }
                if (fidoCallback != null) {
                    fidoCallback.onSuccess(result);
                }
            }
        };
        fingerprintVerifier = new FingerprintVerifyManager.Builder(context)
                .algorithmHelper(algorithmHelper)
                .title("指纹验证")
                .subTitle("请验证指纹")
                .description("")
                .usepwdVisible(false)
                .enableAndroidP(true)
                .cancelBtnText("取消")
                .callback(new FingerprintCallback() {

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailed() {
                        // A failed attempt shows a toast and ends the flow as a cancellation;
                        // unavailable hardware and the use-password choice below also end as
                        // cancellations.
                        ToastUtils.showShort("验证失败，请重试");
                        callback.onCancel();
                    }

                    @Override
                    public void onHwUnavailable() {
                        ToastUtils.showShort("设备不支持");
                        callback.onCancel();
                    }

                    @Override
                    public void onNoneEnrolled() {
                        // With no enrolled fingerprint, the enrolment dialog is shown and the flow
                        // is cancelled at once, so the caller must start again after enrolment.
                        showFingerprintEnroll(context);
                        callback.onCancel();
                    }


                    @Override
                    public void onSucceededByM(FingerprintManagerCompat.AuthenticationResult result, PublicKey publicKey, String keyName) {
                        // The Cipher from the authenticated crypto object is forwarded only when
                        // the helper reports "AES"; for any other type, no success callback fires.
                        if ("AES".equals(algorithmHelper.getAlgoType())) {
                            Cipher cipher = result.getCryptoObject().getCipher();
                            ResultBean<Cipher> resultBean = new ResultBean<>();
                            resultBean.setResultObj(cipher);
                            callback.onSuccess((ResultBean) resultBean);
                        }
                    }

                    @Override
                    public void onSucceededByP(BiometricPrompt.AuthenticationResult result, PublicKey publicKey, String keyName) {
                        // Same handling as onSucceededByM, applied to the BiometricPrompt result.
                        if ("AES".equals(algorithmHelper.getAlgoType())) {
                            Cipher cipher = result.getCryptoObject().getCipher();
                            ResultBean<Cipher> resultBean = new ResultBean<>();
                            resultBean.setResultObj(cipher);
                            callback.onSuccess((ResultBean) resultBean);
                        }
                    }

                    @Override
                    public void onUsepwd() {
                        callback.onCancel();
                    }
                }).build();
    }


    public final void showFingerprintEnroll(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // setCancelable(false) blocks the back key and outside taps; the negative button opens
        // enrolment, and the positive button only dismisses.
        dialog.setTitle("指纹设置")
                .setMessage("请先添加指纹")
                .setCancelable(false)
                .setNegativeButton("确认添加", (dia, which) -> {
                    Intent intent;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Picks the most specific enrolment screen: API 30 and above opens biometric
                    // enrolment, API 28–29 opens fingerprint enrolment, and older versions open
                    // general settings; for example, SDK_INT 29 gives ACTION_FINGERPRINT_ENROLL.
                    if (sdkInt >= Build.VERSION_CODES.R) {
                        intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    } else if (sdkInt >= Build.VERSION_CODES.P) {
                        intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
                    } else {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                    }
                    context.startActivity(intent);
                    dia.dismiss();
                }).setPositiveButton("取消", (dia, which) -> {
            dia.dismiss();
        }).create().show();
    }

    public void showDetailLog(boolean showDetailLog) {
        uiasMgr.showDetailLog(showDetailLog);
    }

    /**
     * Static accessor for the manager field; completeFidoLogin reaches uiasMgr through it.
     */
    public static IKztUiasMgr uiasMgrOf(KZTSdk kztSdk) {
        return kztSdk.uiasMgr;
    }

    public static FingerprintVerifyManager fingerprintVerifierOf(KZTSdk kztSdk) {
        return kztSdk.fingerprintVerifier;
    }

    /**
     * A context-timeout error from the server logout counts as success; any other error calls
     * onFail and then still onSuccess(false), and without a uiasMgr the result is true. Example: a
     * code equal to ERROR_CONTEXT_TIMEOUT produces only onSuccess(true).
     */
    private void finishLogout(KztCallback<Boolean> callback) {
        boolean isSuccess = true;
        if (uiasMgr != null) {
            ResultBean<Boolean> resultLogout = uiasMgr.logout();
            if (!resultLogout.isSuccess()) {
                String error = resultLogout.getError();
                String code = resultLogout.getCode();
                if (!SsoError.ERROR_CONTEXT_TIMEOUT.getCode().equals(code)) {
                    SdkLogUtils.d("KZTSdk", "logout uias error=" + resultLogout.getError() + ", code=" + resultLogout.getCode());
                    isSuccess = false;
                    ThreadUtils.runInUiThread(() -> {
                        callback.onFail(code, error);
                    });
                }
            }
        }
        // Copied into an effectively final variable so the lambda can capture it.
        boolean finalIsSuccess = isSuccess;
        ThreadUtils.runInUiThread(() -> {
            callback.onSuccess(finalIsSuccess);
        });
    }
}
