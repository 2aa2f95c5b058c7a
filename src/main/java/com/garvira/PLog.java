/*
 * Static entry points that hand every call to SPLog.write under the fixed tag "SPortal". The
 * shared SPLog.level filters these calls too, and the arguments follow SPLog's format, join and
 * throwable rules.
 */
package com.garvira;

import android.util.Log;

import com.garvira.comm.SPLog;

/**
 * The SDK's static log: PLog.v/d/i/e take a format and its arguments, a tag and a message, or a
 * throwable, and write to logcat at or above SPLog.level.
 */
public final class PLog {
    public static final String TAG = "SPortal";

    public static void v(Object... args) {
        SPLog.write(Log.VERBOSE, TAG, args);
    }

    public static void d(Object... args) {
        SPLog.write(Log.DEBUG, TAG, args);
    }

    public static void i(Object... args) {
        SPLog.write(Log.INFO, TAG, args);
    }

    public static void e(Object... args) {
        SPLog.write(Log.ERROR, TAG, args);
    }
}
