/*
 * Builds the status report for one mobile device: identity and address fields at the top level,
 * plus nested beans for network, performance, power and security details. A caller constructs it
 * with the device id, which also fixes the device category to "2", then fills the rest through
 * setters and nested bean instances. Any part left unset stays null. Apart from the app list and
 * the nested beans, every field declared here is a string, and no class in this file parses values
 * or checks ranges. toString walks the whole tree by calling each nested bean's toString.
 */
package com.zentafen.kzt.ssologin.bean;

import java.util.List;

public class ReportDynamicBean {

    /**
     * 电脑客户端ip地址
     */
    private String clientIp;
    /**
     * 应用程序列表
     */
    private List<DeviceAppInfoBean> deviceAppList;

    /**
     * 设备类型
     * "1": "PC端 01"
     * "2": "移动端 02"
     * "3": "IoT端 03"
     */
    private String deviceCategory;
    /**
     * 设备唯一标识
     */
    private String deviceId;
    /**
     * 设备ip地址
     */
    private String deviceIp;
    /**
     * 设备名称
     */
    private String deviceName;
    /**
     * 终端网络信息
     */
    private NetworkInfoBean networkInfo;
    /**
     * 终端性能数据
     */
    private PerformInfoBean performInfo;
    /**
     * 终端电源数据
     */
    private PowerInfoBean powerInfo;
    /**
     * 移动端SDK版本号等
     */
    private String remark;
    /**
     * 设备安全属性信息
     */
    private SafePropertyBean safeProperty;

    /**
     * This is the only constructor, so a device id is always required. deviceId and deviceCategory
     * have no setters, so both keep these values for the object's life; "2" is the mobile code
     * listed in the field notes.
     */
    public ReportDynamicBean(String deviceId) {
        this.deviceId = deviceId;
        deviceCategory = "2";
    }

    public String getClientIp() {
        return clientIp;
    }

    /**
     * Returns the stored list itself, so adding or removing apps through it changes the report.
     */
    public List<DeviceAppInfoBean> getDeviceAppList() {
        return deviceAppList;
    }

    /**
     * deviceCategory has neither a getter nor a setter; within this class only toString reads it.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Nested beans start as null and stay so until a setter supplies one. The getters return the
     * same instance, so filling its fields later still changes this report.
     */
    public NetworkInfoBean getNetworkInfo() {
        return networkInfo;
    }

    public PerformInfoBean getPerformInfo() {
        return performInfo;
    }

    public PowerInfoBean getPowerInfo() {
        return powerInfo;
    }

    public String getRemark() {
        return remark;
    }

