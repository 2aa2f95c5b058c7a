/*
 * Sends debug and info lines to LogUtil; untagged debug lines go under a fixed tag and are
 * prefixed with the calling class and method.
 */
package com.zentafen.sdk.utils;

import com.zentafen.common.utils.LogUtil;

/**
 * The SDK's log; the one-argument forms are tagged with the calling class and method.
 */
public class SdkLogUtils {
    private static final String TAG = "KZTSdk";

    public static void d(String message) {
        LogUtil.d(TAG, caller() + " " + message);
    }

    public static void d(String tag, String message) {
        LogUtil.d(tag, message);
    }

    public static void i(String tag, String message) {
        LogUtil.i(tag, message);
    }

    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "";
        }
        // Index 0 is caller itself and 1 is d, so index 2 is the code that logged; a call from
        // com.x.Foo.bar yields the prefix Foo.bar.
        String className = stack[2].getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + stack[2].getMethodName();
    }
}
