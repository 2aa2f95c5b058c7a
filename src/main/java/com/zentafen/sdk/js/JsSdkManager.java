/*
 * Bridges JavaScript calls from a KoalWebview to the certificate and authentication SDK. The
 * constructor builds one JsSdkApiImpl from the Context and KZTSdk, and registerCertFunc and
 * registerUiasFunc then bind the named bridge handlers; these must run before the page calls those
 * names. Each onX handler logs the call and hands a doX method to
 * ThreadUtils.runInBackGroundThread, parsing the JSON argument with toJsonObject either before or
 * inside that background task. The doX method forwards plain values to sdkApi, and only sdkApi
 * answers the page through the callback.
 */
package com.zentafen.sdk.js;

import android.content.Context;
import android.util.Base64;

import com.zentafen.common.utils.Base64Utils;
import com.zentafen.common.utils.ThreadUtils;
import com.zentafen.sdk.KZTSdk;
import com.zentafen.sdk.utils.SdkLogUtils;
import com.zentafen.sdk.view.KoalWebview;
import com.zentafen.sdk.view.jsbridge.WVJBWebView;

import zenbevex.JsSdkApiImpl;
import fenbedor.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  该为KzTSdk的JSBridge桥接类
 *  封装为js可直接调用的接口
 *
 */

public class JsSdkManager {
    /**
     * Log tag used by every SdkLogUtils call in this class; it is not the class name, so search
     * logs by this string.
     */
    private static final String TAG = "JsSdkHelper";

    public Context mContext;
    /**
     * All bridge handlers are registered on this web view, and testJavascriptHandler calls into
     * the page through it.
     */
    public final KoalWebview mWebView;
    /**
     * The single implementation behind every handler; in this class it is only reached from doX
     * methods running on background threads.
     */
    public final IJsSdkApi sdkApi;

    /**
     * Construction registers nothing, so the caller must then invoke registerCertFunc and/or
     * registerUiasFunc before the page uses the bridge.
     */
    public JsSdkManager(Context context, KoalWebview webView, KZTSdk kzTSdk) {
        mContext = context;
        mWebView = webView;
        sdkApi = new JsSdkApiImpl(context, kzTSdk);
    }

    /**
     * Each lambda gets the page's request data as obj and the reply callback as fun. Note that the
     * JavaScript name activeCert is routed to onActiveCert, which ends in sdkApi.activeDevice.
     */
    public void registerCertFunc() {
        mWebView.registerHandler("initCertHelper", (obj, fun) -> onInitCertHelper(obj, fun));
        mWebView.registerHandler("importPfxCert", (obj, fun) -> onImportPfxCert(obj, fun));
        mWebView.registerHandler("certIssuer", (obj, fun) -> onCertIssuer(obj, fun));
        mWebView.registerHandler("revokeCert", (obj, fun) -> onRevokeCert(obj, fun));
        mWebView.registerHandler("getCertList", (obj, fun) -> onGetCertList(obj, fun));
        mWebView.registerHandler("activeCert", (obj, fun) -> onActiveCert(obj, fun));
        mWebView.registerHandler("signData", (obj, fun) -> onSignData(obj, fun));
        mWebView.registerHandler("verifyData", (obj, fun) -> onVerifyData(obj, fun));
        mWebView.registerHandler("signMessage", (obj, fun) -> onSignMessage(obj, fun));
        mWebView.registerHandler("verifyMessage", (obj, fun) -> onVerifyMessage(obj, fun));
    }

    /**
     * Independent of registerCertFunc: calling one group's register method does not bind the other
     * group's names.
     */
    public void registerUiasFunc() {
        mWebView.registerHandler("initConfigServer", (obj, fun) -> onInitConfigServer(obj, fun));
        mWebView.registerHandler("authInit", (obj, fun) -> onAuthInit(obj, fun));
        mWebView.registerHandler("loginByPwd", (obj, fun) -> onLoginByPwd(obj, fun));
        mWebView.registerHandler("loginByCert", (obj, fun) -> onLoginByCert(obj, fun));
        mWebView.registerHandler("logout", (obj, fun) -> onLogout(obj, fun));
    }

