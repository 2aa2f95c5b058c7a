/*
 * Holds one user's SecID session and OTP settings and moves them to and from JSON. fromJSON reads
 * the broker fields, copies every extra_ key into extras and builds the app list. If an
 * SM4-encrypted __otp_offline__ block is present, its decrypted OTP values then replace the plain
 * ones. toJSON writes a smaller set of fields and, when otp_offline is set, packs the OTP values
 * back into that encrypted block. Both methods derive the cipher key from the same key argument,
 * so JSON written by toJSON must be read with the same key to recover the offline OTP data.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and filled in place. Defaults such as otp_step = 30 or token_timeout = 7200
 * hold only until fromJSON runs, because it assigns every field except password, including from
 * keys that are missing.
 */
public class SPSecIDUserInfo implements Serializable {

    private static final long serialVersionUID = 1;

    public String host;
    public int port;

    public String username;
    /**
     * Neither fromJSON nor toJSON reads or writes password, so it only ever holds what a caller
     * assigns directly.
     */
    public String password;
    public String secid_uname;

    public String access_token;
    public String refresh_token;
    public int token_timeout = 7200;

    public String secAuthId;
    public String secAuthName;
    public boolean gesture;
    public int req_code = 0;
    public String otp_key = "";
    public String otp_mask = "";
    public long otp_expires = 0L;
    public long otp_offset = 0L;
    public long otp_step = 30L;
    public long otp_digits = 6L;
    public String otp_algo = "sha1";
    public String sid_pubkey = "";
    public int sid_backup = 0;
    public String vcode_phone = "";
    public String vcode_email = "";
    public int vcode_timeout = 0;
    public boolean otp_offline = false;
    public boolean pass_resetable;
    public SPPasswordPolicy pass_policy;
    public String notice_msg = "";
    public int net_type = 0;
    public boolean gather_dev_feature = false;
    public String its_id = "";
    public String push_list = "";
    public String bind_dev_list = null;
    public SPLiteBundle extras = new SPLiteBundle();
    public List<SPSecIDExtAppInfo> apps = new ArrayList<>();


    /**
     * Builds a fresh instance and fills it through fromJSON; key is used only to decrypt the
     * offline OTP block.
     */
    public static SPSecIDUserInfo parse(JSONObject json, String key) {
        SPSecIDUserInfo userInfo = new SPSecIDUserInfo();
        userInfo.fromJSON(json, key);
        return userInfo;
    }


    public void fromJSON(JSONObject json, String key) {
        host = json.optString("svr_host");
        // The port goes through SPJSONUtil.optInt with 443 as the fallback and 1 and 65535 as the
        // bounds, while most other numbers are read as strings and parsed.
        port = SPJSONUtil.optInt(json, "svr_port", 443, 1, 65535);
        username = json.optString("username");
        access_token = json.optString("access_token");
        refresh_token = json.optString("refresh_token");
        // Reading numbers through optString and then SPStringUtil accepts a value sent either as a
        // JSON number or as a quoted string.
        token_timeout = SPStringUtil.parseInt(json.optString("token_timeout"));
        secid_uname = json.optString("secid_uname");

        secAuthId = json.optString("authid");
        secAuthName = json.optString("authName");
        gesture = SPStringUtil.parseInt(json.optString("gesture")) > 0;
        req_code = SPStringUtil.parseInt(json.optString("req_code"));
        vcode_phone = json.optString("vcode_phone");
        vcode_email = json.optString("vcode_email");
        vcode_timeout = json.optInt("vcode_timeout", 0);
        otp_key = json.optString("otp_key");
        otp_mask = json.optString("otp_mask");
        otp_expires = SPStringUtil.parseInt(json.optString("otp_expires"));
        otp_offset = SPStringUtil.parseLong(json.optString("otp_offset"));
        otp_step = SPStringUtil.parseLong(json.optString("otp_step"));
        otp_digits = SPStringUtil.parseInt(json.optString("otp_digits"));
        otp_algo = json.optString("otp_algo");
        otp_offline = SPStringUtil.parseInt(json.optString("otp_offline")) != 0;
        sid_pubkey = json.optString("secid_pubkey");
        sid_backup = SPStringUtil.parseInt(json.optString("secid_backup"));
        net_type = SPStringUtil.parseInt(json.optString("net_type"));
        // Only an integer value of 1 turns gather_dev_feature on; toJSON writes it back as "1" or
        // "0".
        gather_dev_feature = 1 == json.optInt("gather_dev_feature");
        its_id = json.optString("its_id");
        JSONArray jsonPushServers = json.optJSONArray("push_list");
        // Both lists are kept as JSON text, falling back to "[]" when the key is absent or is not
        // an array.
        push_list = jsonPushServers != null ? jsonPushServers.toString() : "[]";
        JSONArray jsonDevList = json.optJSONArray("bind_dev_list");
        bind_dev_list = jsonDevList != null ? jsonDevList.toString() : "[]";

        // extras is cleared first so a reused object keeps no keys from an earlier parse. Each
        // extra_ key is stored under its full name, prefix included, which is how toJSON writes it
        // back.
        extras.clear();
        Iterator<String> itKeys = json.keys();
        while (itKeys.hasNext()) {
            String jsonKey = itKeys.next();
            if (jsonKey.startsWith("extra_")) {
                extras.put(jsonKey, json.optString(jsonKey));
            }
        }

        apps.clear();
        try {
            // getJSONArray throws when app_list is missing, which leaves apps empty. An error
            // partway through keeps the apps added before it, and entries for which
            // SPSecIDExtAppInfo.fromJSON returns null are skipped.
            JSONArray jsonAppList = json.getJSONArray("app_list");
            for (int i = 0; i < jsonAppList.length(); i++) {
                JSONObject jsonApp = jsonAppList.getJSONObject(i);
                SPSecIDExtAppInfo appInfo = SPSecIDExtAppInfo.fromJSON(jsonApp);
                if (appInfo != null) {
                    apps.add(appInfo);
                }
            }
        } catch (Exception e) {
        }

        pass_resetable = SPStringUtil.parseInt(json.optString("password_resetable")) > 0;
        pass_policy = SPPasswordPolicy.fromBrokerRsp(json.optJSONObject("password_policy"));
        notice_msg = json.optString("notice_msg");

        //encrypted some items
        String enc_offline = json.optString("__otp_offline__");
        // The block is only tried when it is longer than 32 characters. Once decrypted, its
        // gesture and OTP fields replace the plain values read above, and otp_offline is forced on
        // whatever the plain key said.
        if (!TextUtils.isEmpty(enc_offline) && enc_offline.length() > 32) {
            // The cipher key is the md5 of key, cut to its first 16 characters when longer; toJSON
            // derives it the same way, so both sides must be given the same key.
            String otpKey = SPStringUtil.md5(key);
            if (otpKey != null && otpKey.length() > 16) {
                otpKey = otpKey.substring(0, 16);
            }
            String decrypted = SPLibBridge.encryptString(false, enc_offline, otpKey, "sm4");
            JSONObject offlineJson = SPJSONUtil.parseObject(decrypted);
            gesture = SPStringUtil.parseInt(offlineJson.optString("gesture")) > 0;
            otp_key = offlineJson.optString("otp_key");
            otp_mask = offlineJson.optString("otp_mask");
            otp_expires = SPStringUtil.parseInt(offlineJson.optString("otp_expires"));
            otp_offset = SPStringUtil.parseLong(offlineJson.optString("otp_offset"));
            otp_step = SPStringUtil.parseLong(offlineJson.optString("otp_step"));
            otp_digits = SPStringUtil.parseInt(offlineJson.optString("otp_digits"));
            otp_algo = offlineJson.optString("otp_algo");
            otp_offline = true;
        }
    }

