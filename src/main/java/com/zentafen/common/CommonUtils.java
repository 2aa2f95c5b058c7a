/*
 * Keeps one static Application reference for the whole process.
 */
package com.zentafen.common;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application the SDK was initialised with (KZTSdk.initSdk).
 */
public class CommonUtils {
    private static Application commonApp;

    public static void init(Application application) {
        commonApp = application;
    }

    public static Application getCommonApp() {
        return commonApp;
    }

    /**
     * Returns null until init has run, so callers must check it before use.
     */
    public static Context getAppContext() {
        return commonApp == null ? null : commonApp.getApplicationContext();
    }
}
