/*
 * Maps each authentication method to a type string, a Chinese description and a request key. The
 * build method turns a type string back into its constant and falls back to UNKNOWN when nothing
 * matches.
 */
package com.zentafen.kzt.ssologin.api.enums;

public enum AuthnType {
    //口令认证
    PWD("pwd", "口令认证", "pwd"),
    /**
     * Shares the reqKey mobileCode with MOBILE_CODE, so getReqKey alone cannot tell the two apart;
     * only their type strings differ.
     */
    PWD_MOBILE_CODE("mobile_pwd_code", "口令短信认证", "mobileCode"),
    //证书认证
    CERT_MOBILE_CODE("mobile_pki_cert", "短信证书认证", "cert"),
    /**
     * Shares the reqKey cert with CERT_MOBILE_CODE above.
     */
    PKI_CERT("pki_cert", "证书认证", "cert"),
    SSL_CERT("ssl_cert", "SSL证书认证", "sslCert"),
    //短信认证
    MOBILE_CODE("mobile_code", "短信认证", "mobileCode"),
    //邮箱认证
    EMAIL_CODE("email_code", "邮箱验证码认证", "emailCode"),
    //二维码认证
    QR_CODE("qr_code", "扫码认证", "qrCode"),
    //fido认证
    FIDO_UAF("fido_uaf", "FIDO_UAF认证", "fidoUaf"),
    //人脸认证
    FACE("face", "人脸认证", "face"),
    //钉钉oauth认证
    DINGTALK_OAUTH("dingtalk_oauth", "钉钉oauth认证", "dingtalkOauth"),
    //企业微信oauth认证
    QYWX_OAUTH("qywx_oauth", "企业微信oauth认证","qywxOauth"),
    //证件号码认证
    ID_NUMBER("id_number","证件编号认证","idnumber"),
    //OTP认证
    OTP("dynamic_token", "动态码", "dynamicToken"),
    //实人认证
    REAL_PERSON("real_person", "实人认证","realPerson"),
    //二次实人认证
    REAL_PERSON_ONLY_FACE("real_person_only_face", "二次实人认证仅人脸","realPersonOnlyFace"),

    //手机号一键登录
    MOBILE_AUTO_LOGIN("mobile_auto_login", "手机号一键登录","mobileAutoLogin"),
    //其他
    UNKNOWN("unknown", "未知的认证方式", "unknown");

    /**
     * This is the string that build matches on. All type values are distinct, so at most one
     * constant can match.
     */
    private final String type;
    private final String desc;
    private final String reqKey;

    AuthnType(String type, String desc, String key) {
        this.type = type;
        this.desc = desc;
        this.reqKey = key;
    }

    /**
     * Scans values() in declaration order, compares type with case-sensitive equals and returns
     * the first match or UNKNOWN. For example, build("dynamic_token") gives OTP, while
     * build("otp"), build("PWD") and build(null) all give UNKNOWN, because equals on a non-null
     * type is false for null.
     */
    public static AuthnType build(String type) {
        for (AuthnType item : values()) {
            if (item.type.equals(type)) {
                return item;
            }
        }
        return UNKNOWN;
    }

    public String getDesc() {
        return desc;
    }


    public String getReqKey() {
        return reqKey;
    }

    public String getType() {
        return type;
    }
}
