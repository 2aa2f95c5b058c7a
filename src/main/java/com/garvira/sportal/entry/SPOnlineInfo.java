/*
 * Holds the current session's gateway address, user id and name, tunnel IP and login time as plain
 * fields.
 */
package com.garvira.sportal.entry;

/** What the session shows of the logged-in user: gateway, user, tunnel address and login time. */
public class SPOnlineInfo {
    public String vpnHost = "";
    public int vpnPort = 0;
    public int uid = 0;
    public String username = "";
    public String vpnIP = "";
    public long loginTime = 0;
}
