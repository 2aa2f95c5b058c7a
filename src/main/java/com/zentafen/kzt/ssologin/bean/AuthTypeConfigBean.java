/*
 * Holds the configuration of one authentication method within a login flow as plain fields with
 * getters, setters for most of them and a toString. No constructor or field initialiser is
 * declared, so an unset string is null, length is 0 and every boolean is false. Callers should
 * treat those defaults as "not provided".
 */
package com.zentafen.kzt.ssologin.bean;

/**
 * 流程中的认证配置
 */
public class AuthTypeConfigBean {
    /**
     * None of these strings is initialised here, so each reads null until a setter or other code
     * assigns it; check for null before use.
     */
    private String algorithm;
    private String authnType;
    private String megviiServerUrl;
    private String mode;
    private String name;
    private String publicKey;
    private String userUniqueIdHeaderName;
    private String icon;
    private String signFormat;
    private String gwClientProperties;
    /**
     * Reads 0 when no value has been set.
     */
    private int length;
    /**
     * Each of these booleans reads false unless explicitly set; for example, isEnabled returns
     * false for a freshly created instance.
     */
    private boolean autoSubmit;
    private boolean enabled;
    private boolean encrypt;
    private boolean needVerifyCode;
    /**
     * No setter is declared for this field, and none for signFormat, neeOriginal or needCert, so
     * through this class's own methods they keep their defaults of false or null.
     */
    private boolean pictureParmaVerify;
    private boolean needVerifyPassword;
    private boolean neeOriginal;
    private boolean needCert;

    public String getAlgorithm() {
        return algorithm;
    }

    public String getAuthnType() {
        return authnType;
    }

    public String getGwClientProperties() {
        return gwClientProperties;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Returns 0 when nothing has assigned the length.
     */
    public int getLength() {
        return length;
    }

    public String getMegviiServerUrl() {
        return megviiServerUrl;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public String getUserUniqueIdHeaderName() {
        return userUniqueIdHeaderName;
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isNeeOriginal() {
        return neeOriginal;
    }

    public boolean isNeedCert() {
        return needCert;
    }

    public boolean isNeedVerifyCode() {
        return needVerifyCode;
    }

    public boolean isNeedVerifyPassword() {
        return needVerifyPassword;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setAuthnType(String authnType) {
        this.authnType = authnType;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setGwClientProperties(String gwClientProperties) {
        this.gwClientProperties = gwClientProperties;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMegviiServerUrl(String megviiServerUrl) {
        this.megviiServerUrl = megviiServerUrl;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedVerifyCode(boolean needVerifyCode) {
        this.needVerifyCode = needVerifyCode;
    }

    public void setNeedVerifyPassword(boolean needVerifyPassword) {
        this.needVerifyPassword = needVerifyPassword;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setUserUniqueIdHeaderName(String userUniqueIdHeaderName) {
        this.userUniqueIdHeaderName = userUniqueIdHeaderName;
    }

    public boolean isPictureParmaVerify() {
        return pictureParmaVerify;
    }

    /**
     * Lists all nineteen fields, in an order that differs from the declarations; unset strings
     * appear as null.
     */
    @Override
    public String toString() {
        return "AuthTypeConfigBean{" +
                "enabled=" + enabled +
                ", authnType='" + authnType + '\'' +
                ", mode='" + mode + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", encrypt=" + encrypt +
                ", needVerifyCode=" + needVerifyCode +
                ", pictureParmaVerify=" + pictureParmaVerify +
                ", publicKey='" + publicKey + '\'' +
                ", autoSubmit=" + autoSubmit +
                ", userUniqueIdHeaderName='" + userUniqueIdHeaderName + '\'' +
                ", length=" + length +
                ", needVerifyPassword=" + needVerifyPassword +
                ", megviiServerUrl='" + megviiServerUrl + '\'' +
                ", gwClientProperties='" + gwClientProperties + '\'' +
                ", signFormat='" + signFormat + '\'' +
                ", neeOriginal=" + neeOriginal +
                ", needCert=" + needCert +
                '}';
    }
}
