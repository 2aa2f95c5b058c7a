/*
 * Declares the client contract for single sign-on: server endpoint setup, HTTP configuration and
 * session state, then remote operations for login by many factors, second-factor checks, OTP
 * binding, passwords, verification codes, faces, QR login, tickets, devices, risk items,
 * certificates, strategies and reporting. Most remote operations return a ResultBean typed by its
 * payload, while the setup and state methods return plain values. Login-style calls mostly return
 * NextAuthBean. The Reactor-style request and response methods exchange Gson JsonObject values,
 * whereas login, loginV2 and continueLogin take org.json JSONObject, so the two JSON types are not
 * interchangeable across these methods.
 */
package com.zentafen.kzt.ssologin;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.DeviceInfo;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;
import com.zentafen.kzt.ssologin.bean.ActivationNextProcessBean;
import com.zentafen.kzt.ssologin.bean.ActivationProcessBean;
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

import java.io.InputStream;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Many methods repeat their parameter names as strings in LogField. Those strings are literals,
 * not references to the parameters, so renaming a parameter does not update them and they must be
 * edited by hand.
 */
public interface IKztUiasMgr {

    /**
     * Paired with setOkhttpClientBuilder. GmSSLHelper.genOkHttpBuilder returns this same builder
     * type, so a builder set up there fits this pair.
     */
    @LogField({})
    public OkHttpClient.Builder getOkhttpClientBuilder();

    @LogField({})
    public void setOkhttpClientBuilder(OkHttpClient.Builder okhttpClientBuilder);

    /**
     * Each init*Server method takes one base URL for one server role, and these declarations fix
     * no order among them.
     */
    void initAppServer(String appServerUrl);

    /**
     * 初始化认证服务器
     *
     * @param authServerUrl 认证服务器
     */
    @LogField("authServerUrl")
    void initAuthServer(String authServerUrl);


    /**
     * 初始化数字证书服务器
     *
     * @param certServerUrl 数字证书服务器
     */
    void initCertServer(String certServerUrl);

    /**
     * The identity and risk servers each get their own URL string, separate from the auth, cert,
     * gateway, strategy and proxy servers.
     */
    void initIdentityServer(String identityServerUrl);

    /**
     * 初始化网关中心
     *
     * @param gateWayCenterUrl 网关中心地址
     */
    void initGatewayCenter(String gateWayCenterUrl);

    /**
     * 初始化策略服务器
     *
     * @param policyServerUrl
     */
    void initStrategyServer(String policyServerUrl);

    void initRiskServer(String riskServerUrl);

    /**
     * 数字证书代理
     *
     * @param proxyServerUrl 数字证书代理
     */
    void initSslProxyCertServer(String proxyServerUrl);

    /**
     * 获取当前客户端单包认证的一些要求，单点登录参数
     *
     * @return 策略 json
     */
    @LogField({})
    String getClientPolicyFromGateway();


    /**
     * 获取策略的配置信息
     *
     * @return 策略
     */
    public boolean checkStrategyServer();

    /**
     * 获取初始化保存的信息
     *
     * @return 服务器初始化保存的客户端信息
     */
    @LogField({})
    InitResultBean getInitResultBean();


    /**
     * 获取当前的用户信息
     *
     * @return 返回当前登录的用户信息
     */
    @LogField({})
    public UserInfoBean getUserInfo();

    /**
     * 设置当前用户信息
     *
     * @param userInfo 当前用户
     */
    @LogField({})
    public void setUserInfo(UserInfoBean userInfo);

    /**
     * Only a boolean switch. login and loginV2 stay separate methods that take the same JSONObject
     * argument.
     */
    @LogField("useLoginV2")
    public void setUseLoginV2(boolean useLoginV2);

    /**
     * 获取当前的 gateway 登录状态
     *
     * @return false 当前处于未登录至 gateway 的状态
     */
    @LogField({})
    public boolean isLoginSuccessful();

    /**
     * Here the annotation lists timeOut while the parameter is connectTimeOut, which shows that
     * annotation names and parameter names are kept apart.
     */
    @LogField({"timeOut", "retryCount"})
    public void setHttpConfig(int connectTimeOut, int retryCount);


    /**
     * 上传日志文件
     */
    @LogField("bean")
    public ResultBean<String> uploadLog(RiskUploadLogBean riskUploadLogBean);


    /**
     * Takes one boolean for detailed logging, and the interface declares no matching getter.
     */
    @LogField("enable")
    public void showDetailLog(boolean flag);


