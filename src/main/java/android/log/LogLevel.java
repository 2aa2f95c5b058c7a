/*
 * Names the five log levels, from most to least verbose.
 */
package android.log;

/**
 * Log levels of the conferencing SDK, chosen by name ("logLevel" of the xylink init data).
 */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
