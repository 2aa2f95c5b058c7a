/*
 * Replaces VpnService.Builder in any test that lists it in @Config shadows. The static lists
 * collect calls from every builder, so a test can read them after the tunnel service has set up
 * its interface.
 */
package com.garvira.sportal.sdk;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: the VPN interface builder, which the JVM host cannot run (it parses addresses
 * with Android's libcore). It records the interface's addresses, routes and DNS servers and
 * establishes on /dev/null, a device that carries no packets.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * Nothing in this file clears these lists, so entries from earlier builds in the same JVM
     * stay.
     */
    static final List<String> addresses = new CopyOnWriteArrayList<>();
    static final List<String> routes = new CopyOnWriteArrayList<>();
    static final List<String> dnsServers = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        // The call is accepted and nothing is recorded.
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