    //************************************************
    // 第二因子登录接口
    //************************************************

    /**
     * 校验二次认证登录
     */
    @LogField({"appId", "ticket"})
    public ResultBean<SecondUserInfo> secondAuthValidate(String appId, String ticket);


    /**
     * 第二因子登录初始化
     */
    @LogField({"deviceInfo", "authnTypes", "appId"})
    ResultBean<NextAuthBean> secondAuthInit(DeviceInfo deviceInfo, List<String> authnTypes, String appId);

    //************************************************
    // 客户端接触单包认证
    //************************************************

    /**
     * 显示操作流程接口
     */
    @LogField("flowType")
    public ResultBean<List<FlowStatusBean>> getFlowStatus(String flowType);


    //************************************************
    // 客户端初始化接口
    //************************************************

    /**
     * 获取二维码图片流
     *
     * @return INPUTSTREAM
     */
    InputStream otpQrImage(String userId);

    /**
     * 根据用户名判断OTP是否已绑定
     *
     * @param userId 用户id
     * @return 是否已绑定
     */
    @LogField("userId")
    public ResultBean<Boolean> checkOtpHasBind(String userId);

    /**
     * 生成OTP KEY
     *
     * @param userId 用户id
     * @return 绑定信息
     */
    @LogField("userId")
    public ResultBean<OtpCreateKeyResBean> otpGenKey(String userId);

    /**
     * Takes the user id, the OTP token and an action string, and returns a String payload. The
     * accepted action values are not fixed by this signature.
     */
    @LogField({"userId", "otpToken", "action"})
    public ResultBean<String> otpVerify(String userId, String otpToken, String action);

    /**
     * Unlike checkOtpHasBind, otpGenKey and otpVerify, unbinding takes a whole OtpUnbindBean
     * instead of a user id string.
     */
    @LogField("req")
    public ResultBean<String> otpUnbind(OtpUnbindBean req);

    /**
     * 获取当前的随机数
     *
     * @return
     */
    @LogField({})
    public ResultBean<String> getRandom();

    /**
     * A second random-value call next to getRandom. Both take no argument and return the value as
     * a String inside a ResultBean.
     */
    @LogField({})
    public ResultBean<String> getSecondRandom();

    /**
     * 设置融合密码
     *
     * @param password
     * @return
     */
    //此接口已废弃，请使用changePwdV2
    @Deprecated
    @LogField({})
    public ResultBean<String> changePwd(String oldPwd, String password);

    /**
     * Keeps the parameter order of the deprecated changePwd: old password first, then new
     * password.
     */
    @LogField({})
    public ResultBean<String> changePwdV2(String oldPwd, String password);

    /**
     * 忘记密码第一步，发送短信验证码
     */
    @LogField("mobile")
    public ResultBean<String> forgetPasswordSendSmsCode(String mobile);

    /**
     * 忘记密码第二步，重置融合密码
     *
     * @param mobile     手机号
     * @param verifyCode 验证码
     * @param newPwd     新密码
     */
    @LogField("mobile")
    public ResultBean<String> forgetPasswordResetPwd(String mobile, String verifyCode, String newPwd);


    /**
     * Unlike changePwdV2 and forgetPasswordResetPwd, this takes only the new password, with no old
     * password or verification code.
     */
    @LogField({})
    public ResultBean<String> setPwd(String password);

    /**
     * 新添加的密码策略
     *
     * @return
     */
    @LogField({})
    public ResultBean<PwdPolicyBean> getPwdPolicy();

    /**
     * 新添加的密码过期策略
     *
     * @return
     */

    @LogField("userName")
    public ResultBean<PwdExpireBean> getPwdExpirePolicy(String userName);

    /**
     * 获取图片验证码
     */
    @LogField({})
    public ResultBean<Bitmap> getPicCode();

    /**
     * 获取手机验证码
     *
     * @param phoneNum
     * @return
     */
    @LogField("phoneNum")
    public ResultBean<Boolean> getMobileCode(String phoneNum);


    /**
     * Email counterpart of getMobileCode; both take a single address string and return a Boolean
     * inside a ResultBean.
     */
    @LogField("email")
    public ResultBean<Boolean> getEmailCode(String email);

    /**
     * 检查人脸的存在
     *
     * @return
     */
    @LogField("userId")
    public ResultBean<Boolean> checkFaceExist(String userId);

