/*
 * Keeps the device's unique-ID registration. fromBrokerJSON takes a registration answer,
 * isValidated tells whether its token may still be used, and cleanup drops it. loadCache and
 * storeCache move every field to and from one private preferences file. The server host and port
 * are not read from the answer, so the caller sets them.
 */
package com.garvira.sportal.secid.uniq;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** The device's unique-ID registration (secid_uniq_regist): its token, device GUID and key, cached. */
public class SPUniqueIDTerm {
    private static final String PREFS = "sportal_uniqid";

    public String svr_host = "";
    public int svr_port = 0;
    public String access_token = "";
    public String dev_guid = "";
    public String key = "";
    public String hint_text = "";
    /** Expiry time in milliseconds. */
    public long expires = 0;

    public void fromBrokerJSON(JSONObject json) {
        access_token = json.optString("access_token");
        // A missing dev_guid keeps the current GUID, so a reply without one does not erase the
        // device's id.
        dev_guid = json.optString("dev_guid", dev_guid);
        key = json.optString("key");
        hint_text = json.optString("hint_text");
        // expires_in is in seconds, so 3600 gives now + 3,600,000 ms. A missing value gives now,
        // which fails isValidated at any later check.
        expires = System.currentTimeMillis() + json.optLong("expires_in") * 1000;
    }

    /** A token that has not expired. */
    public boolean isValidated() {
        return access_token.length() > 0 && System.currentTimeMillis() < expires;
    }

    /** Drops the token and key; the device GUID stays unless all is asked. */
    public void cleanup(boolean all) {
        access_token = "";
        key = "";
        hint_text = "";
        expires = 0;
        if (all) dev_guid = "";
    }

    public void loadCache(Context context) {
        // Every field is replaced, and absent keys give the defaults. An empty store therefore
        // yields no token and a time of 0, which isValidated rejects.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        svr_host = prefs.getString("svr_host", "");
        svr_port = prefs.getInt("svr_port", 0);
        access_token = prefs.getString("access_token", "");
        dev_guid = prefs.getString("dev_guid", "");
        key = prefs.getString("key", "");
        hint_text = prefs.getString("hint_text", "");
        expires = prefs.getLong("expires", 0);
    }

    public void storeCache(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("svr_host", svr_host).putInt("svr_port", svr_port)
                .putString("access_token", access_token).putString("dev_guid", dev_guid)
                .putString("key", key).putString("hint_text", hint_text)
                .putLong("expires", expires).apply();
    }
}
