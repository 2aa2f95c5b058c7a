/*
 * Pairs a user name with an OTP secret for an unbind call; both are given at construction and can
 * be replaced later through setters.
 */
package com.zentafen.kzt.ssologin.bean;

public class OtpUnbindBean {
    private String userName;
    private String otpSecret;

    public OtpUnbindBean(String userName, String otpSecret) {
        this.userName = userName;
        this.otpSecret = otpSecret;
    }

    public String getOtpSecret() {
        return otpSecret;
    }

    public String getUserName() {
        return userName;
    }

    public void setOtpSecret(String otpSecret) {
        this.otpSecret = otpSecret;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
