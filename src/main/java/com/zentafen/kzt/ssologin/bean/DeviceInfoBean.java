/*
 * Describes one device a user has signed in from, for display and for passing between Android
 * components as a Parcelable. The getters for IP, address, app and login type turn empty values
 * into placeholder text, mask IPv4 addresses and map login type codes to descriptions. The parcel
 * format covers the string, Integer and boolean fields only; the constructor and writeToParcel
 * must read and write those fields in the same order, and the Object-typed fields are not carried
 * across a parcel.
 */
package com.zentafen.kzt.ssologin.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zentafen.kzt.ssologin.api.enums.AuthnType;

public class DeviceInfoBean implements Parcelable {

    /**
     * Used by Android to rebuild beans and arrays from a parcel; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<DeviceInfoBean> CREATOR = new Creator<DeviceInfoBean>() {
        @Override
        public DeviceInfoBean createFromParcel(Parcel source) {
            return new DeviceInfoBean(source);
        }

        @Override
        public DeviceInfoBean[] newArray(int size) {
            return new DeviceInfoBean[size];
        }
    };

    /**
     * This and the other Object-typed fields are never written to a parcel, so they come back null
     * after a parcel round trip.
     */
    private Object deviceAdmin;

    private Object deviceOrgId;

    private Object deviceOsVersion;

    private Object deviceProperties;

    private Object devicePurpose;

    private Object origin;
    private Object remark;
    private Object deviceWealthNo;

    private String deviceMac;

    private Integer status;

    private Integer tenantId;
    private String deviceType;
    private String deviceIp;
    private String deviceName;
    private String deviceNo;
    private String deviceOs;
    private String firstLoginTime;
    private String id;

    private String lastLoginAddress;

    private String lastLoginTime;
    // 是否是当前登录设备
    private boolean isCurrentDevice;
    // 登录类型
    private String loginType;
    private String loginApp;

    /**
     * Reads the fields in the exact order writeToParcel writes them; adding, removing or
     * reordering a field in one place without the other shifts every later read.
     */
    public DeviceInfoBean(Parcel in) {
        id = in.readString();
        deviceName = in.readString();
        isCurrentDevice = in.readByte() == 1;
        deviceType = in.readString();
        deviceIp = in.readString();
        deviceMac = in.readString();
        // A flag byte comes before each nullable Integer: 0 means null and no int follows, any
        // other value means an int follows. For example, a status of 2 is read as flag 1 followed
        // by the int 2.
        if (in.readByte() == 0) {
            status = null;
        } else {
            status = in.readInt();
        }
        if (in.readByte() == 0) {
            tenantId = null;
        } else {
            tenantId = in.readInt();
        }
        firstLoginTime = in.readString();
        lastLoginTime = in.readString();
        lastLoginAddress = in.readString();
        deviceNo = in.readString();
        deviceOs = in.readString();
        loginType = in.readString();
        loginApp = in.readString();
    }

    public Object getDeviceAdmin() {
        return deviceAdmin;
    }

    public String getDeviceIp() {
        if (TextUtils.isEmpty(deviceIp)) {
            return "未知IP";
        }
        // split takes a regular expression, so the dot is escaped to split on a literal dot rather
        // than on any character.
        String[] split = deviceIp.split("\\.");
        if (split.length == 4) {

            return split[0] + "." + split[1] + ".*.*";
        }
        return deviceIp;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public Object getDeviceOrgId() {
        return deviceOrgId;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public Object getDeviceOsVersion() {
        return deviceOsVersion;
    }

    public Object getDeviceProperties() {
        return deviceProperties;
    }

    public Object getDevicePurpose() {
        return devicePurpose;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Object getDeviceWealthNo() {
        return deviceWealthNo;
    }

    public String getFirstLoginTime() {
        return firstLoginTime;
    }

    public String getId() {
        return id;
    }

    public String getLastLoginAddress() {
        // Empty or null addresses are shown as placeholder text instead of a blank.
        if (TextUtils.isEmpty(lastLoginAddress)) {
            return "未知地址";
        }
        return lastLoginAddress;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getLoginApp() {
        // Empty or null app names are shown as placeholder text.
        if (TextUtils.isEmpty(loginApp)) {
            return "未知应用";
        } else {
            return loginApp;
        }
    }

    /**
     * Empty or null codes give placeholder text; any other code is passed to AuthnType.build and
     * the description of the result is returned, so the stored code itself is never returned.
     */
    public String getLoginType() {

        if (TextUtils.isEmpty(loginType)) {
            return "未知登录类型";
        } else {
            return AuthnType.build(loginType).getDesc();
        }
    }

    public Object getOrigin() {
        return origin;
    }

    public Object getRemark() {
        return remark;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    public void setCurrentDevice(boolean currentDevice) {
        isCurrentDevice = currentDevice;
    }

    public void setDeviceAdmin(Object deviceAdmin) {
        this.deviceAdmin = deviceAdmin;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDeviceOrgId(Object deviceOrgId) {
        this.deviceOrgId = deviceOrgId;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setDeviceOsVersion(Object deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public void setDeviceProperties(Object deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public void setDevicePurpose(Object devicePurpose) {
        this.devicePurpose = devicePurpose;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceWealthNo(Object deviceWealthNo) {
        this.deviceWealthNo = deviceWealthNo;
    }

    public void setFirstLoginTime(String firstLoginTime) {
        this.firstLoginTime = firstLoginTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastLoginAddress(String lastLoginAddress) {
        this.lastLoginAddress = lastLoginAddress;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLoginApp(String loginApp) {
        this.loginApp = loginApp;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setOrigin(Object origin) {
        this.origin = origin;
    }

    public void setRemark(Object remark) {
        this.remark = remark;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        // Prints the raw stored IP, address, app and login type, not the masked or described forms
        // the getters return.
        return "DeviceInfoBean{" +
                "id='" + id + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceAdmin=" + deviceAdmin +
                ", deviceOrgId=" + deviceOrgId +
                ", devicePurpose=" + devicePurpose +
                ", deviceIp='" + deviceIp + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", status=" + status +
                ", origin=" + origin +
                ", tenantId=" + tenantId +
                ", remark=" + remark +
                ", deviceWealthNo=" + deviceWealthNo +
                ", firstLoginTime='" + firstLoginTime + '\'' +
                ", lastLoginTime='" + lastLoginTime + '\'' +
                ", lastLoginAddress='" + lastLoginAddress + '\'' +
                ", deviceProperties=" + deviceProperties +
                ", deviceNo='" + deviceNo + '\'' +
                ", deviceOs='" + deviceOs + '\'' +
                ", deviceOsVersion=" + deviceOsVersion +
                ", loginType='" + loginType + '\'' +
                ", loginApp='" + loginApp + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is fixed and must match the Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.deviceName);
        dest.writeInt(this.isCurrentDevice ? 1 : 0);
        dest.writeString(this.deviceType);
        dest.writeString(this.deviceIp);
        dest.writeString(this.deviceMac);
        // Writes a 0 flag for null, or a 1 flag followed by the value, so the reader can restore
        // null instead of a default int.
        if (this.status == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.status);
        }
        if (this.tenantId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.tenantId);
        }
        dest.writeString(this.firstLoginTime);
        dest.writeString(this.lastLoginTime);
        dest.writeString(this.lastLoginAddress);
        dest.writeString(this.deviceNo);
        dest.writeString(this.deviceOs);
        dest.writeString(this.loginType);
        dest.writeString(this.loginApp);
    }

}
