/*
 * Holds four strings returned when an OTP key is created: user name, user id, OTP secret and QR
 * image. They sit behind plain getters and setters with no checks or derived values.
 */
package com.zentafen.kzt.ssologin.bean;

public class OtpCreateKeyResBean {

    private String userName;
    private String userId;
    private String otpSecret;
    private String otpQrImage;

    public String getOtpQrImage() {
        return otpQrImage;
    }

    public String getOtpSecret() {
        return otpSecret;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setOtpQrImage(String otpQrImage) {
        this.otpQrImage = otpQrImage;
    }

    public void setOtpSecret(String otpSecret) {
        this.otpSecret = otpSecret;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
