/*
 * Initial-auth configuration that carries only a phone number. The parent receives the fixed type
 * SM_THIRD_2, so no user account is passed on or stored.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

/**
 * Like ThirdSmInitAuthConfig but for a virtual user: only the phone, with SM_THIRD_2.
 */
public class ThirdSmInitAuthWithVirtualUserConfig extends InitAuthConfig {
    private final String phone;

    public ThirdSmInitAuthWithVirtualUserConfig(String phone) {
        super(AuthType.SM_THIRD_2);
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
