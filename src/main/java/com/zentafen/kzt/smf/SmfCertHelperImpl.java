/*
 * Wraps one SMF CertMgrClient, held by a single shared instance, to carry out certificate
 * management: client setup, password or SMS login, enrolment, extension, revocation, PIN reset,
 * status and server-list queries, and resource release. One of the public init methods has to run
 * first. It sets isOnlineMode, builds the client and gives the same client to SmfDeviceMgrImpl.
 * Each later operation starts with checkCertMgrClient and returns that bean unchanged when no
 * client exists. isOnlineMode picks between the online path (OnlineCertMgrConfig or doAuth) and
 * the simple path (SimpleCertMgrConfig with certMgr). authExt is shared state: setAuthExt or a
 * successful sendSms writes it, and the username/password operations and the SMS_IDAAS login read
 * it.
 */
package com.zentafen.kzt.smf;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentafen.IDeviceMgr;
import com.zentafen.KztSdkConstant;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.bean.ServerCertInfo;
import com.zentafen.common.proxy.LogProxyHandler;
import com.zentafen.common.utils.LogUtil;
import com.zentafen.kzt.smf.bean.ServerCertListInfo;
import com.zentafen.kzt.smf.utils.SmfUtils;
import com.zentafen.sdk.bean.TeamConfig;
import com.zentafen.sdk.pki.ICertHelperApi;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.LogLevel;
import com.zentafen.smf.model.config.auth.doauth.PwdDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.SmDoAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.PwdInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.SmInitAuthConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.OnlineCertMgrConfig;
import com.zentafen.smf.model.config.cert.SimpleCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 功能：实现SmfCertHelper的方法内容
 * - 初始化证书管理客户端
 * - 证书下发，延期，吊销，重置PIN等证书管理操作
 * - 获取设备管理接口
 */
public class SmfCertHelperImpl implements ICertHelperApi {
    private static final String TAG = "SmfCertHelperImpl";


    /**
     * Null until an init call. Each init replaces it with a fresh client, and checkCertMgrClient
     * tests it for null before every operation.
     */
    private CertMgrClient certMgrClient;

    /**
     * Cached logging proxy around SmfDeviceMgrImpl. getDeviceMgr builds it on the first call that
     * finds a device manager and reuses it after that.
     */
    private IDeviceMgr deviceMgr;
    /**
     * Supplies the third-party-auth flag and the CDS auth type that the login and certificate
     * calls read.
     */
    private TeamConfig teamConfig;
    /**
     * Written only by the public init methods, before the client is built. True routes logins
     * through doAuth and the single-argument certificate operations through OnlineCertMgrConfig.
     */
    private boolean isOnlineMode;
    /**
     * Extra authentication data. Set by setAuthExt or by a successful sendSms, and attached to
     * certificate configs only when it is non-empty.
     */
    private String authExt;

    /**
     * The team config reference is read once here, when the holder class creates the single
     * instance.
     */
    private SmfCertHelperImpl() {
        teamConfig = KztSdkConstant.getTeamConfig();
    }

    /**
     * SingletonInstance is initialised on the first call to this method, and JVM class
     * initialisation runs its constructor exactly once.
     */
    public static SmfCertHelperImpl getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * 初始化证书管理客户端
     *
     * @param userId
     * @param cdServerUrl
     * @param sksUrl
     * @param reservedParam1
     * @param reservedParam2 预留未使用参数
     * @return
     */
    @Override
    public ResultBean init(String userId, String cdServerUrl, String sksUrl, String reservedParam1, String reservedParam2) {
        // The flag is set before delegating, so the private init logs the mode that this call
        // chose.
        isOnlineMode = false;
        return init(userId, cdServerUrl, sksUrl, reservedParam1, reservedParam2, CertMgrType.CERT_MGR_SIMPLE);
    }


