/*
 * Holds just two levels, with DEBUG declared before WARN, for setting how much the engine logs.
 */
package com.zentafen.smf.constant;

/**
 * 日志级别 of the SMF engine.
 */
public enum LogLevel {
    DEBUG,
    WARN,
}
