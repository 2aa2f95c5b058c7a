/*
 * Unchecked exception that carries an integer error code, with an optional detail string kept
 * apart from the message.
 */
package com.zentafen.smf.exception;

/**
 * SMF异常, 带错误码 ({@link com.zentafen.smf.constant.ErrorCode}) 和可选的详细信息
 */
public class SmfException extends RuntimeException {
    private final int code;
    private final String detailMsg;

    public SmfException(int code, String message) {
        this(code, message, null, null);
    }

    public SmfException(int code, String message, Throwable cause) {
        this(code, message, cause, null);
    }

    public SmfException(int code, String message, Throwable cause, String detailMsg) {
        // With a detail, the message reads message + ": " + detail, so "init failed" with
        // "timeout" gives "init failed: timeout". getMessage then shows both, while getDetailMsg
        // returns the detail alone.
        super(detailMsg == null ? message : message + ": " + detailMsg, cause);
        this.code = code;
        this.detailMsg = detailMsg;
    }

    public int getCode() {
        return code;
    }

    public String getDetailMsg() {
        return detailMsg;
    }
}
