/*
 * Lists seven MAC algorithms, HMAC and CMAC variants, each with an integer code from 0 to 6
 * returned by getCode.
 */
package com.zentafen.smf.constant;

/**
 * Mac类型
 *
 */
public enum MacType {

    HMAC_MD5(0), HMAC_SHA1(1), HMAC_SHA256(2), HMAC_SM3(3), CMAC_AES(4), CMAC_3DES(5), CMAC_SM4(6);

    private final int code;

    private MacType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
