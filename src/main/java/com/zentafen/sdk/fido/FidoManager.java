/*
 * Runs FIDO registration, authentication and deregistration behind a fingerprint check. Auth and
 * register fetch a request from the user server, parse it into a RequestResultBean and post to the
 * UI thread, while deregistration builds its own Dereg header locally. Every flow then enters
 * startVerification, which builds a FingerprintVerifyManager. Its success callbacks may first
 * check a stored encrypted PIN, then hand off to a background thread. There, dispatchOperation
 * stores the public key in the shared keyPair field and finishes the matching operation. Outcomes
 * reach the caller's FidoCallback, and finish results are posted to the UI thread.
 */
package com.zentafen.sdk.fido;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.JsonObject;
import com.zentafen.IDeviceMgr;
import com.zentafen.biometric.fingerprint.FingerprintCallback;
import com.zentafen.biometric.fingerprint.FingerprintVerifyManager;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.common.utils.SharedPreferencesUtil;
import com.zentafen.common.utils.ThreadUtils;
import com.zentafen.common.utils.ToastUtils;
import com.zentafen.fido.bean.DeRegRequestBean;
import com.zentafen.fido.bean.HeaderBean;
import com.zentafen.fido.bean.RequestResultBean;
import com.zentafen.kzt.ssologin.IKztUiasMgr;
import com.zentafen.utils.DeviceLogUtils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import fido.signing.FidoRegistrationProcessor;

/**
 * Fido管理类
 */
public class FidoManager {

    /**
     * User server used to fetch auth and registration requests and to submit registration and
     * deregistration payloads.
     */
    public final IKztUiasMgr uiasMgr;

    public final IDeviceMgr deviceMgr;

    /**
     * Builds the register, authenticate and deregister payloads from a request and keyPair. It is
     * created once, from the device manager.
     */
    public final FidoRegistrationProcessor requestBuilder;

    /**
     * Replaced on every startVerification call and destroyed by the wrapper callback when a flow
     * ends, so overlapping flows share this one reference.
     */
    public FingerprintVerifyManager fingerprintManager;

    /**
     * dispatchOperation writes only the public half here, and the finish methods read it. A
     * success that arrives with a null public key leaves the earlier value in place, so a later
     * flow can reuse a previous key.
     */
    public KeyPair keyPair;

    public enum FIDO_TYPE {
        REGISTER, AUTH, UNREGISTER
    }

    public FidoManager(IDeviceMgr deviceServer, IKztUiasMgr userServer) {
        this.deviceMgr = deviceServer;
        this.uiasMgr = userServer;
        this.requestBuilder = new FidoRegistrationProcessor(deviceServer);
    }

    /**
     * 认证
     */
    public void auth(final Activity context, final FidoCallback callback) {
        // The request fetch runs off the UI thread, and fetchAuthRequest posts the next step back
        // to it.
        ThreadUtils.runInBackGroundThread(() -> fetchAuthRequest(context, callback));
    }

    /**
     *  注册fido
     */
    public void register(Activity context, String json, FidoCallback callback) {
        // Unlike auth, this server call runs on the caller's thread; only the follow-up step is
        // posted to the UI thread.
        ResultBean bean = uiasMgr.getRegRequest(json);
        // The result object is cast to a JSON String and parsed. If parsing yields null, the
        // caller gets onCancel instead of a fingerprint prompt.
        RequestResultBean resultBean = GsonUtils.fromJson((String) bean.getResultObj(),
                RequestResultBean.class);
        if (resultBean != null) {
            ThreadUtils.runInUiThread(() -> startRegister(context, resultBean, callback));
        } else {
            ThreadUtils.runInUiThread(() -> callback.onCancel());
        }
    }

    /**
     * 注销
     */
    public void unregister(final Activity context, final FidoCallback<String> fidoCallback) {
        // No server request is fetched for deregistration. A local request with op "Dereg", app ID
        // "0" and upv (1, 0) is built and then verified like the other flows.
        final RequestResultBean bean = new RequestResultBean();
        HeaderBean headerBean = new HeaderBean();
        headerBean.setOp("Dereg");
        headerBean.setAppId("0");
        headerBean.setUpv(new HeaderBean.UpvBean(1, 0));
        bean.setHeader(headerBean);
        ThreadUtils.runInUiThread(() -> startUnregister(context, bean, fidoCallback));

    }

    /**
     * 监听fido结果、行为
     */
    public interface FidoCallback<T> {

        /**
         * Also carries failures: the finish methods deliver a ResultBean with code "-1" through
         * this method, so callers must check the code.
         */
        void onSuccess(ResultBean<T> resultBean);

        /**
         * Called when the request cannot be parsed, the fingerprint check fails, is cancelled or
         * is unavailable, the PIN check fails, or finishing throws.
         */
        void onCancel();

    }

