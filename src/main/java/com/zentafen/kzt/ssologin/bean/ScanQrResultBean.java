/*
 * Holds four strings from a QR scan result, named appName, appUrl, nextStepUrl and random, with
 * plain getters and setters and no checks, so any of them may be null. toString prints each value
 * in single quotes, null included.
 */
package com.zentafen.kzt.ssologin.bean;

public class ScanQrResultBean {
    private String appName;
    private String appUrl;
    private String nextStepUrl;
    private String random;

    public String getAppName() {
        return appName;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getNextStepUrl() {
        return nextStepUrl;
    }

    public String getRandom() {
        return random;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setNextStepUrl(String nextStepUrl) {
        this.nextStepUrl = nextStepUrl;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    @Override
    public String toString() {
        return "ScanQrResultBean{" +
                "appName='" + appName + '\'' +
                ", appUrl='" + appUrl + '\'' +
                ", nextStepUrl='" + nextStepUrl + '\'' +
                ", random='" + random + '\'' +
                '}';
    }
}
