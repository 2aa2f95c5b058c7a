/*
 * Declares the settings an SDK session reads and writes: call number, server and user
 * configuration objects, device identity, receive and send frame rates and resolutions, feature
 * flags, socket proxy credentials and audio parameters. It extends CallConfig, so one implementing
 * object also answers the audio engine's questions. Setters and getters are paired by key in the
 * implementation, and a value read before any write comes back as that getter's default. Some
 * setters, such as setExtId and setDeviceNumber, have no matching getter here.
 */
package com.valvirex.sdk.module.config;

import android.os.Environment;

import com.valvirex.sdk.module.rest.model.ServerConfig;
import com.valvirex.sdk.module.rest.model.UserConfig;

import vulture.module.audio.CallConfig;

public interface ConfigStore extends CallConfig{

    /**
     * Evaluated once, when the interface is first initialized, so it keeps the external storage
     * path as it was at that moment.
     */
    String ROOT_DIR = Environment.getExternalStorageDirectory().getPath();

    /**
     * Ends with a slash so a file name can be appended directly.
     */
    String PROFILE_PICTURE_DIR = ROOT_DIR + "/.nemo/profile_picture/";

    void setCallNumber(String num);

    String getCallNumber();

    void setServerConfig(ServerConfig serverConfig);

    ServerConfig getServerConfig();

    void setExtId(String extId);

    void setExternalId(String externalId);

    void setDeviceNumber(String deviceNumber);

    String getSecurity();

    void setSecurity(String security);

    long getDeviceId();

    void setDeviceId(long deviceId);

    String getDeviceUri();

    void setDeviceUri(String deviceUri);

    long getAdminId();

    void setDeviceDisplayName(String deviceDisplayName);

    String getDeviceDisplayName();

    String getClientType();

    long getUserId();

    void setUserId(long userId);

    void setRxFrameRate(int rxFrameRate);

    int getRxFrameRate();

    void setRxResolution(String rxResolution);

    String getRxResolution();

    void setTxFrameRate(int txFrameRate);

    int getTxFrameRate();

    void setTxResolution(String txResolution);

    String getTxResolution();

    boolean isIceEnabled();

    boolean isMulti720pEnabled();

    boolean isOpusEnabled();

    void setUserConfig(UserConfig userConfig);

    UserConfig getUserConfig();

    boolean isCustomLayoutEnabled();

    void setSigVersion(String sigVersion);

    String getSigVersion();

    void setUiNeedSpeakers(boolean uiNeedSpeakers);

    boolean isUiNeedSpeakers();

    void setSocketProxyPassword(String password);

    String getSocketProxyPassword();

    void setSocketProxyPort(String port);

    String getSocketProxyPort();

    void setSocketProxyUserName(String name);

    String getSocketProxyUserName();

    void setSocketProxyIp(String ip);

    String getSocketProxyIp();

    void setAudioSource(int audioSource);

    boolean isLowLatencyMode();

    int getOutputSampleRate();

    void setVideoMaxResolutionTx(String videoMaxResolutionTx);

}
