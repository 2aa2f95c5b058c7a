/*
 * A mutable state holder that parse updates from each gateway reply.
 */
package com.garvira.sportal.entry;

import org.json.JSONObject;

/** A QR-code login: the code to show, its token, and the scan state the gateway reports. */
public class SPAuthQRCodeInfo {
    public String sid = "";
    public String token = "";
    public String qrcode_data = "";
    public String qrcode_url = "";
    /** 0 waiting for a scan, 1 scanned, 2 confirmed, other values expired or refused. */
    public int state = 0;
    public String username = "";

    public void parse(JSONObject json) {
        // Each key falls back to its current value, so a reply carrying only {"state":1} moves
        // state to 1 and keeps sid, token and the code.
        sid = json.optString("sid", sid);
        token = json.optString("token", token);
        qrcode_data = json.optString("qrcode_data", qrcode_data);
        qrcode_url = json.optString("qrcode_url", qrcode_url);
        state = json.optInt("state", state);
        username = json.optString("username", username);
    }
}
