/*
 * Keeps the gesture lock's state. The gesture digest lives in a private preferences file and
 * survives restarts. The background time is a static field held only in memory, so it is back to 0
 * in a new process.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;

import com.garvira.comm.utils.SPStringUtil;

/**
 * The gesture lock's data: the saved gesture (as a digest of the point order, e.g. "0-4-8") and
 * the time the app last went to the background (0 for none).
 */
public class SPGestureData {
    private static final String PREFS = "sportal_gesture";
    private static long lastTime = 0;

    public static long getLastTime() {
        return lastTime;
    }

    public static void setLastTime(long time) {
        lastTime = time;
    }

    /** Saves the gesture; null forgets it. */
    public static void setPassword(Context context, String gesture) {
        // Only the digest from SPStringUtil.md5 is stored. Putting null removes the key, so
        // hasPassword turns false afterwards.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("password", gesture != null ? SPStringUtil.md5(gesture) : null).apply();
    }

    public static boolean hasPassword(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("password", null) != null;
    }

    public static boolean checkPassword(Context context, String gesture) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("password", null);
        // With no gesture saved, no attempt matches, not even an empty one.
        return saved != null && saved.equals(SPStringUtil.md5(gesture));
    }
}