    private void fetchAuthRequest(final Activity context, final FidoCallback fidoCallback) {
        // Same parse-or-cancel pattern as register, but already on the background thread that auth
        // started.
        ResultBean bean = uiasMgr.getAuthRequest();
        RequestResultBean resultBean = GsonUtils.fromJson((String) bean.getResultObj(),
                RequestResultBean.class);
        if (resultBean != null) {
            ThreadUtils.runInUiThread(() -> startAuth(context, resultBean, fidoCallback));
        } else {
            ThreadUtils.runInUiThread(() -> fidoCallback.onCancel());
        }
    }

    private void startAuth(Activity context, RequestResultBean bean, FidoCallback callback) {
        // Below API 23 none of the start methods do anything, so the callback is never invoked on
        // those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startVerification(context, FIDO_TYPE.AUTH, bean, callback);
        }
    }

    private void startUnregister(Activity context, RequestResultBean bean, FidoCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startVerification(context, FIDO_TYPE.UNREGISTER, bean, callback);
        }
    }

    private void startRegister(Activity context, RequestResultBean bean, FidoCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startVerification(context, FIDO_TYPE.REGISTER, bean, callback);
        }
    }

    public final void startVerification(Activity activity, FIDO_TYPE type, RequestResultBean bean,
                                   final FidoCallback callback) {
        // Wraps the caller's callback so that every outcome first destroys the current
        // fingerprintManager. A null caller callback is tolerated.
        FidoCallback wrapperCallback = new FidoCallback() {
            @Override
            public void onCancel() {
                if (fingerprintManager != null) {
                    fingerprintManager.onDestroy();
                }
                if (callback != null) {
                    callback.onCancel();
                }

            }

            @Override
            public void onSuccess(ResultBean resultBean) {
                if (fingerprintManager != null) {
                    fingerprintManager.onDestroy();
                }
                if (callback != null) {
                    callback.onSuccess(resultBean);
                }
            }
        };
        // Kept in the field so the wrapper can destroy it when the flow ends. The password
        // fallback option is hidden.
        fingerprintManager = new FingerprintVerifyManager.Builder(activity)
                .deviceMgr(deviceMgr)
                .title("指纹验证")
                .subTitle("请验证指纹")
                .description("")
                .usepwdVisible(false)
                .enableAndroidP(true)
                .cancelBtnText("取消")
                .callback(new FingerprintCallback() {

                    @Override
                    public void onFailed() {
                        // A failed match ends the whole flow with onCancel instead of offering a
                        // retry within it.
                        ToastUtils.showShort("验证失败，请重试");
                        wrapperCallback.onCancel();
                    }

                    @Override
                    public void onHwUnavailable() {
                        ToastUtils.showShort("设备不支持");
                        wrapperCallback.onCancel();
                    }

                    @Override
                    public void onCancel() {
                        wrapperCallback.onCancel();
                    }

                    @Override
                    public void onSucceededByP(BiometricPrompt.AuthenticationResult result, PublicKey publicKey,
                                               String publicKeyStr) {
                        // With no signature in the crypto object, a cipher is used instead: the
                        // stored PIN is decrypted and checked before going on, and a failed check
                        // cancels. When a signature is present, the PIN step is skipped.
                        Signature signature = result.getCryptoObject().getSignature();
                        if (signature == null) {
                            Cipher cipher = result.getCryptoObject().getCipher();
                            if (!verifyPinCipher(cipher)) {
                                wrapperCallback.onCancel();
                                return;
                            }
                        }
                        verifyAndDispatch(publicKey, signature, type, bean, wrapperCallback);
                    }

                    @Override
                    public void onSucceededByM(FingerprintManagerCompat.AuthenticationResult result,
                                               PublicKey publicKey, String publicKeyStr) {
                        // Same logic as the BiometricPrompt path, for the FingerprintManagerCompat
                        // result type.
                        Signature signature = result.getCryptoObject().getSignature();
                        if (signature == null) {
                            Cipher cipher = result.getCryptoObject().getCipher();
                            if (!verifyPinCipher(cipher)) {
                                wrapperCallback.onCancel();
                                return;
                            }
                        }
                        verifyAndDispatch(publicKey, signature, type, bean, wrapperCallback);
                    }

                    @Override
                    public void onNoneEnrolled() {
                        // Shows the enrolment dialog and cancels at once, so the flow does not
                        // wait for the user to enrol.
                        promptEnroll(activity);
                        wrapperCallback.onCancel();
                    }

                    @Override
                    public void onUsepwd() {
                        wrapperCallback.onCancel();
                    }

                }).build();

    }

    /**
     * Runs the PIN check but discards its boolean result, so the only visible effect is the
     * failure toast.
     */
    public final void checkPinCipher(Cipher cipher) {
        verifyPinCipher(cipher);
    }

    /**
     * Returns true when the cipher is null, when decryption yields no bytes or an empty string, or
     * when verifyPin succeeds. It returns false only on a failed verifyPin or a padding or
     * block-size error. For example, a value that decrypts to an empty string passes without
     * verifyPin being called.
     */
    private boolean verifyPinCipher(Cipher cipher) {
        if (cipher != null) {
            // The stored value is Base64 text of the encrypted PIN; it is decoded before the
            // cipher decrypts it.
            String pinCipher = SharedPreferencesUtil.getString("com.zentafen.fido");
            try {
                byte[] pinBytes = cipher.doFinal(Base64Utils.decode(pinCipher.getBytes()));
                if (pinBytes != null) {
                    String tempPwd = new String(pinBytes);
                    if (!TextUtils.isEmpty(tempPwd)) {
                        // Verification is a synchronous device-manager call made inside the
                        // fingerprint callback, before the background hand-off.
                        ResultBean result = deviceMgr.verifyPin(tempPwd);
                        if (!result.isSuccess()) {
                            ToastUtils.showShort("pin码验证失败");
                            return false;
                        }

                    }
                }
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public final void promptEnroll(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("指纹设置")
                .setMessage("请先添加指纹")
                .setCancelable(false)
                .setNegativeButton("确认添加", (dialog, which) -> {
                    Intent intent;
                    // Picks the most specific settings screen the OS offers: biometric enrolment
                    // on API 30 and up, fingerprint enrolment on API 28 and 29, and general
                    // settings below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent = new Intent("android.settings.BIOMETRIC_ENROLL");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        intent = new Intent("android.settings.FINGERPRINT_ENROLL");
                    } else {
                        intent = new Intent("android.settings.SETTINGS");
                    }
                    context.startActivity(intent);
                    dialog.dismiss();
                })
                .setPositiveButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                }).create().show();
    }

    public final void verifyAndDispatch(final PublicKey publicKey, final Signature signature, final FIDO_TYPE type, final RequestResultBean requestBean, final FidoCallback callback) {
        // Moves finishing work off the UI thread, because finishing a registration or
        // deregistration calls the user server.
        ThreadUtils.runInBackGroundThread(() -> dispatchOperation(publicKey, type, signature, requestBean, callback));
    }

    private void dispatchOperation(PublicKey publicKey, FIDO_TYPE type, Signature signature, RequestResultBean bean, FidoCallback callback) {
        try {
            if (publicKey != null) {
                // The private half is null; only the public key is kept for building payloads.
                keyPair = new KeyPair(publicKey, null);
            }
            switch (type) {
                case REGISTER:
                    finishRegister(signature, bean, callback);
                    break;
                case AUTH:
                    finishAuth(signature, bean, callback);
                    break;
                case UNREGISTER:

                    finishUnregister(bean, callback);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ThreadUtils.runInUiThread(() -> callback.onCancel());
        }

    }

    public final void finishAuth(Signature signature, RequestResultBean bean,
                            FidoCallback callback) throws IOException {
        ResultBean resultBean = new ResultBean();
        if (bean == null) {
            resultBean.setCode("-1");
            resultBean.setError("请求结果异常");
        } else {
            // The assertion is built locally and returned as JSON in both result and resultObj
            // with code "0". Unlike register, nothing is sent to the user server.
            String assertionObject = GsonUtils.toJson(requestBuilder.authenticate(bean, keyPair,
                    signature));
            resultBean.setCode("0");
            resultBean.setError("");
            resultBean.setResult(assertionObject);
            resultBean.setResultObj(assertionObject);
        }
        final ResultBean finalResult = resultBean;
        ThreadUtils.runInUiThread(() -> callback.onSuccess(finalResult));
    }

    public final void finishRegister(Signature signature, RequestResultBean bean, FidoCallback callback)
            throws IOException {
        ResultBean resultBean = new ResultBean();
        if (bean == null) {
            resultBean.setCode("-1");
            resultBean.setError("请求结果异常");
        } else {
            // The registration payload is converted to a JsonObject and submitted. The server's
            // ResultBean replaces the local one, so its code decides success.
            JsonObject result = GsonUtils.toJsonObj(requestBuilder.register(bean, keyPair, signature));
            resultBean = uiasMgr.regResponse(result);
            DeviceLogUtils.d("FidoManager", "register result = " + resultBean);
        }
        final ResultBean finalResult = resultBean;
        ThreadUtils.runInUiThread(() -> callback.onSuccess(finalResult));
    }

    public final void finishUnregister(RequestResultBean bean, FidoCallback callback) {
        ResultBean resultBean = new ResultBean();
        // Uses the keyPair left by the last dispatch. A null return from deregister maps to code
        // "-1".
        DeRegRequestBean requestBean = requestBuilder.deregister(bean, keyPair);
        if (requestBean == null) {
            resultBean.setCode("-1");
            resultBean.setError("请求结果异常");
        } else {
            JsonObject result = GsonUtils.toJsonObj(requestBean);
            // The serverData member is removed from the payload before it is sent.
            result.remove("serverData");
            resultBean = uiasMgr.deregRequest(result);
            DeviceLogUtils.d("FidoManager", "deInit result = " + resultBean);
        }
        final ResultBean finalResult = resultBean;
        ThreadUtils.runInUiThread(() -> callback.onSuccess(finalResult));
    }
}
