package com.zentafen.smf.constant;

/**
 * 证书链验证的证书类型.
 */
public enum CertChainVerifyCertType {
}
