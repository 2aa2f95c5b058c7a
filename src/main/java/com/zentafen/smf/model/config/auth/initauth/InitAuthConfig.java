/*
 * Abstract base for the settings that start an authentication, keyed by the AuthType each subclass
 * passes in. The account can be given only through the two-argument constructor. The extension
 * string can be set at any time through setUserAuthExt.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.model.config.SmfApiConfig;

public abstract class InitAuthConfig extends SmfApiConfig {
    protected AuthType authType;
    protected String userAuthExt;
    /**
     * Private and has no setter, so it stays null for every subclass built through the
     * one-argument constructor.
     */
    private String userAccount;

    protected InitAuthConfig(AuthType authType) {
        this.authType = authType;
    }

    protected InitAuthConfig(AuthType authType, String userAccount) {
        this.authType = authType;
        this.userAccount = userAccount;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserAuthExt() {
        return userAuthExt;
    }

    public void setUserAuthExt(String userAuthExt) {
        this.userAuthExt = userAuthExt;
    }
}
