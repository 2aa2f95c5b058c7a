/*
 * Certificate management settings that also carry an account, a password and an authentication
 * choice, passing CERT_MGR_SIMPLE to the parent. The account and password are fixed at
 * construction. The third-party flag, the auth type and the extension string can be changed
 * afterwards.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.CertMgrType;

public class SimpleCertMgrConfig extends CertMgrConfig {
    private String userAccount;
    private String userPwd;
    private boolean thirdAuth = false;
    /**
     * Defaults to PWD. setAuthType returns this, so it can be chained straight after the
     * constructor.
     */
    private AuthType authType = AuthType.PWD;
    private String authExt;

    public SimpleCertMgrConfig(String pin, String userAccount, String userPwd) {
        super(pin, CertMgrType.CERT_MGR_SIMPLE);
        this.userAccount = userAccount;
        this.userPwd = userPwd;
    }


    public String getUserAccount() {
        return userAccount;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public boolean isThirdAuth() {
        return thirdAuth;
    }

    public void setThirdAuth(boolean thirdAuth) {
        this.thirdAuth = thirdAuth;
    }

    public void setAuthExt(String authExt) {
        this.authExt = authExt;
    }

    /**
     * Returns the value stored by setAuthExt, or null until that method is called.
     */
    public String getUserAuthExt() {
        return authExt;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public SimpleCertMgrConfig setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }
}
