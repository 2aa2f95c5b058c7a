/*
 * Names the two key algorithms, RSA and SM2, with fixed integer codes 0 and 1 read through
 * getCode.
 */
package com.zentafen.smf.constant;

/**
 * 密钥算法类型
 *
 */
public enum KeyAlgoType {

    RSA(0), SM2(1);

    private final int code;

    private KeyAlgoType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
