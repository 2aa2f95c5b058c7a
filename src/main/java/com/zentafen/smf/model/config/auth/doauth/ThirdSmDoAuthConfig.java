/*
 * Carries a phone number, an ID number and an SMS value for an authentication step of type
 * SM_THIRD_1. All three are final, and it uses the one-argument parent constructor, so
 * getUserAccount returns null.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmDoAuthConfig extends DoAuthConfig {
    private final String phone;
    private final String idNumber;
    private final String authSms;

    public ThirdSmDoAuthConfig(String phone, String idNumber, String authSms) {
        super(AuthType.SM_THIRD_1);
        this.phone = phone;
        this.idNumber = idNumber;
        this.authSms = authSms;
    }

    public String getPhone() {
        return phone;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getAuthSms() {
        return authSms;
    }
}
