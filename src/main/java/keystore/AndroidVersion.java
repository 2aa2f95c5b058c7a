/*
 * Static checks of the running API level against Android 6.0 (M), P and Q, each true on that
 * release or later.
 */
package keystore;

import android.os.Build;

public abstract class AndroidVersion {
    /**
     * 判断手机系统版本号不小于Android 6.0
     */
    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
