/*
 * Static helpers that read Wi-Fi and connectivity state through system services, guard against
 * network work on the main thread, and build an InetAddress from a dotted address without
 * resolving it. The readers turn missing services or info into "" or false rather than throwing.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

/** Network helpers of the SDK. */
public final class SPNetUtil {

    /** The Wi-Fi MAC address, or "" when it cannot be read. */
    public static String getWifiMac(Context context) {
        try {
            // Asked through the application context. A missing service, missing info, a null
            // address or any exception, such as a permission failure, all give "".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            String mac = info != null ? info.getMacAddress() : null;
            return mac != null ? mac : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Empty, or the placeholder address that newer systems give instead of the real one. */
    public static boolean isEmptyWifiMAC(String mac) {
        return mac == null || mac.length() == 0 || "02:00:00:00:00:00".equals(mac) || "00:00:00:00:00:00".equals(mac);
    }

    /** Throws when called on the main thread, as blocking network calls must not run there. */
    public static void networkOnMainThreadException() {
        // Only a thread running the main looper fails; a worker thread without a looper has null
        // and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
    }

    /** An address of the host name with the given dotted IPv4 address, without a DNS lookup. */
    public static java.net.InetAddress buildInet4Address(String hostName, String ip) {
        try {
            // getByAddress only wraps the bytes, so the host name is kept as given. Any failure,
            // such as a byte array that is neither 4 nor 16 long, gives null.
            return java.net.InetAddress.getByAddress(hostName, SPIPUtil.ipToBytes(ip));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network gives null info and so false; a network that is present but still
        // connecting also counts as unavailable.
        return info != null && info.isConnected();
    }
}
