/*
 * Carries the server's answer to one login or authentication step: the further authentication
 * types on offer with their per-type settings or, once authentication succeeds, the session id
 * with its lifetime and the user info. Fields are filled through setters and read back through
 * getters. Three derived checks turn the raw fields into decisions. isLoginSuccess and
 * isValidSessionId both key on sessionId, while isSecondAuth keys only on authnContextId, so one
 * bean can report a second-step flow and a successful login at the same time.
 */
package com.zentafen.kzt.ssologin.bean;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * 返回登录认证方式的对象信息
 */
public class NextAuthBean {
    /**
     * 是否为增强认证
     */
    private boolean enhancedAuth;

    /**
     * 显示返回登录按钮
     */
    private boolean showBackButton;

    /**
     * 认证方式使用用户名代替的ID对应的name
     */
    private Map<String, String> nextAuthUserNameShowMap;

    /**
     * 不添加属性值的认证方式
     */
    private Map<String, String> nextAuthTypeNoValueMap;

    /**
     * 认证类型对应的需要填写的信息
     */
    private Map<String, AuthTypeConfigBean> nextAuthTypeConfigMap;

    /**
     * 其他认证方式列表
     */
    private List<String> nextAuthTypes;

    /**
     * 认证成功后返回的sessionId
     */
    private String sessionId;

    /**
     * sessionId有效时长 单位秒
     */
    private int expireIn;

    /**
     * sessionId过期时间 unix时间戳 单位秒
     */
    private long expireTime;

    /**
     * 用户信息
     */
    private UserInfoBean userInfo;

    /**
     * 二次认证入口标识
     */
    private String authnContextId;

    public boolean isEnhancedAuth() {
        return enhancedAuth;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    /**
     * The map and list getters hand back the stored reference, not a copy, so a caller that
     * modifies the result also changes this bean's state.
     */
    public Map<String, String> getNextAuthUserNameShowMap() {
        return nextAuthUserNameShowMap;
    }

    public Map<String, String> getNextAuthTypeNoValueMap() {
        return nextAuthTypeNoValueMap;
    }

    public Map<String, AuthTypeConfigBean> getNextAuthTypeConfigMap() {
        return nextAuthTypeConfigMap;
    }

    public List<String> getNextAuthTypes() {
        return nextAuthTypes;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getExpireIn() {
        return expireIn;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public String getAuthnContextId() {
        return authnContextId;
    }

    public void setEnhancedAuth(boolean enhancedAuth) {
        this.enhancedAuth = enhancedAuth;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public void setNextAuthUserNameShowMap(Map<String, String> nextAuthUserNameShowMap) {
        this.nextAuthUserNameShowMap = nextAuthUserNameShowMap;
    }

    public void setNextAuthTypeNoValueMap(Map<String, String> nextAuthTypeNoValueMap) {
        this.nextAuthTypeNoValueMap = nextAuthTypeNoValueMap;
    }

    public void setNextAuthTypeConfigMap(Map<String, AuthTypeConfigBean> nextAuthTypeConfigMap) {
        this.nextAuthTypeConfigMap = nextAuthTypeConfigMap;
    }

    public void setNextAuthTypes(List<String> nextAuthTypes) {
        this.nextAuthTypes = nextAuthTypes;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setExpireIn(int expireIn) {
        this.expireIn = expireIn;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public void setAuthnContextId(String authnContextId) {
        this.authnContextId = authnContextId;
    }

    /**
     * 判断登录(认证)是否成功
     *
     * @return true 表示登录成功
     */
    public boolean isLoginSuccess() {
        // Success means only that sessionId is non-null and non-empty. TextUtils.isEmpty treats
        // null and "" alike, and expiry is not checked here.
        return !TextUtils.isEmpty(sessionId);
    }

    /**
     * 判断是否为二次认证
     *
     * @return true 表示当前为二次认证
     */
    public boolean isSecondAuth() {
        // Decided by authnContextId alone, using the same null-or-empty test; sessionId plays no
        // part.
        return !TextUtils.isEmpty(authnContextId);
    }

    /**
     * 判断sessionId是否在有效期内
     *
     * @return true 表示sessionId有效 false表示过期或者为空
     */
    public boolean isValidSessionId() {
        // expireTime is in seconds, so the current milliseconds are divided by 1000 before
        // comparing. With expireTime 1000 and a clock of 999500 ms, the result is 999, which is
        // valid; reaching exactly 1000 s still counts as valid. expireIn is not consulted.
        return !TextUtils.isEmpty(sessionId) && expireTime >= System.currentTimeMillis() / 1000L;
    }

    @Override
    public String toString() {
        // isSecondAuth appears here as a computed value, not a stored field.
        return "NextAuthBean{" +
                "enhancedAuth=" + enhancedAuth +
                ", showBackButton=" + showBackButton +
                ", nextAuthUserNameShowMap=" + nextAuthUserNameShowMap +
                ", nextAuthTypeNoValueMap=" + nextAuthTypeNoValueMap +
                ", nextAuthTypeConfigMap=" + nextAuthTypeConfigMap +
                ", nextAuthTypes=" + nextAuthTypes +
                ", sessionId='" + sessionId + '\'' +
                ", expireIn=" + expireIn +
                ", expireTime=" + expireTime +
                ", userInfo=" + userInfo +
                ", isSecondAuth=" + isSecondAuth() +
                ", authnContextId='" + authnContextId + '\'' +
                '}';
    }
}
