/*
 * Renders a throwable's full printed stack trace, causes included, as one string for the log; a
 * null throwable throws NullPointerException.
 */
package com.zentafen.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

    /**
     * The stack trace of the throwable as text, for the log.
     */
    public static String getStringFromThrow(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
