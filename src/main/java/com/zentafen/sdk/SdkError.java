/*
 * Lists SDK failures, each pairing a numeric-string code with user-facing error text and a
 * separate detail message. getErrorInfo joins the error text and the code for display.
 */
package com.zentafen.sdk;

/**
 * 错误枚举类
 */
public enum SdkError {
    ERROR_CDS_PIN_ERROR("-10009", "密码错误，请重新输入", "pin码验证失败"),
    ERROR_CDS_USER_NOT_EXIST("-20020", "用户不存在，请先注册用户", "用户证书不存在");

    private final String code; //错误码
    private final String error; //错误信息
    private final String message; //错误提示

    SdkError(String code, String error, String message) {
        this.code = code;
        this.error = error;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    /**
     * Puts the code in brackets after the error text. For example, the PIN entry yields its error
     * text followed by "[-10009]".
     */
    public String getErrorInfo() {
        return this.error + "[" + this.code + "]";
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SdkError{" +
                "code='" + code + '\'' +
                ", error='" + error + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
