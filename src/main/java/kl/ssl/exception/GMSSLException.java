/*
 * Unchecked exception for the SSL layer that keeps an integer code next to the message and the
 * optional cause. Unlike SmfException, it has no separate detail string.
 */
package kl.ssl.exception;

/**
 * 国密SSL异常, 带错误码 ({@link GMSSLErrorCode})
 */
public class GMSSLException extends RuntimeException {
    private final int code;

    public GMSSLException(int code, String message) {
        super(message);
        this.code = code;
    }

    public GMSSLException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