    public JSONObject toJSON(String key) {
        JSONObject json = new JSONObject();
        // Only the fields below are written. token_timeout, req_code, the vcode_* values,
        // net_type, the lists and the policy fields come back from fromJSON as whatever it derives
        // from a missing key.
        SPJSONUtil.put(json, "svr_host", this.host);
        SPJSONUtil.put(json, "svr_port", String.valueOf(this.port));
        SPJSONUtil.put(json, "username", this.username);
        SPJSONUtil.put(json, "access_token", this.access_token);
        SPJSONUtil.put(json, "refresh_token", this.refresh_token);
        SPJSONUtil.put(json, "secid_uname", this.secid_uname == null ? "" : this.secid_uname);

        SPJSONUtil.put(json, "gather_dev_feature", this.gather_dev_feature ? "1" : "0");
        SPJSONUtil.put(json, "its_id", this.its_id);

        // Null or empty ids are written as empty strings rather than left out.
        SPJSONUtil.put(json, "authid", TextUtils.isEmpty(this.secAuthId) ? "" : this.secAuthId);
        SPJSONUtil.put(json, "authName", !TextUtils.isEmpty(this.secAuthName) ? this.secAuthName : "");

        //extras
        try {
            // Extras go in at top level under their stored extra_ names, which is what lets
            // fromJSON find them again; any exception ends the loop early and is ignored.
            Set<String> extKeys = extras.keySet();
            for (String extKey : extKeys) {
                SPJSONUtil.put(json, extKey, extras.getStr(extKey));
            }
        } catch (Exception e) {
        }
        try {
            // app_list is written even when apps is empty, as an empty array. If any app's toJSON
            // throws, the put below is skipped and the key is left out entirely.
            JSONArray jsonAppList = new JSONArray();
            for (SPSecIDExtAppInfo app : apps) {
                JSONObject jsonApp = app.toJSON();
                jsonAppList.put(jsonApp);
            }
            json.put("app_list", jsonAppList);
        } catch (Exception e) {
        }

        //encrypt some items
        if (this.otp_offline) {
            // Gesture and the OTP settings are written only when otp_offline is set, and then only
            // inside the encrypted __otp_offline__ block; fromJSON sets otp_offline from the mere
            // presence of that block.
            JSONObject offlineJson = new JSONObject();
            SPJSONUtil.put(offlineJson, "gesture", this.gesture ? "1" : "0");
            SPJSONUtil.put(offlineJson, "otp_key", this.otp_key);
            SPJSONUtil.put(offlineJson, "otp_mask", this.otp_mask);
            SPJSONUtil.put(offlineJson, "otp_expires", String.valueOf(this.otp_expires));
            SPJSONUtil.put(offlineJson, "otp_offset", String.valueOf(this.otp_offset));
            SPJSONUtil.put(offlineJson, "otp_step", String.valueOf(this.otp_step));
            SPJSONUtil.put(offlineJson, "otp_digits", String.valueOf(this.otp_digits));
            SPJSONUtil.put(offlineJson, "otp_algo", this.otp_algo);
            SPJSONUtil.put(offlineJson, "otp_offline", "1");

            // Same key derivation as in fromJSON: the md5 of key, trimmed to 16 characters when
            // longer.
            String otpKey = SPStringUtil.md5(key);
            if (otpKey != null && otpKey.length() > 16) {
                otpKey = otpKey.substring(0, 16);
            }
            String encrypted = SPLibBridge.encryptString(true, offlineJson.toString(), otpKey, "sm4");
            SPJSONUtil.put(json, "__otp_offline__", encrypted);
        }

        return json;
    }
}
