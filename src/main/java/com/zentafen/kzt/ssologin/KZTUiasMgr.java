/*
 * Central client for single sign-on and identity operations: each public method checks that the
 * needed service API was created by its init method, builds a JSON request, sends it through that
 * API and turns the raw string result into a typed ResultBean. Shared state (sessionId,
 * loginExpireTime, userInfo, initResult, authnContextId and authTypeConfigMap) is written mainly
 * by convertResult as a side effect of parsing server replies, and later calls read it. The
 * init*Server methods must run first, or calls return the "service not initialised" result.
 * authInit must succeed before a primary login, because login reads the context id from
 * initResult. When the server rejects that context as invalid, the login and random-factor paths
 * re-run authInit and retry.
 */
package com.zentafen.kzt.ssologin;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.DeviceInfo;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.common.utils.DeviceUtils;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.common.utils.HashUtils;
import com.zentafen.common.utils.RandomUtils;
import com.zentafen.common.utils.RsaUtil;
import com.zentafen.kzt.ssologin.api.GatewayPolicyApi;
import com.zentafen.kzt.ssologin.api.IAppApi;
import com.zentafen.kzt.ssologin.api.ICertApi;
import com.zentafen.kzt.ssologin.api.IFidoApi;
import com.zentafen.kzt.ssologin.api.IIdentityApi;
import com.zentafen.kzt.ssologin.api.IKuangshiFaceApi;
import com.zentafen.kzt.ssologin.api.IOtpApi;
import com.zentafen.kzt.ssologin.api.IPlatformApi;
import com.zentafen.kzt.ssologin.api.IRiskApi;
import com.zentafen.kzt.ssologin.api.ISsoApi;
import com.zentafen.kzt.ssologin.api.IStrategyApi;
import com.zentafen.kzt.ssologin.api.enums.AuthnType;
import com.zentafen.kzt.ssologin.api.retrofit.ISsoService;
import com.zentafen.kzt.ssologin.bean.ActivationNextProcessBean;
import com.zentafen.kzt.ssologin.bean.ActivationProcessBean;
import com.zentafen.kzt.ssologin.bean.AuthTypeConfigBean;
import com.zentafen.kzt.ssologin.bean.CertIssueRequestBean;
import com.zentafen.kzt.ssologin.bean.CertIssueResultBean;
import com.zentafen.kzt.ssologin.bean.CertRevokeBean;
import com.zentafen.kzt.ssologin.bean.DeviceInfoBean;
import com.zentafen.kzt.ssologin.bean.FaceGatherReqBean;
import com.zentafen.kzt.ssologin.bean.FlowStatusBean;
import com.zentafen.kzt.ssologin.bean.InitResultBean;
import com.zentafen.kzt.ssologin.bean.LoginDeviceBean;
import com.zentafen.kzt.ssologin.bean.NextAuthBean;
import com.zentafen.kzt.ssologin.bean.OtpCreateKeyResBean;
import com.zentafen.kzt.ssologin.bean.OtpUnbindBean;
import com.zentafen.kzt.ssologin.bean.PwdExpireBean;
import com.zentafen.kzt.ssologin.bean.PwdPolicyBean;
import com.zentafen.kzt.ssologin.bean.ReportDynamicBean;
import com.zentafen.kzt.ssologin.bean.ReportStaticBean;
import com.zentafen.kzt.ssologin.bean.RiskUploadLogBean;
import com.zentafen.kzt.ssologin.bean.ScanQrResultBean;
import com.zentafen.kzt.ssologin.bean.SecondUserInfo;
import com.zentafen.kzt.ssologin.bean.ServerTimeBean;
import com.zentafen.kzt.ssologin.bean.Sso81TBindBean;
import com.zentafen.kzt.ssologin.bean.StrategyResultBean;
import com.zentafen.kzt.ssologin.bean.TicketInfoBean;
import com.zentafen.kzt.ssologin.bean.UpdateVersionBean;
import com.zentafen.kzt.ssologin.bean.UserInfoBean;
import com.zentafen.kzt.ssologin.bean.UserRiskInfoBean;
import com.zentafen.kzt.ssologin.util.okhttp.ssl.SSLHelper;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadavio.RetrofitManager;

import belrirel.LogMaskingProxyHandler;

import valdavel.SsoLogger;

import crypto.Sm2Util;
import crypto.Sm4HexCipher;

import cydatec.AuthCache;

import zenretro.AppApiImpl;
import zenretro.CertApiImpl;
import zenretro.FidoApiImpl;
import zenretro.GatewayPolicyApiImpl;
import zenretro.OtpApiImpl;

import zenretro.IdentityApiImpl;
import zenretro.PlatformApiImpl;
import zenretro.RiskApiImpl;
import zenretro.SsoApiImpl;
import zenretro.StrategyApiImpl;
import zenretro.KuangshiFaceApiImpl;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * [身份中心管理类]
 *
 */
public class KZTUiasMgr implements IKztUiasMgr {

    /**
     * Prefix for the error text built by serviceNotInitResult when an auth-center API (SSO, FIDO,
     * face or OTP) is still null.
     */
    private static final String AUTH_CENTER_SERVICE = "认证中心服务";

    /**
     * JSON keys shared by the request builders below, so every endpoint sends the same field
     * names.
     */
    private static final String AUTHN_TYPE = "authnType";

    private static final String AUTHN_TYPE_INSTANCE_ID = "authnTypeInstanceId";

    private static final String AUTHN_CONTEXT_ID = "authnContextId";

    /**
     * Holds the dynamic proxy rather than the KZTUiasMgr object, so every interface call made
     * through getInstance passes through LogMaskingProxyHandler before reaching the real manager.
     */
    public static IKztUiasMgr instance;

    //单点登录
    public ISsoApi ssoApi;

    //身份中心
    public IIdentityApi identityApi;

    // 平台中心
    public IPlatformApi platformApi;

    /**
     * Created by initCertServer; issueOnlineCert and revokeOnlineCert need it.
     */
    public ICertApi certApi;
    //风险中心
    public IRiskApi riskApi;

    /**
     * Created by initStrategyServer; checkStrategyServer reports whether it exists, and the
     * server-time, strategy-list and log-upload calls need it.
     */
    public IStrategyApi strategyApi;

    /**
     * fidoApi, faceApi and otpApi are created together with ssoApi in initAuthServer, so they all
     * share the auth-center base URL.
     */
    public IFidoApi fidoApi;

    public IKuangshiFaceApi faceApi;

    // 网关策略中心
    public GatewayPolicyApi gatewayPolicyApi;
    
    /**
     * Created by initAppServer.
     */
    public IAppApi appApi;

    public IOtpApi otpApi;
    
    /**
     * Set by setOkhttpClientBuilder, or built lazily from SSLHelper the first time
     * getOkhttpClientBuilder finds it null.
     */
    public OkHttpClient.Builder okhttpClientBuilder;

    /**
     * Filled by authInit from DeviceUtils.getDeviceInfoByApp on its first call and reused for
     * every later authInit.
     */
    public DeviceInfo deviceInfo;

    /**
     * Current login session. convertResult sets it from a successful NextAuthBean, resets it to an
     * empty string when an InitResultBean arrives, and logout sets it to null; empty means not
     * logged in, and session-bound calls then return ERROR_SESSION_NULL.
     */
    public String sessionId;

    /**
     * Context id of a pending second-factor step, stored only when a NextAuthBean reports
     * isSecondAuth. It is separate from the primary-login context, which comes from initResult.
     */
    public String authnContextId;

    /**
     * Absolute expiry in epoch milliseconds, computed as now plus expireIn seconds times 1000.
     */
    public long loginExpireTime;

    /**
     * Captcha id returned by getPicCode; loginByPwd refuses to proceed without it when picture
     * verification is enabled.
     */
    public String verifyNumberId;

    /**
     * Set on login success and cleared when authInit succeeds; changePwd and setPwd return
     * ERROR_USER_INFO_NULL when it is null.
     */
    public UserInfoBean userInfo;

    /**
     * Last successful authInit result. It supplies the authnContextId for primary logins and the
     * autoTicketKey attached to auto-login tickets.
     */
    public InitResultBean initResult;

