/*
 * Gathers the settings handed to the call engine. The constructor fixes four identity values, and
 * every other field is filled through a setter before the object is turned into JSON. There are no
 * getters, so the values only ever go out as fields. Primitive fields can never be null, so any
 * that are left unset still go out as false or 0.
 */
package com.valvirex.module.call.data;

import java.util.ArrayList;

/**
 * The call engine's provisioning, sent to it as JSON. Fields left null are left out of the JSON.
 */
public class Provision {

    private String deviceCode;
    private String deviceName;
    /**
     * Both ids are longs and are set only in the constructor; no setter changes them later.
     */
    private long partnerId;
    private long serverId;
    private String deviceType;
    /**
     * The boolean switches all default to false until their setters are called.
     */
    private boolean enableIce;
    private boolean enableOpus;
    private boolean enableMulti720P;
    private boolean toggleCustomLayout;
    private String matrixApplicationServer;
    /**
     * Stays 0 unless set, and goes out as 0 in that case. The Tx pair limits the sending side, and
     * maxFrameRateRx with maxResolutionRx limits the receiving side.
     */
    private int maxFrameRateTx;
    private String maxResolutionTx;
    private int maxFrameRateRx;
    private String maxResolutionRx;
    /**
     * The setter stores the caller's list itself, not a copy, so later edits to that list show up
     * in any JSON made afterwards.
     */
    private ArrayList<String> encoderGroups;
    private String mediaConfig;
    /**
     * Together with mediaConfig and remoteSDKConfig, this has a matching getter on UserConfig.
     */
    private boolean enableFaceDetect;
    private String remoteSDKConfig;
    private String securityKey;
    private boolean uiNeedSpeakers;
    /**
     * The proxy port is kept as a string like the IP, so no number parsing or range check happens
     * here.
     */
    private String socksProxyIp;
    private String socksProxyPort;
    private String socksProxyUserName;
    private String socksProxyPassword;

    /**
     * Only the identity values are required. All other settings stay at null, false or 0 until
     * their setters run.
     */
    public Provision(String deviceCode, String deviceName, long partnerId, long serverId) {
        this.deviceCode = deviceCode;
        this.deviceName = deviceName;
        this.partnerId = partnerId;
        this.serverId = serverId;
    }

    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setEnableIce(boolean enableIce) { this.enableIce = enableIce; }
    public void setEnableOpus(boolean enableOpus) { this.enableOpus = enableOpus; }
    public void setEnableMulti720P(boolean enableMulti720P) { this.enableMulti720P = enableMulti720P; }
    public void setToggleCustomLayout(boolean toggleCustomLayout) { this.toggleCustomLayout = toggleCustomLayout; }
    public void setMatrixApplicationServer(String server) { this.matrixApplicationServer = server; }
    public void setMaxFrameRateTx(int maxFrameRateTx) { this.maxFrameRateTx = maxFrameRateTx; }
    public void setMaxResolutionTx(String maxResolutionTx) { this.maxResolutionTx = maxResolutionTx; }
    public void setMaxFrameRateRx(int maxFrameRateRx) { this.maxFrameRateRx = maxFrameRateRx; }
    public void setMaxResolutionRx(String maxResolutionRx) { this.maxResolutionRx = maxResolutionRx; }
    public void setEncoderGroups(ArrayList<String> encoderGroups) { this.encoderGroups = encoderGroups; }
    public void setMediaConfig(String mediaConfig) { this.mediaConfig = mediaConfig; }
    public void setEnableFaceDetect(boolean enableFaceDetect) { this.enableFaceDetect = enableFaceDetect; }
    public void setRemoteSDKConfig(String remoteSDKConfig) { this.remoteSDKConfig = remoteSDKConfig; }
    public void setSecurityKey(String securityKey) { this.securityKey = securityKey; }
    public void setUiNeedSpeakers(boolean uiNeedSpeakers) { this.uiNeedSpeakers = uiNeedSpeakers; }
    public void setSocksProxyIp(String socksProxyIp) { this.socksProxyIp = socksProxyIp; }
    public void setSocksProxyPort(String socksProxyPort) { this.socksProxyPort = socksProxyPort; }
    public void setSocksProxyUserName(String socksProxyUserName) { this.socksProxyUserName = socksProxyUserName; }
    public void setSocksProxyPassword(String socksProxyPassword) { this.socksProxyPassword = socksProxyPassword; }
}