    /**
     * The first parameter is faceId while the annotation lists userId, and the face payload
     * arrives in a FaceGatherReqBean.
     */
    @LogField({"userId", "body"})
    public ResultBean<String> gatherFace(String faceId, FaceGatherReqBean body);

    /**
     * Face records are checked with checkFaceExist, created with gatherFace and removed here, each
     * by a single id string.
     */
    @LogField("userId")
    ResultBean<String> deleteFace(String userId);

    /**
     * Takes the phone number and the code as a pair and returns a Boolean result inside a
     * ResultBean.
     */
    @LogField({"phoneNum", "code"})
    ResultBean<Boolean> verifyMobileCode(String phoneNum, String code);

    /**
     * Takes a password alongside the phone number, and only phoneNum is listed in its annotation.
     */
    @LogField("phoneNum")
    ResultBean<Boolean> sendSmsByPwd(String phoneNum, String password);

    //************************************************
    // 客户端登录接口
    //************************************************
    @LogField({"serviceUrl", "authInfo"})
    ResultBean<String> continueLogin(String serviceUrl, JSONObject authInfoJsonObject);

    /**
     * Takes org.json JSONObject login data, unlike authResponse and the other Reactor calls, which
     * take Gson JsonObject. loginV2 has the same signature, and setUseLoginV2 holds a flag named
     * after it.
     */
    @LogField({})
    public ResultBean<NextAuthBean> login(JSONObject loginInfo);

    /**
     * Same signature and result type as login, so a caller can switch between the two without
     * changing arguments.
     */
    @LogField({})
    public ResultBean<NextAuthBean> loginV2(JSONObject loginInfo);


    //************************************************
    // 客户端登录接口
    //************************************************

    /**
     * 注销接口
     *
     * @return 反回注销结果
     */
    @LogField({})
    public ResultBean<Boolean> logout();

    /**
     * 扫码激活帐号
     */
    @LogField("sessionId")
    ResultBean<String> activationCommit(String sessionId);

    /**
     * 激活帐号流程接口
     */
    @LogField("bean")
    ResultBean<ActivationNextProcessBean> activationProcess(ActivationProcessBean activationProcessBean);

    /**
     * 激活发送短信
     *
     * @param phoneNum
     */
    @LogField("mobile")
    public ResultBean<Boolean> activationSendSms(String phoneNum);


    //************************************************
    // 客户端登录接口
    //************************************************

    /**
     * 获取二维码信息
     *
     * @return 返回二维码
     */
    @LogField("qrId")
    ResultBean<ScanQrResultBean> getQrInfo(String qrId, String random);

    /**
     * 扫描二维码确认登录
     *
     * @param qrId      二维码Id
     * @param random    二维码景象
     * @param signValue 签名值
     * @return 返回授权结果
     */
    @LogField({"qrId", "random"})
    @Deprecated
    ResultBean<Boolean> confirmQrInfo(String qrId, String random, String signValue);

    /**
     * Adds a fourth qrIdV2 argument after the signature value of the deprecated confirmQrInfo.
     * Unlike the other QR methods, it carries no LogField annotation.
     */
    ResultBean<Boolean> confirmQrInfoV2(String qrId, String random, String signValue, String qrIdV2);

    //************************************************
    // 客户端登录接口
    //************************************************

    /**
     * 获取扫码信息
     *
     * @param serviceUrl
     */
    @LogField({"serviceUrl", "appUrl", "appId"})
    ResultBean<TicketInfoBean> getAutoLoginTicket(String serviceUrl, String appUrl, String appId);

    /**
     * 获取登录票据
     */
    @LogField({"appId", "clientId"})
    ResultBean<TicketInfoBean> getLoginTicket(String appId, String clientId);


    //************************************************
    // 客户端登录接口
    //************************************************

    /**
     * 获取用户最新的风险名单
     *
     * @param pageIndex
     * @param pageSize
     * @return 结果
     */
    @LogField({"pageIndex", "pageSize"})
    ResultBean<UserRiskInfoBean> getUserRiskList(int pageIndex, int pageSize);

    /**
     * 处理风险
     *
     * @param id
     * @return 处理结果
     */
    @LogField("ruleCode")
    ResultBean<String> handleRisk(String id);

    //************************************************
    // 客户端登录接口
    //************************************************

    /**
     * 显示获取所有绑定的设备信息
     *
     * @return 结果
     */
    @LogField("userId")
    public ResultBean<List<LoginDeviceBean>> queryDeviceList(String userId);