    /**
     * Picks the loginV2 or login endpoint in login and loginBySSLCert; the loginV2 method itself
     * always calls the V2 endpoint.
     */
    public boolean useLoginV2 = true;
    /**
     * spa 是否通过
     */
    public boolean spaPassed = true;

    /**
     * Authentication-type settings keyed by the AuthnType type string. Entries are merged in with
     * putAll from init results and each NextAuthBean, so a later entry replaces an earlier one
     * under the same key; nothing here removes entries.
     */
    public final Map<String, AuthTypeConfigBean> authTypeConfigMap = new HashMap<>();

    /**
     * Shared Retrofit configuration. Each init method points it at a base URL before it creates
     * the matching API implementation.
     */
    public final RetrofitManager serverConfig = RetrofitManager.getInstance();

    /**
     * 获取单例
     */
    public static IKztUiasMgr getInstance() {
        // Lazy creation. The proxy implements every interface KZTUiasMgr declares, so the cast to
        // IKztUiasMgr holds; later calls return the same proxy.
        if (instance == null) {
            KZTUiasMgr mgr = new KZTUiasMgr();
            instance = (IKztUiasMgr) Proxy.newProxyInstance(KZTUiasMgr.class.getClassLoader(),
                    KZTUiasMgr.class.getInterfaces(),
                    new LogMaskingProxyHandler(mgr));
        }
        return instance;
    }

    /**
     * Transforms the password only when the config asks for encryption. SHA-1 and SHA-256 replace
     * it with a HashUtils digest, while RSA and SM2 encrypt it with the config's public key. Any
     * other or null algorithm, or isEncrypt false, returns the input unchanged.
     */
    public static String encryptByAlgorithm(String pwd, AuthTypeConfigBean authTypeConfigBean, String algorithm) {
        if (authTypeConfigBean.isEncrypt()) {
            //加密
            if ("SHA-1".equals(algorithm)) {
                //对密码SHA-1编码
                pwd = HashUtils.getSHA1(pwd);
            } else if ("SHA-256".equals(algorithm)) {
                //对密码SHA256编码
                pwd = HashUtils.getSHA256(pwd);
            } else if ("RSA".equals(algorithm)) {
                //对密码进行RSA 加密
                pwd = RsaUtil.encrypt(pwd, authTypeConfigBean.getPublicKey());
            } else if ("SM2".equals(algorithm)) {
                //对密码进行SM2 加密
                pwd = Sm2Util.encryptBase64(pwd, authTypeConfigBean.getPublicKey());
            }
        }
        // Runs whether or not encryption happened, so AuthCache always remembers the last config
        // used; changePwdV2 reads it back through getLastAuthTypeConfig.
        AuthCache.saveAuthTypeConfig(authTypeConfigBean);
        return pwd;
    }

    // ====================================== 账号与鉴权 ====================================


    @Override
    public boolean isLoginSuccessful() {
        // Both conditions must hold. After authInit the session is an empty string and after
        // logout it is null, so either case reports false whatever the expiry holds.
        return !TextUtils.isEmpty(this.sessionId) && loginExpireTime > System.currentTimeMillis();
    }

