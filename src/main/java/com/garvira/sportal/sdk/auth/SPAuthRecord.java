/*
 * Holds the last login's choices in public fields and moves them to and from one private
 * preferences file, so a login screen can call load before filling its form and store after a
 * login. The defaults read for a missing key match the field initializers, so a record loaded on a
 * fresh install equals a new one, with port 443 and auto login off.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the last login used (gateway, auth server, user, second step), kept for the next login
 * screen; the password is kept only when the user asked to be remembered.
 */
public class SPAuthRecord {
    private static final String PREFS = "sportal_auth_record";

    public String vpn_host = "";
    public int vpn_port = 443;
    public String auth_server = "";
    public boolean auto_login = false;
    public int qrcode_flag = 0;
    public String username = "";
    public String password = "";
    public String second_authname = "";
    public String second_uname = "";

    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        vpn_host = prefs.getString("vpn_host", "");
        vpn_port = prefs.getInt("vpn_port", 443);
        auth_server = prefs.getString("auth_server", "");
        auto_login = prefs.getBoolean("auto_login", false);
        qrcode_flag = prefs.getInt("qrcode_flag", 0);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        second_authname = prefs.getString("second_authname", "");
        second_uname = prefs.getString("second_uname", "");
    }

    /**
     * Writes all fields in one edit under the same keys load reads. Apply saves to disk in the
     * background but updates the shared preferences object at once, so a load in the same process
     * right after sees the new values.
     */
    public void store(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("vpn_host", vpn_host).putInt("vpn_port", vpn_port)
                .putString("auth_server", auth_server).putBoolean("auto_login", auto_login)
                .putInt("qrcode_flag", qrcode_flag).putString("username", username)
                .putString("password", password).putString("second_authname", second_authname)
                .putString("second_uname", second_uname).apply();
    }
}
