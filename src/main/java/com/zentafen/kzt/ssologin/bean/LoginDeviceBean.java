/*
 * Describes one device in a user's login device list and can be passed between Android components
 * as a Parcelable. Every field goes through the parcel, and the Parcel constructor and
 * writeToParcel must keep the same field order and types.
 */
package com.zentafen.kzt.ssologin.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginDeviceBean implements Parcelable {
    /**
     * Android uses this to rebuild beans and arrays from a parcel; createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<LoginDeviceBean> CREATOR = new Parcelable.Creator<LoginDeviceBean>() {
        @Override
        public LoginDeviceBean createFromParcel(Parcel source) {
            return new LoginDeviceBean(source);
        }

        @Override
        public LoginDeviceBean[] newArray(int size) {
            return new LoginDeviceBean[size];
        }
    };

    private String id;
    private String deviceId;
    private String deviceName;
    private String deviceOs;
    private String deviceType;
    private String deviceAttribute;
    /**
     * Primitive int, so a status that was never set reads 0; lastLoginTime, a primitive long,
     * likewise reads 0 when unset.
     */
    private int deviceStatus;
    // 是否是当前登录设备
    private boolean isCurrentDevice;
    private long lastLoginTime;

    /**
     * Reads six strings, then an int, a byte and a long, the same sequence writeToParcel writes.
     * Changing the order or a read type in only one of the two methods shifts every later field
     * and corrupts the bean.
     */
    public LoginDeviceBean(Parcel in) {
        id = in.readString();
        deviceId = in.readString();
        deviceName = in.readString();
        deviceOs = in.readString();
        deviceType = in.readString();
        deviceAttribute = in.readString();
        deviceStatus = in.readInt();
        // Any non-zero byte counts as true; writeToParcel writes 1 or 0.
        isCurrentDevice = in.readByte() != 0;
        lastLoginTime = in.readLong();
    }

    public String getDeviceAttribute() {
        return deviceAttribute;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getId() {
        return id;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    public void setCurrentDevice(boolean currentDevice) {
        isCurrentDevice = currentDevice;
    }

    public void setDeviceAttribute(String deviceAttribute) {
        this.deviceAttribute = deviceAttribute;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    @Override
    public String toString() {
        return "LoginDeviceBean{" +
                "id='" + id + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceOs='" + deviceOs + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceAttribute='" + deviceAttribute + '\'' +
                ", deviceStatus=" + deviceStatus +
                ", isCurrentDevice=" + isCurrentDevice +
                ", lastLoginTime=" + lastLoginTime +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor: id, deviceId, deviceName,
        // deviceOs, deviceType, deviceAttribute, deviceStatus, isCurrentDevice, lastLoginTime.
        dest.writeString(this.id);
        dest.writeString(this.deviceId);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceOs);
        dest.writeString(this.deviceType);
        dest.writeString(this.deviceAttribute);
        dest.writeInt(this.deviceStatus);
        // The boolean is stored as a single byte, 1 for true and 0 for false, since it is written
        // with writeByte.
        dest.writeByte((byte) (this.isCurrentDevice ? 1 : 0));
        dest.writeLong(this.lastLoginTime);
    }

}
