/*
 * Defines three protocol choices, none, TCP and HTTP, each carrying an integer 0 to 2 returned by
 * getValue.
 */
package com.zentafen.smf.constant;

/**
 * 协议类型
 *
 */
public enum ProtocolType {

    NULL_PROTO(0), TCP_PROTO(1), HTTP_PROTO(2);

    private int value;

    private ProtocolType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
