/*
 * Turns a gateway's portal reply into a serializable object and lets callers find an auth server
 * by name. fromBrokerJSON reads every field with opt getters, so missing keys give empty text,
 * zero or false instead of failing. It builds each auth server and the password policy through
 * their own fromBrokerJSON and fromBrokerRsp.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway's portal (sac_get_portal): its auth servers, a port that replaces the login port
 * when set, the fixed gateway address, the SM cipher settings and the password policy.
 */
public class SPPortalInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public List<SPAuthServerInfo> authList = new ArrayList<SPAuthServerInfo>();
    public int vpnPortEx = 0;
    public boolean vpnIPFixed = false;
    public String vpnIPAddr = "";
    public boolean smxCertEnable = false;
    public String smxAlgCipher = "";
    public String smxContainer = "";
    public String smxApp = "";
    public SPPasswordPolicy passwPolicy = new SPPasswordPolicy();

    /**
     * json must not be null, since every field is read from it directly.
     */
    public static SPPortalInfo fromBrokerJSON(JSONObject json) {
        SPPortalInfo info = new SPPortalInfo();
        info.title = json.optString("title");
        JSONArray auths = json.optJSONArray("auth_servers");
        // Entries of auth_servers that are not objects are skipped, so authList can be shorter
        // than the array.
        for (int i = 0; auths != null && i < auths.length(); i++) {
            if (auths.optJSONObject(i) != null) {
                info.authList.add(SPAuthServerInfo.fromBrokerJSON(auths.optJSONObject(i)));
            }
        }
        info.vpnPortEx = json.optInt("vpn_port_ex");
        // Flags arrive as numbers: any non-zero value means on, and a missing key reads as 0, so
        // off.
        info.vpnIPFixed = json.optInt("vpn_ip_fixed") != 0;
        info.vpnIPAddr = json.optString("vpn_ip_addr");
        info.smxCertEnable = json.optInt("sslsmx_cert_enable") != 0;
        info.smxAlgCipher = json.optString("sslsmx_alg_cipher");
        info.smxContainer = json.optString("sslsmx_container");
        info.smxApp = json.optString("sslsmx_app");
        // A missing password_policy object gives an empty policy rather than null.
        info.passwPolicy = SPPasswordPolicy.fromBrokerRsp(json.optJSONObject("password_policy"));
        return info;
    }

    /** The auth server of that name, or null. */
    public SPAuthServerInfo getAuthServerByName(String name) {
        for (SPAuthServerInfo one : authList) {
            // The first server with exactly that name wins. A null name argument never matches,
            // because equals(null) is false.
            if (one.name != null && one.name.equals(name)) return one;
        }
        return null;
    }
}
