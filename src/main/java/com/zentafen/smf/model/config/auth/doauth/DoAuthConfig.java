/*
 * Abstract base for the settings of one authentication step. It holds the AuthType that each
 * subclass fixes in its constructor, an optional user account, and a timeout that callers can
 * change.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.model.config.SmfApiConfig;

public abstract class DoAuthConfig extends SmfApiConfig {
    protected AuthType authType;
    protected String userAccount;
    /**
     * Starts at 3000 for every subclass, and only setTimeout changes it.
     */
    private int timeout = 3000;

    /**
     * Leaves userAccount null, so getUserAccount returns null for subclasses built through this
     * constructor.
     */
    protected DoAuthConfig(AuthType authType) {
        this.authType = authType;

    }

    protected DoAuthConfig(AuthType authType, String userAccount) {
        this.authType = authType;
        this.userAccount = userAccount;

    }

    public AuthType getAuthType() {
        return authType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
