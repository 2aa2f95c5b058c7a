/*
 * Declares the single sign-on client calls: login setup and random values, password reset, SMS,
 * email and picture codes, first and second login steps, logout and session renewal, ticket
 * retrieval, and QR-code confirmation. Each returns a ResultBean of String. Many calls take the
 * same identifiers: authnContextId appears in getRandom and getSecondRandom, and sessionId appears
 * in getRandom, continueLogin, logout, renewSession, secondAuthInit, getLoginTicket,
 * getAutoLoginTicket and getQrInfo.
 */
package com.zentafen.kzt.ssologin.api;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.DeviceInfo;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;

import java.util.List;

/**
 * sso的接口
 */
@SuppressWarnings("unused")
public interface ISsoApi {

    //忘记口令时重置口令
    @LogField({"jsonObject"})
    ResultBean<String> forgetPasswordResetPwd(JsonObject jsonObject);

    /**
     * Takes only the mobile number, while the reset call above takes the whole request as a
     * JsonObject.
     */
    @LogField({"mobile"})
    ResultBean<String> forgetPasswordSendSmsCode(String mobile);

    //登陆初始化
    @LogField({"deviceInfo"})
    ResultBean<String> authInit(DeviceInfo deviceInfo);

    //获取登陆认证随机数
    @LogField({"authnContextId", "sessionId"})
    ResultBean<String> getRandom(String authnContextId, String sessionId);

    //二次认证获取需要掩码的手机号
    @LogField({"authnContextId"})
    ResultBean<String> getSecondRandom(String authnContextId);

    //根据sessionid获取图片验证码
    @LogField({"obj"})
    ResultBean<String> getPicCode(JsonObject obj);

    //登陆
    @LogField({"authInfo"})
    ResultBean<String> login(JsonObject authInfo);

    //登陆
    @LogField({"authInfo"})
    ResultBean<String> loginV2(JsonObject authInfo);

    //继续登陆
    @LogField({"sessionId", "serviceUrl", "authInfo"})
    ResultBean<String> continueLogin(String sessionId, String serviceUrl, JsonObject authInfo);

    //退出
    @LogField({"sessionId"})
    ResultBean<String> logout(String sessionId);

    //初始化二次认证操作
    @LogField({})
    ResultBean<String> secondAuthInit(DeviceInfo deviceInfo, List<String> authChain, String sessionId);

    /**
     * Takes the second login step as one JsonObject, unlike secondAuthInit, which takes the
     * device, authentication chain and session as separate arguments.
     */
    @LogField({"object"})
    ResultBean<String> secondAuthLogin(JsonObject object);

    //根据参数获取ticket
    @LogField({"sessionId", "appId", "clientId"})
    ResultBean<String> getLoginTicket(String sessionId, String appId, String clientId);

    //获取自动登陆的ticket
    @LogField({"sessionId", "serviceUrl", "appUrl", "appId"})
    ResultBean<String> getAutoLoginTicket(String sessionId, String serviceUrl, String appUrl, String appId);

    //二次认证登陆校验
    @LogField({"appId", "ticket"})
    ResultBean<String> secondAuthValidate(String appId, String ticket);

    //获取邮箱验证码
    @LogField({"email"})
    ResultBean<String> getEmailCode(String email);

    @LogField({"phoneNum"})
    ResultBean<String> sendSmsByPwd(JsonObject request);

    @LogField({"sessionId"})
    ResultBean<String> renewSession(String sessionId);

    //获取手机验证码
    @LogField({"mobile"})
    ResultBean<String> getMobileCode(String mobile);

    //验证手机验证码
    @LogField({"mobile", "code"})
    ResultBean<String> verifyMobileCode(String mobile, String code);

    @LogField({"qrId", "appId", "sessionId"})
    ResultBean<String> getQrInfo(String qrId, String appId, String sessionId);

    /**
     * Takes no sessionId, unlike getQrInfo. The QR code is again identified by qrId and appId,
     * together with a signature and the name of its algorithm.
     */
    @LogField({"qrId", "appId", "sign", "signAlg"})
    ResultBean<String> confirmQrInfo(String qrId, String appId, String sign, String signAlg);
}
