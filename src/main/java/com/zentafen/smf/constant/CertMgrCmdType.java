/*
 * Command types for certificate-management requests, coded 1 to 5: initial authentication,
 * enrollment, extension, revocation and unlock; getCode returns the fixed code.
 */
package com.zentafen.smf.constant;

public enum CertMgrCmdType {
    INIT_AUTH(1),                               // 初始认证
    ENROLL_CERT(2),                             // 申请证书请求
    DELAY_CERT(3),                              // 延期证书请求
    REVOKE_CERT(4),                             // 证书撤销
    UNLOCK_CERT(5)                              // 证书解锁
    ;

    private final int code;

    public int getCode() {
        return code;
    }

    CertMgrCmdType(int code) {
        this.code = code;
    }
}