    public SafePropertyBean getSafeProperty() {
        return safeProperty;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setDeviceAppList(List<DeviceAppInfoBean> deviceAppList) {
        this.deviceAppList = deviceAppList;
    }

    /**
     * deviceIp and clientIp are separate fields set independently; nothing here checks that either
     * is a well-formed address.
     */
    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Stores the given instance itself, so edits made to it after this call still reach the
     * report.
     */
    public void setNetworkInfo(NetworkInfoBean networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setPerformInfo(PerformInfoBean performInfo) {
        this.performInfo = performInfo;
    }

    public void setPowerInfo(PowerInfoBean powerInfo) {
        this.powerInfo = powerInfo;
    }

    /**
     * Free text; no format is imposed here.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSafeProperty(SafePropertyBean safeProperty) {
        this.safeProperty = safeProperty;
    }

    @Override
    public String toString() {
        // Each nested bean prints through its own toString, and an unset one prints as null.
        return "ReportDynamicBean{" +
                "clientIp='" + clientIp + '\'' +
                ", deviceAppList=" + deviceAppList +
                ", deviceCategory='" + deviceCategory + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceIp='" + deviceIp + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", networkInfo=" + networkInfo +
                ", performInfo=" + performInfo +
                ", powerInfo=" + powerInfo +
                ", remark='" + remark + '\'' +
                ", safeProperty=" + safeProperty +
                '}';
    }

    /**
     * @描述: 终端网络信息
     */
    public static class NetworkInfoBean {
        /**
         * 设备Wi-Fi ip
         */
        private String deviceWifiIp;
        /**
         * 设备Wi-Fi Mac
         */
        private String deviceWifiMac;
        /**
         * 设备Wi-Fi ssid
         */
        private String deviceWifiSsid;
        /**
         * IPv4地址
         */
        private String ipv4Address;
        /**
         * IPv6地址
         */
        private String ipv6Address;
        /**
         * mac地址
         */
        private String macAddress;
        /**
         * 网络运营商
         */
        private String networkShop;
        /**
         * 网络状态(在线/离线)
         */
        private String networkStatus;
        /**
         * 网络类型,
         * "0": "未联网的默认状态", <br/>
         * "1": "WIFI",<br/>
         * "2": "蜂窝移动（4G/5G等数据网络）",<br/>
         * "3": "以太网"<br/>
         */
        private String networkType;

        /**
         * Every field here is a plain string with no validation. networkType carries the codes "0"
         * to "3" as text, so comparisons must use string equality, not integers.
         */
        public String getDeviceWifiIp() {
            return deviceWifiIp;
        }

        public String getDeviceWifiMac() {
            return deviceWifiMac;
        }

        public String getDeviceWifiSsid() {
            return deviceWifiSsid;
        }

        public String getIpv4Address() {
            return ipv4Address;
        }

        public String getIpv6Address() {
            return ipv6Address;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getNetworkShop() {
            return networkShop;
        }

        public String getNetworkStatus() {
            return networkStatus;
        }

        public String getNetworkType() {
            return networkType;
        }

        public void setDeviceWifiIp(String deviceWifiIp) {
            this.deviceWifiIp = deviceWifiIp;
        }

        public void setDeviceWifiMac(String deviceWifiMac) {
            this.deviceWifiMac = deviceWifiMac;
        }

        public void setDeviceWifiSsid(String deviceWifiSsid) {
            this.deviceWifiSsid = deviceWifiSsid;
        }

        public void setIpv4Address(String ipv4Address) {
            this.ipv4Address = ipv4Address;
        }

        public void setIpv6Address(String ipv6Address) {
            this.ipv6Address = ipv6Address;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public void setNetworkShop(String networkShop) {
            this.networkShop = networkShop;
        }

        public void setNetworkStatus(String networkStatus) {
            this.networkStatus = networkStatus;
        }

        /**
         * Any string is accepted, including values outside the documented codes.
         */
        public void setNetworkType(String networkType) {
            this.networkType = networkType;
        }

        @Override
        public String toString() {
            // Lists all nine network fields in declaration order, each one quoted.
            return "NetworkInfoBean{" +
                    "deviceWifiIp='" + deviceWifiIp + '\'' +
                    ", deviceWifiMac='" + deviceWifiMac + '\'' +
                    ", deviceWifiSsid='" + deviceWifiSsid + '\'' +
                    ", ipv4Address='" + ipv4Address + '\'' +
                    ", ipv6Address='" + ipv6Address + '\'' +
                    ", macAddress='" + macAddress + '\'' +
                    ", networkShop='" + networkShop + '\'' +
                    ", networkStatus='" + networkStatus + '\'' +
                    ", networkType='" + networkType + '\'' +
                    '}';
        }
    }

    /**
     * @描述: 终端性能数据
     */
    public static class PerformInfoBean {
        /**
         * 磁盘信息 (格式：总存储,可用存储)
         */
        private String diskInfo;
        /**
         * 内存使用获取 (格式：总内存,使用内存)
         */
        private String memoryInfo;

        /**
         * Returns the raw "total,available" text; splitting it and parsing the numbers are left to
         * the caller.
         */
        public String getDiskInfo() {
            return diskInfo;
        }

        public String getMemoryInfo() {
            return memoryInfo;
        }

        /**
         * Stores the text as given; the comma-separated format is not checked.
         */
        public void setDiskInfo(String diskInfo) {
            this.diskInfo = diskInfo;
        }

        /**
         * Follows the same two-part text convention as diskInfo, here holding total and used
         * memory.
         */
        public void setMemoryInfo(String memoryInfo) {
            this.memoryInfo = memoryInfo;
        }

        @Override
        public String toString() {
            return "PerformInfoBean{" +
                    "diskInfo='" + diskInfo + '\'' +
                    ", memoryInfo='" + memoryInfo + '\'' +
                    '}';
        }
    }

    /**
     * @描述: 终端电源数据
     */
    public static class PowerInfoBean {
        /**
         * 电量信息
         */
        private String batteryPower;
        /**
         * 充电状态
         * "1": "正在充电中",
         * "2": "放电中, 通电中",
         * "3": "未充电",
         * "4": "电池没有电",
         * "5": "电池已满"
         * "6": "未知"
         */
        private String batteryStatus;
        /**
         * 电池温度
         */
        private String batteryTemperature;
        /**
         * 电压
         */
        private String batteryVoltage;
        /**
         * 开机时间, 格式: "YYYY-MM-DD hh:mm:ss"; 例：2020-10-10 12:20:30
         */
        private String bootTime;

        /**
         * Battery readings are stored as text, with no units or ranges fixed by this class.
         */
        public String getBatteryPower() {
            return batteryPower;
        }

        /**
         * Holds one of the codes "1" to "6" as text, but any string can be set.
         */
        public String getBatteryStatus() {
            return batteryStatus;
        }

        public String getBatteryTemperature() {
            return batteryTemperature;
        }

        public String getBatteryVoltage() {
            return batteryVoltage;
        }

        public String getBootTime() {
            return bootTime;
        }

        public void setBatteryPower(String batteryPower) {
            this.batteryPower = batteryPower;
        }

        public void setBatteryStatus(String batteryStatus) {
            this.batteryStatus = batteryStatus;
        }

        public void setBatteryTemperature(String batteryTemperature) {
            this.batteryTemperature = batteryTemperature;
        }

        public void setBatteryVoltage(String batteryVoltage) {
            this.batteryVoltage = batteryVoltage;
        }

        /**
         * The "YYYY-MM-DD hh:mm:ss" format is only documented; no parsing happens on set or get.
         */
        public void setBootTime(String bootTime) {
            this.bootTime = bootTime;
        }

        @Override
        public String toString() {
            // Prints all five power fields in declaration order, each one quoted.
            return "PowerInfoBean{" +
                    "batteryPower='" + batteryPower + '\'' +
                    ", batteryStatus='" + batteryStatus + '\'' +
                    ", batteryTemperature='" + batteryTemperature + '\'' +
                    ", batteryVoltage='" + batteryVoltage + '\'' +
                    ", bootTime='" + bootTime + '\'' +
                    '}';
        }
    }

    /**
     * @描述:设备安全属性信息
     */
    public static class SafePropertyBean {
        /**
         * 防火墙，"1" 关闭，"2" 开启
         */
        private String fireWallFlag;

        /**
         * "1" means off and "2" means on; any other string passes through unchecked.
         */
        public String getFireWallFlag() {
            return fireWallFlag;
        }

        public void setFireWallFlag(String fireWallFlag) {
            this.fireWallFlag = fireWallFlag;
        }

        @Override
        public String toString() {
            return "SafePropertyBean{" +
                    "fireWallFlag='" + fireWallFlag + '\'' +
                    '}';
        }
    }
}