    /**
     * A non-null handler is installed as given; with null, a default handler is installed that
     * answers every unregistered call with an error.
     */
    public void registerUnknownHandler(WVJBWebView.WVJBHandler handler) {
        if (null != handler) {
            mWebView.registerUnknownHandler(handler);
        } else {
            mWebView.registerUnknownHandler((obj, fun) -> {
                // The default handler assumes the unregistered call's data is an ApiResponse and
                // builds its reply from the message field.
                ApiResponse apiResp = (ApiResponse)obj;
                // With message "foo", the page receives {"code": -1, "msg":"foo方法不支持"}, with the
                // message text inserted as-is.
                fun.callback("{\"code\": -1, \"msg\":\"" + apiResp.message + "方法不支持\"}");
            });
        }
    }

    /**
     * 此方法用于 H5 的回调测试
     */
    public void testJavascriptHandler(String param, WVJBWebView.WVJBResponseCallback callback) {
        // Runs in the opposite direction to the other handlers: native code calls a handler named
        // testJavascriptHandler in the page, on the caller's thread, and the page's answer arrives
        // in callback.
        SdkLogUtils.i(TAG, "testJavascriptHandler param:" + param);
        mWebView.callHandler("testJavascriptHandler", param, callback);
    }

    /**
     * 初始化配置服务器地址
     */
    private void onInitConfigServer(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "initConfigServer data:" + param);
        // Parsing happens on the bridge thread before the background hand-off, so only the
        // extracted string is captured by the task.
        JSONObject jsonObj = toJsonObject(param);
        // optString yields an empty string when "url" is absent or param was not valid JSON, and
        // that empty value is still forwarded.
        String addressUrl = jsonObj.optString("url");
        ThreadUtils.runInBackGroundThread(() -> doInitConfigServer(addressUrl, callback));
    }

    /**
     * 执行初始化
     */
    private void doInitConfigServer(String addressUrl, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.initConfigServer(addressUrl, callback);
    }

    /**
     * 执行证书初始化
     *
     * @param param {userId, cdsUrl, sksUrl, publicIP}
     */
    private void onInitCertHelper(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "initCertHelper data:" + param);
        JSONObject jsonObj = toJsonObject(param);
        String userId = jsonObj.optString("userId");
        String cdsUrl = jsonObj.optString("cdsUrl");
        String sksUrl = jsonObj.optString("sksUrl");
        String publicIp = jsonObj.optString("publicIP");
        ThreadUtils.runInBackGroundThread(() -> doInitCertHelper(userId, cdsUrl, sksUrl, publicIp, callback));
    }

    /**
     * 执行证书初始化
     */
    private void doInitCertHelper(String userId, String cdsUrl, String sksUrl, String publicIP, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.initCertHelper(userId, cdsUrl, sksUrl, publicIP, callback);
    }

    /**
     * 认证初始化
     */
    private void onAuthInit(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "authInit data:" + param);
        // The request data is only logged; authInit takes no arguments from the page.
        ThreadUtils.runInBackGroundThread(() -> doAuthInit(callback));
    }

    private void doAuthInit(WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.authInit(callback);
    }

    /**
     * 登录认证
     */
    private void onLoginByPwd(Object param, WVJBWebView.WVJBResponseCallback callback) {
        // Unlike the setup handlers, only the method name is logged, not the payload holding the
        // password.
        SdkLogUtils.i(TAG, "loginByPwd");
        JSONObject jsonObj = toJsonObject(param);
        String authnTypeInstanceId = jsonObj.optString("authnTypeInstanceId");
        String userName = jsonObj.optString("userName");
        String passWord = jsonObj.optString("passWord");
        String verifyCode = jsonObj.optString("verifyCode");

        ThreadUtils.runInBackGroundThread(() -> doLoginByPwd(authnTypeInstanceId, userName, passWord, verifyCode, callback));
    }

    /**
     * 执行登录
     */
    private void doLoginByPwd(String authnTypeInstanceId, String userName, String passWord, String verifyCode, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.loginByPwd(authnTypeInstanceId, userName, passWord, verifyCode, callback);
    }

    /**
     * 证书登录
     */
    private void onLoginByCert(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "loginByCert");
        JSONObject jsonObj = toJsonObject(param);
        String pin = jsonObj.optString("pin");
        ThreadUtils.runInBackGroundThread(() -> doLoginByCert(pin, callback));
    }

    /**
     * 登出认证
     */
    private void onLogout(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "logout data:" + param);
        ThreadUtils.runInBackGroundThread(() -> doLogout(callback));
    }

    /**
     * 执行证书登录
     */
    private void doLoginByCert(String pin, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.loginByCert(pin, callback);
    }

    /**
     * 签发证书
     */
    private void onCertIssuer(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "certIssuer");
        JSONObject jsonObj = toJsonObject(param);
        // The JSON key userName supplies the userId argument and the key pwd supplies the userName
        // argument, so the page must send them under those keys.
        String userId = jsonObj.optString("userName");
        String userName = jsonObj.optString("pwd");
        String pin = jsonObj.optString("pin");
        ThreadUtils.runInBackGroundThread(() -> doCertIssuer(userId, userName, pin, callback));
    }

    /**
     * 执行签发证书
     */
    private void doCertIssuer(String userId, String userName, String pin, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.certIssuer(userId, userName, pin, callback);
    }

    /**
     * 导入证书
     */
    private void onImportPfxCert(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "importPfxCert");
        JSONObject jsonObj = toJsonObject(param);
        // The string under certPath is passed unchanged as importPfxCert's certPath argument.
        String certBase64 = jsonObj.optString("certPath");
        String certPwd = jsonObj.optString("pwd");
        ThreadUtils.runInBackGroundThread(() -> doImportPfxCert(certBase64, certPwd, callback));
    }

    /**
     * 执行导入证书
     */
    private void doImportPfxCert(String certBase64, String certPwd, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.importPfxCert(certBase64, certPwd, callback);
    }

    /**
     * 证书作废
     */
    private void onRevokeCert(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "revokeCert");
        JSONObject jsonObj = toJsonObject(param);
        // Same key mapping as onCertIssuer: userName goes into userId and pwd goes into userName.
        String userId = jsonObj.optString("userName");
        String userName = jsonObj.optString("pwd");
        // certCid becomes revokeCert's third argument.
        String certCid = jsonObj.optString("certCid");
        ThreadUtils.runInBackGroundThread(() -> doRevokeCert(userId, userName, certCid, callback));
    }

    /**
     * 执行证书作废
     */
    private void doRevokeCert(String userId, String userName, String certCid, WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.revokeCert(userId, userName, certCid, callback);
    }

    /**
     * 获取证书列表
     */
    private void onGetCertList(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "getCertList data:" + param);
        // The request data is ignored apart from logging.
        ThreadUtils.runInBackGroundThread(() -> doGetCertList(callback));
    }

    private void doLogout(WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.logout(callback);
    }

    /**
     * 执行获取证书列表
     */
    private void doGetCertList(WVJBWebView.WVJBResponseCallback callback) {
        sdkApi.getCertList(callback);
    }

    /**
     * 激活证书
     */
    private void onActiveCert(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "activeCert data:" + param);
        // From here on, handlers pass the raw param into the background task, and toJsonObject
        // runs there instead of on the bridge thread.
        ThreadUtils.runInBackGroundThread(() -> doActiveCert(param, callback));
    }

    /**
     * 执行激活证书
     */
    private void doActiveCert(Object param, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObj = toJsonObject(param);
        String type = jsonObj.optString("certType");
        String appName = jsonObj.optString("appName");
        String containerName = jsonObj.optString("containerName");
        // The three JSON values go to activeDevice's three string arguments in this order.
        sdkApi.activeDevice(type, appName, containerName, callback);
    }

    /**
     * 签名
     */
    private void onSignData(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "signData");
        ThreadUtils.runInBackGroundThread(() -> doSignData(param, callback));
    }

    /**
     * 执行签名
     * {"pin":"","source":"","type":"","mdType":""}
     */
    private void doSignData(Object param, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObj = toJsonObject(param);
        String pin = jsonObj.optString("pin");
        // A missing source becomes "", so an empty byte array is signed rather than a null being
        // passed.
        String source = jsonObj.optString("source", "");
        // type defaults to "2" when absent. For {"pin":"1","source":"ab"}, the call receives bytes
        // 0x61 0x62, algorithm "2" and an empty mdType.
        String type = jsonObj.optString("type", "2");
        String mdType = jsonObj.optString("mdType");

        // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
        // source text becomes multi-byte sequences.
        sdkApi.signData(pin, source.getBytes(), type, mdType, callback);
    }

    /**
     * 验证签名
     */
    private void onVerifyData(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "verifyData data:" + param);
        ThreadUtils.runInBackGroundThread(() -> doVerifyData(param, callback));
    }

    /**
     * 执行验证签名
     */
    private void doVerifyData(Object param, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObj = toJsonObject(param);
        String source = jsonObj.optString("source", "");
        String signBase64 = jsonObj.optString("signBase64");
        // Only the source is Base64-encoded here; signBase64 must already be Base64 when sent. For
        // source "abc", the bytes 61 62 63 are encoded with the Base64.DEFAULT flag, whose
        // standard Base64 is YWJj.
        String sourceBase64 = Base64Utils.encodeToString(source.getBytes(), Base64.DEFAULT);

        sdkApi.verifyData(sourceBase64, signBase64, callback);
    }

    /**
     * 软签名
     */
    private void onSignMessage(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "signMessage");
        ThreadUtils.runInBackGroundThread(() -> doSignMessage(param, callback));
    }

    /**
     * 软验证
     */
    private void onVerifyMessage(Object param, WVJBWebView.WVJBResponseCallback callback) {
        SdkLogUtils.i(TAG, "verifyMessage data:" + param);
        ThreadUtils.runInBackGroundThread(() -> doVerifyMessage(param, callback));
    }

    /**
     * 执行软签名
     */
    private void doSignMessage(Object param, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObj = toJsonObject(param);
        String pin = jsonObj.optString("pin");
        String source = jsonObj.optString("source", "");
        // optBoolean is false when isSm2 is missing, so only an explicit true selects SM3 and
        // anything else selects SHA1.
        String hashType = jsonObj.optBoolean("isSm2") ? "SM3" : "SHA1";
        int attached = jsonObj.optInt("attached", 0);

        // Unlike doSignData, the source goes over as the raw string, and attached (default 0)
        // fills the int fourth argument.
        sdkApi.signMessage(pin, source, hashType, attached, callback);
    }

    /**
     * 执行软验证
     */
    private void doVerifyMessage(Object param, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObj = toJsonObject(param);
        String source = jsonObj.optString("source", "");
        String signBase64 = jsonObj.optString("signBase64");
        // The source is encoded the same way as in doVerifyData, before verifyMessage receives it.
        String sourceBase64 = Base64Utils.encodeToString(source.getBytes(), Base64.DEFAULT);

        sdkApi.verifyMessage(sourceBase64, signBase64, callback);
    }

    /**
     * 将传递的Object对象转换为JSONObject类型
     */
    public final JSONObject toJsonObject(Object param) {
        // Starting from an empty object means null, unsupported types and unparsable strings all
        // yield {}. The handlers' opt calls then fall back to their defaults instead of throwing.
        JSONObject jsonObject = new JSONObject();
        if (param instanceof String) {
            try {
                jsonObject = new JSONObject((String) param);
            } catch (JSONException e) {
                // A malformed string only prints the stack trace, and the caller continues with
                // the empty object; for "not json", optString("pin") returns "".
                e.printStackTrace();
            }
        } else if (param instanceof JSONObject) {
            // A JSONObject argument is returned as the same instance, so the handlers read the
            // caller's object directly.
            jsonObject = (JSONObject) param;
        }
        return jsonObject;
    }

}
