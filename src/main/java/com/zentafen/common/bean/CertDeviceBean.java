/*
 * Holds, for a certificate device, the key type, application name and container name it is
 * activated with, in a nested value bean. The three fields stay null until set, are copied as
 * given and are never checked against each other.
 */
package com.zentafen.common.bean;

/**
 * A certificate device (soft key) description.
 */
public class CertDeviceBean {

    /**
     * The key type, application and container that a device is activated with.
     */
    public static class StrJsonBean {
        private String keyType;
        private String appName;
        private String conName;

        public String getKeyType() {
            return keyType;
        }

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getConName() {
            return conName;
        }

        public void setConName(String conName) {
            this.conName = conName;
        }

    }
}
