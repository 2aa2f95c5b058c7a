/*
 * Fills an existing object from a secid_auth_app answer. Missing keys give state 0 and empty
 * strings, the same as the field defaults.
 */
package com.garvira.sportal.secid;

import org.json.JSONObject;

/** The answer to an app authorisation (secid_auth_app): its state and the code handed to the app. */
public class SPSecIDAuthResult {
    public int state = 0;
    public String authcode = "";
    public String message = "";

    public void parse(JSONObject json) {
        state = json.optInt("state");
        authcode = json.optString("auth_code");
        message = json.optString("msg");
    }
}
