package com.zentafen.smf.constant;

/**
 * ECC_ and SM2_ constants share codes 1–4, so one code maps back to two constants. Compare by
 * code, not by identity.
 */
public enum CipherType {
    ECC_CIPHER_SKF(1),           //skf标准密文结构
    ECC_CIPHER_DER(2),           // der密文结构
    ECC_CIPHER_C1C2C3(3),        // 老EnvelopedKeyBlob结构[算法ID|CXc1... |CXc2... |CXc3... |CXSessionKeyLen |CXc5....]
    ECC_CIPHER_C1C3C2(4),        // c1c3c2结构

    SM2_CIPHER_SKF(1),           //skf标准密文结构
    SM2_CIPHER_DER(2),           //der密文结构
    SM2_CIPHER_C1C2C3(3),        //老EnvelopedKeyBlob结构[算法ID|CXc1... |CXc2... |CXc3... |CXSessionKeyLen |CXc5....]
    SM2_CIPHER_C1C3C2(4),        //c1c3c2结构
    ;

    private final int code;

    CipherType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
