/*
 * Holds the result of starting authentication: whether enhanced authentication applies, whether to
 * show a back button, the authentication method uris to choose from with their configurations, the
 * authentication context id and an automatic ticket key. It is a plain mutable holder.
 */
package com.zentafen.kzt.ssologin.bean;

import java.util.List;
import java.util.Map;

public class InitResultBean {
    /**
     * 是否进入强化认证流程
     */
    private boolean enhancedAuth;
    /**
     * 是否显示返回按钮
     */
    private boolean showBackButton;
    /**
     * 可选 AuthnMethod 的 uri
     */
    private List<String> nextAuthTypes;
    /**
     * 可选 AuthnMethod 的配置
     */
    private Map<String, AuthTypeConfigBean> nextAuthTypeConfigMap;
    /**
     * 上下文认证ID
     */
    private String authnContextId;
    /**
     * 自动票据key
     */
    private String autoTicketKey;

    public String getAuthnContextId() {
        return authnContextId;
    }

    public String getAutoTicketKey() {
        return autoTicketKey;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made by the caller show up in this
     * bean.
     */
    public Map<String, AuthTypeConfigBean> getNextAuthTypeConfigMap() {
        return nextAuthTypeConfigMap;
    }

    /**
     * Returns the stored list itself, not a copy; it may be null when never set.
     */
    public List<String> getNextAuthTypes() {
        return nextAuthTypes;
    }

    public boolean isEnhancedAuth() {
        return enhancedAuth;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public void setAuthnContextId(String authnContextId) {
        this.authnContextId = authnContextId;
    }

    public void setAutoTicketKey(String autoTicketKey) {
        this.autoTicketKey = autoTicketKey;
    }

    public void setEnhancedAuth(boolean enhancedAuth) {
        this.enhancedAuth = enhancedAuth;
    }

    public void setNextAuthTypeConfigMap(Map<String, AuthTypeConfigBean> nextAuthTypeConfigMap) {
        this.nextAuthTypeConfigMap = nextAuthTypeConfigMap;
    }

    public void setNextAuthTypes(List<String> nextAuthTypes) {
        this.nextAuthTypes = nextAuthTypes;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    @Override
    public String toString() {
        return "InitResultBean{" +
                "enhancedAuth=" + enhancedAuth +
                ", showBackButton=" + showBackButton +
                ", nextAuthTypes=" + nextAuthTypes +
                ", nextAuthTypeConfigMap=" + nextAuthTypeConfigMap +
                ", authnContextId='" + authnContextId + '\'' +
                ", autoTicketKey='" + autoTicketKey + '\'' +
                '}';
    }
}
