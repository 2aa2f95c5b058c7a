/*
 * Lists the authentication methods that a certificate management call can be configured with.
 */
package com.zentafen.smf.constant;

/**
 * 证书管理的认证方式.
 */
public enum AuthType {
    PWD,        // 口令
    PWD_THIRD,  // 第三方口令
    SM,         // 短信
    SM_THIRD_1, // 第三方短信
    SM_THIRD_2, // 第三方短信(虚拟用户)
    SMS_IDAAS,  // 统一认证短信
}
