package com.zentafen.smf.constant;

/**
 * 签名值格式.
 */
public enum SignFormatType {
}
