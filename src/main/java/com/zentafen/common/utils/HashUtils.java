/*
 * Hashes the UTF-8 bytes of text with SHA-1 or SHA-256 and writes the digest as lower-case hex, 40
 * and 64 characters long.
 */
package com.zentafen.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex digests of UTF-8 text.
 */
public class HashUtils {

    public static String getSHA1(String text) {
        return hex("SHA-1", text);
    }

    public static String getSHA256(String text) {
        return hex("SHA-256", text);
    }

    static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The 0xff mask keeps negative bytes at two digits: -1 gives "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both are standard MessageDigest algorithm names, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
