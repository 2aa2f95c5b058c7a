/*
 * Error catalogue: each constant pairs a negative code, counted down from -40000, with an English
 * message, and toException turns it into a GMSSLException, optionally wrapping a cause.
 */
package kl.ssl.exception;

public enum GMSSLErrorCode {
    /**
     * 客户端构造证书keystore异常
     */
    CLIENT_CREATE_KEYSTORE(GMSSLErrorCode.ERROR_BASE - 1, "client construct keystore error"),
    /**
     * 客户端构造证书链异常
     */
    CLIENT_CREATE_CERT_CHAIN(GMSSLErrorCode.ERROR_BASE - 2, "client construct cert chain error"),
    /**
     * 构造sslContext异常
     */
    CREATE_SSL_CONTEXT(GMSSLErrorCode.ERROR_BASE - 3, "create sslContext error"),

    /**
     * 获取md5摘要异常
     */
    GET_MD5_DIGEST(GMSSLErrorCode.ERROR_BASE - 4, "get md5 digest error"),

    /**
     * 客户端证书链设置异常
     */
    SET_CLIENT_CERT_CHAIN(GMSSLErrorCode.ERROR_BASE - 5, "client cert chain set error"),

    /**
     * 入参缺失
     */
    PARAM(GMSSLErrorCode.ERROR_BASE - 6, "params is null");
    /**
     * A compile-time constant, so its value is inlined into the constants above, for example PARAM
     * gets -40000 - 6 = -40006. Qualifying it with the enum name avoids the illegal
     * forward-reference rule.
     */
    private static final int ERROR_BASE = -40000;
    private final int code;
    private final String message;

    GMSSLErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * 转换成{@link GMSSLException}
     *
     * @return 异常信息
     */
    public GMSSLException toException() {
        return new GMSSLException(getCode(), getMessage());
    }

    /**
     * 转换成{@link GMSSLException} 把底层异常也封装进去
     *
     * @param e 底层异常
     * @return 异常信息
     */
    public GMSSLException toException(Exception e) {
        // The lower-level exception is kept as the cause, alongside the same code and message.
        return new GMSSLException(getCode(), getMessage(), e);
    }
}
