/*
 * Certificate manager configuration whose type is always online; the caller supplies only the PIN.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;

/**
 * 在线证书管理配置.
 */
public class OnlineCertMgrConfig extends CertMgrConfig {

    public OnlineCertMgrConfig(String pin) {
        super(pin, CertMgrType.CERT_MGR_ONLINE);
    }
}
