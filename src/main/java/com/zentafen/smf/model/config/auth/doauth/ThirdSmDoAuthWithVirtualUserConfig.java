/*
 * Works like the SM_THIRD_1 config but is typed SM_THIRD_2 and keeps only a phone and an SMS
 * value. The parent's user account stays null.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmDoAuthWithVirtualUserConfig extends DoAuthConfig {
    private final String phone;
    private final String authSms;

    public ThirdSmDoAuthWithVirtualUserConfig(String phone, String authSms) {
        super(AuthType.SM_THIRD_2);
        this.phone = phone;
        this.authSms = authSms;
    }

    public String getPhone() {
        return phone;
    }

    public String getAuthSms() {
        return authSms;
    }
}