    /**
     * 普通登录，用于签发sso cookie
     *
     * @param jsonObject : {"authnTypeInstanceId":"密码+随机验证码实例","authnType": "PWD","pwd":{"userName":"admin","passWord":"e1eaefff2b0db057ead93db2a5259b52","pwdEncrypt":"MD5"},"verifyNumberId":"verifyNumberId","verifyNumber":"verifyNumber"}
     */
    @Override
    public ResultBean<NextAuthBean> login(JSONObject jsonObject) {
        // Generic primary login that every loginBy* helper feeds. It validates the input, adds the
        // context and device, calls the endpoint, and on an invalid-context reply refreshes the
        // context and retries.
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        // optString returns an empty string when the key is absent, so a missing authnType is
        // rejected here before any network call.
        String authnType = jsonObject.optString("authnType");
        if (TextUtils.isEmpty(authnType)) {
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage() + ",authnType认证方式不能为空");
        }
        // A failed SPA check blocks the login locally with ERROR_SPA_FAIL; no request is sent.
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }

        // The org.json input is turned into a Gson tree so the context id and device id can be
        // added. These overwrite any same-named keys from the caller, and getInitResultBean must
        // already be non-null.
        JsonObject requestBody = GsonUtils.toJsonObject(jsonObject.toString());
        requestBody.addProperty("authnContextId", getInitResultBean().getAuthnContextId());
        requestBody.addProperty("deviceInfo", DeviceUtils.getDeviceId());

        ResultBean<String> resultBean;
        if (useLoginV2) {
            resultBean = ssoApi.loginV2(requestBody);
        } else {
            resultBean = ssoApi.login(requestBody);
        }
        // On ERROR_CONTEXT_INVALID, authInit fetches a fresh context into initResult through
        // convertResult, then login runs again with the same input; if authInit fails, its code
        // and error are returned instead.
        if (SsoError.ERROR_CONTEXT_INVALID.getCode().equals(resultBean.getCode())) {
            //授权上下文不正确错误
            ResultBean<InitResultBean> resultBeanAuthInit = authInit();
            if (resultBeanAuthInit.isSuccess()) {
                //再尝试一次
                return login(jsonObject);
            } else {
                return new ResultBean<>(resultBeanAuthInit.getCode(), resultBeanAuthInit.getError());
            }
        } else {
            // Parsing as NextAuthBean is what stores sessionId, loginExpireTime and userInfo on
            // success, and merges any next-step auth configs.
            return convertResult(resultBean, NextAuthBean.class);
        }
    }

    /**
     * Password login. It reads the PWD config from authTypeConfigMap, which authInit or a previous
     * step must have filled, and applies that config's captcha rule and encryption before
     * delegating to login.
     */
    @Override
    public ResultBean<NextAuthBean> loginByPwd(String authnTypeInstanceId, String userName, String pwd, String verifyNumber) {
        JSONObject jsonObject = new JSONObject();
        AuthTypeConfigBean authTypeConfigBean = authTypeConfigMap.get(AuthnType.PWD.getType());
        try {
            // When picture verification is on, getPicCode must have been called first so that
            // verifyNumberId is set, and the caller must pass the typed captcha text.
            if (authTypeConfigBean.isPictureParmaVerify()) {
                if (TextUtils.isEmpty(verifyNumberId)) {
                    SsoError getVerifyImgNoCall = SsoError.ERROR_GET_VERIFY_IMG_NO_CALL;
                    return new ResultBean<>(getVerifyImgNoCall.getCode(), getVerifyImgNoCall.getMessage());
                }
                if (TextUtils.isEmpty(verifyNumber)) {
                    //图片验证码不能为空
                    SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
                    return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage() + ",verifyNumber不能为空");
                }
            }

            // The password is encrypted with the raw algorithm value; the empty check afterwards
            // changes only the pwdEncrypt label. For example, a null algorithm leaves the password
            // as typed and labels it "PLIAN".
            String algorithm = authTypeConfigBean.getAlgorithm();
            String encryptedPwd = encryptByAlgorithm(pwd, authTypeConfigBean, algorithm);

            if (TextUtils.isEmpty(algorithm)) {
                algorithm = "PLIAN";
            }

            // An empty instance id falls back to the PWD type string, so a default instance is
            // used when the caller has none.
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.PWD.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.PWD.getType());
            JSONObject userNameObj = new JSONObject();
            userNameObj.put("userName", userName);
            userNameObj.put("passWord", encryptedPwd);
            userNameObj.put("pwdEncrypt", algorithm);
            // Credentials are nested under the type's request key from AuthnType.getReqKey, next
            // to the top-level type fields.
            jsonObject.put(AuthnType.PWD.getReqKey(), userNameObj);
            // Both captcha fields are always written; with org.json, putting a null value removes
            // the key, so they are simply left out when unset.
            jsonObject.put("verifyNumber", verifyNumber);
            jsonObject.put("verifyNumberId", verifyNumberId);
        } catch (JSONException e) {
            // Any JSON assembly failure is reported as ERROR_PARAM_INVALID without the exception
            // detail.
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Password-plus-SMS login: the mobile and code go under the PWD_MOBILE_CODE request key with
     * no local encryption.
     */
    @Override
    public ResultBean<NextAuthBean> loginByPwdSms(String authnTypeInstanceId, String phone, String code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.PWD_MOBILE_CODE.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.PWD_MOBILE_CODE.getType());
            JSONObject mobileCodeObj = new JSONObject();
            mobileCodeObj.put("mobile", phone);
            mobileCodeObj.put("code", code);
            jsonObject.put(AuthnType.PWD_MOBILE_CODE.getReqKey(), mobileCodeObj);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * OTP login: the user name and current OTP token are nested under the OTP request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginByOtp(String authnTypeInstanceId, String userName, String otpCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.OTP.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.OTP.getType());
            JSONObject userNameObj = new JSONObject();
            userNameObj.put("userName", userName);
            userNameObj.put("otpToken", otpCode);
            jsonObject.put(AuthnType.OTP.getReqKey(), userNameObj);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * SMS-code login: mobile and code are sent as given under the MOBILE_CODE request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginBySms(String authnTypeInstanceId, String phone, String code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.MOBILE_CODE.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.MOBILE_CODE.getType());
            JSONObject messOjb = new JSONObject();
            messOjb.put("mobile", phone);
            messOjb.put("code", code);
            jsonObject.put(AuthnType.MOBILE_CODE.getReqKey(), messOjb);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * FIDO UAF login. No instance id is sent, and fidoToken must be JSON object text; invalid text
     * makes the JSONObject constructor throw and yields ERROR_PARAM_INVALID.
     */
    @Override
    public ResultBean<NextAuthBean> loginByFido(String fidoToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnType", AuthnType.FIDO_UAF.getType());
            JSONObject fidToken = new JSONObject();
            fidToken.put("authenticationResponse",  new JSONObject(fidoToken));
            // The nested key is the literal "fidoUaf" rather than a value from getReqKey.
            jsonObject.put("fidoUaf", fidToken);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Face login: the liveness type, user name (under key "username") and face data travel under
     * the FACE request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginByFaceData(String authnTypeInstanceId, String userName, String faceData, String livenessType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.FACE.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.FACE.getType());
            JSONObject faceJsonObj = new JSONObject();
            faceJsonObj.put("livenessType", livenessType);
            faceJsonObj.put("username", userName);
            faceJsonObj.put("faceData", faceData);
            jsonObject.put(AuthnType.FACE.getReqKey(), faceJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Real-person login: the face data, ID card number and user name are nested under the
     * REAL_PERSON request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginByRealPerson(String authnTypeInstanceId, String userName, String idNumber, String face) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.REAL_PERSON.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.REAL_PERSON.getType());
            JSONObject realPerson = new JSONObject();
            realPerson.put("face", face);
            realPerson.put("idCardNo", idNumber);
            realPerson.put("userName", userName);
            jsonObject.put(AuthnType.REAL_PERSON.getReqKey(), realPerson);
        } catch (JSONException e) {
            e.printStackTrace();
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }


    /**
     * ID-number login: the number is sent unmodified and always labelled "PLAIN".
     */
    @Override
    public ResultBean<NextAuthBean> loginByIdNum(String authnTypeInstanceId, String userName, String idNum) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.ID_NUMBER.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.ID_NUMBER.getType());
            JSONObject idNumberInfo = new JSONObject();
            idNumberInfo.put("userName", userName);
            idNumberInfo.put("number", idNum);
            idNumberInfo.put("numberEncrypt", "PLAIN");
            jsonObject.put(AuthnType.ID_NUMBER.getReqKey(), idNumberInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Email-code login: the email address and received code go under the EMAIL_CODE request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginByMail(String authnTypeInstanceId, String mail, String mailCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.EMAIL_CODE.getType() : authnTypeInstanceId);
            jsonObject.put(AUTHN_TYPE, AuthnType.EMAIL_CODE.getType());
            JSONObject mailObj = new JSONObject();
            mailObj.put("code", mailCode);
            mailObj.put("email", mail);
            jsonObject.put(AuthnType.EMAIL_CODE.getReqKey(), mailObj);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Certificate login: signData is a signature the caller produced, placed under the PKI_CERT
     * request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginByCert(String authnTypeInstanceId, String signData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.PKI_CERT.getType() : authnTypeInstanceId);
            jsonObject.put(AUTHN_TYPE, AuthnType.PKI_CERT.getType());
            JSONObject pkiObj = new JSONObject();
            pkiObj.put("signData", signData);
            jsonObject.put(AuthnType.PKI_CERT.getReqKey(), pkiObj);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Certificate plus SMS login: code and mobile sit at the top level of the body, and only
     * signData is nested under the type's request key.
     */
    @Override
    public ResultBean<NextAuthBean> loginByCertSms(String authnTypeInstanceId, String phone, String code, String signData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authnTypeInstanceId", TextUtils.isEmpty(authnTypeInstanceId) ?
                    AuthnType.CERT_MOBILE_CODE.getType() : authnTypeInstanceId);
            jsonObject.put("authnType", AuthnType.CERT_MOBILE_CODE.getType());
            jsonObject.put("code", code);
            jsonObject.put("mobile", phone);

            JSONObject pkiObj = new JSONObject();
            pkiObj.put("signData", signData);
            jsonObject.put(AuthnType.CERT_MOBILE_CODE.getReqKey(), pkiObj);
        } catch (JSONException e) {
            e.printStackTrace();
            //组装json数据错误
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage());
        }
        return login(jsonObject);
    }

    /**
     * Second-factor face check. It sends the second-auth authnContextId and the current sessionId,
     * both as authnSessionId and as mainSessionId. There is no context retry, and the reply is
     * parsed as a TicketInfoBean, which gets its expiry time computed.
     */
    @Override
    public ResultBean<TicketInfoBean> secondLoginByFace(String authnTypeInstanceId, String userName, String faceData) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }

        JsonObject requestBody = new JsonObject();
        AuthnType authnType = AuthnType.REAL_PERSON_ONLY_FACE;
        requestBody.addProperty("authnContextId", authnContextId);
        requestBody.addProperty("authnSessionId", sessionId);
        requestBody.addProperty(AUTHN_TYPE, authnType.getType());
        requestBody.addProperty(AUTHN_TYPE_INSTANCE_ID, authnTypeInstanceId);
        JsonObject faceJsonObj = new JsonObject();
        faceJsonObj.addProperty("face", faceData);
        faceJsonObj.addProperty("mainSessionId", sessionId);
        requestBody.add(authnType.getReqKey(), faceJsonObj);
        ResultBean<String> resultBean = ssoApi.secondAuthLogin(requestBody);
        return convertResult(resultBean, TicketInfoBean.class);
    }

    /**
     * SSL-certificate login through the separate SSL-proxy service that RetrofitManager holds,
     * rather than ssoApi. The body carries no credentials, only the type, instance, context and
     * device, and the reply is parsed with parseResponse under the "loginBySSLCert" tag.
     */
    @Override
    public ResultBean<NextAuthBean> loginBySSLCert(String authnTypeInstanceId) {
        ISsoService ssoService = RetrofitManager.getInstance().getSsoService();
        if (ssoService == null) {
            return serviceNotInitResult("SSLPROXY认证中心服务");
        }
        String authType = AuthnType.SSL_CERT.getType();
        authnTypeInstanceId = TextUtils.isEmpty(authnTypeInstanceId) ? authType : authnTypeInstanceId;
        if(!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty(AUTHN_TYPE, authType);
        requestBody.addProperty(AUTHN_TYPE_INSTANCE_ID, authnTypeInstanceId);
        requestBody.addProperty(AUTHN_CONTEXT_ID, getInitResultBean().getAuthnContextId());
        requestBody.addProperty("deviceInfo", DeviceUtils.getDeviceId());
        Call<ResponseBody> call;
        if (useLoginV2) {
            call = ssoService.loginV2(requestBody);
        } else {
            call = ssoService.login(requestBody);
        }
        // The invalid-context retry mirrors login, but recurses with the resolved instance id, so
        // the default is not recomputed.
        ResultBean<String> resultBean = RetrofitManager.getInstance().parseResponse("loginBySSLCert", call);
        if (SsoError.ERROR_CONTEXT_INVALID.getCode().equals(resultBean.getCode())) {
            //授权上下文不正确错误
            ResultBean<InitResultBean> resultBeanAuthInit = authInit();
            if (resultBeanAuthInit.isSuccess()) {
                //再尝试一次
                return loginBySSLCert(authnTypeInstanceId);
            } else {
                return new ResultBean<>(resultBeanAuthInit.getCode(), resultBeanAuthInit.getError());
            }
        } else {
            return convertResult(resultBean, NextAuthBean.class);
        }
    }

    /**
     * Same checks and body as login, but always uses the V2 endpoint. After a successful re-init
     * the retry goes through login, which then picks its endpoint by useLoginV2.
     */
    @Override
    public ResultBean<NextAuthBean> loginV2(JSONObject jsonObject) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        String authnType = jsonObject.optString(AUTHN_TYPE);
        if (TextUtils.isEmpty(authnType)) {
            SsoError paramInvalid = SsoError.ERROR_PARAM_INVALID;
            return new ResultBean<>(paramInvalid.getCode(), paramInvalid.getMessage() + ",authnType认证方式不能为空");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }

        JsonObject requestBody = GsonUtils.toJsonObject(jsonObject.toString());
        requestBody.addProperty(AUTHN_CONTEXT_ID, getInitResultBean().getAuthnContextId());
        requestBody.addProperty("deviceInfo", DeviceUtils.getDeviceId());
        ResultBean<String> resultBean = ssoApi.loginV2(requestBody);
        if (SsoError.ERROR_CONTEXT_INVALID.getCode().equals(resultBean.getCode())) {
            //授权上下文不正确错误
            ResultBean<InitResultBean> resultBeanAuthInit = authInit();
            if (resultBeanAuthInit.isSuccess()) {
                //再尝试一次
                return login(jsonObject);
            } else {
                return new ResultBean<>(resultBeanAuthInit.getCode(), resultBeanAuthInit.getError());
            }
        } else {
            return convertResult(resultBean, NextAuthBean.class);
        }
    }


    /**
     * Starts a second-factor flow. A null deviceInfo or authnTypes is replaced locally with the
     * app's device info or an empty list; the parameter shadows the field, so the default is not
     * stored.
     */
    @Override
    public ResultBean<NextAuthBean> secondAuthInit(DeviceInfo deviceInfo, List<String> authnTypes, String
            bizName) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (deviceInfo == null) {
            deviceInfo = DeviceUtils.getDeviceInfoByApp();
        }
        if (authnTypes == null) {
            authnTypes = new ArrayList<>();
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> resultBean = ssoApi.secondAuthInit(deviceInfo, authnTypes, bizName);
        return convertResult(resultBean, NextAuthBean.class);
    }

    /**
     * The sessionId parameter shadows the field; the value sent is the caller's, and the stored
     * session is not touched.
     */
    @Override
    public ResultBean<SecondUserInfo> secondAuthValidate(String sessionId, String code) {
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }

        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> resultBean = ssoApi.secondAuthValidate(sessionId, code);
        return convertResult(resultBean, SecondUserInfo.class);
    }

    /**
     * Adds the second-auth context and current session to the caller's body only when it is
     * non-null. The reply is parsed as NextAuthBean, so its session side effects apply even though
     * the declared type is String.
     */
    @Override
    public ResultBean<String> secondLogin(JsonObject jsonObject) {
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        if (jsonObject != null) {
            jsonObject.addProperty(AUTHN_CONTEXT_ID, authnContextId);
            jsonObject.addProperty("authnSessionId", sessionId);
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        return convertResult(ssoApi.secondAuthLogin(jsonObject), NextAuthBean.class);
    }

    /**
     * With Boolean conversion the result object is just the success flag of the reply, not a
     * server payload.
     */
    @Override
    public ResultBean<Boolean> verifyMobileCode(String mobile, String code) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> resultBean = ssoApi.verifyMobileCode(mobile, code);
        return convertResult(resultBean, Boolean.class);
    }

    /**
     * 授权初始化
     */
    @Override
    public ResultBean<InitResultBean> authInit() {
        // Requests a new authentication context. Through convertResult, success stores initResult,
        // resets sessionId to an empty string and userInfo to null, and merges the returned
        // auth-type configs, so it also ends any local login.
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (deviceInfo == null) {
            deviceInfo = DeviceUtils.getDeviceInfoByApp();
        }
        return convertResult(ssoApi.authInit(deviceInfo), InitResultBean.class);
    }

    /**
     * 扫二维码确认
     *
     * @param appId  应用编码
     * @param qrUUid 二维码信息id
     * @param qrInfo 二维码内容
     */
    @Deprecated
    @Override
    public ResultBean<Boolean> confirmQrInfo(String appId, String qrUUid, String qrInfo) {
        // Requires a current session. It proves possession by sending the SHA-256 of qrInfo + "_"
        // + sessionId, so qrInfo "abc" with session "s1" hashes the text "abc_s1", labelled
        // "SHA-256".
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        ResultBean<Boolean> error = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            error.setError(sessionNull.getMessage());
            error.setCode(sessionNull.getCode());
            return error;
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        String qrSign = HashUtils.getSHA256(qrInfo + "_" + sessionId);
        ResultBean<String> resultBean = ssoApi.confirmQrInfo(qrUUid, appId, qrSign, "SHA-256");
        return convertResult(resultBean, Boolean.class);
    }

    /**
     * Same session and SPA checks as confirmQrInfo, but qrInfo is sent as given, with the caller's
     * encryption label instead of a local hash.
     */
    @Override
    public ResultBean<Boolean> confirmQrInfoV2(String appId, String qrUUid, String qrInfo, String qrInfoEncryptType) {

        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        ResultBean<Boolean> error = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            error.setError(sessionNull.getMessage());
            error.setCode(sessionNull.getCode());
            return error;
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> resultBean = ssoApi.confirmQrInfo(qrUUid, appId, qrInfo, qrInfoEncryptType);
        return convertResult(resultBean, Boolean.class);
    }

    @Override
    public ResultBean<ScanQrResultBean> getQrInfo(String appId, String qrUrl) {
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<ScanQrResultBean> resultBean = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            resultBean.setError(sessionNull.getMessage());
            resultBean.setCode(sessionNull.getCode());
            return resultBean;
        }

        // The QR id is the last "/"-separated segment. For "a/b/123" it is "123", and for "a/123/"
        // it is also "123", because split drops trailing empty strings.
        String[] split = qrUrl.split("/");
        String qrId = split[split.length - 1]; //二维码ID
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        return convertResult(ssoApi.getQrInfo(qrId, appId, sessionId), ScanQrResultBean.class);
    }

    /**
     * 继续处理登录
     */
    @Override
    public ResultBean<String> continueLogin(String callMethod, JSONObject jsonObject) {
        // Continues a multi-step login using the stored session. The raw string reply is returned
        // without convertResult, so it never updates session state.
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        ResultBean<String> resultBean = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            resultBean.setError(sessionNull.getMessage());
            resultBean.setCode(sessionNull.getCode());
            return resultBean;
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        JsonObject requestBody = GsonUtils.toJsonObject(jsonObject.toString());

        return ssoApi.continueLogin(sessionId, callMethod, requestBody);
    }

    /**
     * Password reset by SMS code. It encrypts the new password with the PWD config, falling back
     * to the PWD_MOBILE_CODE config, and wraps the fields in a "data" object.
     */
    @Override
    public ResultBean<String> forgetPasswordResetPwd(String mobile, String verifyCode, String newPwd) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        //忘记密码
        AuthTypeConfigBean authTypeConfigBean = authTypeConfigMap.get(AuthnType.PWD.getType());
        if (authTypeConfigBean == null) {
            authTypeConfigBean = authTypeConfigMap.get(AuthnType.PWD_MOBILE_CODE.getType());
        }
        String algorithm = authTypeConfigBean.getAlgorithm();
         newPwd = encryptByAlgorithm(newPwd, authTypeConfigBean, algorithm);
        if(TextUtils.isEmpty(algorithm)){
            algorithm = "PLIAN";
        }
        JsonObject jsonObject = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("mobile", mobile);
        data.addProperty("verifyCode", verifyCode);
        data.addProperty("newPwd", newPwd);
        data.addProperty("pwdEncrypt", algorithm);
        jsonObject.add("data", data);
        return ssoApi.forgetPasswordResetPwd(jsonObject);
    }

    @Override
    public ResultBean<String> forgetPasswordSendSmsCode(String mobile) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        return ssoApi.forgetPasswordSendSmsCode(mobile);
    }

    /**
     * 获取图片验证码
     */
    @Override
    public ResultBean<Bitmap> getPicCode() {
        // Fetches a captcha image. A random 32-character id is sent, but the id read back from the
        // reply is the one stored in verifyNumberId for loginByPwd.
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        JsonObject jsonObject = new JsonObject();
        String randomString = RandomUtils.getRandomString(32);
        jsonObject.addProperty("id", randomString);

        ResultBean<String> resultBean = ssoApi.getPicCode(jsonObject);
        ResultBean<Bitmap> result = new ResultBean<>(resultBean.getCode(),
                resultBean.getError());
        if (resultBean.isSuccess()) {
            result.setResult(resultBean.getResult());
            // The "number" field is decoded from Base64 into a Bitmap. A parse failure is only
            // logged, so the result can report success with no Bitmap.
            JSONObject resultObj = resultBean.toJSONObject();
            try {
                JSONObject resultJson = (JSONObject) resultObj.get("result");
                verifyNumberId = resultJson.getString("id");
                String number = resultJson.getString("number");
                result.setResultObj(Base64Utils.string2Bitmap(number));
            } catch (JSONException e) {
                SsoLogger.logException("KZTUiasMgr", e);
            }
        }
        return result;
    }

    @Override
    public ResultBean<Boolean> getMobileCode(String mobile) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> resultBean = ssoApi.getMobileCode(mobile);
        return convertResult(resultBean, Boolean.class);
    }


    @Override
    public ResultBean<Boolean> getEmailCode(String email) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> resultBean = ssoApi.getEmailCode(email);
        return convertResult(resultBean, Boolean.class);
    }

    /**
     * Extends the given session. On success that argument becomes the stored session, overwriting
     * any sessionId that convertResult set from the reply.
     */
    @Override
    public ResultBean<NextAuthBean> renewSession(String sessionId) {
        if (ssoApi == null) {
            return serviceNotInitResult("认证中心服务");
        }
        ResultBean<NextAuthBean> resultBean = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            resultBean.setError(sessionNull.getMessage());
            resultBean.setCode(sessionNull.getCode());
            return resultBean;
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        ResultBean<String> loginBeanResultBean = ssoApi.renewSession(sessionId);
        ResultBean<NextAuthBean> nextAuthBeanResultBean = convertResult(loginBeanResultBean, NextAuthBean.class);
        if (nextAuthBeanResultBean.isSuccess()) {
            this.sessionId = sessionId;
        }
        return nextAuthBeanResultBean;
    }

    /**
     * 新密码
     * 请求body参数：
     * userId  用户id
     * newPwd  新密码(PWD_ENCRYPT加密)
     * pwdEncrypt  新密码加密方式
     * oldPwd  旧密码(PWD_ENCRYPT加密)
     * 示例：
     * 请求body报文：
     * {
     * "userId":"xxxxx",
     * "newPwd":"xxxxx",
     * "pwdEncrypt": "SM4",
     * "oldPwd":"xxxxx"
     * }
     *
     * @param oldPwd: 旧密码
     * @param newPwd: 新密码
     */
    @Override
    public ResultBean<String> changePwd(String oldPwd, String newPwd) {
        // Changes the password for the stored user. Both passwords go through
        // Sm4HexCipher.encryptToHex with the user id as the first argument, and the body labels
        // the encryption "SM4".
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        ResultBean<String> error = new ResultBean<>();
        if (this.userInfo == null) {
            SsoError userInfoNull = SsoError.ERROR_USER_INFO_NULL;
            //"请重新登录"
            error.setError(userInfoNull.getMessage());
            error.setCode(userInfoNull.getCode());
            return error;
        }

        String pwdEncrypt = "SM4";
        String userId = userInfo.getId();
        JsonObject object = new JsonObject();
        object.addProperty("userId", userId);

        oldPwd = Sm4HexCipher.encryptToHex(userId, oldPwd);

        object.addProperty("oldPwd", oldPwd);

        newPwd = Sm4HexCipher.encryptToHex(userId, newPwd);

        object.addProperty("newPwd", newPwd);
        object.addProperty("pwdEncrypt", pwdEncrypt);
        return identityApi.changePwd(object);
    }

    /**
     * Session-based password change. It uses the last auth config saved in AuthCache; failing
     * that, it initialises if the config map is empty and takes the PWD or PWD_MOBILE_CODE config
     * before encrypting both passwords.
     */
    @Override
    public ResultBean<String> changePwdV2(String oldPwd, String newPwd) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        ResultBean<String> error = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoLogger.logError("KZTUiasMgr", "changePwdV2: sessionId 获取失败，请重新登录");
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            //"请重新登录"
            error.setError(sessionNull.getMessage());
            error.setCode(sessionNull.getCode());
            return error;
        }
        AuthTypeConfigBean authTypeConfigBean = AuthCache.getLastAuthTypeConfig();
        if (authTypeConfigBean == null) {

            if(authTypeConfigMap.isEmpty()) {
                // authInit clears sessionId and userInfo, so both are restored from the cached SSO
                // auth result before the session goes into the request body.
                ResultBean<InitResultBean> resultBeanAuthInit = authInit();
                if (resultBeanAuthInit.isSuccess()) {
                    NextAuthBean authBean = AuthCache.getSsoAuthResult();
                    if(authBean != null){
                        sessionId = authBean.getSessionId();
                        userInfo = authBean.getUserInfo();
                    }
                } else {
                    return new ResultBean<>(resultBeanAuthInit.getCode(), resultBeanAuthInit.getError());
                }
            }
            authTypeConfigBean = authTypeConfigMap.get(AuthnType.PWD.getType());
            if (authTypeConfigBean == null) {
                authTypeConfigBean = authTypeConfigMap.get(AuthnType.PWD_MOBILE_CODE.getType());
            }
        }
        if (authTypeConfigBean == null) {
            SsoLogger.logError("KZTUiasMgr", "changePwdV2: authTypeConfigBean 获取失败，请重新登录");
            SsoError authTypeConfigNull = SsoError.ERROR_AUTH_TYPE_CONFIG_NULL;
            //"请重新登录"
            error.setError(authTypeConfigNull.getMessage());
            error.setCode(authTypeConfigNull.getCode());
            return error;
        }
        String algorithm = authTypeConfigBean.getAlgorithm();
        // Both passwords use one config and algorithm; each call also saves that config to
        // AuthCache again.
        oldPwd = encryptByAlgorithm(oldPwd, authTypeConfigBean, algorithm);
        newPwd = encryptByAlgorithm(newPwd, authTypeConfigBean, algorithm);
        if(TextUtils.isEmpty(algorithm)){
            algorithm = "PLIAN";
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionId", sessionId);
        jsonObject.addProperty("oldPwd", oldPwd);
        jsonObject.addProperty("newPwd", newPwd);
        jsonObject.addProperty("pwdEncrypt", algorithm);
        return identityApi.changePwdV2(jsonObject);
    }

    /**
     * 设置新密码
     *
     * @param newPwd: 新密码
     */
    @Override
    public ResultBean<String> setPwd(String newPwd) {
        // Sets a new password for the stored user id; the value is passed to identityApi without
        // local encryption.
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        ResultBean<String> error = new ResultBean<>();
        if (this.userInfo == null) {
            SsoError userInfoNull = SsoError.ERROR_USER_INFO_NULL;
            //"请重新登录"
            error.setError(userInfoNull.getMessage());
            error.setCode(userInfoNull.getCode());
            return error;
        }

        return identityApi.setPwd(userInfo.getId(), newPwd);
    }

    /**
     * Password-expiry policy lookup for the given user, parsed into PwdExpireBean.
     */
    @Override
    public ResultBean<PwdExpireBean> getPwdExpirePolicy(String userId) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        ResultBean<String> resultBean = identityApi.getPwdExpirePolicy(userId);
        return convertResult(resultBean, PwdExpireBean.class);
    }


    /**
     * Password rules come from the platform service that initIdentityServer creates, not from the
     * identity service.
     */
    @Override
    public ResultBean<PwdPolicyBean> getPwdPolicy() {
        if (platformApi == null) {
            return serviceNotInitResult("平台中心服务");
        }
        ResultBean<String> pwdPolicy = platformApi.getPwdPolicy();
        return convertResult(pwdPolicy, PwdPolicyBean.class);
    }

    @Override
    public void initAppServer(String baseUrl) {
        // serverConfig is pointed at the base URL before the implementation is created.
        serverConfig.initAppService(baseUrl);
        appApi = new AppApiImpl();
    }

    @Override
    public void initSslProxyCertServer(String baseUrl) {
        serverConfig.initSslProxyCertService(baseUrl);
    }

    @Override
    public void initAuthServer(String baseUrl) {
        // One base URL serves all four auth-center APIs.
        serverConfig.initSsoServices(baseUrl);
        ssoApi = new SsoApiImpl();
        fidoApi = new FidoApiImpl();
        faceApi = new KuangshiFaceApiImpl();
        otpApi = new OtpApiImpl();

    }

    @Override
    public void initIdentityServer(String baseUrl) {
        // Identity and platform services share the same base URL.
        serverConfig.initIdentityService(baseUrl);
        serverConfig.initPlatformService(baseUrl);
        identityApi = new IdentityApiImpl();
        platformApi = new PlatformApiImpl();
    }

    @Override
    public void initCertServer(String baseUrl) {
        serverConfig.initCertService(baseUrl);
        certApi = new CertApiImpl();
    }

    @Override
    public void initGatewayCenter(String baseUrl) {
        serverConfig.initGatewayPolicyService(baseUrl);
        gatewayPolicyApi = new GatewayPolicyApiImpl();
    }

    @Override
    public void initRiskServer(String baseUrl) {
        serverConfig.initRiskService(baseUrl);
        riskApi = new RiskApiImpl();
    }

    @Override
    public void initStrategyServer(String baseUrl) {
        serverConfig.initStrategyService(baseUrl);
        strategyApi = new StrategyApiImpl();
    }

    @Override
    public void showDetailLog(boolean show) {
        serverConfig.setLogBody(show);
    }

    @Override
    public void setHttpConfig(int timeOut, int retryCount) {
        serverConfig.setTimeoutAndRetry(timeOut, retryCount);
    }

    /**
     * A null builder clears the field but leaves the builder already given to serverConfig in
     * place.
     */
    @Override
    public void setOkhttpClientBuilder(OkHttpClient.Builder clientBuilder){
        this.okhttpClientBuilder = clientBuilder;
        if(clientBuilder != null){
            serverConfig.setClientBuilder(clientBuilder);
        }
    }

    /**
     * The lazily built default is only returned; it is not passed to serverConfig.
     */
    @Override
    public OkHttpClient.Builder getOkhttpClientBuilder() {
        if(okhttpClientBuilder == null){
            okhttpClientBuilder = SSLHelper.getInstance().genOkHttpBuilder();
        }
        return okhttpClientBuilder;
    }

    @Override
    public void setUseLoginV2(boolean useLoginV2){
        this.useLoginV2 = useLoginV2;
    }

    @Override
    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    @Override
    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 获取风险列表信息
     *
     * @param pageNumber 页码数
     * @param pageSize   页大小
     */
    @Override
    public ResultBean<UserRiskInfoBean> getUserRiskList(int pageNumber, int pageSize) {
        // Paged risk list for the current user, parsed into UserRiskInfoBean.
        if (riskApi == null) {
            return serviceNotInitResult("风险中心服务");
        }
        ResultBean<String> resultBean = riskApi.getUserRiskList(pageNumber, pageSize);
        return convertResult(resultBean, UserRiskInfoBean.class);
    }

    /**
     * 处理风险
     *
     * @param id 风险id
     */
    @Override
    public ResultBean<String> handleRisk(String id) {
        if (riskApi == null) {
            return serviceNotInitResult("风险中心服务");
        }

        return convertResult(riskApi.handleRisk(id), String.class);
    }

    /**
     * 检查人脸是否存在
     *
     * @param faceData face包数据
     */
    @Override
    public ResultBean<Boolean> checkFaceExist(String faceData) {
        // Reports false both on failure and when the successful result is not a Boolean; the code
        // and error are copied from the raw reply either way.
        if (faceApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<Boolean> resultBean = new ResultBean<>();
        ResultBean<String> checkFace = faceApi.checkFace(faceData);
        resultBean.setCode(checkFace.getCode());
        resultBean.setError(checkFace.getError());
        if (checkFace.isSuccess()) {
            Object result = checkFace.getResult();
            if (result instanceof Boolean) {
                resultBean.setResultObj((boolean) result);
            } else {
                resultBean.setResultObj(false);
            }
        } else {
            resultBean.setResultObj(false);
        }
        return resultBean;
    }

    /**
     * 人脸采集
     */
    @Override
    public ResultBean<String> gatherFace(String userId, FaceGatherReqBean faceGatherReqBean) {
        if (faceApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return faceApi.gatherFace(userId, faceGatherReqBean);
    }

    /**
     * 删除人脸
     */
    @Override
    public ResultBean<String> deleteFace(String userId) {
        if (faceApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return faceApi.deleteFace(userId);
    }

    /**
     * 生成 otp 密钥
     */
    @Override
    public ResultBean<OtpCreateKeyResBean> otpGenKey(String userId) {
        // The successful result string is parsed with Gson directly, not through convertResult, so
        // no shared state changes.
        if (otpApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<String> resultBean = otpApi.genKey(userId);
        ResultBean<OtpCreateKeyResBean> otpCreateKeyResBean = new ResultBean<>();
        otpCreateKeyResBean.setCode(resultBean.getCode());
        otpCreateKeyResBean.setError(resultBean.getError());

        if (resultBean.isSuccess()) {
            String result = resultBean.getResultObj();
            OtpCreateKeyResBean otp = GsonUtils.fromJson(result, OtpCreateKeyResBean.class);
            otpCreateKeyResBean.setResultObj(otp);
        }
        return otpCreateKeyResBean;
    }

    /**
     * 获取qr 图片 内容
     */
    @Override
    public InputStream otpQrImage(String userId) {
        // Unlike the other methods, this returns null rather than an error ResultBean when the OTP
        // API is missing.
        if (otpApi == null) {
            return null;
        }
        return otpApi.qrImage(userId);
    }

    /**
     * 解绑otp
     */
    @Override
    public ResultBean<String> otpUnbind(OtpUnbindBean bean) {
        if (otpApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return otpApi.unbind(bean);
    }

    @Override
    public ResultBean<String> otpVerify(String requestBody, String clientRandom, String rPublicKey) {
        if (otpApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return otpApi.verify(requestBody, clientRandom, rPublicKey);
    }

    /**
     * 判断用户是否绑定了otp
     */
    @Override
    public ResultBean<Boolean> checkOtpHasBind(String userId) {
        // A failed call, a null result and a non-Boolean result all report false.
        if (otpApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<Boolean> resultBean = new ResultBean<>();
        ResultBean<String> otpResult = otpApi.checkBind(userId);
        resultBean.setCode(otpResult.getCode());
        resultBean.setError(otpResult.getError());
        if (otpResult.isSuccess()) {
            Object result = otpResult.getResult();
            if (result == null) {
                resultBean.setResultObj(false);
            } else {
                if (result instanceof Boolean) {
                    resultBean.setResultObj((boolean) result);
                } else {
                    resultBean.setResultObj(false);
                }
            }
        } else {
            resultBean.setResultObj(false);
        }
        return resultBean;
    }


    @Override
    public ResultBean<String> getSecondRandom() {
        // Uses the second-auth authnContextId, so it belongs inside a second-factor flow.
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<String> secondRandom = ssoApi.getSecondRandom(authnContextId);
        return convertResult(secondRandom, String.class);
    }

    /*
     * 获取网关策略
     *
     */
    @Override
    public String getClientPolicyFromGateway() {

        // Requires initGatewayCenter to have run, since gatewayPolicyApi is used without a null
        // check.
        return gatewayPolicyApi.getPolicy();
    }

    /**
     * 注销当前用户
     */
    @Override
    public ResultBean<Boolean> logout() {
        // With no session it reports success with code "0" and true without calling the server.
        // Otherwise the session is cleared whatever the server answers.
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<Boolean> resultBean = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            resultBean.setError("");
            resultBean.setCode("0");
            resultBean.setResultObj(true);
            return resultBean;
        }
        ResultBean<String> logout = ssoApi.logout(sessionId);
        ResultBean<Boolean> booleanResultBean = convertResult(logout, Boolean.class);
        sessionId = null;
        return booleanResultBean;
    }

    /**
     * 设备管理
     */
    @Override
    public ResultBean<List<LoginDeviceBean>> queryDeviceList(String userId) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // Passing the element class lets convertResult take its JSONArray branch and build a list.
        return convertResult(identityApi.queryDeviceList(userId), LoginDeviceBean.class);
    }

    /**
     * 移除设备
     */
    @Override
    public ResultBean<Boolean> removeDevice(String authTicketId, String deviceId) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // Removes a login device; with Boolean conversion the result is the reply's success flag.
        return convertResult(identityApi.removeDevice(authTicketId, deviceId), Boolean.class);
    }

    @Override
    public void setSpaStatus(boolean spaPassed) {
        this.spaPassed = spaPassed;
    }

    @Override
    public boolean isSpaPassed() {
        return this.spaPassed;
    }

    /**FIDO 注册查询
     *
     */
    @Override
    public ResultBean<String> getRegRequest(String userId) {
        // The FIDO methods pass straight through to fidoApi, only guarding that initAuthServer
        // ran.
        if (fidoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return fidoApi.getRegRequest(userId);
    }

    /**FIDO 删除注册
     *
     */
    @Override
    public ResultBean<String> deregRequest(JsonObject requestBody) {
        if (fidoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return fidoApi.deregRequest(requestBody);
    }

    /**FIDO 注册上送
     *
     */
    @Override
    public ResultBean<String> regResponse(JsonObject requestBody) {
        if (fidoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return fidoApi.regResponse(requestBody);
    }

    /**FIDO 认证查询
     *
     */
    @Override
    public ResultBean<String> getAuthRequest() {
        if (fidoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return fidoApi.getAuthRequest();
    }

    /**FIDO 认证上送
     *
     */
    @Override
    public ResultBean<String> authResponse(JsonObject requestBody) {
        if (fidoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        return fidoApi.authResponse(requestBody);
    }

    /**获取初始化结果对象
     *
     */
    @Override
    public InitResultBean getInitResultBean(){
        // Null until authInit succeeds; login, loginV2, loginBySSLCert and getRandom read its
        // context id directly.
        return initResult;
    }

    @Override
    public ResultBean<Sso81TBindBean> sso81tbind(String userName, String authnTypeInstanceId, String idNum) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // sso81tbind and sso81tRegister send the same three arguments and both parse into
        // Sso81TBindBean.
        return convertResult(identityApi.sso81tbind(userName,authnTypeInstanceId,idNum), Sso81TBindBean.class);
    }

    @Override
    public ResultBean<Sso81TBindBean> sso81tRegister(String userName, String authnTypeInstanceId, String idNum) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        return convertResult(identityApi.sso81tRegister(userName,authnTypeInstanceId,idNum), Sso81TBindBean.class);
    }

    @Override
    public ResultBean<ServerTimeBean> getServerTime() {
        if (strategyApi == null) {
            return serviceNotInitResult("策略中心服务");
        }
        // Server time is read as strategy business data, with an empty service code, a last sync
        // time of 0 and platform "Android".
        return convertResult(strategyApi.getBizData("terminal_policy_sync_time", "", 0L, "Android"), ServerTimeBean.class);

    }

    @Override
    public ResultBean<List<DeviceInfoBean>> getDeviceList() {
        return new ResultBean<>();
    }

    @Override
    public ResultBean<Boolean> deleteDevice(String deviceId) {
        return new ResultBean<>();
    }

    @Override
    public ResultBean<List<StrategyResultBean>> getStrategyList(String serviceCode, long lastSyncTime) {
        if (strategyApi == null) {
            return serviceNotInitResult("策略中心服务");
        }
        // Fetches policies changed since lastSyncTime for one service code; the array reply
        // becomes a list of StrategyResultBean.
        return convertResult(strategyApi.getBizData("terminal_policy_sync_policy", serviceCode, lastSyncTime, "Android"), StrategyResultBean.class);
    }

    /**
     * Auto-login ticket for an app. It needs a session and a passed SPA check, and after
     * conversion it copies initResult's autoTicketKey onto the ticket.
     */
    @Override
    public ResultBean<TicketInfoBean> getAutoLoginTicket(String appId, String csrfId, String Url) {
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<TicketInfoBean> error = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {

            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            error.setError(sessionNull.getMessage());
            error.setCode(sessionNull.getCode());
            return error;
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }

        ResultBean<String> ticketResult = ssoApi.getAutoLoginTicket(sessionId, appId, csrfId, Url);
        ResultBean<TicketInfoBean> autoLoginTicket = convertResult(ticketResult, TicketInfoBean.class);
        //设置AutoTicketKey
        if (initResult != null) {
            // The result object is null when the call failed, so the key is added only to a parsed
            // ticket.
            TicketInfoBean autoTicket = autoLoginTicket.getResultObj();
            if(autoTicket != null){
                autoTicket.setAutoTicketKey(initResult.getAutoTicketKey());
                autoLoginTicket.setResultObj(autoTicket);
            }
        }

        return autoLoginTicket;
    }

    @Override
    public ResultBean<TicketInfoBean> getLoginTicket(String Url, String csrfId) {
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<TicketInfoBean> error = new ResultBean<>();
        if (TextUtils.isEmpty(sessionId)) {
            SsoError sessionNull = SsoError.ERROR_SESSION_NULL;
            error.setError(sessionNull.getMessage());
            error.setCode(sessionNull.getCode());
            return error;
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        // An empty Url falls back to the last auth type name kept in AuthCache.
        if (TextUtils.isEmpty(Url)) {
            Url = AuthCache.lastAuthTypeName;
        }
        ResultBean<String> ticketResult = ssoApi.getLoginTicket(sessionId, Url, csrfId);
        return convertResult(ticketResult, TicketInfoBean.class);
    }

    /**
     * 获取随机因子
     */
    @Override
    public ResultBean<String> getRandom() {
        // Random factor for the current context and session. On ERROR_CONTEXT_INVALID it
        // re-initialises and recurses; because authInit empties sessionId, the retry sends an
        // empty session.
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        ResultBean<String> random = ssoApi.getRandom(getInitResultBean().getAuthnContextId(), sessionId);
        String code = random.getCode();
        if (SsoError.ERROR_CONTEXT_INVALID.getCode().equals(code)) {
            ResultBean<InitResultBean> initBean = authInit();
            if (initBean.isSuccess()) {
                return getRandom();
            } else {
                //提醒用户重试
                return new ResultBean<>(initBean.getCode(), initBean.getError());
            }

        }
        return random;
    }

    /**
     * 上传 app 日志
     */
    @Override
    public ResultBean<String> uploadLog(RiskUploadLogBean body) {
        // Sends the log body to the strategy service unchanged.
        if (strategyApi == null) {
            return serviceNotInitResult("策略中心服务");
        }

        return strategyApi.uploadLog(body);
    }

    @Override
    public ResultBean<String> reportDynamic(List<ReportDynamicBean> business) {
        // reportDynamic and reportStatic hand their lists to the identity service and return its
        // raw reply.
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        return identityApi.reportDynamic(business);
    }

    @Override
    public ResultBean<String> reportStatic(List<ReportStaticBean> infoBeans) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        return identityApi.reportStatic(infoBeans);
    }

    /**
     * 签发在线证书
     */
    @Override
    public ResultBean<CertIssueResultBean> issueOnlineCert(CertIssueRequestBean certIssueRequestBean) {
        if (certApi == null) {
            return serviceNotInitResult("证书中心服务");
        }
        // Sends the issue request to the certificate service and parses the reply into
        // CertIssueResultBean.
        ResultBean<String> resultBean = certApi.issueCert(certIssueRequestBean);
        return convertResult(resultBean, CertIssueResultBean.class);
    }


    /**
     * 证书吊销
     */
    @Override
    public ResultBean<String> revokeOnlineCert(CertRevokeBean certRevokeBean) {
        if (certApi == null) {
            return serviceNotInitResult("证书中心服务");
        }
        return certApi.revokeCert(certRevokeBean);
    }


    /**
     * 查询用户当前流程状态
     *
     * @param flowInstanceId 流程实例id
     */
    @Override
    public ResultBean<List<FlowStatusBean>> getFlowStatus(String flowInstanceId) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // Element class again selects list parsing of the flow-status array.
        return convertResult(identityApi.getFlowStatus(flowInstanceId), FlowStatusBean.class);
    }

    /**
     * 激活-第一步
     */
    @Override
    public ResultBean<String> activationCommit(String jsonString) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // First activation step, sent as the caller's JSON string with the raw reply returned.
        return identityApi.activationCommit(jsonString);
    }

    /**
     * 激活-第二步
     */
    @Override
    public ResultBean<ActivationNextProcessBean> activationProcess(ActivationProcessBean activationProcessBean) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // The second activation step's reply becomes ActivationNextProcessBean, which describes
        // what comes next.
        ResultBean<String> resultBean = identityApi.activationProcess(activationProcessBean);
        return convertResult(resultBean, ActivationNextProcessBean.class);
    }

    /**
     * 激活状态中验证用户手机号
     *
     * @param mobile 手机号
     */
    @Override
    public ResultBean<Boolean> activationSendSms(String mobile) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        ResultBean<String> resultBean = identityApi.sendSms(mobile);
        return convertResult(resultBean, Boolean.class);
    }

    @Override
    public ResultBean<UpdateVersionBean> checkVersion(String appId, int currVersionCode) {
        if (identityApi == null) {
            return serviceNotInitResult("身份中心服务");
        }
        // The app id and current version code are sent, and the reply becomes UpdateVersionBean.
        ResultBean<String> resultBean = identityApi.checkVersion(appId, currVersionCode);
        return convertResult(resultBean, UpdateVersionBean.class);
    }

    @Override
    public boolean checkStrategyServer() {
        return strategyApi != null;
    }

    /**
     * Requests an SMS code after checking a password. It uses only the PWD_MOBILE_CODE config for
     * encryption, and wraps mobile, encrypted password and label in "data".
     */
    @Override
    public ResultBean<Boolean> sendSmsByPwd(String mobile, String pwd) {
        if (ssoApi == null) {
            return serviceNotInitResult(AUTH_CENTER_SERVICE);
        }
        if (!spaPassed) {
            SsoError spaError = SsoError.ERROR_SPA_FAIL;
            return new ResultBean<>(spaError.getCode(), spaError.getMessage());
        }
        AuthTypeConfigBean authTypeConfigBean = authTypeConfigMap.get(AuthnType.PWD_MOBILE_CODE.getType());
        String algorithm = authTypeConfigBean.getAlgorithm();
        String pwdCode = encryptByAlgorithm(pwd, authTypeConfigBean, algorithm);
        if(TextUtils.isEmpty(algorithm)){
            algorithm = "PLIAN";
        }
        JsonObject jsonObject = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("mobile", mobile);
        data.addProperty("pwdCode", pwdCode);
        data.addProperty("pwdEncrypt", algorithm);
        jsonObject.add("data", data);
        return convertResult(ssoApi.sendSmsByPwd(jsonObject), Boolean.class);
    }

    /**
     * Copies the code, error and raw result into a new bean. For Boolean the result object is just
     * the success flag. Otherwise, on success, the string result object is parsed as one bean when
     * the raw result is a JSONObject, or as a list when it is a JSONArray, and stays null in every
     * other case. Parsing certain beans also updates manager state.
     */
    public final ResultBean convertResult(ResultBean netResultBean, Type clazz) {
        ResultBean<Object> resultBean = new ResultBean<>();
        resultBean.setCode(netResultBean.getCode());
        resultBean.setError(netResultBean.getError());
        Object result = netResultBean.getResult();
        resultBean.setResult(result);
        if (Boolean.class.equals(clazz)) {
            resultBean.setResultObj(netResultBean.isSuccess());
        } else {
            // The cast assumes a String result object for every non-Boolean type.
            String string = (String) netResultBean.getResultObj();
            Object object = null;
            if (netResultBean.isSuccess()) {
                if (result instanceof JSONObject) {
                    object = GsonUtils.fromJson(string, clazz);
                    if (object instanceof NextAuthBean) {
                        NextAuthBean nextAuthBean = (NextAuthBean) object;
                        if (nextAuthBean.isLoginSuccess()) {
                            this.sessionId = nextAuthBean.getSessionId();
                            // expireIn is in seconds. For example, 7200 adds 7,200,000 ms to the
                            // current time.
                            this.loginExpireTime = System.currentTimeMillis() + (nextAuthBean.getExpireIn() * 1000L);
                            this.userInfo = nextAuthBean.getUserInfo();
                        } else if (nextAuthBean.isSecondAuth()) {
                            //二次认证时记录authnContextId
                            this.authnContextId = nextAuthBean.getAuthnContextId();
                        }
                        Map<String, AuthTypeConfigBean> nextAuthTypeConfigMap = nextAuthBean.getNextAuthTypeConfigMap();
                        if (nextAuthTypeConfigMap != null) {
                            // The configs for the next step are merged in, so a second factor can
                            // find its algorithm and keys.
                            this.authTypeConfigMap.putAll(nextAuthTypeConfigMap);
                        }
                    } else if (object instanceof TicketInfoBean) {
                        TicketInfoBean ticketInfoBean = (TicketInfoBean) object;
                        int expireIn = ticketInfoBean.getExpireIn();
                        //过期时间以秒计
                        ticketInfoBean.setExpireTime(System.currentTimeMillis() / 1000 + expireIn);
                    } else if (object instanceof InitResultBean) {
                        InitResultBean initResultBean = (InitResultBean) object;
                        this.initResult = initResultBean;
                        // A new context resets the login, so isLoginSuccessful stays false until
                        // the next successful login.
                        this.sessionId = "";
                        this.userInfo = null;
                        Map<String, AuthTypeConfigBean> nextAuthTypeConfigMap = initResultBean.getNextAuthTypeConfigMap();
                        if (nextAuthTypeConfigMap != null) {
                            this.authTypeConfigMap.putAll(nextAuthTypeConfigMap);
                        }
                    }
                } else if (result instanceof JSONArray) {
                    // Array replies become a list of the given element type.
                    object = GsonUtils.parseBeanArr(string, clazz);
                }
                resultBean.setResultObj(object);
            }
        }
        return resultBean;
    }

    /**
     * Raw ResultBean, so it can be returned from any method whatever its generic type. It has code
     * ERROR_SERVICE_NOT_INIT, an error of serverName followed by that error's message, and no
     * result.
     */
    public final ResultBean serviceNotInitResult(String serverName) {
        ResultBean resultBean = new ResultBean();
        SsoError serviceNotInit = SsoError.ERROR_SERVICE_NOT_INIT;
        resultBean.setCode(serviceNotInit.getCode());
        resultBean.setError(serverName + serviceNotInit.getMessage());
        return resultBean;
    }
}
