// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): the settings given to init.
package com.valvirex.sdk.otf;

import android.log.LogLevel;

public class Settings {
    final String extId;
    String privateCloudAddress;
    int defaultCameraId = 1;
    boolean enableLog;
    LogLevel logLevel = LogLevel.INFO;

    public Settings(String extId) {
        this.extId = extId;
    }

    public void setPrivateCloudAddress(String address) {
        this.privateCloudAddress = address;
    }

    public void setDefaultCameraId(int cameraId) {
        this.defaultCameraId = cameraId;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
