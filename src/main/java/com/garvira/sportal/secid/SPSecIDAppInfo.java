/*
 * Turns a secid_get_appinfo answer into fields, mapping app_id, app_name, app_icon and app_desc
 * onto shorter names. optString gives an empty string for a missing key, so parse never sets a
 * field to null.
 */
package com.garvira.sportal.secid;

import org.json.JSONObject;

/** The app behind a SecID login QR code (secid_get_appinfo): the login request id and the app. */
public class SPSecIDAppInfo {
    public String sid = "";
    public String appid = "";
    public String name = "";
    public String icon = "";
    public String desc = "";

    public static SPSecIDAppInfo parse(JSONObject json) {
        SPSecIDAppInfo info = new SPSecIDAppInfo();
        info.sid = json.optString("sid");
        info.appid = json.optString("app_id");
        info.name = json.optString("app_name");
        info.icon = json.optString("app_icon");
        info.desc = json.optString("app_desc");
        return info;
    }
}
