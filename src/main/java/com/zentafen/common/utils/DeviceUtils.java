/*
 * Builds the device identity the SDK reports to the servers. It uses the DeviceInfo the app passed
 * at initSdk when there is one, and otherwise Build data and system settings. The id falls back
 * from the app's value to ANDROID_ID, then to a random id kept through SharedPreferencesUtil,
 * which must be initialised for that id to last between calls.
 */
package com.zentafen.common.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

import com.zentafen.common.CommonUtils;
import com.zentafen.common.bean.DeviceInfo;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * The device's identity as the SDK reports it to the servers.
 */
public class DeviceUtils {
    private static final String KEY_DEVICE_ID = "kzt_device_id";
    /**
     * Static and shared by all callers; it is null until setDeviceInfoByApp is called, and setting
     * it back to null returns to the derived values.
     */
    private static DeviceInfo deviceInfoByApp;

    /**
     * The device info the app gave at initSdk; made from this device when it gave none.
     */
    public static DeviceInfo getDeviceInfoByApp() {
        // The fallback object is built afresh on each call and not stored, so changes made to it
        // are lost and its appVersion is always null.
        if (deviceInfoByApp == null) {
            DeviceInfo info = new DeviceInfo();
            info.setDeviceId(getDeviceId());
            info.setDeviceName(getDeviceName());
            info.setDeviceType(getPhoneModel());
            info.setOsType("Android");
            info.setOsVersion(getVersionRelease());
            return info;
        }
        return deviceInfoByApp;
    }

    public static void setDeviceInfoByApp(DeviceInfo deviceInfo) {
        deviceInfoByApp = deviceInfo;
    }

    /**
     * The app's device id when it gave one, else ANDROID_ID, else a random id kept in the SDK's
     * preferences.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        if (deviceInfoByApp != null && deviceInfoByApp.getDeviceId() != null) {
            return deviceInfoByApp.getDeviceId();
        }
        String id = null;
        if (CommonUtils.getAppContext() != null) {
            id = Settings.Secure.getString(CommonUtils.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Before SharedPreferencesUtil.init, getString gives "" and put does nothing, so every
        // call on this path makes a new id.
        if (id == null || id.isEmpty()) {
            id = SharedPreferencesUtil.getString(KEY_DEVICE_ID);
            if (id == null || id.isEmpty()) {
                // A UUID without its dashes: 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                SharedPreferencesUtil.put(KEY_DEVICE_ID, id);
            }
        }
        return id;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getCpuAbi() {
        // Build.SUPPORTED_ABIS is ordered by preference, so this is the most preferred ABI.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * The wlan0 hardware address, "" when the system hides it.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the first interface named wlan0 counts, and a null hardware address ends
                // the search with "".
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // Masking with 0xff stops sign extension, so byte -1 prints as "FF" rather
                    // than a longer value.
                    builder.append(String.format("%02X", b & 0xff));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            LogUtil.e("DeviceUtils", "getMacAddress: " + e);
        }
        return "";
    }
}
