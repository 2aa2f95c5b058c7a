/*
 * Carries five values in a JsonClass subclass: a title, a long modified value, the int codes
 * driverType and entryType, and an orgId string. The constructor sets all five, and each has a
 * plain getter and setter.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

public class CloudEntryInfo extends JsonClass {
    private String title;
    private long modified;
    private int driverType;
    private String orgId;
    private int entryType;

    /**
     * Nothing is checked here: a null title or orgId and any int codes are stored exactly as
     * given.
     */
    public CloudEntryInfo(String title, long modified, int driverType, String orgId, int entryType) {
        this.title = title;
        this.modified = modified;
        this.driverType = driverType;
        this.orgId = orgId;
        this.entryType = entryType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getDriverType() {
        return driverType;
    }

    public void setDriverType(int driverType) {
        this.driverType = driverType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }
}
