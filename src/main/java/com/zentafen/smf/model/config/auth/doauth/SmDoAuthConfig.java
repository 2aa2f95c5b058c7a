/*
 * Builds an SMS authentication request: the account goes to the parent together with the fixed
 * type SM, and only the SMS code is kept here.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

/**
 * 短信认证: the user's account and the SMS code.
 */
public class SmDoAuthConfig extends DoAuthConfig {
    private final String smsAuth;

    public SmDoAuthConfig(String userAccount, String smsAuth) {
        super(AuthType.SM, userAccount);
        this.smsAuth = smsAuth;
    }

    public String getSmsAuth() {
        return smsAuth;
    }
}
