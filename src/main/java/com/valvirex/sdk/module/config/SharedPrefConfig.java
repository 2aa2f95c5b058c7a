/*
 * Keeps the ConfigStore and CallConfig values in one private SharedPreferences file. Each setter
 * writes one key with apply(), and each getter reads that key with a fixed default. Object-valued
 * settings are stored as JSON strings through JsonUtil. Audio values are partly constant and
 * partly read from the device's AudioManager. Subclasses supply only what is left abstract, such
 * as the client type.
 */
package com.valvirex.sdk.module.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.valvirex.sdk.module.rest.model.ServerConfig;
import com.valvirex.sdk.module.rest.model.UserConfig;
import com.valvirex.util.JsonUtil;

abstract public class SharedPrefConfig implements ConfigStore{

    protected final Context context;
    private final SharedPreferences prefs;

    /**
     * The file name is always "_config", so every instance created from the same application
     * context shares one store.
     */
    public SharedPrefConfig(Context context, String softVendor) {
        this.context = context;
        prefs = context.getSharedPreferences("_" + "config"
                        , Context.MODE_PRIVATE);
    }
    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a get
     * right after a put already sees the new value.
     */
    public void putString2(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt2(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong2(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean2(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void setCallNumber(String num){
        prefs.edit().putString("callNumber", num).apply();
    }

    @Override
    public String getCallNumber(){
        // Returns "" rather than null when no number has been stored.
        return prefs.getString("callNumber","");
    }

    @Override
    public ServerConfig getServerConfig() {
        // Returns null both when nothing is stored and when the stored JSON fails to parse; the
        // exception is only printed.
        String serverConfig = prefs.getString("ServerConfig","");
        if (!TextUtils.isEmpty(serverConfig)){
            try {
                return JsonUtil.toObject(serverConfig, ServerConfig.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setServerConfig(ServerConfig serverConfig) {
        // Stores the JSON form, and getServerConfig parses it back.
        String serverConfigString = JsonUtil.toJson(serverConfig);
        prefs.edit().putString("ServerConfig", serverConfigString).apply();
    }


    @Override
    public void setExtId(String extId) {
        prefs.edit().putString("extId", extId).apply();
    }

    @Override
    public void setExternalId(String externalId) {
        prefs.edit().putString("externalId", externalId).apply();
    }


    @Override
    public void setDeviceNumber(String deviceNumber) {
        prefs.edit().putString("deviceNumber", deviceNumber).apply();
    }


    @Override
    public String getSecurity() {
        return prefs.getString("security", "");
    }

    @Override
    public void setSecurity(String security) {
        putString2("security",security);
    }

    @Override
    public long getDeviceId() {
        // 0 means no device id has been stored yet.
        return prefs.getLong("deviceId", 0 );
    }

    @Override
    public void setDeviceId(long deviceId) {
        putLong2("deviceId", deviceId);
    }

    @Override
    public void setDeviceUri(String deviceUri) {
        putString2("deviceUri", deviceUri);
    }

    @Override
    public String getDeviceUri() {
        return prefs.getString("deviceUri", "");
    }

    @Override
    public long getAdminId() {
        // This class never writes "adminId", so the value is 0 until something else stores that
        // key.
        return prefs.getLong("adminId", 0);
    }

    @Override
    public String getDeviceDisplayName() {
        return prefs.getString("deviceDisplayName", "");
    }

    @Override
    public String getClientType() {
        return "SOFT";
    }

    @Override
    public long getUserId() {
        return prefs.getLong("userId", 0);
    }

    @Override
    public void setUserId(long userId) {
        putLong2("userId", userId);
    }

    @Override
    public void setDeviceDisplayName(String deviceDisplayName) {
        putString2("deviceDisplayName", deviceDisplayName);
    }

    @Override
    public void setRxFrameRate(int rxFrameRate) {
        prefs.edit().putInt("RxFrameRate",rxFrameRate).apply();
    }

    @Override
    public int getRxFrameRate() {
        // Defaults to 30 fps when unset; resolutions below default to "1280_720", width and height
        // joined by an underscore.
        return getInt("RxFrameRate",30);
    }

    @Override
    public void setRxResolution(String rxResolution) {
        prefs.edit().putString("RxResolution",rxResolution).apply();

    }

    @Override
    public String getRxResolution() {
        return getString("RxResolution","1280_720");
    }

    @Override
    public void setTxFrameRate(int txFrameRate) {
        prefs.edit().putInt("TxFrameRate",txFrameRate).apply();
    }

    @Override
    public int getTxFrameRate() {
        return getInt("TxFrameRate",30);
    }

    @Override
    public void setTxResolution(String txResolution) {
        prefs.edit().putString("TxResolution",txResolution).apply();
    }

    @Override
    public String getTxResolution() {
        return getString("TxResolution","1280_720");
    }

    @Override
    public boolean isIceEnabled() {
        // The feature flags below are only read in this class and default to enabled when the key
        // is absent.
        return getBoolean("enableIce", true);
    }

    @Override
    public boolean isMulti720pEnabled() {
        return getBoolean("enableMulit720P", true);
    }

    @Override
    public boolean isOpusEnabled() {
        return getBoolean("enableOpus", true);
    }

    @Override
    public void setUserConfig(UserConfig userConfig) {
        String userConfigStr = JsonUtil.toJson(userConfig);
        putString2("UserConfig",userConfigStr);
    }

    @Override
    public UserConfig getUserConfig() {
        String userConfigStr = getString("UserConfig", "");
        // Unlike getServerConfig, this passes the stored string, or "" when absent, straight to
        // JsonUtil.toObject with no empty check or catch, so that call's result or exception
        // reaches the caller.
        return JsonUtil.toObject(userConfigStr, UserConfig.class);
    }

    @Override
    public boolean isCustomLayoutEnabled() {
        return getBoolean("enableCustomLayout", true);
    }

    @Override
    public int getAudioSource() {
        // Defaults to the voice-communication microphone source until setAudioSource stores
        // another one.
        return getInt("audioSource",MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }

    @Override
    public void setAudioSource(int audioSource) {
        putInt2("audioSource",audioSource);
    }

    @Override
    public int getCaptureSampleRate() {
        // Capture is always 16000 Hz; getSampleRate and getBufferSize derive from this value.
        return 16000;
    }

    @Override
    public boolean isLowLatencyMode() {
        return false;
    }

    @Override
    public String getSigVersion() {
        return getString("SigVersion","");
    }

    @Override
    public void setSigVersion(String sigVersion) {
        putString2("SigVersion",sigVersion);
    }

    @Override
    public int getOutputSampleRate() {
        // Asks the platform for the device's native output rate, for example "44100" gives 44100.
        // It falls back to 48000 when the context or service is null or the property is empty. A
        // non-numeric property would make Integer.parseInt throw.
        if (context!=null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                return TextUtils.isEmpty(sampleRate) ? 48000 :Integer.parseInt(sampleRate);
            }
        }
        return 48000;
    }

    @Override
    public int getPlaySampleRate() {
        // Playback always uses the device output rate, not the 16000 Hz capture rate.
        return getOutputSampleRate();
    }

    @Override
    public boolean isEmbedAecDisabled() {
        return getBoolean("disableEmbedAec", false);
    }

    @Override
    public int getSampleRate() {
        return getCaptureSampleRate();
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public boolean isEchoCancelEnabled() {
        // Inverts "disableEmbedAec", so echo cancellation is on unless that key is set to true.
        return !isEmbedAecDisabled();
    }

    /**
     * Bytes of one 20 ms frame of 16-bit mono capture.
     */
    @Override
    public int getBufferSize() {
        // 16000 samples/s * 2 bytes * 20 ms / 1000 = 640 bytes; multiplying before dividing keeps
        // the integer arithmetic exact.
        return getCaptureSampleRate() * 2 * 20 / 1000;
    }

    @Override
    public String getSourceId() {
        return getString("sourceId", "");
    }

    @Override
    public void setServerAddress(String serverAddress) {
        putString2("serverAddress", serverAddress);
    }

    @Override
    public void setCallMode(int mode) {
        putInt2("callMode", mode);
    }

    @Override
    public void setVideoMaxResolutionTx(String videoMaxResolutionTx) {
        prefs.edit().putString("videoMaxResolutionTx",videoMaxResolutionTx).apply();
    }

    @Override
    public String getVideoMaxResolutionTx() {
        // Same "1280_720" default as the receive and send resolutions.
        return getString("videoMaxResolutionTx","1280_720");
    }

    @Override
    public void setUiNeedSpeakers(boolean uiNeedSpeakers) {
        putBoolean2("uiNeedSpeakers", uiNeedSpeakers);
    }

    @Override
    public boolean isUiNeedSpeakers() {
        return getBoolean("uiNeedSpeakers", false);
    }

    @Override
    public void setSocketProxyPassword(String password) {
        putString2("socketProxyPassword", password);
    }

    @Override
    public String getSocketProxyPassword() {
        // The proxy getters default to null rather than "", so a caller can tell a never-set value
        // from an empty one.
        return getString("socketProxyPassword", null);
    }

    @Override
    public void setSocketProxyPort(String port) {
        putString2("socketProxyPort", port);
    }

    @Override
    public String getSocketProxyPort() {
        return getString("socketProxyPort", null);
    }

    @Override
    public void setSocketProxyUserName(String userName) {
        putString2("socketProxyUserName", userName);
    }

    @Override
    public String getSocketProxyUserName() {
        return getString("socketProxyUserName", null);
    }

    @Override
    public void setSocketProxyIp(String ip) {
        putString2("socketProxyIp", ip);
    }

    @Override
    public String getSocketProxyIp() {
        return getString("socketProxyIp", null);
    }

}
