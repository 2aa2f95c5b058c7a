/*
 * Starts a PWD-typed authentication for the given account and adds no fields of its own.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

public class PwdInitAuthConfig extends InitAuthConfig {
    public PwdInitAuthConfig(String userAccount) {
        super(AuthType.PWD, userAccount);
    }
}
