/*
 * Holds SDK-wide settings as static fields: final default credentials, plus mutable public fields
 * such as URLs, ids and tokens that any caller may reassign. TeamConfig is created lazily behind a
 * getter and setter, and resetAll clears only part of the state.
 */
package com.zentafen;

import com.zentafen.sdk.bean.SpaServerConfigBean;
import com.zentafen.sdk.bean.TeamConfig;

public class KztSdkConstant {
    public static final String authData = "MTIzNDU2NzgxMjM0NTY3OA==";
    public static final String DEFAULT_PIN = "123456";
    public static final String USERNAME = "800000000000000001";
    public static final String PASSWORD = "1234567890";

    public static String gatewayUrl = "https://10.0.249.31";
    public static String devId = "";
    public static boolean enableStrategyCheck;
    public static String PORTAL_SERVER_URL;
    public static String APP_DOWNLOAD_URL;
    public static String appId = "1111-2222-3333-4444";
    public static String phoneNum = "";

    public static String appToken = "1234567890";
    public static String appName = "PKIService Android Demo";
    public static String pkiSdkPath = "";
    public static String adminPin = "1234567890";
    private static TeamConfig teamConfig;
    public static SpaServerConfigBean spaServerConfig;

    /**
     * Creates an empty TeamConfig on the first call, and again after setTeamConfig(null), so this
     * getter never returns null.
     */
    public static TeamConfig getTeamConfig() {
        if (teamConfig == null) {
            teamConfig = new TeamConfig();
        }
        return teamConfig;
    }

    /**
     * Only these two fields are cleared; every other field keeps its value. gatewayUrl becomes
     * null, not its initial default, so callers must set it again before using it.
     */
    public static void resetAll(){
        gatewayUrl = null;
        enableStrategyCheck = false;
    }

    public static String sksServerUrl;
    public static String cdsServerUrl;

    /**
     * Passing null here makes the next getTeamConfig call build a fresh default instance.
     */
    public static void setTeamConfig(TeamConfig teamConfig) {
        KztSdkConstant.teamConfig = teamConfig;
    }
}
