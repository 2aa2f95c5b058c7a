/*
 * Holds three media settings that are read through getters only. Provision has setters that take
 * the same three values.
 */
package com.valvirex.sdk.module.rest.model;

/**
 * Per-user media settings the conferencing cloud hands out at login.
 */
public class UserConfig {

    private String mediaConfig;
    private boolean enableFaceDetect;
    private String remoteSDKConfig;

    public String getMediaConfig() {
        return mediaConfig;
    }

    public boolean getEnableFaceDetect() {
        return enableFaceDetect;
    }

    public String getRemoteSDKConfig() {
        return remoteSDKConfig;
    }

    /**
     * Prints all three values, so an unset text shows as null and an unset flag as false.
     */
    @Override
    public String toString() {
        return "UserConfig{mediaConfig=" + mediaConfig + ", enableFaceDetect=" + enableFaceDetect
                + ", remoteSDKConfig=" + remoteSDKConfig + "}";
    }
}
