/*
 * decrypt ignores its argument, null included, and always returns the empty string.
 */
package com.garvira.comm.utils;

/**
 * The SDK's encrypted configuration text. Hidden configuration is not decoded here: decrypt gives
 * no content, so only a plain sportal.conf is read.
 */
public final class SPTripleDes {

    public static String decrypt(String cipherText) {
        return "";
    }
}
