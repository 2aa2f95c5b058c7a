package com.zentafen.kzt.ssologin.api.retrofit;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 登录相关的Retrofit动态代理
 * Ps：以JsonObject作为请求体传递参数，以ResponseBody接收结果
 */
public interface ISsoService {

    /**
     * 一次性登录
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @Deprecated
    @POST(ISsoService.url_login)
    Call<ResponseBody> login(@Body JsonObject jsonObject);

    /**
     * 校验短信验证码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(ISsoService.url_verify_sms)
    Call<ResponseBody> verifyMobileCode(@Body JsonObject jsonObject);


    /**
     * 获取随机数（证书登录前置，签名使用）
     *
     * @param jsonObject 请求参数
     * @return 随机数
     */
    @POST(url_random)
    Call<ResponseBody> getRandom(@Body JsonObject jsonObject);


    /**
     * 获取自动登录ticket
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_getAutoTicket)
    Call<ResponseBody> getAutoLoginTicket(@Body JsonObject jsonObject);


    /**
     * 登出接口
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(ISsoService.url_logout)
    Call<ResponseBody> logout(@Body JsonObject jsonObject);


    /**
     * 一次性登录ticket获取
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(ISsoService.url_getTicket)
    Call<ResponseBody> getLoginTicket(@Body JsonObject jsonObject);

    /**
     * 续期session接口
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(ISsoService.url_renewSession)
    Call<ResponseBody> renewSession(@Body JsonObject jsonObject);


    /**
     * 二次认证校验随机数
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_second_auth_random)
    Call<ResponseBody> secondAuthRandom(@Body JsonObject jsonObject);


    /**
     * 二次认证登录
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_second_auth_login)
    Call<ResponseBody> secondAuthLogin(@Body JsonObject jsonObject);


    /**
     * 二次认证返回
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_second_auth_validate)
    Call<ResponseBody> secondAuthValidate(@Body JsonObject jsonObject);


    /**
     * 二次认证初始化
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_second_auth_init)
    Call<ResponseBody> secondAuthInit(@Body JsonObject jsonObject);


    /**
     * 发送短信验证码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_send)
    Call<ResponseBody> getMobileCode(@Body JsonObject jsonObject);


    /**
     * 扫码识别二维码
     *
     * @param id qrId
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_qr_scan)
    Call<ResponseBody> getQrInfo(@Path("qrId") String id, @Body JsonObject jsonObject);

    /**
     * 扫码后二维码身份确认
     *
     * @param id qrId
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_qr_confirm)
    Call<ResponseBody> confirmQrInfo(@Path("qrId") String id, @Body JsonObject jsonObject);


    /**
     * 根据认证规则获取认证流程中_认证方式(取值)
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_login_v2)
    Call<ResponseBody> loginV2(@Body JsonObject jsonObject);


    /**
     * 获取邮件验证码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_send_email_code)
    Call<ResponseBody> getEmailCode(@Body JsonObject jsonObject);


    /**
     * 获取图片验证码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_get_code)
    Call<ResponseBody> getPicCode(@Body JsonObject jsonObject);


    /**
     * 账号密码登录获取验证码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_send_pwd_code)
    Call<ResponseBody> getMobileCodeByPwd(@Body JsonObject jsonObject);


    /**
     * 初始化授权信息
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_authInit)
    Call<ResponseBody> authInit(@Body JsonObject jsonObject);


    /**
     * 继续登录
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_continueLogin)
    Call<ResponseBody> continueLogin(@Body JsonObject jsonObject);

    /**
     * 忘记密码发送验证码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_forget_password_sms_code_send)
    Call<ResponseBody> forgetPasswordSendSmsCode(@Body JsonObject jsonObject);


    /**
     * 忘记密码重置密码
     *
     * @param jsonObject 请求参数
     * @return ResponseBody
     */
    @POST(url_forget_password_reset)
    Call<ResponseBody> forgetPasswordResetPwd(@Body JsonObject jsonObject);


    /**
     * These paths are relative, so Retrofit resolves them against the base URL; that base must end
     * with "/" or its last path segment is dropped.
     */
    String url_getTicket = "v5/authn/sdk/ticket";//获取一次性登录ticket
    String url_login_v2 = "v5/authn/sdk/v2/login";//根据认证规则获取认证流程中_认证方式(取值)
    String url_login = "v5/authn/sdk/login";//一次性登录接口
    String url_verify_sms = "v5/mobileCode/verify";//登录短信校验接口
    /**
     * The value ends with a trailing space, which becomes part of the request path for
     * getEmailCode; keep it in mind when matching this path against server routes.
     */
    String url_send_email_code = "v5/authn/sdk/emailCode/send ";//邮箱验证码发送
    String url_get_code = "v5/wu/number/create";//获取图片验证码
    String url_getAutoTicket = "v5/authn/sdk/auto/ticket";//自动登录ticket
    String url_random = "v5/authn/sdk/random";//证书登录的获取随机数
    String url_send = "v5/authn/sdk/mobileCode/send";//发送短信验证码
    String url_logout = "v5/authn/sdk/logout";//退出接口
    String url_qr_scan = "v5/authn/qrcode/scan/{qrId}";//扫码接口
    String url_qr_confirm = "v5/authn/qrcode/confirm/{qrId}";//二维码身份确认

    /**
     * The second-auth endpoints sit under a separate "general-auth" prefix rather than "authn", so
     * changing the authn prefix does not move them.
     */
    String url_second_auth_random = "v5/general-auth/sdk/random";//二次认证校验随机数
    String url_second_auth_login = "v5/general-auth/sdk/login";//二次认证登录
    String url_second_auth_validate = "v5/general-auth/sdk/validate";//二次验证返回
    String url_second_auth_init = "v5/general-auth/sdk/init";//二次认证初始化
    /**
     * renewSession posts here; like the other endpoints it takes its parameters only from the JSON
     * body.
     */
    String url_renewSession = "v5/authn/sdk/session/renew";//续期session
    String url_send_pwd_code = "v5/authn/sdk/mobilePwdCode/send"; //密码登录获取验证码

    String url_continueLogin = "v5/authn/sdk/login/continue";//继续登录接口
    String url_authInit = "v5/authn/sdk/init";//初始化接口
    String url_forget_password_sms_code_send = "v5/forgetPassword/verificationCode/send";//忘记密码短信验证码
    String url_forget_password_reset = "v5/forgetPassword/verificationCode/restPassword";//忘记密码重置

    /**
     * No method in this interface uses this path, so callers must build the request for it
     * themselves.
     */
    String url_oauthAuthorize = "v5/authn/sdk/oauth20/code";//单点授权code

}
