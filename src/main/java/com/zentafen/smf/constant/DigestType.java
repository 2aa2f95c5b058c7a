/*
 * Names the digest algorithms, with a separate value for a digest that is not known.
 */
package com.zentafen.smf.constant;

/**
 * 摘要算法.
 */
public enum DigestType {
    DIGEST_TYPE_UNKNOWN,
    DIGEST_TYPE_SHA1,
    DIGEST_TYPE_SM3,
}
