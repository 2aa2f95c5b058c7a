/*
 * serverData has neither setter nor getter, so only deserializing a server message fills it;
 * otherwise it stays null. The accessors for appID keep the field's spelling "appID" as the JSON
 * key. UpvBean's empty constructor leaves the version at 0.0.
 */
package com.zentafen.fido.bean;

/**
 * The header of a UAF message: protocol version, operation (Reg, Auth, Dereg), app id and the server's opaque data.
 */
public class HeaderBean {
    private UpvBean upv;
    private String op;
    private String appID;
    private String serverData;

    public void setUpv(UpvBean upv) {
        this.upv = upv;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getAppId() {
        return appID;
    }

    public void setAppId(String appID) {
        this.appID = appID;
    }

    public static class UpvBean {
        private int major;
        private int minor;

        public UpvBean() {
        }

        public UpvBean(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

    }
}
