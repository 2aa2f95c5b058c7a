/*
 * Pins host-to-IP mappings into the runtime's static DNS address cache by reflection, so later
 * lookups in this process return the given IPv4 addresses. The constructor finds the cache object
 * and whichever put overload it has. The public put builds one address array per host, keeps it in
 * localCache and pushes it through the private put. When a host's IP has changed, call clear
 * before flushCache, because a cached array is reused.
 */
package com.garvira.comm.utils;

import android.os.Build;

import com.garvira.sportal.entry.IPHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * dns cache manage for set to system
 */
public class SPHostsCache {
    /**
     * Static cache object read by reflection. If that lookup fails, both method fields stay null
     * and every put does nothing.
     */
    private Object addressCache = null;
    private Method putMethod = null;
    private Method putExpiresMethod = null;

    private Map<String, InetAddress[]> localCache;

    public SPHostsCache() {
        try {
            // Created first, so the map exists even when the reflective lookups below throw.
            localCache = new HashMap<>();
            Field field;
            // Below API 24 the cache is a static field of InetAddress; from API 24 it lives in
            // Inet6AddressImpl.
            if (Build.VERSION.SDK_INT < 24) {
                field = InetAddress.class.getDeclaredField("addressCache");
            } else {
                field = Class.forName("java.net.Inet6AddressImpl").getDeclaredField("addressCache");
            }
            field.setAccessible(true);
            addressCache = field.get(null);
            Class<?> clazz = addressCache.getClass();
            try {
                putMethod = clazz.getDeclaredMethod("put", String.class, InetAddress[].class);//put(String host, InetAddress[] address)
                putMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Used only when the two-argument put is absent; the private put then passes 0 as
                // the int argument.
                putExpiresMethod = clazz.getDeclaredMethod("put", String.class, int.class, InetAddress[].class);//put(String host, int expires, InetAddress[] address)
                putExpiresMethod.setAccessible(true);
            }
        } catch (Exception ignored) {
        }
    }

    public void flushCache(List<IPHost> hostList) {
        for (IPHost item : hostList) {
            put(item.host, item.ip);
        }
    }

    public void put(String hostName, String ip) {
        // The first IP stored for a host wins: a later call with a different ip reuses the cached
        // array until clear() runs.
        InetAddress[] addresses = localCache.get(hostName);
        if (addresses == null) {
            addresses = new InetAddress[]{
                    SPNetUtil.buildInet4Address(hostName, ip)
            };
            localCache.put(hostName, addresses);
        }
        put(hostName, addresses);
    }

    public void clear() {
        // Only forgets the local arrays; entries already written into the system cache stay there.
        localCache.clear();
    }

    private void put(String hostName, InetAddress[] addresses) {
        try {
            if (putMethod != null) {
                putMethod.invoke(addressCache, hostName, addresses);
            } else if (putExpiresMethod != null) {
                putExpiresMethod.invoke(addressCache, hostName, 0, addresses);
            }
        } catch (Exception e) {
        }
    }

}
