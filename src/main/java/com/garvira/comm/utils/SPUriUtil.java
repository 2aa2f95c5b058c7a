/*
 * Parses text into java.net.URL only when the text has a scheme separator.
 */
package com.garvira.comm.utils;

import java.net.URL;

/** URI helpers of the SDK. */
public final class SPUriUtil {

    /** The URL of a text with a scheme (e.g. "https://host:8443"); null for a bare host name. */
    public static URL parseURL(String text) {
        if (text == null || !text.contains("://")) return null;
        try {
            return new URL(text);
        } catch (Exception e) {
            return null;
        }
    }
}
