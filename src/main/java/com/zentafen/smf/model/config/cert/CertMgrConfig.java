/*
 * Mutable settings for a certificate management operation. They are selected by a CertOption and
 * can carry a PIN, one or several certificate IDs, an alias, a directory and a device value.
 * Subclasses build it through the PIN constructor and add their own fields, and callers fill in
 * the rest through setters.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.model.config.SmfApiConfig;

public class CertMgrConfig extends SmfApiConfig {
    /**
     * Kept whenever the PIN constructor is used, because only the CertOption constructor and
     * setCertOption overwrite it.
     */
    private CertOption certOption = CertOption.CERTMGR_CERT_ENROLL;
    private String pin;
    private String certId;
    private String[] certIds;
    private String certAlias;
    private String certDir;
    private String devDfk;

    /**
     * Leaves the PIN null until setPin is called.
     */
    public CertMgrConfig(CertOption certOption) {
        this.certOption = certOption;
    }

    public CertMgrConfig(String pin, CertMgrType certMgrType) {
        this.pin = pin;
    }

    public CertOption getCertOption() {
        return certOption;
    }

    public void setCertOption(CertOption certOption) {
        this.certOption = certOption;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }


    public String[] getCertIds() {
        return certIds;
    }

    /**
     * Unlike the other setters, it returns this so it can be chained. It stores the given array
     * itself, and getCertIds returns that same array.
     */
    public CertMgrConfig setCertIds(String[] certIds) {
        this.certIds = certIds;
        return this;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public String getCertDir() {
        return certDir;
    }

    public void setCertDir(String certDir) {
        this.certDir = certDir;
    }

    public String getDevDfk() {
        return devDfk;
    }

    public void setDevDfk(String devDfk) {
        this.devDfk = devDfk;
    }
}
