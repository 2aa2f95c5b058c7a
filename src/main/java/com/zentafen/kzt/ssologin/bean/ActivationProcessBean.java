/*
 * Collects the values a user submits for one step of the activation flow and turns them into a
 * JSON request body. Each build method picks a step by setting processLabel to one of the TYPE_
 * constants, resets isInitConfig to false and fills only that step's fields. sessionId and
 * skipFlag are set separately through setters. A build call leaves the other steps' fields
 * untouched, so reusing one instance across steps sends the earlier values too. toJson adds
 * strings and the list only when they are non-null, and always sends the two boolean flags.
 */
package com.zentafen.kzt.ssologin.bean;

import com.google.gson.JsonObject;
import com.zentafen.common.utils.GsonUtils;

import java.util.List;

/**
 * 激活流程提交参数bean
 */
public class ActivationProcessBean {
    /**
     * These constants are the processLabel values that the build methods set; toJson sends the
     * chosen one under the key "processLabel".
     */
    public static final String TYPE_SMS = "sms";//短信
    public static final String TYPE_FIDO = "fido";//FIDO
    public static final String TYPE_PASSWORD = "password";//密码
    public static final String TYPE_ACCOUNT = "account";//账号
    public static final String TYPE_USER_INFO = "userInfo";//信息
    /**
     * Always sent by toJson. Every build method sets it back to false, so a true value has to be
     * set after the build call.
     */
    private boolean isInitConfig;//是否是激活初始化密码
    private String fido;//fido
    private String mobile;//手机号
    private String smsCode;//短信验证码
    private String newPassword;//新密码
    private String confirmedNewPassword;//确认的新密码
    private String processLabel;//流程标识
    private String sessionId;//流程id
    private List<UserInfoFieldDtoBean> userInfoFieldDtoList;//用户信息
    private String username;//用户名
    private String password;//密码
    /**
     * Shared by buildAccount and buildPassword, so whichever of the two is called last decides the
     * value sent.
     */
    private String encryptType ;//加密类型
    /**
     * Always sent as "skipFlag". No build method changes it, so it keeps the last value set, which
     * is false by default.
     */
    private boolean skipFlag;//是否是跳过

    /**
     * Account step: sets label "account" plus the credentials and their encryption type.
     */
    public void buildAccount(String username, String password, String encryptType) {
        this.isInitConfig = false;
        this.processLabel = ActivationProcessBean.TYPE_ACCOUNT;
        this.username = username;
        this.password = password;
        this.encryptType = encryptType;
    }


    /**
     * FIDO step: apart from the label and the reset flag, only the fido value is set.
     */
    public void buildFido(String fido) {
        this.isInitConfig = false;
        this.processLabel = ActivationProcessBean.TYPE_FIDO;
        this.fido = fido;
    }

    /**
     * Password step: stores both entries as given; nothing here checks that they match.
     */
    public void buildPassword(String newPassword, String confirmedNewPassword, String encryptType) {
        this.isInitConfig = false;
        this.processLabel = ActivationProcessBean.TYPE_PASSWORD;
        this.newPassword = newPassword;
        this.confirmedNewPassword = confirmedNewPassword;
        this.encryptType = encryptType;
    }

    /**
     * SMS step: sets label "sms" together with the mobile number and the code.
     */
    public void buildSms(String mobile, String smsCode) {
        this.isInitConfig = false;
        this.processLabel = ActivationProcessBean.TYPE_SMS;
        this.mobile = mobile;
        this.smsCode = smsCode;
    }

    /**
     * User-info step: keeps a reference to the list; it is converted only later, when toJson runs.
     */
    public void buildUserInfo(List<UserInfoFieldDtoBean> toUserInfoJson) {
        this.isInitConfig = false;
        this.processLabel = ActivationProcessBean.TYPE_USER_INFO;
        this.userInfoFieldDtoList = toUserInfoJson;
    }

