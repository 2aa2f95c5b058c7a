/*
 * Enumerates four padding modes, none, PKCS#5, PKCS#7 and zero padding, coded 0 to 3 and read
 * through getCode.
 */
package com.zentafen.smf.constant;

/**
 * 填充类型
 *
 */
public enum PaddingType {

    CRYPTO_NOPADDING(0), CRYPTO_PKCS5PADDING(1),
    CRYPTO_PKCS7PADDING(2), CRYPTO_ZEROPADDING(3);

    private final int code;

    private PaddingType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
