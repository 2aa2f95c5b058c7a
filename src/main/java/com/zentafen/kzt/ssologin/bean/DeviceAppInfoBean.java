/*
 * Describes one installed app for reporting, either built from an AppInfo with the category, ids,
 * install time, label and version filled in, or from just a package name and a status. The
 * documented codes for appStatus are 0 and 1; other device fields are set separately through
 * setters.
 */
package com.zentafen.kzt.ssologin.bean;

import android.text.TextUtils;

import com.zentafen.common.bean.AppInfo;
import com.zentafen.common.utils.TimeUtils;

/**
 *     app_name           Y 应用名称
 *     app_version        Y 应用版本
 *     app_category       Y 应用类别
 *     app_package        Y 应用包名
 *     app_id             N 应用ID(应用标签)，与app_package保持一致
 *     app_install_time   N 应用安装时间，可空
 *     app_status         Y 应用状态（0：正常；1:异常）
 */
public class DeviceAppInfoBean {
    private String appCategory;

    private String appId;

    private String appInstallTime;

    private String appName;

    private String appPackage;

    private String appVersion;

    private Integer deviceBaseId;

    // 上送应用状态回传，0正常 1异常
    private int appStatus = 0;

    private String deviceId;

    /**
     * Sets only the package and status; every other string field, and deviceBaseId, stays null
     * until a setter fills it.
     */
    public DeviceAppInfoBean(String appPackage,int appStatus){
        this.appPackage = appPackage;
        this.appStatus = appStatus;
    }

    public String getAppCategory() {
        return appCategory;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppInstallTime() {
        return appInstallTime;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Integer getDeviceBaseId() {
        return deviceBaseId;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public void setAppCategory(String appCategory) {
        this.appCategory = appCategory;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppInstallTime(String appInstallTime) {
        this.appInstallTime = appInstallTime;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceBaseId(Integer deviceBaseId) {
        this.deviceBaseId = deviceBaseId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "DeviceAppInfoBean{" +
                "appCategory='" + appCategory + '\'' +
                ", appId='" + appId + '\'' +
                ", appInstallTime='" + appInstallTime + '\'' +
                ", appName='" + appName + '\'' +
                ", appPackage='" + appPackage + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", deviceBaseId=" + deviceBaseId +
                ", deviceId='" + deviceId + '\'' +
                ", appStatus=" + appStatus +
                '}';
    }

    /**
     * Maps an AppInfo into the report fields; the package name fills both appId and appPackage, so
     * the two always match here.
     */
    public DeviceAppInfoBean(AppInfo appInfo) {
        appStatus = 0;
        // System apps get category "2" and all others "1".
        appCategory = appInfo.isSystemApp()?"2":"1";
        appId = appInfo.getPackageName();
        appPackage = appInfo.getPackageName();
        // A zero or negative first install time leaves appInstallTime null instead of formatting
        // an invalid value; a positive value is formatted by TimeUtils.millis2String.
        if (appInfo.getFirstInstallTime() > 0){
            appInstallTime = TimeUtils.millis2String(appInfo.getFirstInstallTime());
        }

        // Empty or null labels are not copied, so appName stays null rather than becoming an empty
        // string.
        if (!TextUtils.isEmpty(appInfo.getLabel())){
            appName = appInfo.getLabel();
        }

        // Same rule as the label: an empty versionName leaves appVersion null.
        if (!TextUtils.isEmpty(appInfo.getVersionName())){
            appVersion = appInfo.getVersionName();
        }

    }
}
