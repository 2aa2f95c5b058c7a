/*
 * Draws each character of the string uniformly from 62 letters and digits using SecureRandom.
 */
package com.zentafen.common.utils;

import java.security.SecureRandom;

public class RandomUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random string of letters and digits of the given length (request nonces, picture code ids).
     */
    public static String getRandomString(int length) {
        // Length 0 gives "", while a negative length throws NegativeArraySizeException here.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