    /**
     * 获取设备列表
     *
     * @return 结果
     */
    @LogField({})
    ResultBean<List<DeviceInfoBean>> getDeviceList();

    /**
     * 删除关联的设备信息
     *
     * @return 结果
     */
    @LogField({"userId", "deviceId"})
    public ResultBean<Boolean> removeDevice(String userId, String deviceId);


    //************************************************
    // 客户端 Reactor 模型登录接口
    //************************************************

    /**
     * 获取当前的认证类型
     *
     * @return 认证类型
     */
    @LogField({})
    ResultBean<String> getAuthRequest();

    /**
     * 上传信息到认证服务器
     */
    @LogField("object")
    ResultBean<String> authResponse(JsonObject object);


    /**
     * 上传上线包 或者策略到认证服务器
     */
    @LogField({})
    ResultBean<InitResultBean> authInit();

    /**
     * 根据用户名获取身份凭据
     *
     * @return 结果
     */
    @LogField("userName")
    ResultBean<String> getRegRequest(String userName);

    /**
     * Declared between getRegRequest and deregRequest. It takes a Gson JsonObject and returns a
     * String payload, like the other Reactor response calls.
     */
    @LogField("json")
    ResultBean<String> regResponse(JsonObject json);

    /**
     * 销毁接口
     *
     * @return
     */
    @LogField("object")
    ResultBean<String> deregRequest(JsonObject object);

    //************************************************
    // 客户端 Reactor 模型登录接口
    //************************************************

    /**
     * 通过认证类型id 和签名信息进行登录
     *
     * @param authnTypeInstanceId
     * @param signValue
     * @return
     */
    @LogField({"authnTypeInstanceId", "signData"})
    ResultBean<NextAuthBean> loginByCert(String authnTypeInstanceId, String signValue);

    /**
     * 根据 SecondAuthInfo
     */
    @LogField("object")
    ResultBean<String> secondLogin(JsonObject object);

    /**
     * 第二因子 人脸登录
     *
     * @param userName
     * @param faceData
     * @return
     */
    @LogField({"authnTypeInstanceId", "userName", "faceData"})
    public ResultBean<TicketInfoBean> secondLoginByFace(String authnTypeInstanceId, String userName, String faceData);

    /**
     * 通过otp验证口令
     *
     * @param userName
     * @param otpCode
     * @return
     */
    @LogField({"authnTypeInstanceId", "userName", "otpToken"})
    ResultBean<NextAuthBean> loginByOtp(String authnTypeInstanceId, String userName, String otpCode);


    /**
     * 通过邮件验证码登录
     *
     * @param authnTypeInstanceId
     * @param emailAddress
     * @param emailCode
     * @return
     */
    @LogField({"authnTypeInstanceId", "email", "code"})
    ResultBean<NextAuthBean> loginByMail(String authnTypeInstanceId, String emailAddress, String emailCode);

    /**
     * @param authnTypeInstanceId
     * @param userName
     * @param idNum
     * @return
     */
    @LogField({"authnTypeInstanceId", "userName", ""})
    ResultBean<NextAuthBean> loginByIdNum(String authnTypeInstanceId, String userName, String idNum);

    /**
     * 根据二代证或社保卡等实名信息进行认证
     *
     * @param authnTypeInstanceId
     * @param userName
     * @param nltmw
     * @param base64Image
     * @return
     */
    @LogField({"authnTypeInstanceId", "userName", "", ""})
    public ResultBean<NextAuthBean> loginByRealPerson(String authnTypeInstanceId, String userName, String nltmw, String base64Image);

    /**
     * 根据人脸 / 实人实脸 进行认证
     *
     * @param authnTypeInstanceId
     * @param userName
     * @param liveness
     * @param base64JpegData
     * @return
     */
    @LogField({"authnTypeInstanceId", "userName", "", "liveType"})
    public ResultBean<NextAuthBean> loginByFaceData(String authnTypeInstanceId, String userName, String liveness, String base64JpegData);

    /**
     * 根据用户名和密码验证登录
     *
     * @param authnTypeInstanceId
     * @param userName
     * @param password
     * @return
     */
    @LogField({"authnTypeInstanceId", "userName", "", "verifyNumber"})
    ResultBean<NextAuthBean> loginByPwd(String authnTypeInstanceId, String userName, String password, String verifyNumber);


