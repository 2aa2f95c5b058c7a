/*
 * Integer flags for certificate chain verification: 0 asks for every check, and each other flag is
 * a single distinct bit.
 */
package com.zentafen.smf.constant;

public class CertChainVerifyFlag {
    /**
     * 全部验证
     */
    public static final int FLAG_VERIFY_ALL = 0x00000000;

    /**
     * 不验证证书过期时间
     */
    public static final int FLAG_VERIFY_NOT_VERIFY_CERT_EXPIRE_DATE = 0x00200000;

    /**
     * 部分验证
     */
    public static final int FLAG_VERIFY_PARTIAL = 0x00080000;
}
