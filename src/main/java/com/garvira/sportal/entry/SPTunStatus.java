/*
 * Tracks the device-wide tunnel: a status code, the gateway and interface settings, and traffic
 * counters. The byte counters are AtomicLong, so several threads can add to them without locks.
 * clear resets the settings but keeps the status, clone makes an independent snapshot, and toJSON
 * and toString render the state.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** The full-device tunnel's state (0 stopped, 1 connecting, 2 connected, 3 error) and settings. */
public class SPTunStatus implements Cloneable {
    /**
     * isStoped tests only for 0. A status of 3 (error) is not reported as stopped.
     */
    public int status = 0;
    public String vpn_host = "";
    public int vpn_port = 0;
    public String ipv4 = "";
    public String ipv6 = "";
    public int mtu = 0;
    public long ctime = 0;
    public boolean routeAuto = true;
    public List<String> dns = new ArrayList<String>();
    public List<String> routes = new ArrayList<String>();
    public AtomicLong bytesUp = new AtomicLong(0);
    public AtomicLong bytesDown = new AtomicLong(0);

    /** Forgets the tunnel's settings and counters; the state stays. */
    public void clear() {
        vpn_host = "";
        vpn_port = 0;
        ipv4 = "";
        ipv6 = "";
        mtu = 0;
        ctime = 0;
        routeAuto = true;
        // Lists and counters are emptied in place, so anyone holding these same objects sees the
        // reset.
        dns.clear();
        routes.clear();
        bytesUp.set(0);
        bytesDown.set(0);
    }

    public boolean isStoped() {
        return status == 0;
    }

    @Override
    public SPTunStatus clone() {
        // The copy gets new lists and new counters filled with the current values, so later
        // traffic or route changes here leave the copy unchanged. The strings are shared because
        // they are immutable.
        SPTunStatus copy = new SPTunStatus();
        copy.status = status;
        copy.vpn_host = vpn_host;
        copy.vpn_port = vpn_port;
        copy.ipv4 = ipv4;
        copy.ipv6 = ipv6;
        copy.mtu = mtu;
        copy.ctime = ctime;
        copy.routeAuto = routeAuto;
        copy.dns.addAll(dns);
        copy.routes.addAll(routes);
        copy.bytesUp.set(bytesUp.get());
        copy.bytesDown.set(bytesDown.get());
        return copy;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "status", status);
        SPJSONUtil.put(json, "vpn_host", vpn_host);
        SPJSONUtil.put(json, "vpn_port", vpn_port);
        SPJSONUtil.put(json, "ipv4", ipv4);
        SPJSONUtil.put(json, "ipv6", ipv6);
        SPJSONUtil.put(json, "mtu", mtu);
        SPJSONUtil.put(json, "ctime", ctime);
        // routeAuto is written as 1 or 0, and the lists as JSON arrays built from their current
        // contents.
        SPJSONUtil.put(json, "route_auto", routeAuto ? 1 : 0);
        SPJSONUtil.put(json, "dns", new JSONArray(dns));
        SPJSONUtil.put(json, "routes", new JSONArray(routes));
        SPJSONUtil.put(json, "bytes_up", bytesUp.get());
        SPJSONUtil.put(json, "bytes_down", bytesDown.get());
        return json;
    }

    @Override
    public String toString() {
        // Example: a stopped, cleared status prints SPTunStatus followed by JSON with status 0,
        // empty dns and routes, and zero byte counts.
        return "SPTunStatus" + toJSON();
    }
}
