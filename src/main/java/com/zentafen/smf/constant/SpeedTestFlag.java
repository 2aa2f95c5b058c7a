package com.zentafen.smf.constant;

/**
 * SSL测速方式.
 */
public enum SpeedTestFlag {
}
