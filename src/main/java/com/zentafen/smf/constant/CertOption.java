/*
 * Selects the certificate-management operation. Codes run from fast authentication (0), through
 * enrollment, extension, revocation and unlock (1 to 4), to revocation by ID, queries, alias
 * update and batch revocation (5 to 9). getCode returns the stored number.
 */
package com.zentafen.smf.constant;

public enum CertOption {

    /**
     * 快速认证
     */
    CERTMGR_CERT_FASTAUTH(0),
    /**
     * 证书申请
     */
    CERTMGR_CERT_ENROLL(1),
    /**
     * 证书延期
     */
    CERTMGR_CERT_DELAY(2),
    /**
     * 证书废除
     */
    CERTMGR_CERT_REVOKE(3),
    /**
     * 证书解锁
     */
    CERTMGR_CERT_UNLOCK(4),
    /**
     * 根据证书id废除证书
     */
    CERTMGR_CERT_REVOKE_BY_CID(5),
    /**
     * 查询证书（全端点查询）
     */
    CERTMGR_QUERY_CERT_ALLENDPOINT(6),
    /**
     * 查询证书（全本地查询）
     */
    CERTMGR_QUERY_CERT_ALLLOCAL(7),
    /**
     * 根据证书id更新证书别名
     */
    CERTMGR_UPDATE_CERTALIAS_BY_CID(8),
    /**
     * 根据证书id批量吊销证书
     */
    CERTMGR_CERT_REVOKE_BY_CIDS(9),
        ;


    private int option;

    CertOption(int option) {
        this.option = option;
    }

    public int getCode() {
        return option;
    }
}
