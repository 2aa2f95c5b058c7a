/*
 * Mutable holder of the device brand, model, IMEI and the app's version name and code, each with a
 * plain getter and setter. It extends JsonClass and adds no logic of its own.
 */
package com.elleno.data;

import com.elleno.util.JsonClass;

/**
 * 设备信息（注册设备和页面 getDev 使用）
 */
public class DeviceInfo extends JsonClass {
    private String brand;
    private String model;
    private String imei;
    private String versionName;
    /**
     * Numeric version code; 0 until set.
     */
    private int versionCode;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