    /**
     * 初始化在线模式的证书管理客户端
     *
     * @param userId
     * @param cdServerUrl
     * @param sksUrl
     * @param reservedParam1
     * @param reservedParam2 预留未使用参数
     * @return
     */
    @Override
    public ResultBean initOnline(String userId, String cdServerUrl, String sksUrl, String reservedParam1, String reservedParam2) {
        // Online mode makes the later login and certificate calls use doAuth and
        // OnlineCertMgrConfig instead of the simple configs.
        isOnlineMode = true;
        return init(userId, cdServerUrl, sksUrl, reservedParam1, reservedParam2, CertMgrType.CERT_MGR_ONLINE);
    }

    @Override
    public void setAuthExt(String authExt) {
        // Stored as given. A later successful sendSms that returns auth data overwrites it.
        this.authExt = authExt;
    }



    /**
     * 初始化证书管理客户端
     *
     * @param userId
     * @param cdsUrl
     * @param sksUrl
     * @param reservedParam1
     * @param reservedParam2
     * @param certMgrType
     * @return
     */
    private ResultBean init(String userId, String cdsUrl, String sksUrl, String reservedParam1,
                            String reservedParam2, CertMgrType certMgrType) {
        LogUtil.d(TAG, "init: userId = " + userId + ", cdsUrl = " + cdsUrl + ", sksUrl = " + sksUrl +
                ", certMsgType = " + certMgrType + ", isOnlineMode = " + isOnlineMode);

        UserConfig userInfo = new UserConfig(userId);
        userInfo.setCertServerUrl(cdsUrl);
        // The SKS URL is applied only when it is non-empty; the certificate server URL is always
        // set.
        if (!TextUtils.isEmpty(sksUrl)) {
            userInfo.setSksServerUrl(sksUrl);
        }
        //设置SMF组件的日志级别为DEBUG
        userInfo.setLogLevel(LogLevel.DEBUG);
        userInfo.setTimeOut(60);
        ResultBean result = new ResultBean();
        // The new client is stored, and handed to the device manager, before initSmf reports its
        // result. So checkCertMgrClient passes after this call even if initialisation failed.
        CertMgrClient certMgrClient = new CertMgrClient(certMgrType);
        this.certMgrClient = certMgrClient;
        CertMgrResponse response = certMgrClient.initSmf(userInfo);
        LogUtil.d(TAG, "init: initSmf = " + response);

        // The device manager works on the same client instance, so its calls use the session set
        // up here.
        SmfDeviceMgrImpl.getInstance().setCertMgrClient(certMgrClient);

        // The response's numeric code becomes a string code and its message becomes the error. A
        // null response yields code "-1".
        if (response != null) {
            result.setCode(String.valueOf(response.getCode()));
            result.setError(response.getMsg());
        } else {
            result.setCode("-1");
            result.setError("响应结果为空");
        }
        return result;
    }


    @Override
    public IDeviceMgr getDeviceMgr() {
        LogUtil.d(TAG, "getDeviceMgr");
        // Built at most once. If SmfDeviceMgrImpl.getInstance returns null, the field stays null
        // and the next call tries again.
        if (deviceMgr == null) {
            SmfDeviceMgrImpl smfDeviceMgr = SmfDeviceMgrImpl.getInstance();
            if (smfDeviceMgr != null) {
                // The proxy implements every interface of the concrete device manager and sends
                // each call through LogProxyHandler to the real object. The cast needs IDeviceMgr
                // to be among those interfaces.
                ClassLoader classLoader = smfDeviceMgr.getClass().getClassLoader();
                Class<?>[] interfaces = smfDeviceMgr.getClass().getInterfaces();
                LogProxyHandler smfDeviceMgrProxy = new LogProxyHandler(smfDeviceMgr);
                deviceMgr = (IDeviceMgr) Proxy.newProxyInstance(classLoader, interfaces, smfDeviceMgrProxy);
            }
        }
        return deviceMgr;
    }


    /**
     * 获取图形验证码
     *
     * @param userId
     * @return
     */
    @Override
    public ResultBean getVerifyImage(String userId) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        // Starts password-type authentication for userId. On success the raw authResp bytes, not a
        // decoded string, are put in resultObj.
        PwdInitAuthConfig initAuth = new PwdInitAuthConfig(userId);
        CertMgrResponse initAuthResponse = certMgrClient.initAuth(initAuth);

