/*
 * Stores SDK strings in a private preferences file that init opens; init must run before anything
 * here has effect.
 */
package com.zentafen.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "kzt_sdk";
    private static SharedPreferences preferences;

    public static void init(Application application) {
        preferences = application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // Before init every key reads as "" and writes are silently dropped. A missing key also
        // reads as "".
        return preferences == null ? "" : preferences.getString(key, "");
    }

    public static void put(String key, String value) {
        if (preferences != null) {
            // apply updates the in-memory values at once and writes to disk in the background.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void removeItem(String key) {
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }
}
