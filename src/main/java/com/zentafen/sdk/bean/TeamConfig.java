/*
 * Collects per-deployment customisation for the SDK: app branding, which screens and menus to
 * show, the default configuration server, login behaviour and HTTP settings. It is a plain mutable
 * holder with no validation, so every getter returns exactly what was last set. Fields never set
 * keep the defaults declared on them, and booleans without a declared default start as false.
 */
package com.zentafen.sdk.bean;

/**
 * 个性化配置定义
 */
public class TeamConfig {
    private String  appName; // APP应用名
    /**
     * Holds an Android resource ID rather than an image, and stays 0 until set.
     */
    private int appIcon;  // 应用Icon 资源ID
    private boolean showConfigServer; // 是否需要显示配置服务器界面
    private String configServer; // 默认配置服务器地址
    private boolean allowImportCert; // 是否可以导入用户证书
    private boolean allowApplyCert; //是否需要显示申请证书的功能菜单
    /**
     * Unlike the other visibility flags, which start as false, this one starts as true.
     */
    private boolean  showCertManagerMenu = true; // 是否需要显示证书管理功能菜单，默认显示
    private boolean useOnlineMode; // 是否登录后默认进入在线模式
    private boolean isThirdAuth; //是否第三方身份认证
    /**
     * This field, defaultAutoLogin and authType start from non-false defaults. A freshly created
     * config therefore already has SDK form, auto login and password login enabled.
     */
    private boolean sdkMode = true; // true开启sdk形式，默认开启，false 关闭sdk形式
    private boolean defaultAutoLogin = true; // 默认开启自动登录
    private CdsAuthType authType = CdsAuthType.PWD; // 登录认证类型  默认口令登录
    private boolean allowShowPwd ; // 登录界面是否可以设置显示密码
    private boolean allowForgetPwd ; // 登录界面是否可以显示“忘记pin码”

    /**
     * 30 is returned until setHttpTimeOut is called. The class fixes no unit and checks no bounds,
     * so zero or negative values pass through unchanged.
     */
    private int httpTimeOut = 30; //默认30

    /**
     * Zero retries by default. The setter accepts any int, including negative values.
     */
    private int httpRetryCount = 0;

    /**
     * False by default, so isUseModifyPwdV2 reports false until setUseModifyPwdV2(true) is called.
     */
    private boolean useModifyPwdV2 = false;

    public int getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public CdsAuthType getAuthType() {
        return authType;
    }

    public String getConfigServer() {
        return configServer;
    }

    public int getHttpRetryCount() {
        return httpRetryCount;
    }

    public int getHttpTimeOut() {
        return httpTimeOut;
    }

    public boolean isAllowApplyCert() {
        return allowApplyCert;
    }

    public boolean isAllowForgetPwd() {
        return allowForgetPwd;
    }

    public boolean isAllowImportCert() {
        return allowImportCert;
    }

    public boolean isAllowShowPwd() {
        return allowShowPwd;
    }

    public boolean isDefaultAutoLogin() {
        return defaultAutoLogin;
    }

    public boolean isSdkMode() {
        return sdkMode;
    }

    public boolean isShowCertManagerMenu() {
        return showCertManagerMenu;
    }

    public boolean isShowConfigServer() {
        return showConfigServer;
    }

    public boolean isThirdAuth() {
        return isThirdAuth;
    }

    public boolean isUseModifyPwdV2() {
        return useModifyPwdV2;
    }

    public boolean isUseOnlineMode() {
        return useOnlineMode;
    }

    public void setAllowApplyCert(boolean allowApplyCert) {
        this.allowApplyCert = allowApplyCert;
    }

    public void setAllowForgetPwd(boolean allowForgetPwd) {
        this.allowForgetPwd = allowForgetPwd;
    }

    public void setAllowImportCert(boolean allowImportCert) {
        this.allowImportCert = allowImportCert;
    }

    public void setAllowShowPwd(boolean allowShowPwd) {
        this.allowShowPwd = allowShowPwd;
    }

    public void setAppIcon(int appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAuthType(CdsAuthType authType) {
        this.authType = authType;
    }

    public void setConfigServer(String configServer) {
        this.configServer = configServer;
    }

    public void setDefaultAutoLogin(boolean defaultAutoLogin) {
        this.defaultAutoLogin = defaultAutoLogin;
    }

    /**
     * http请求重试几次
     */
    public void setHttpRetryCount(int httpRetryCount) {
        this.httpRetryCount = httpRetryCount;
    }

    /**
     * http请求超时时间
     */
    public void setHttpTimeOut(int httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
    }

    public void setSdkMode(boolean sdkMode) {
        this.sdkMode = sdkMode;
    }

    public void setShowCertManagerMenu(boolean showCertManagerMenu) {
        this.showCertManagerMenu = showCertManagerMenu;
    }

    public void setShowConfigServer(boolean showConfigServer) {
        this.showConfigServer = showConfigServer;
    }

    public void setThirdAuth(boolean thirdAuth) {
        isThirdAuth = thirdAuth;
    }

    /**
     * 是否使用v2接口修改pin码
     */
    public void setUseModifyPwdV2(boolean useModifyPwdV2) {
        this.useModifyPwdV2 = useModifyPwdV2;
    }

    public void setUseOnlineMode(boolean useOnlineMode) {
        this.useOnlineMode = useOnlineMode;
    }


    /**
     * Login authentication kinds chosen through setAuthType. The setter does not check for null,
     * so passing null replaces the PWD default with null.
     */
    public enum CdsAuthType{
        PWD,  //口令 字符串
        SMS,  //短信认证
        SMS_IDAAS  //IDAAS短信认证
    }

    /**
     * Prints every field, with authType shown by its enum name, which lets the effective
     * configuration be logged in one line.
     */
    @Override
    public String toString() {
        return "TeamConfig{" +
                "appName='" + appName + '\'' +
                ", appIcon=" + appIcon +
                ", showConfigServer=" + showConfigServer +
                ", configServer='" + configServer + '\'' +
                ", allowImportCert=" + allowImportCert +
                ", allowApplyCert=" + allowApplyCert +
                ", showCertManagerMenu=" + showCertManagerMenu +
                ", useOnlineMode=" + useOnlineMode +
                ", isThirdAuth=" + isThirdAuth +
                ", sdkMode=" + sdkMode +
                ", defaultAutoLogin=" + defaultAutoLogin +
                ", authType=" + authType +
                ", allowShowPwd=" + allowShowPwd +
                ", allowForgetPwd=" + allowForgetPwd +
                ", httpTimeOut=" + httpTimeOut +
                ", httpRetryCount=" + httpRetryCount +
                ", useModifyPwdV2=" + useModifyPwdV2 +
                '}';
    }
}
