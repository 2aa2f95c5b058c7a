/*
 * fromBrokerJSON copies the gateway's keys onto fields with other names: id to appid, package_name
 * to pkgname, icon_file to iconfile and app_file to appfile.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/** An app package published on the gateway (sac_app_list), used to offer an upgrade. */
public class SPAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int appid = 0;
    public String name = "";
    public String pkgname = "";
    public String version = "";
    /** Publish time in seconds. */
    public long mtime = 0;
    public String iconfile = "";
    public String appfile = "";

    public static SPAppInfo fromBrokerJSON(JSONObject json) {
        SPAppInfo info = new SPAppInfo();
        // Missing keys fall back to org.json's defaults, 0 for numbers and "" for text, which
        // match the field defaults.
        info.appid = json.optInt("id");
        info.name = json.optString("name");
        info.pkgname = json.optString("package_name");
        info.version = json.optString("version");
        info.mtime = json.optLong("mtime");
        info.iconfile = json.optString("icon_file");
        info.appfile = json.optString("app_file");
        return info;
    }
}
