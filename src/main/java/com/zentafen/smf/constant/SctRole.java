package com.zentafen.smf.constant;

/**
 * 会话密钥协商的角色.
 */
public enum SctRole {
}
