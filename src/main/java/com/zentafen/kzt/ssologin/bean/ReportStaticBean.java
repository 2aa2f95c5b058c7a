/*
 * Holds a device's static profile as one nested object. The top level carries identity fields and
 * an app list, and three nested static classes group hardware strings, software versions and
 * system details. The only constructor takes the device id and also fixes the category; neither
 * field has a setter. Every other field starts null and is filled through setters. The nested
 * beans are attached by reference through setHardwareInfo, setSoftwareInfo and setSystemInfo, so
 * changes made to them after attaching still show. toString walks the whole tree by calling each
 * nested bean's own toString.
 */
package com.zentafen.kzt.ssologin.bean;

import java.util.List;

public class ReportStaticBean {

    private String assetNumber;
    /**
     * Null until setDeviceAppList is called. The list is kept by reference, not copied.
     */
    private List<DeviceAppInfoBean> deviceAppList;
    /**
     * Set to "2" by the constructor and never reassigned, since no setter touches it.
     */
    private String deviceCategory;
    private String deviceId;
    private String deviceMac;
    private String deviceName;
    private HardwareInfoBean hardwareInfo;
    private SoftwareInfoBean softwareInfo;
    private SystemInfoBean systemInfo;

    /**
     * The only constructor, so every instance needs a device id up front. The id is stored exactly
     * as given, null included, and no setter can change it later.
     */
    public ReportStaticBean(String deviceId) {
        this.deviceId = deviceId;
        this.deviceCategory = "2";
    }

    public String getAssetNumber() {
        return assetNumber;
    }

