/*
 * Tells whether a value is plain original text (0) or an encrypted string (1).
 */
package com.zentafen.smf.constant;

public enum EncFlag {
    ORIGIN(0),       //原文
    CIPHER(1);       //加密串

    private int value;

    EncFlag(int value){
        this.value=value;
    }

    public int getValue() {
        return value;
    }
}