        resultBean = SmfUtils.buildResultBean(initAuthResponse);
        if (initAuthResponse.isSuccessful()) {
            resultBean.setResultObj(initAuthResponse.getAuthResp());
        }
        return resultBean;
    }

    /**
     * 使用密码登录
     *
     * @param userName 用户名
     * @param password 密码
     * @param pin      在线模式下的认证参数，离线模式未使用
     * @return
     */
    @Override
    public ResultBean cdsLoginByPwd(String userName, String password, String pin) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }

        // The simple config gets an empty container id, so no particular certificate is selected
        // for the login.
        String caContainerId = "";

        CertMgrResponse response;
        // Online mode sends userName, password and pin through doAuth. Offline mode ignores pin
        // and runs certMgr with the fast-auth option.
        if (isOnlineMode) {
            PwdDoAuthConfig pwdAuthDoAuth = new PwdDoAuthConfig(userName, password, pin);
            pwdAuthDoAuth.setThirdAuth(teamConfig.isThirdAuth());
            response = certMgrClient.doAuth(pwdAuthDoAuth);
        } else {
            SimpleCertMgrConfig simpleCertMgrConfig = new SimpleCertMgrConfig(caContainerId, userName, password);
            simpleCertMgrConfig.setThirdAuth(teamConfig.isThirdAuth());
            simpleCertMgrConfig.setCertOption(CertOption.CERTMGR_CERT_FASTAUTH);
            //使用密码进行登录认证
            response = certMgrClient.certMgr(simpleCertMgrConfig);
        }
        return SmfUtils.buildResultBean(response);
    }


    @Override
    public ResultBean sendSms(String userId) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        // Starts SMS authentication. On success the authResp bytes are decoded with the platform
        // default charset. They are kept in authExt for loginBySms and the username/password
        // certificate operations, and are also returned as resultObj.
        SmInitAuthConfig smInitAuthConfig = new SmInitAuthConfig(userId);
        CertMgrResponse response = certMgrClient.initAuth(smInitAuthConfig);
        resultBean = SmfUtils.buildResultBean(response);

        if (response.isSuccessful()) {
            byte[] authResp = response.getAuthResp();
            if (authResp != null) {
                authExt = new String(authResp);
                Log.d(TAG, "sendSms: authExt set = " + !TextUtils.isEmpty(authExt));
                resultBean.setResultObj(new String(authResp));
            }
        }
        return resultBean;
    }

    @Override
    public ResultBean loginBySms(String userId, String smsCode) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertMgrResponse response;
        // Online mode passes the SMS code to doAuth. Offline mode builds a simple config whose
        // password slot holds the SMS code.
        if (isOnlineMode) {
            SmDoAuthConfig smDoAuthConfig = new SmDoAuthConfig(userId, smsCode);
            response = certMgrClient.doAuth(smDoAuthConfig);
        } else {
            SimpleCertMgrConfig simpleCertMgrConfig = new SimpleCertMgrConfig("", userId, smsCode);

            // For SMS_IDAAS the login is sent as PWD type, with the authExt saved by sendSms when
            // present. Any other auth type sends SM type with a JSON extension. For example,
            // smsCode "123456" becomes {"auth_sms_code":"123456"}. That local JsonObject shadows
            // the field, so the stored authExt is not changed.
            if (teamConfig.getAuthType() == TeamConfig.CdsAuthType.SMS_IDAAS) {
                simpleCertMgrConfig.setAuthType(AuthType.PWD);
                Log.d(TAG, "loginBySms: authExt set = " + !TextUtils.isEmpty(authExt));
                if (!TextUtils.isEmpty(authExt)) {
                    simpleCertMgrConfig.setAuthExt(authExt);
                }
            } else {
                simpleCertMgrConfig.setAuthType(AuthType.SM);
                JsonObject authExt = new JsonObject();
                authExt.addProperty("auth_sms_code", smsCode);
                simpleCertMgrConfig.setAuthExt(authExt.toString());
            }
            simpleCertMgrConfig.setThirdAuth(teamConfig.isThirdAuth());

            // Fast-auth option, as in the offline password login, so the login goes through
            // certMgr.
            simpleCertMgrConfig.setCertOption(CertOption.CERTMGR_CERT_FASTAUTH);
            response = certMgrClient.certMgr(simpleCertMgrConfig);
        }
        return SmfUtils.buildResultBean(response);
    }


    /**
     * 证书状态：等同于getCertState(true)
     *
     * @return
     */
    @Override
    public ResultBean<Integer> queryCertOperateState() {
        // Reads the locally cached status, with no server request.
        return getCertState(true);
    }

    /***
     * 查询证书状态
     * @param isLocal 传递true获取的是本地的证书状态，客户端本地存储的证书缓存
     *                传递false获取的是服务器的证书状态，向服务器请求状态
     * @return
     */
    @Override
    public ResultBean<Integer> getCertState(boolean isLocal) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertStatus certStatus;
        // True reads the client's local certificate cache; false asks the server for the status.
        if (isLocal) {
            certStatus = certMgrClient.certLocalState().getCertStatus();
        } else {
            certStatus = certMgrClient.certServerState().getCertStatus();
        }

        // The code is always "0" once a status is read. The status integer is placed in both
        // resultObj and result.
        ResultBean<Integer> certListResultBean = new ResultBean<>();
        certListResultBean.setCode("0");
        certListResultBean.setResultObj(certStatus.getStatus());
        certListResultBean.setResult(certStatus.getStatus());
        return certListResultBean;
    }

    /**
     * 服务端证书列表查询，查询所有终端的证书列表
     * 通过resultBean.getResultObj拿到List<ServerCertInfo>列表
     * 通过resultBean.getResult拿到json串的证书列表
     *
     * @param obj 配置实体com.koal.smf.model.config.cert.CertMgrConfig或者子类
     * @return
     */
    @Override
    public ResultBean<List<ServerCertInfo>> getServerCertList(Object obj) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertMgrConfig certMgrConfig = null;
        ResultBean certListResultBean = new ResultBean<>();
        // A null argument, or any object that is not a CertMgrConfig, returns code "-1" without
        // calling the library.
        if (obj instanceof CertMgrConfig) {
            certMgrConfig = (CertMgrConfig) obj;
        }
        if (certMgrConfig == null) {
            certListResultBean.setCode("-1");
            certListResultBean.setError("入参必须传入CertMgrConfig类型或子类型");
            return certListResultBean;
        }
        //重置证书操作码
        certMgrConfig.setCertOption(CertOption.CERTMGR_QUERY_CERT_ALLENDPOINT);
        CertMgrResponse response = certMgrClient.certQueryAllEndpoint(certMgrConfig);
        if (response.isSuccessful()) {
            // The certificate list bytes are decoded as UTF-8 and parsed by Gson into
            // ServerCertListInfo, whose certs become resultObj. The same bytes, decoded with the
            // default charset, become the raw JSON in result.
            byte[] certList = response.getCertList();
            String certListJson = new String(certList, StandardCharsets.UTF_8);
            certListResultBean.setResultObj(new Gson().fromJson(certListJson,
                    ServerCertListInfo.class).getCerts());
            certListResultBean.setResult(new String(certList));
            certListResultBean.setCode("0");
        } else {
            // Failure keeps the library's code and message and leaves both result fields unset.
            certListResultBean.setCode(String.valueOf(response.getCode()));
            certListResultBean.setError(response.getMsg());
        }
        return certListResultBean;
    }

    /**
     * 证书申请
     *
     * @param certDN 默认空字符串，主要用于选卡
     * @return
     */
    @Override
    public ResultBean certIssuer(String certDN) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertMgrConfig certMgrConfig;
        // certDN selects the certificate. The simple config is given empty username and password,
        // so no credentials are sent.
        if (isOnlineMode) {
            certMgrConfig = new OnlineCertMgrConfig(certDN);
        } else {
            certMgrConfig = new SimpleCertMgrConfig(certDN, "", "");
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_ENROLL);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certIssuer :response = " + response);
        return SmfUtils.buildResultBean(response);
    }


    @Override
    public ResultBean certIssuer(String userName, String password, String certDN) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        // This overload always builds a SimpleCertMgrConfig, whatever isOnlineMode says. It adds
        // the caller's credentials, the team's third-auth flag and any stored authExt.
        SimpleCertMgrConfig certMgrConfig = new SimpleCertMgrConfig(certDN, userName, password);
        certMgrConfig.setThirdAuth(teamConfig.isThirdAuth());
        Log.d(TAG, "certIssuer: authExt set = " + !TextUtils.isEmpty(authExt));
        if (!TextUtils.isEmpty(authExt)) {
            certMgrConfig.setAuthExt(authExt);
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_ENROLL);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certIssuer: response = " + response);
        return SmfUtils.buildResultBean(response);
    }

    /**
     * 证书延期
     *
     * @param certInfo 默认空字符串，主要用于选卡
     * @return
     */
    @Override
    public ResultBean certDelay(String certInfo) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertMgrConfig certMgrConfig;
        if (isOnlineMode) {
            // certInfo selects the certificate. The operation itself is set only by the
            // CERTMGR_CERT_DELAY option below.
            certMgrConfig = new OnlineCertMgrConfig(certInfo);

        } else {
            certMgrConfig = new SimpleCertMgrConfig(certInfo, "", "");
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_DELAY);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certDelay :response = " + response);
        return SmfUtils.buildResultBean(response);
    }

    @Override
    public ResultBean certDelay(String userName, String password, String certInfo) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        // Same credential-carrying config as the three-argument certIssuer, differing only in the
        // delay option.
        SimpleCertMgrConfig certMgrConfig = new SimpleCertMgrConfig(certInfo, userName, password);
        certMgrConfig.setThirdAuth(teamConfig.isThirdAuth());
        Log.d(TAG, "certDelay: authExt set = " + !TextUtils.isEmpty(authExt));
        if (!TextUtils.isEmpty(authExt)) {
            certMgrConfig.setAuthExt(authExt);
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_DELAY);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certDelay: response = " + response);
        return SmfUtils.buildResultBean(response);
    }

    /**
     * 证书注销
     *
     * @param certInfo 默认空字符串，主要用于选卡
     * @return 注销结果
     */
    @Override
    public ResultBean certRevoke(String certInfo) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertMgrConfig certMgrConfig;
        if (isOnlineMode) {
            // Mode selects the config type, as in certIssuer. The revoke option then decides the
            // action.
            certMgrConfig = new OnlineCertMgrConfig(certInfo);
        } else {
            certMgrConfig = new SimpleCertMgrConfig(certInfo, "", "");
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_REVOKE);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        return SmfUtils.buildResultBean(response);

    }

    @Override
    public ResultBean certRevoke(String userName, String password, String certInfo) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        // Credentials, third-auth flag and stored authExt are attached as in the other
        // three-argument overloads.
        SimpleCertMgrConfig certMgrConfig = new SimpleCertMgrConfig(certInfo, userName, password);

        certMgrConfig.setThirdAuth(teamConfig.isThirdAuth());
        Log.d(TAG, "certRevoke: authExt set = " + !TextUtils.isEmpty(authExt));
        if (!TextUtils.isEmpty(authExt)) {
            certMgrConfig.setAuthExt(authExt);
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_REVOKE);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certRevoke: response = " + response);
        return SmfUtils.buildResultBean(response);
    }


    /**
     * 证书注销，根据证书ID进行证书注销
     *
     * @param userName 用户名
     * @param password 密码
     * @param certId 证书ID
     * @return 注销结果
     */
    @Override
    public ResultBean certRevokeByCid(String userName, String password, String certId) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }

        // The container DN stays empty because the target is named by setCertId together with the
        // REVOKE_BY_CID option.
        SimpleCertMgrConfig certMgrConfig = new SimpleCertMgrConfig("", userName, password);

        certMgrConfig.setThirdAuth(teamConfig.isThirdAuth());
        Log.d(TAG, "certRevoke: authExt set = " + !TextUtils.isEmpty(authExt));
        if (!TextUtils.isEmpty(authExt)) {
            certMgrConfig.setAuthExt(authExt);
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_REVOKE_BY_CID);
        certMgrConfig.setCertId(certId);

        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        return SmfUtils.buildResultBean(response);
    }

    /**
     * 证书注销，注销多个证书ID
     *
     * @param obj 要求是com.koal.smf.model.config.cert.CertMgrConfig类型或子类型，且certIds不能为空
     * @return 注销结果
     */
    @Override
    public ResultBean<Void> certRevokeByCids(Object obj) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean; //初始化必须首先调用
        }
        CertMgrConfig certMgrConfig = null;
        // Only a CertMgrConfig is accepted. A wrong type returns code "-1", and a null or empty
        // certIds array returns before the library is called.
        if (obj instanceof CertMgrConfig) {
            certMgrConfig = (CertMgrConfig) obj;
        }
        ResultBean<Void> result = new ResultBean<>();
        if (certMgrConfig == null) {
            result.setCode("-1");
            result.setError("入参必须传入CertMgrConfig类型或子类型");
            return result;
        } else {
            String[] certIds = certMgrConfig.getCertIds();
            if (certIds == null || certIds.length <= 0) {
                result.setError("certMgrConfig#certIds不能为空");
                return result;
            }
        }
        // The caller's option is replaced, so the config is always sent as a multi-id revoke.
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_REVOKE_BY_CIDS);
        return SmfUtils.buildResultBean(certMgrClient.certMgr(certMgrConfig));
    }

    /**
     * 重置证书用户的Pin码
     *
     * @param certInfo 默认空字符串，主要用于选卡
     * @return 操作结果
     */
    @Override
    public ResultBean certResetPin(String certInfo) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }
        CertMgrConfig certMgrConfig;
        if (isOnlineMode) {
            certMgrConfig = new OnlineCertMgrConfig(certInfo);
        } else {
            certMgrConfig = new SimpleCertMgrConfig(certInfo, "", "");
        }
        // Resetting the PIN is sent as the CERTMGR_CERT_UNLOCK option, chosen with the same online
        // or simple config split.
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_UNLOCK);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certResetPin :response = " + response);
        return SmfUtils.buildResultBean(response);
    }

    @Override
    public ResultBean certResetPin(String userName, String password, String certInfo) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;//初始化必须首先调用
        }

        // Credentials, third-auth flag and stored authExt are attached as in the other
        // username/password overloads.
        SimpleCertMgrConfig certMgrConfig = new SimpleCertMgrConfig(certInfo, userName, password);

        certMgrConfig.setThirdAuth(teamConfig.isThirdAuth());
        Log.d(TAG, "certResetPin: authExt set = " + !TextUtils.isEmpty(authExt));
        if (!TextUtils.isEmpty(authExt)) {
            certMgrConfig.setAuthExt(authExt);
        }
        certMgrConfig.setCertOption(CertOption.CERTMGR_CERT_UNLOCK);
        CertMgrResponse response = certMgrClient.certMgr(certMgrConfig);
        Log.d(TAG, "certResetPin: response = " + response);
        return SmfUtils.buildResultBean(response);
    }

    @Override
    public ResultBean releaseResource() {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean; //初始化必须首先调用
        }
        // The certMgrClient field is not cleared here, so later calls still pass
        // checkCertMgrClient.
        return SmfUtils.buildResultBean(certMgrClient.releaseResource());
    }


    /**
     * Holder class. INSTANCE is created when this class is first initialised, which happens on the
     * first getInstance call.
     */
    private static class SingletonInstance {
        private static final SmfCertHelperImpl INSTANCE = new SmfCertHelperImpl();
    }

    /**
     * 检查证书客户端是否有效
     * @return
     */
    private ResultBean checkCertMgrClient() {
        // Code "0" when a client exists, "-1" with an error text otherwise. Callers return this
        // bean whenever isSuccess reports false.
        ResultBean resultBean = new ResultBean();
        if (certMgrClient == null) {
            resultBean.setCode("-1");
            resultBean.setError("证书管理未初始化，请联系管理员");
        } else {
            resultBean.setCode("0");
        }
        return resultBean;
    }
}
