package com.zentafen.smf.constant;

/**
 * 日志级别 of the SMF engine.
 */
public enum LogLevel {
    DEBUG(0),
    WARN(2),
    ;

    private final int code;

    LogLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
