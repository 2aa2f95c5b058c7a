/*
 * Holds a user's display name, a sex code, a string id, a numeric organisation id and a department
 * name, with an all-field constructor, an empty constructor, accessors and a toString that prints
 * every field.
 */
package com.zentafen.kzt.ssologin.bean;

public class UserInfoBean {

    private String displayName;//显示名称
    /**
     * Stored as a bare int; no mapping from number to meaning is defined in this class.
     */
    private int sex;//性别
    private String id;
    /**
     * A long, unlike the String id, so the two identifiers cannot be compared or swapped directly.
     */
    private long orgId;
    private String department;//部门名称

    /**
     * Leaves strings null and numbers 0 until setters fill them in.
     */
    public UserInfoBean() {
    }

    public UserInfoBean(String displayName, int sex, String id, long orgId, String department) {
        this.displayName = displayName;
        this.sex = sex;
        this.id = id;
        this.orgId = orgId;
        this.department = department;
    }

    public String getDepartment() {
        return department;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public int getSex() {
        return sex;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    @Override
    public String toString() {
        return "UserInfoBean{" +
                "displayName='" + displayName + '\'' +
                ", sex=" + sex +
                ", id='" + id + '\'' +
                ", orgId=" + orgId +
                ", department='" + department + '\'' +
                '}';
    }
}
