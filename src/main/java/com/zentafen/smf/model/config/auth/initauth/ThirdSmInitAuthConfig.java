/*
 * Starts an SM_THIRD_1 authentication from a phone number and an ID number, both fixed at
 * construction. No account is passed up, so getUserAccount returns null.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmInitAuthConfig extends InitAuthConfig {
    private final String phone;
    private final String idNumber;

    public ThirdSmInitAuthConfig(String phone, String idNumber) {
        super(AuthType.SM_THIRD_1);
        this.phone = phone;
        this.idNumber = idNumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getIdNumber() {
        return idNumber;
    }
}
