/*
 * String helpers that accept null: number parsing with fallbacks, hex conversion of tickets and
 * digests, a UTF-8 check, joining, and wildcard matching that ignores case. md5 uses byte2Hex. The
 * parsers never throw, but ticketToBytes can.
 */
package com.garvira.comm.utils;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;

/** String helpers of the SDK. */
public final class SPStringUtil {

    /** The string, or "" for null. */
    public static String opt(String value) {
        return value != null ? value : "";
    }

    public static int parseInt(String value) {
        try {
            // Surrounding spaces are trimmed. Null, text such as "12a" and values out of int range
            // all give 0, the same result as "0".
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String value) {
        try {
            // Same fallbacks as parseInt, over the long range.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int propOptInt(Properties props, String key, int def) {
        String value = props != null ? props.getProperty(key) : null;
        // Blank values count as missing; " 8 " gives 8 and "eight" gives def.
        if (value == null || value.trim().length() == 0) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** The session ticket travels as 64 hex characters; this gives its 32 bytes. */
    public static byte[] ticketToBytes(String ticket) {
        if (ticket == null) return new byte[0];
        // The length is halved and rounded down, so an odd trailing character is ignored.
        byte[] bytes = new byte[ticket.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // "0aff" gives 0x0a and 0xff, stored as -1. A pair that is not hex throws
            // NumberFormatException out of this method.
            bytes[i] = (byte) Integer.parseInt(ticket.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byte2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // The mask stops a negative byte from widening with its sign, so -1 prints as "ff" rather
        // than "ffffffff".
        for (byte b : bytes) sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        return sb.toString();
    }

    /** MD5 of the string's bytes as lower-case hex; "" for null. */
    public static String md5(String text) {
        if (text == null) return "";
        try {
            return byte2Hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Certificate names come from the native side with their non-ASCII bytes hidden in hex; they
     * are not decoded here and are handed back as they came.
     */
    public static String decodeHexMixed(String text) {
        return text;
    }

    public static boolean isUTF8(byte[] bytes) {
        try {
            // The convenience decode reports malformed input as an exception, so a cut-off
            // sequence such as a lone 0xC3 gives false.
            java.nio.charset.Charset.forName("UTF-8").newDecoder().decode(java.nio.ByteBuffer.wrap(bytes));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object one : items) {
                // The separator goes only between items, and null items print as "null".
                if (sb.length() > 0) sb.append(separator);
                sb.append(one);
            }
        }
        return sb.toString();
    }

    /** Matches a name against a pattern with '*' and '?', ignoring case (e.g. "*.pfx"). */
    public static boolean wildcardMatches(String name, String pattern) {
        if (name == null || pattern == null) return false;
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toLowerCase(Locale.ENGLISH).toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // matches needs the whole name to fit, so "*.pfx" accepts "User.PFX" but not "a.pfx.bak".
        return name.toLowerCase(Locale.ENGLISH).matches(regex.toString());
    }
}