    /**
     * 发送短信验证码登录
     *
     * @param authnTypeInstanceId
     * @param mobileNumber
     * @param captcha
     * @return
     */
    @LogField({"authnTypeInstanceId", "mobile", "code"})
    ResultBean<NextAuthBean> loginBySms(String authnTypeInstanceId, String mobileNumber, String captcha);

    /**
     * 短信验证码登录 新封装接口
     *
     * @param authnTypeInstanceId
     * @param mobileNumber
     * @param captcha
     * @return
     */
    @LogField({"authnTypeInstanceId", "mobile", "code"})
    ResultBean<NextAuthBean> loginByPwdSms(String authnTypeInstanceId, String mobileNumber, String captcha);


    //************************************************
    // 客户端 81T 登录
    //************************************************

    /**
     * 81T 绑定云证通
     *
     * @param Name
     * @param IdNo
     * @param Image
     * @return
     */
    @LogField({"userName", "personId"})
    ResultBean<Sso81TBindBean> sso81tbind(String Name, String IdNo, String Image);

    /**
     * 81T 直接注册
     *
     * @param Name
     * @param IdNo
     * @param Image
     * @return
     */
    @LogField({"userName", "personId"})
    ResultBean<Sso81TBindBean> sso81tRegister(String Name, String IdNo, String Image);

    /**
     * fido登录
     *
     * @param fidoData
     * @return
     */
    @LogField("authenticationResponses")
    ResultBean<NextAuthBean> loginByFido(String fidoData);

    /**
     * Takes a session id and returns NextAuthBean, the same result type as the loginBy* calls, but
     * without an authentication type instance id.
     */
    @LogField({})
    public ResultBean<NextAuthBean> renewSession(String sessionId);

    /**
     * 通过 SSL 证书登录
     *
     * @param authnTypeInstanceId
     * @return
     */
    @LogField("authnTypeInstanceId")
    ResultBean<NextAuthBean> loginBySSLCert(String authnTypeInstanceId);

    /**
     * 证书签发
     *
     * @return
     */
    @LogField("bean")
    ResultBean<CertIssueResultBean> issueOnlineCert(CertIssueRequestBean certIssueRequestBean);

    /**
     * 证书吊销
     *
     * @return
     */
    @LogField("bean")
    ResultBean<String> revokeOnlineCert(CertRevokeBean certRevokeBean);


    //************************************************
    // 根据策略获取登录的方式
    //************************************************

    /**
     * 根据策略获取登录时需要校验的设备信息
     * 客户端告诉服务器需要获取哪些策略
     *
     * @param deviceId       设备id
     * @param strategyUptime 客户端策略的最新更新时间
     * @return
     */
    @LogField({"deviceId", "lastUpdateAt"})
    ResultBean<List<StrategyResultBean>> getStrategyList(String deviceId, long strategyUptime);


    //************************************************
    // 获取服务器时间
    //************************************************

    /**
     * 获取服务器时间
     *
     * @return
     */
    @LogField({})
    ResultBean<ServerTimeBean> getServerTime();

    /**
     * Takes a list of ReportDynamicBean and returns a String result; reportStatic takes
     * ReportStaticBean items in the same shape.
     */
    @LogField({})
    public ResultBean<String> reportDynamic(List<ReportDynamicBean> reportDynamicBeans);

    /**
     * The list parameter is named in the singular, but like reportDynamic it takes a whole list.
     */
    @LogField({})
    public ResultBean<String> reportStatic(List<ReportStaticBean> reportStaticBean);

    /**
     * isSpaPassed and setSpaStatus work on a plain boolean without a ResultBean wrapper, and
     * neither carries a LogField annotation.
     */
    public boolean isSpaPassed();

    /**
     * Takes the new status directly as a boolean, with no result value returned.
     */
    public void setSpaStatus(boolean status);

    /**
     * Has the same first three parameters as loginBySms plus a remark string, and only the first
     * three are named in its annotation.
     */
    @LogField({"authnTypeInstanceId", "mobile", "code"})
    ResultBean<NextAuthBean> loginByCertSms(String authnTypeInstanceId, String mobileNumber, String captcha, String remark);

    /**
     * Removes by a single device number, whereas removeDevice takes both a user id and a device
     * id.
     */
    @LogField("deviceNo")
    public ResultBean<Boolean> deleteDevice(String deviceNo);

    /**
     * The first parameter is a device number and the second an int version code, while the
     * annotation lists userId and appVersion.
     */
    @LogField({"userId", "appVersion"})
    ResultBean<UpdateVersionBean> checkVersion(String deviceNo, int versionCode);
}
