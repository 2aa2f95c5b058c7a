/*
 * Converts the list of bound SecID accounts to and from the JSON array text kept as a backup, with
 * svr_host, svr_port, username and otp_key in each entry. parseBackup and buildBackup use the same
 * keys, so a list written by one is read back by the other.
 */
package com.garvira.sportal.secid;

import com.garvira.comm.utils.SPJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One bound SecID account in a backup: server, user and its OTP key. */
public class SPSecIDBindInfo {
    public String host = "";
    public int port = 443;
    public String username = "";
    public String otp_key = "";

    /** The accounts of a backup text (a JSON array); empty when unreadable. */
    public static List<SPSecIDBindInfo> parseBackup(String backup) {
        List<SPSecIDBindInfo> list = new ArrayList<SPSecIDBindInfo>();
        JSONArray array = SPJSONUtil.parseArray(backup);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects are skipped, so one bad entry does not lose the others.
            if (json == null) continue;
            SPSecIDBindInfo info = new SPSecIDBindInfo();
            info.host = json.optString("svr_host");
            // A missing port falls back to 443, the field default.
            info.port = json.optInt("svr_port", 443);
            info.username = json.optString("username");
            info.otp_key = json.optString("otp_key");
            list.add(info);
        }
        return list;
    }

    public static String buildBackup(List<SPSecIDBindInfo> list) {
        JSONArray array = new JSONArray();
        // A null list is allowed and gives an empty array, "[]".
        for (int i = 0; list != null && i < list.size(); i++) {
            SPSecIDBindInfo info = list.get(i);
            JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "svr_host", info.host);
            SPJSONUtil.putStr(json, "svr_port", info.port);
            SPJSONUtil.put(json, "username", info.username);
            SPJSONUtil.put(json, "otp_key", info.otp_key);
            array.put(json);
        }
        return array.toString();
    }
}
