/*
 * Pairs each client-side error with a string code and a display message. The local codes are short
 * negative strings such as "-4", and the last two use twelve-digit codes.
 */
package com.zentafen.kzt.ssologin;

public enum SsoError {

    ERROR_PARAM_INVALID("-1", "无效的参数"),
    ERROR_SESSION_NULL("-2", "认证会话获取失败，请重试"),
    ERROR_USER_INFO_NULL("-3", "当前用户信息获取失败"),
    ERROR_SERVICE_NOT_INIT("-4", "未初始化"),
    ERROR_SPA_FAIL("-5", "单包授权验证失败"),
    ERROR_GET_VERIFY_IMG_NO_CALL("-10", "请先获取图片验证码"),
    ERROR_AUTH_TYPE_CONFIG_NULL("-20", "获取认证类型配置失败"),

    ERROR_CONTEXT_INVALID("010001004002", "认证上下文不存在或已过期，请刷新登录页面或进行其它初始化操作"),
    ERROR_CONTEXT_TIMEOUT("010001004003", "会话不存在"),;

    /**
     * Codes are Strings, so compare them with equals. SmfUtils also sets ResultBean's code as a
     * string.
     */
    private final String code;
    private final String message;

    SsoError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
