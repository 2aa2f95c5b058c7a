/*
 * Carries three server time values, a GMT time, a time zone and a timestamp for that zone. All
 * three are kept as strings with no parsing, so a caller must convert them and handle null or
 * malformed text itself.
 */
package com.zentafen.kzt.ssologin.bean;

public class ServerTimeBean {
    private String gmtTime;

    private String currentTimeZone;

    /**
     * A String rather than a long, so any numeric comparison needs a parse first.
     */
    private String currentTimeZoneTimeStamp;


    public String getCurrentTimeZone() {
        return currentTimeZone;
    }

    public String getCurrentTimeZoneTimeStamp() {
        return currentTimeZoneTimeStamp;
    }

    public String getGmtTime() {
        return gmtTime;
    }

    public void setCurrentTimeZone(String currentTimeZone) {
        this.currentTimeZone = currentTimeZone;
    }

    public void setCurrentTimeZoneTimeStamp(String currentTimeZoneTimeStamp) {
        this.currentTimeZoneTimeStamp = currentTimeZoneTimeStamp;
    }

    public void setGmtTime(String gmtTime) {
        this.gmtTime = gmtTime;
    }

    @Override
    public String toString() {
        return "ServerTimeBean{" +
                "gmtTime='" + gmtTime + '\'' +
                ", currentTimeZone='" + currentTimeZone + '\'' +
                ", currentTimeZoneTimeStamp='" + currentTimeZoneTimeStamp + '\'' +
                '}';
    }
}
