/*
 * Forwards log calls to android.util.Log. Only d is gated, by the static isDebug flag, which
 * starts false and is never set in this class. The tagless overloads log under the fixed tag "L".
 */
package android.log;

import android.util.Log;

/**
 * Logging front of the conferencing module, over logcat. Debug lines only go out while isDebug is
 * set (XYLink turns it on by reflection for its "debugLog" option).
 */
public class L {

    /**
     * Read on every d call; while false, debug lines are dropped, but info, warn and error calls
     * always reach logcat.
     */
    private static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * A message without a tag is logged under the module's own tag.
     */
    public static void i(String msg) {
        Log.i("L", msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String msg) {
        Log.w("L", msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e("L", msg, tr);
    }
}
