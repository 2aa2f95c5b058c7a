/*
 * Tells the signing certificate apart from the encryption certificate wherever a certificate is
 * chosen.
 */
package com.zentafen.smf.constant;

/**
 * 证书类型: 签名证书, 加密证书.
 */
public enum CertType {
    SIGN,
    ENC,
}
