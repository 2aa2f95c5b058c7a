/*
 * Holds two values, appPersonId and appStatus, with plain accessors and no checks.
 */
package com.zentafen.kzt.ssologin.bean;

public class Sso81TBindBean {

    private String appPersonId;
    /**
     * A boxed Integer, so an unset status is null. Unboxing it to int throws NullPointerException.
     */
    private Integer appStatus;

    public String getAppPersonId() {
        return appPersonId;
    }

    public Integer getAppStatus() {
        return appStatus;
    }

    public void setAppPersonId(String appPersonId) {
        this.appPersonId = appPersonId;
    }

    public void setAppStatus(Integer appStatus) {
        this.appStatus = appStatus;
    }

    @Override
    public String toString() {
        return "Sso81TBindBean{" +
                "appPersonId='" + appPersonId + '\'' +
                ", appStatus=" + appStatus +
                '}';
    }
}
