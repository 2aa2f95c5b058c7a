/*
 * Holds the local proxy's authentication and conversion options, read from login properties and
 * written out as JSON. Call initialize before fromProperties: fromProperties uses the current
 * field values as the defaults for absent keys, and on a fresh instance the strings are still
 * null.
 */
package com.garvira.sportal.entry;

import java.util.Properties;

import org.json.JSONObject;

import com.garvira.comm.utils.SPJSONUtil;

/**
 * How the local proxy serves apps: proxy authentication and the protocols or hosts it must not
 * convert, from the login's proxy_* parameters.
 */
public class SPProxyServerOption {
    public boolean authenEnable;
    public String authenUser;
    public String authenPass;
    public String noBypass;
    public boolean noHttp;
    public boolean noSocks4;
    public boolean noSocks5;

    /** Back to defaults: no authentication, every protocol converted, nothing bypassed. */
    public SPProxyServerOption initialize() {
        authenEnable = false;
        authenUser = "";
        authenPass = "";
        noBypass = "";
        noHttp = false;
        noSocks4 = false;
        noSocks5 = false;
        return this;
    }

    public SPProxyServerOption fromProperties(Properties props) {
        // Only the text "true", in any letter case, turns a flag on, so "yes" or "1" turn it off.
        // An absent key keeps the current value.
        authenEnable = "true".equalsIgnoreCase(props.getProperty("proxy_authen_enable", String.valueOf(authenEnable)));
        authenUser = props.getProperty("proxy_authen_user", authenUser);
        authenPass = props.getProperty("proxy_authen_pass", authenPass);
        noBypass = props.getProperty("proxy_no_bypass", noBypass);
        noHttp = "true".equalsIgnoreCase(props.getProperty("proxy_no_http", String.valueOf(noHttp)));
        noSocks4 = "true".equalsIgnoreCase(props.getProperty("proxy_no_socks4", String.valueOf(noSocks4)));
        noSocks5 = "true".equalsIgnoreCase(props.getProperty("proxy_no_socks5", String.valueOf(noSocks5)));
        return this;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Flags go out as the strings "1" and "0", not as JSON booleans.
        SPJSONUtil.put(json, "authen_enable", authenEnable ? "1" : "0");
        SPJSONUtil.put(json, "authen_user", authenUser);
        SPJSONUtil.put(json, "authen_pass", authenPass);
        SPJSONUtil.put(json, "no_bypass", noBypass);
        SPJSONUtil.put(json, "no_http", noHttp ? "1" : "0");
        SPJSONUtil.put(json, "no_socks4", noSocks4 ? "1" : "0");
        SPJSONUtil.put(json, "no_socks5", noSocks5 ? "1" : "0");
        return json;
    }
}
