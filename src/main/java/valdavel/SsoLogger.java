/*
 * Wraps LogUtil so that messages are logged under the "ssoSdk" tag as location, "::" and message.
 * logDebugCaller uses LogUtil.generateTag() as the location, and logException moves the location
 * into the tag.
 */
package valdavel;

import com.zentafen.common.utils.LogUtil;

/**
 * 与日志相关的操作
 */

public abstract class SsoLogger {
    public static void logDebug(String location, String message) {
        LogUtil.d("ssoSdk", location + "::" + message);
    }

    public static void logError(String location, String message) {
        LogUtil.e("ssoSdk", location + "::" + message);
    }

    public static void logDebugCaller(String s) {
        String tag = LogUtil.generateTag();
        LogUtil.d("ssoSdk", tag + "::" + s);
    }

    public static void logException(String location, Exception e) {
        LogUtil.error("ssoSdk::" + location, e);
    }
}
