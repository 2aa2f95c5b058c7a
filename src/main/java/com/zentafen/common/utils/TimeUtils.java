/*
 * Formats epoch milliseconds as local date and time, with a new formatter per call because
 * SimpleDateFormat is not thread-safe.
 */
package com.zentafen.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String millis2String(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
