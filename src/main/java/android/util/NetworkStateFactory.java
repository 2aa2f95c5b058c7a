/*
 * Builds a NetworkState from Android's NetworkInfo: a missing or disconnected network gives NONE,
 * otherwise the info's type paired with a scanned local IPv4 address.
 */
package android.util;

import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Turns the active NetworkInfo into a network state with the device's first non-loopback IPv4
 * address.
 */
public class NetworkStateFactory {

    public static NetworkState fromNetworkInfo(NetworkInfo info) {
        if (info == null || !info.isConnected()) return NetworkState.NONE;
        return new NetworkState(info.getType(), localAddress());
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first IPv4
     * address that is not loopback; IPv6 addresses are skipped.
     */
    private static InetAddress localAddress() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addresses = nis.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address;
                }
            }
        } catch (Exception e) {
            // Any failure during the scan is logged and yields a null address, so the returned
            // state still carries the connectivity type.
            Log.w("NetworkState", "local address error: " + e.getMessage());
        }
        // Also reached when no interface has a usable address.
        return null;
    }
}
