/*
 * Maps one app entry between JSON and fields with the keys app_id, app_name and package_name.
 * fromJSON and toJSON share these keys, so an entry survives a round trip, and a missing key reads
 * as an empty string.
 */
package com.garvira.sportal.secid;

import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

/** An app the SecID user may sign in to, by package name. */
public class SPSecIDExtAppInfo {
    public String appid = "";
    public String name = "";
    public String pkgname = "";

    public static SPSecIDExtAppInfo fromJSON(JSONObject json) {
        SPSecIDExtAppInfo info = new SPSecIDExtAppInfo();
        info.appid = json.optString("app_id");
        info.name = json.optString("app_name");
        info.pkgname = json.optString("package_name");
        return info;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "app_id", appid);
        SPJSONUtil.put(json, "app_name", name);
        SPJSONUtil.put(json, "package_name", pkgname);
        return json;
    }
}
