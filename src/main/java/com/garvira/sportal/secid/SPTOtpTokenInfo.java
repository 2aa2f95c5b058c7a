/*
 * Carries one OTP token response and can rebuild an otpauth URI from it. setResponseJSON copies
 * the response fields, using 6 digits and a 30 period as fallbacks, and buildOtpURI then assembles
 * a hotp or totp URI from those fields.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import org.json.JSONObject;

public class SPTOtpTokenInfo {
    public int errcode = 0;
    public String token = "";
    public int left = 30;
    public String otpuri = "";
    public String type = "";
    public String label = "";
    public String issuer = "";
    public String accountname = "";
    public String secret = "";
    public String algorithm = "";
    public int digits = 0;
    public int counter = 0;
    public int period = 0;

    /**
     * Keys missing from the response take the fallbacks given here, which differ from the field
     * initialisers for digits and period; otpuri is never assigned.
     */
    public void setResponseJSON(JSONObject json) {
        token = json.optString("token_totp");
        left = json.optInt("left", 30);
        type = json.optString("type", "");
        label = json.optString("label", "");
        issuer = json.optString("issuer", "");
        accountname = json.optString("accountname", "");
        secret = json.optString("secret", "");
        algorithm = json.optString("algorithm", "");
        digits = json.optInt("digits", 6);
        counter = json.optInt("counter", 0);
        period = json.optInt("period", 30);
    }

    public String buildOtpURI() {
        StringBuilder builder = new StringBuilder("otpauth://");
        if ("hotp".equalsIgnoreCase(this.type)) {
            builder.append("hotp");
        } else {//totp
            builder.append("totp");
        }
        builder.append("/");
        if (!TextUtils.isEmpty(this.issuer)) {
            builder.append(this.issuer).append(":");
        }
        if (!TextUtils.isEmpty(this.accountname)) {
            builder.append(this.accountname);
        }
        builder.append("?");
        builder.append("secret").append("=").append(this.secret);
        if (!TextUtils.isEmpty(this.algorithm)) {
            builder.append("&").append("algorithm").append("=").append(this.algorithm);
        }
        if (this.digits > 0) {
            builder.append("&").append("digits").append("=").append(this.digits);
        }
        // counter is always written for hotp, even when it is 0, while period is skipped for totp
        // when it is not positive.
        if ("hotp".equalsIgnoreCase(this.type)) {
            builder.append("&").append("counter").append("=").append(this.counter);
        } else if (this.period > 0) {
            builder.append("&").append("period").append("=").append(this.period);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "token=" + token + ", left=" + left;
    }
}
