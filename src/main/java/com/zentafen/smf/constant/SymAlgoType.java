/*
 * Numbers five symmetric algorithm families with codes 0 to 4, which match each constant's
 * ordinal.
 */
package com.zentafen.smf.constant;

/**
 * 加密使用的对称算法类型
 *
 */
public enum SymAlgoType {

    SM4(0), AES128(1), AES256(2), DES(3), DES_EDE(4);

    private final int code;

    /**
     * 构造函数
     * @param code 算法编号
     */
    SymAlgoType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
