/*
 * Holds the tunnel interface settings a gateway assigns, with separate IPv4 and IPv6 lists for DNS
 * servers and routes. Two helpers pick the address to show and turn a JSON route array into
 * strings.
 */
package com.garvira.sportal.entry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The tunnel interface the gateway assigns (prd_auth_nc): addresses, DNS, WINS and routes "ip/len". */
public class SPNCIFConfigInfo {
    public String vpnHost = "";
    public int vpnPort = 443;
    public boolean inetBlocking = false;
    public String[] wins = new String[0];
    public List<String> dns4 = new ArrayList<String>();
    public List<String> dns6 = new ArrayList<String>();
    public String dnsSuffix = "";
    public int routeOpt = 0;
    public boolean routeAuto = true;
    public List<String> routeAssign4 = new ArrayList<String>();
    public List<String> routeAssign6 = new ArrayList<String>();
    public List<String> routeInclude4 = new ArrayList<String>();
    public List<String> routeInclude6 = new ArrayList<String>();
    public String ipv4 = "";
    public String ipv6 = "";

    /** The IPv4 address, or the IPv6 one when there is no IPv4. */
    public String ipAddress() {
        // Example: ipv4 "" and ipv6 "fd00::2" gives "fd00::2". A null ipv6 with no IPv4 gives "",
        // so callers never get null.
        return ipv4 != null && ipv4.length() > 0 ? ipv4 : (ipv6 != null ? ipv6 : "");
    }

    /** The non-empty entries of a JSON array of routes; an empty list for null. */
    public static List<String> routesForJSONArray(JSONArray array) {
        List<String> routes = new ArrayList<String>();
        // The null check sits in the loop condition, so a null array gives an empty list without a
        // separate branch.
        for (int i = 0; array != null && i < array.length(); i++) {
            String one = array.optString(i, "").trim();
            if (one.length() > 0) routes.add(one);
        }
        return routes;
    }
}
