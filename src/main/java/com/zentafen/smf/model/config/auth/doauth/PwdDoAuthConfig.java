/*
 * Binds an account, a password and an auth code to AuthType.PWD. The account is passed up to
 * DoAuthConfig, and the password and code are final, so they cannot change after construction.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

/**
 * 密码验证配置
 */
public class PwdDoAuthConfig extends DoAuthConfig {
    private final String userPwd;
    private final String authCode;
    /**
     * Defaults to false and is changed only through setThirdAuth. It is independent of the fixed
     * PWD type.
     */
    private boolean isThirdAuth = false;//使用第三方认证方式认证

    public PwdDoAuthConfig(String userAccount, String userPwd, String authCode) {
        super(AuthType.PWD, userAccount);
        this.userPwd = userPwd;
        this.authCode = authCode;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public String getAuthCode() {
        return authCode;
    }

    public boolean isThirdAuth() {
        return isThirdAuth;
    }

    public void setThirdAuth(boolean isThirdAuth) {
        this.isThirdAuth = isThirdAuth;
    }
}
