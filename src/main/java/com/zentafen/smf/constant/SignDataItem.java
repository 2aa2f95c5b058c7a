/*
 * Five P7SIGN item selectors coded 0 to 4 via getCode; the code field is package-visible and not
 * final.
 */
package com.zentafen.smf.constant;

/**
 * 签名项目
 *
 */
public enum SignDataItem {
    P7SIGN_ORGDATA(0), P7SIGN_NUM(1), P7SIGN_CERT(2), P7SIGN_DIGST(3), P7SIGN_CERT_INFO(4);

    int code;

    SignDataItem(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
