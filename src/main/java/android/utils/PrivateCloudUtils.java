/*
 * Keeps one process-wide private cloud address; private cloud mode is on exactly when that address
 * is non-null and non-empty.
 */
package android.utils;

/**
 * Holds the private cloud address the SDK settings name; with one set, API calls go to it instead
 * of the public hosts.
 */
public class PrivateCloudUtils {

    /**
     * volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile String privateCloudAddress;

    public static void setPrivateCloudAddress(String address) {
        privateCloudAddress = address;
    }

    public static boolean isPrivateCloudMode() {
        return StringUtil.isNotEmpty(privateCloudAddress);
    }

    public static String getPrivateCloudAddress() {
        return privateCloudAddress;
    }
}
