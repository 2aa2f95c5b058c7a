/*
 * Maps public key encodings to integer codes 0 to 5 via getCode; the SM2 and ECC variants share
 * codes, so a code alone cannot tell them apart.
 */
package com.zentafen.smf.constant;

/**
 * 公钥类型
 *
 */
public enum PubkeyType {

    PUBKEY_IN_CERT(0),
    PUBKEY_DER(1),
    PUBKEY_DER_RSA(2),
    PUBKEY_DER_ECC(3),
    // 与 PUBKEY_DER_ECC 取值相同
    PUBKEY_DER_SM2(PUBKEY_DER_ECC.code),
    PUBKEY_DER_SKF(4),
    PUBKEY_EXPOSED_ECC(5),
    // 与 PUBKEY_EXPOSED_ECC 取值相同
    PUBKEY_EXPOSED_SM2(PUBKEY_EXPOSED_ECC.code);

    private int code;

    PubkeyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
