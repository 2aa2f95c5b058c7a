/*
 * Carries the device identity sent to the auth server: id, name, type, OS type and version, and
 * app version, all plain strings. DeviceUtils either returns the app's own instance or fills a new
 * one from Build data, and in the latter case appVersion stays null.
 */
package com.zentafen.common.bean;

/**
 * The device as the auth server records it (sent as "device" on auth init).
 */
public class DeviceInfo {
    /**
     * DeviceUtils.getDeviceId returns this value first whenever it is non-null.
     */
    private String deviceId;
    private String deviceName;
    private String deviceType;
    private String osType;
    private String osVersion;
    private String appVersion;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
