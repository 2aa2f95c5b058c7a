/*
 * Declares the certificate and identity-authentication operations that the JavaScript bridge
 * exposes: server configuration, certificate setup, issuance, import, revocation and listing,
 * password or certificate login, logout, and signing and verification. Every method returns void
 * and reports its outcome only through a WVJBResponseCallback. JsSdkManager holds one
 * implementation and calls each method from a background thread, after it has taken the arguments
 * out of the page's JSON request.
 */
package com.zentafen.sdk.js;

import com.zentafen.sdk.view.jsbridge.WVJBWebView;

/**
 * The bridge handlers in JsSdkManager return right after they schedule work and never answer the
 * page themselves. So an implementation must invoke the given callback for the JavaScript side to
 * get any reply.
 */
public interface IJsSdkApi {

    /**
     * 配置服务器设置
     */
    void initConfigServer(String addressUrl, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 证书初始化
     */
    void initCertHelper(String userId, String cdsUrl, String sksUrl, String publicIP,
                        WVJBWebView.WVJBResponseCallback callback);

    /**
     * 身份认证初始化
     */
    void authInit(WVJBWebView.WVJBResponseCallback callback);

    /**
     * 通过用户名/密码登录
     */
    void loginByPwd(String authnTypeInstanceId, String userName, String passWord, String verifyCode,
                    WVJBWebView.WVJBResponseCallback callback);

    /**
     * 通过证书登录
     */
    void loginByCert(String pin, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 登出
     */
    void logout(WVJBWebView.WVJBResponseCallback callback);

    /**
     * 签发证书
     * @param pin    用户 PIN 码
     * @param callback    回调方法
     */
    void certIssuer(String userId, String userName, String pin, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 导入证书
     */
    void importPfxCert(String certPath, String pwd, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 证书作废
     */
    void revokeCert(String userId, String userName, String pin, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 获取证书列表
     */
    void getCertList(WVJBWebView.WVJBResponseCallback callback);

    /**
     * 激活证书
     */
    void activeDevice(String activeCode, String certCid, String userId, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 签名
     */
    void signData(String pin, byte[] src, String algorithm, String digestAlg,
                  WVJBWebView.WVJBResponseCallback callback);

    /**
     * 软签名
     */
    void signMessage(String pin, String srcDigest, String hashType, int alg, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 验证签名
     */
    void verifyData(String source, String signMsg, WVJBWebView.WVJBResponseCallback callback);

    /**
     * 验证软签名
     */
    void verifyMessage(String srcDigestBase64, String signMessageBase64, WVJBWebView.WVJBResponseCallback callback);
}