    public String getConfirmedNewPassword() {
        return confirmedNewPassword;
    }
    public String getEncryptType() {
        return encryptType;
    }

    public String getFido() {
        return fido;
    }

    public boolean getIsInitConfig(){
        return isInitConfig;
    }
    public String getMobile() {
        return mobile;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public String getPassword() {
        return password;
    }

    public String getProcessLabel() {
        return processLabel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public List<UserInfoFieldDtoBean> getUserInfoFieldDtoList() {
        return userInfoFieldDtoList;
    }


    public String getUsername() {
        return username;
    }

    public boolean isInitConfig() {
        return isInitConfig;
    }

    public boolean isSkipFlag() {
        return skipFlag;
    }

    public void setConfirmedNewPassword(String confirmedNewPassword) {
        this.confirmedNewPassword = confirmedNewPassword;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public void setFido(String fido) {
        this.fido = fido;
    }

    /**
     * setInitConfig and setIsInitConfig write the same field, and both getIsInitConfig and
     * isInitConfig read it.
     */
    public void setInitConfig(boolean initConfig) {
        isInitConfig = initConfig;
    }

    public void setIsInitConfig(boolean isInitConfig) {
        this.isInitConfig = isInitConfig;
    }


    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProcessLabel(String processLabel) {
        this.processLabel = processLabel;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSkipFlag(boolean skipFlag) {
        this.skipFlag = skipFlag;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public void setUserInfoFieldDtoList(List<UserInfoFieldDtoBean> userInfoFieldDtoList) {
        this.userInfoFieldDtoList = userInfoFieldDtoList;
    }



    public void setUsername(String username) {
        this.username = username;
    }
    /**
     * A missing key in the result means the field was never set, because null strings are skipped
     * rather than written as JSON null. Example: after buildSms(m, c) and setSessionId(s) on a new
     * instance, the keys are isInitConfig=false, mobile, processLabel="sms", sessionId, smsCode
     * and skipFlag=false.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        if (confirmedNewPassword != null)
            jsonObject.addProperty("confirmedNewPassword", confirmedNewPassword);
        if (fido != null)
            jsonObject.addProperty("fido", fido);
        // Primitive booleans have no null state, so they are written unconditionally.
        jsonObject.addProperty("isInitConfig", isInitConfig);
        if (mobile != null)
            jsonObject.addProperty("mobile", mobile);
        if (newPassword != null)
            jsonObject.addProperty("newPassword", newPassword);
        if (password != null)
            jsonObject.addProperty("password", password);
        if (encryptType != null)
            jsonObject.addProperty("encryptType", encryptType);
        if (processLabel != null)
            jsonObject.addProperty("processLabel", processLabel);
        if (sessionId != null)
            jsonObject.addProperty("sessionId", sessionId);
        if (smsCode != null)
            jsonObject.addProperty("smsCode", smsCode);
        // The list is serialised to a JSON string and parsed back into a JSON element, so it nests
        // as structured JSON rather than as one quoted string.
        if (userInfoFieldDtoList != null)
            jsonObject.add("userInfoFieldDtoList", GsonUtils.toJsonArr(GsonUtils.toJson(userInfoFieldDtoList)));
        if (username != null)
            jsonObject.addProperty("username", username);
        jsonObject.addProperty("skipFlag", skipFlag);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ActivationProcessBean{" +
                "isInitConfig=" + isInitConfig +
                ", fido='" + fido + '\'' +
                ", mobile='" + mobile + '\'' +
                ", smsCode='" + smsCode + '\'' +
                ", newPassword='" + newPassword + '\'' +
                ", confirmedNewPassword='" + confirmedNewPassword + '\'' +
                ", processLabel='" + processLabel + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", userInfoFieldDtoList=" + userInfoFieldDtoList +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", encryptType='" + encryptType + '\'' +
                ", skipFlag=" + skipFlag +
                '}';
    }
}
