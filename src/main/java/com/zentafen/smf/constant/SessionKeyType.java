/*
 * Two session key types whose identifiers are the strings "0" and "1" rather than ints, returned
 * by getDesc.
 */
package com.zentafen.smf.constant;

/**
 * 会话密钥生成类型
 *
 */
public enum SessionKeyType {
    SESSION_KEY_SKS("0"), SESSION_KEY_LOCAL("1");

    private final String desc;

    private SessionKeyType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
