/*
 * Certificate management settings built from a PIN and a certificate DN, passing CERT_MGR_OFFLINE
 * to the parent. The certOption stays CERTMGR_CERT_ENROLL unless it is changed, and the admin PIN
 * stays null until setAdminPin is called.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;

public class OfflineCertMgrConfig extends CertMgrConfig {
    private String certDn;
    private String adminPin;

    public OfflineCertMgrConfig(String pin, String certDn) {
        super(pin, CertMgrType.CERT_MGR_OFFLINE);
        this.certDn = certDn;
    }

    public String getCertDn() {
        return certDn;
    }

    public void setCertDn(String certDn) {
        this.certDn = certDn;
    }

    public String getAdminPin() {
        return adminPin;
    }

    public void setAdminPin(String adminPin) {
        this.adminPin = adminPin;
    }
}
