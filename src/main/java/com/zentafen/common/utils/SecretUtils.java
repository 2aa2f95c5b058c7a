/*
 * Hides values in log lines, either by starring all but the ends or by replacing them with a short
 * hash.
 */
package com.zentafen.common.utils;

/**
 * Masks private values before they reach the log.
 */
public class SecretUtils {

    /**
     * Keeps the first and last character and stars the rest ("secret" gives "s****t").
     */
    public static String replaceStr2Star(String text) {
        if (text == null || text.length() <= 2) {
            // Null and values of up to two characters all become "**", so their length is not
            // shown either.
            return "**";
        }
        StringBuilder builder = new StringBuilder().append(text.charAt(0));
        for (int i = 1; i < text.length() - 1; i++) {
            builder.append('*');
        }
        return builder.append(text.charAt(text.length() - 1)).toString();
    }

    /**
     * A one-way stand-in for the value (the head of its SHA-256), so that log lines about the same
     * value can be matched without showing it.
     */
    public static String encryptInfo(String text) {
        if (text == null) {
            return null;
        }
        // 16 hex characters, which are the first 8 bytes of the digest.
        return HashUtils.getSHA256(text).substring(0, 16);
    }
}
