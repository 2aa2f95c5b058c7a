/*
 * Chooses how a certificate chain is packed: code 0 for a p7b chain bundle, 1 for a single
 * certificate.
 */
package com.zentafen.smf.constant;

public enum CertChainType {
    CERT_CHAIN_P7B(0),          //p7b证书链封包
    CERT_CHAIN_CER(1),          //单证书封包

    ;

    private final int code;

    CertChainType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
