/*
 * Maps each mode to an integer code equal to its declaration position, counted from zero.
 */
package com.zentafen.smf.constant;

/**
 * 会话密钥模式.
 */
public enum SessionKeyMode {
    ;

    public int getCode() {
        return ordinal();
    }
}
