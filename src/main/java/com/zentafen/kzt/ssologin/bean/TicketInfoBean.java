/*
 * Holds a ticket string with its zone, an integer expiry amount, a long expiry time and a key;
 * ticket, zone and expireIn have getters only, while expireTime and autoTicketKey can also be set.
 */
package com.zentafen.kzt.ssologin.bean;

public class TicketInfoBean {

    private String ticket;
    private String zone;
    private int expireIn;
    /**
     * Kept separate from expireIn; nothing here derives one value from the other, so a caller must
     * set expireTime itself.
     */
    private long expireTime;
    private String autoTicketKey;

    public String getAutoTicketKey() {
        return autoTicketKey;
    }

    public int getExpireIn() {
        return expireIn;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getTicket() {
        return ticket;
    }

    public String getZone() {
        return zone;
    }

    public void setAutoTicketKey(String autoTicketKey) {
        this.autoTicketKey = autoTicketKey;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        return "TicketInfoBean{" +
                "ticket='" + ticket + '\'' +
                ", zone='" + zone + '\'' +
                ", expireIn=" + expireIn +
                ", expireTime=" + expireTime +
                ", autoTicketKey='" + autoTicketKey + '\'' +
                '}';
    }
}
