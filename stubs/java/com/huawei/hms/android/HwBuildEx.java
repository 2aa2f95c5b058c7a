// Stand-in for Huawei HMS Push / AGConnect (Huawei maven repo, served by no registry): it hands a
// token and delivers messages to the app's HmsMessageService as the SDK does, with no vendor service.
package com.huawei.hms.android;

import java.lang.reflect.Method;

public class HwBuildEx {
    public static class VERSION {
        /** The EMUI API level from ro.build.hw_emui_api_level, 0 off EMUI. */
        public static final int EMUI_SDK_INT = readLevel();

        private static int readLevel() {
            try {
                Method get = Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class);
                return (Integer) get.invoke(null, "ro.build.hw_emui_api_level", 0);
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
