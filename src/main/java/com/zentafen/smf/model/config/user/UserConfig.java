/*
 * Per-user settings built around a fixed user ID: server URLs, certificate options, client
 * credentials, logging, retry and timeout limits, tenant data and free-form extension pairs. Every
 * other field either has a default or stays null until its setter runs. setExt keeps the extension
 * map and a JSON text form of it side by side, and getExtJson reads only that stored text.
 */
package com.zentafen.smf.model.config.user;

import com.zentafen.smf.constant.LogLevel;
import com.zentafen.smf.model.config.SmfApiConfig;

import java.util.HashMap;
import java.util.Map;

public class UserConfig extends SmfApiConfig {
    private final String userId;
    private String certServerUrl;
    private String sksServerUrl;
    /**
     * The numeric defaults here and below (3, 0, 1, 5 and 60) apply until the matching setter is
     * called. Those setters store the int exactly as given.
     */
    private int certExpiredDays = 3;
    private int trustPartialChain = 0;
    private String clientCertFile;
    private String clientCertPwd;
    private String simpleAuthSecret;
    private LogLevel logLevel = LogLevel.WARN;
    private String logDir;
    private String termInfo;
    /**
     * Starts as an empty HashMap, but extJson stays null until setExt runs, so a new instance
     * returns null from getExtJson.
     */
    private Map<String, String> ext = new HashMap<>();
    /**
     * Set only inside setExt.
     */
    private String extJson;
    private int simpleAuth = 1;
    private int pinRetryCount = 5;
    private int timeOut = 60;
    private String param;
    private String certDir;
    private String devDfk;
    private String tenant_id = null;
    private String tenant_auth_info = null;
    /**
     * Package-private rather than private, so other classes in this package can reach it without
     * the accessors.
     */
    String[] certChain;

    public UserConfig(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCertServerUrl() {
        return certServerUrl;
    }

    public void setCertServerUrl(String certServerUrl) {
        this.certServerUrl = certServerUrl;
    }

    public int getCertExpiredDays() {
        return certExpiredDays;
    }

    public void setCertExpiredDays(int certExpiredDays) {
        this.certExpiredDays = certExpiredDays;
    }

    public String getSksServerUrl() {
        return sksServerUrl;
    }

    public void setSksServerUrl(String sksServerUrl) {
        this.sksServerUrl = sksServerUrl;
    }

    public int getTrustPartialChain() {
        return trustPartialChain;
    }

    /**
     * Returns this so it can be chained, as do setClientCertFile, setClientCertPwd and
     * setSimpleAuthSecret. The other setters return void.
     */
    public UserConfig setTrustPartialChain(int trustPartialChain) {
        this.trustPartialChain = trustPartialChain;
        return this;
    }

    public String getClientCertFile() {
        return clientCertFile;
    }

    public UserConfig setClientCertFile(String clientCertFile) {
        this.clientCertFile = clientCertFile;
        return this;
    }

    public String getClientCertPwd() {
        return clientCertPwd;
    }

    public UserConfig setClientCertPwd(String clientCertPwd) {
        this.clientCertPwd = clientCertPwd;
        return this;
    }

    public String getSimpleAuthSecret() {
        return simpleAuthSecret;
    }

    public UserConfig setSimpleAuthSecret(String simpleAuthSecret) {
        this.simpleAuthSecret = simpleAuthSecret;
        return this;
    }

    public String[] getCertChain() {
        return certChain;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getCertChain.
     */
    public void setCertChain(String[] certChain) {
        this.certChain = certChain;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    /**
     * Returns the live map, not a copy. Entries put through it do not reach getExtJson until
     * setExt is called again.
     */
    public Map<String, String> getExt() {
        return ext;
    }

    public int getPinRetryCount() {
        return pinRetryCount;
    }

    public void setPinRetryCount(int pinRetryCount) {
        this.pinRetryCount = pinRetryCount;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getSimpleAuth() {
        return simpleAuth;
    }

    public void setSimpleAuth(int simpleAuth) {
        this.simpleAuth = simpleAuth;
    }

    public String getTermInfo() {
        return termInfo;
    }

    public void setTermInfo(String termInfo) {
        this.termInfo = termInfo;
    }

    /**
     * Stores the caller's map by reference, then rebuilds extJson by writing each entry as a
     * quoted key and a quoted value. For example, {a=1, b=2} gives {"a":"1","b":"2"} in the map's
     * own iteration order, and an empty map gives {}. A null value is appended as the text null
     * inside quotes. Passing null sets ext to null but leaves extJson at whatever it held before.
     */
    public void setExt(Map<String, String> ext) {
        this.ext = ext;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (ext != null) {
            // Each entry is followed by a comma, so two entries leave {"a":"1","b":"2", before the
            // trim below.
            for (Map.Entry<String, String> entry : ext.entrySet()) {
                sb.append("\"");
                sb.append(entry.getKey());
                sb.append("\"");
                sb.append(":");
                sb.append("\"");
                sb.append(entry.getValue());
                sb.append("\"");
                sb.append(",");
            }
            // drop the trailing comma, but keep the opening brace of an empty map
            if (!ext.isEmpty()) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append("}");
            extJson = sb.toString();
        }
    }

    /**
     * Returns the text built by the last setExt call with a non-null map, or null if there was
     * none.
     */
    public String getExtJson() {
        return extJson;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getCertDir() {
        return certDir;
    }

    public void setCertDir(String certDir) {
        this.certDir = certDir;
    }

    public String getDevDfk() {
        return devDfk;
    }

    public void setDevDfk(String devDfk) {
        this.devDfk = devDfk;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public void setTenant_auth_info(String tenant_auth_info) {
        this.tenant_auth_info = tenant_auth_info;
    }

    public String getTenant_auth_info() {
        return tenant_auth_info;
    }
}
