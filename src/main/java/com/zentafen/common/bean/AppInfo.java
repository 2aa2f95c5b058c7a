/*
 * A plain bean describing one installed app, filled through setters.
 */
package com.zentafen.common.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed app, as AppUtils reads it and AppInstalledReceiver reports it (appState: the package action).
 */
public class AppInfo {
    private String packageName;
    private String label;
    private Drawable icon;
    private String versionName;
    /**
     * Stays 0 until setVersionCode runs.
     */
    private int versionCode;
    private long firstInstallTime;
    private long lastUpdateTime;
    private boolean systemApp;
    /**
     * Stays 0 until setAppState runs.
     */
    private int appState;

    /**
     * Leaves every field at its default: null text and icon, 0 numbers and times, and false for
     * systemApp.
     */
    public AppInfo() {
    }

    /**
     * Sets only the package name; every other field stays at its default.
     */
    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public void setAppState(int appState) {
        this.appState = appState;
    }

}
