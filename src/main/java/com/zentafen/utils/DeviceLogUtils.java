/*
 * Passes device-side debug messages unchanged to LogUtil.d, so there is one place to send them
 * elsewhere.
 */
package com.zentafen.utils;

import com.zentafen.common.utils.LogUtil;

/**
 * Log of the device-side (FIDO, key store) steps.
 */
public class DeviceLogUtils {

    public static void d(String tag, String message) {
        LogUtil.d(tag, message);
    }
}
