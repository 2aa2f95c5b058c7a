/*
 * Starts an SM-typed authentication from a phone number. The card ID is optional and set
 * afterwards. The parent's account stays null because the one-argument constructor is used.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

public class SmInitAuthConfig extends InitAuthConfig {
    private final String phone;
    private String userCardID;

    public SmInitAuthConfig(String phone) {
        super(AuthType.SM);
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setUserCardID(String userCardID) {
        this.userCardID = userCardID;
    }

    public String getUserCardID() {
        return userCardID;
    }
}