    public List<DeviceAppInfoBean> getDeviceAppList() {
        return deviceAppList;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public HardwareInfoBean getHardwareInfo() {
        return hardwareInfo;
    }

    public SoftwareInfoBean getSoftwareInfo() {
        return softwareInfo;
    }

    public SystemInfoBean getSystemInfo() {
        return systemInfo;
    }

    public void setAssetNumber(String assetNumber) {
        this.assetNumber = assetNumber;
    }

    /**
     * Stores the caller's list itself, so adding to or removing from that list later changes what
     * getDeviceAppList returns and what toString prints.
     */
    public void setDeviceAppList(List<DeviceAppInfoBean> deviceAppList) {
        this.deviceAppList = deviceAppList;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setHardwareInfo(HardwareInfoBean hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public void setSoftwareInfo(SoftwareInfoBean softwareInfo) {
        this.softwareInfo = softwareInfo;
    }

    public void setSystemInfo(SystemInfoBean systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so an unset field prints as assetNumber='null'.
        // The list and the nested beans print without quotes through their own toString, for
        // example hardwareInfo=null when none is attached.
        return "ReportStaticBean{" +
                "assetNumber='" + assetNumber + '\'' +
                ", deviceAppList=" + deviceAppList +
                ", deviceCategory='" + deviceCategory + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", hardwareInfo=" + hardwareInfo +
                ", softwareInfo=" + softwareInfo +
                ", systemInfo=" + systemInfo +
                '}';
    }

    /**
     * Eight free-form hardware strings with no constructor logic and no checks. Every field starts
     * null until its setter runs, and nothing here parses or validates the text.
     */
    public static class HardwareInfoBean {
        private String cpuInfo;
        private String graphicsFactoryInfo;
        private String graphicsInfo;
        private String mainboardFactoryInfo;
        private String mainboardType;
        private String memoryFactoryInfo;
        private String memoryModel;
        private String processorFactoryInfo;

        public String getCpuInfo() {
            return cpuInfo;
        }

        public String getGraphicsFactoryInfo() {
            return graphicsFactoryInfo;
        }

        public String getGraphicsInfo() {
            return graphicsInfo;
        }

        public String getMainboardFactoryInfo() {
            return mainboardFactoryInfo;
        }

        public String getMainboardType() {
            return mainboardType;
        }

        public String getMemoryFactoryInfo() {
            return memoryFactoryInfo;
        }

        public String getMemoryModel() {
            return memoryModel;
        }

        public String getProcessorFactoryInfo() {
            return processorFactoryInfo;
        }

        public void setCpuInfo(String cpuInfo) {
            this.cpuInfo = cpuInfo;
        }

        public void setGraphicsFactoryInfo(String graphicsFactoryInfo) {
            this.graphicsFactoryInfo = graphicsFactoryInfo;
        }

        public void setGraphicsInfo(String graphicsInfo) {
            this.graphicsInfo = graphicsInfo;
        }

        public void setMainboardFactoryInfo(String mainboardFactoryInfo) {
            this.mainboardFactoryInfo = mainboardFactoryInfo;
        }

        public void setMainboardType(String mainboardType) {
            this.mainboardType = mainboardType;
        }

        public void setMemoryFactoryInfo(String memoryFactoryInfo) {
            this.memoryFactoryInfo = memoryFactoryInfo;
        }

        public void setMemoryModel(String memoryModel) {
            this.memoryModel = memoryModel;
        }

        public void setProcessorFactoryInfo(String processorFactoryInfo) {
            this.processorFactoryInfo = processorFactoryInfo;
        }

        @Override
        public String toString() {
            return "HardwareInfoBean{" +
                    "cpuInfo='" + cpuInfo + '\'' +
                    ", graphicsFactoryInfo='" + graphicsFactoryInfo + '\'' +
                    ", graphicsInfo='" + graphicsInfo + '\'' +
                    ", mainboardFactoryInfo='" + mainboardFactoryInfo + '\'' +
                    ", mainboardType='" + mainboardType + '\'' +
                    ", memoryFactoryInfo='" + memoryFactoryInfo + '\'' +
                    ", memoryModel='" + memoryModel + '\'' +
                    ", processorFactoryInfo='" + processorFactoryInfo + '\'' +
                    '}';
        }
    }

    /**
     * Two version values kept as plain text. Nothing here parses or compares them, so any ordering
     * of versions is left to the caller.
     */
    public static class SoftwareInfoBean {
        private String clientVersion;
        private String profileVersion;

        public String getClientVersion() {
            return clientVersion;
        }

        public String getProfileVersion() {
            return profileVersion;
        }

        public void setClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
        }

        public void setProfileVersion(String profileVersion) {
            this.profileVersion = profileVersion;
        }

        @Override
        public String toString() {
            return "SoftwareInfoBean{" +
                    "clientVersion='" + clientVersion + '\'' +
                    ", profileVersion='" + profileVersion + '\'' +
                    '}';
        }
    }

    /**
     * Operating-system details for the device. Unlike the other nested beans, its constructor
     * presets two fields before any setter runs.
     */
    public static class SystemInfoBean {
        private String deviceOs;
        private String deviceOsDesign;
        private String deviceOsVersion;
        private String deviceSerialNo;
        private String deviceType;
        private String systemKernel;

        /**
         * Presets deviceOs to "Android" and systemKernel to "Linux". There is no setter for
         * deviceOs, so it keeps "Android" for the life of the object. The other four fields start
         * null.
         */
        public SystemInfoBean() {
            this.deviceOs = "Android";
            this.systemKernel = "Linux";
        }

        public String getDeviceOs() {
            return deviceOs;
        }

        public String getDeviceOsDesign() {
            return deviceOsDesign;
        }

        public String getDeviceOsVersion() {
            return deviceOsVersion;
        }

        public String getDeviceSerialNo() {
            return deviceSerialNo;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getSystemKernel() {
            return systemKernel;
        }

        public void setDeviceOsDesign(String deviceOsDesign) {
            this.deviceOsDesign = deviceOsDesign;
        }

        public void setDeviceOsVersion(String deviceOsVersion) {
            this.deviceOsVersion = deviceOsVersion;
        }

        public void setDeviceSerialNo(String deviceSerialNo) {
            this.deviceSerialNo = deviceSerialNo;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        /**
         * Replaces the "Linux" preset from the constructor. Passing null makes toString print
         * systemKernel='null'.
         */
        public void setSystemKernel(String systemKernel) {
            this.systemKernel = systemKernel;
        }

        @Override
        public String toString() {
            // Prints all six fields in single quotes. A freshly built instance with nothing set
            // shows deviceOs='Android' and systemKernel='Linux', and the other four fields show
            // 'null'.
            return "SystemInfoBean{" +
                    "deviceOs='" + deviceOs + '\'' +
                    ", deviceOsDesign='" + deviceOsDesign + '\'' +
                    ", deviceOsVersion='" + deviceOsVersion + '\'' +
                    ", deviceSerialNo='" + deviceSerialNo + '\'' +
                    ", deviceType='" + deviceType + '\'' +
                    ", systemKernel='" + systemKernel + '\'' +
                    '}';
        }
    }
}
