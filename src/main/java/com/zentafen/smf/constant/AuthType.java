package com.zentafen.smf.constant;

/**
 * 证书管理的认证方式, with the code the SMF engine takes.
 */
public enum AuthType {
    PWD(1),             // 口令
    PWD_THIRD(2),       // 第三方口令
    SM(3),              // 短信
    SM_THIRD_1(4),      // 第三方短信
    SM_THIRD_2(5),      // 第三方短信(虚拟用户)
    SMS_IDAAS(6),       // 统一认证短信
    ;

    private final int code;

    AuthType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
