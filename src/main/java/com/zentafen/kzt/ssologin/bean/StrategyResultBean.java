/*
 * Represents one policy entry as a tree node: its identity and metadata strings, creation and
 * update timestamps, a risk-check result, and an optional list of child entries of the same type.
 * It is Parcelable, so the Parcel constructor and writeToParcel together define the byte layout.
 * Both must list the fields in the same order, and each child in subList is written and read
 * through this class's own CREATOR, so any depth of nesting round-trips. The string constants are
 * fixed type and action values, and nothing in this class compares them with policyType or
 * policyAction.
 */
package com.zentafen.kzt.ssologin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StrategyResultBean implements Parcelable {
    /**
     * Plain string values: policyAction and policyType are free-form strings here, so matching
     * against these constants must be exact, case-sensitive String equality.
     */
    public final static String ACTION_MANTLE_DENY = "mantle_deny";

    public final static String ACTION_UPLOAD_LOG = "upload_log";
    public final static String TYPE_RISK_DEVICE = "risk_device";//风险类型策略设备
    public final static String TYPE_RISK_SYSTEM = "risk_system";//风险类型策略系统
    public final static String TYPE_RISK_USER = "risk_user";//风险类型策略用户
    public final static String TYPE_COMPLIANCE_DEVICE = "compliance_device";//合规类型策略设备
    public final static String TYPE_COMPLIANCE_NETWORK = "compliance_network";//合规类型策略网络
    public final static String TYPE_COMPLIANCE_APPLICATION = "compliance_application";//合规类型策略应用
    public final static String TYPE_TERMINAL_POLICY = "terminal_policy";//策略组
    public final static String TYPE_COMPLIANCEL_POLICY = "compliancel_policy";//策略(含设备网络应用子策略)
    /**
     * Parcelable needs this public static field named CREATOR, and the Parcel constructor also
     * passes it to createTypedArrayList to rebuild each child entry.
     */
    public final static Parcelable.Creator<StrategyResultBean> CREATOR = new Parcelable.Creator<StrategyResultBean>() {
        public StrategyResultBean createFromParcel(Parcel source) {
            return new StrategyResultBean(source);
        }

        public StrategyResultBean[] newArray(int size) {
            return new StrategyResultBean[size];
        }
    };
    private String id;//主键id
    private String policyType;//策略类型 risk_device:风险类型策略设备 risk_system:风险类型策略系统 risk_user:风险类型策略用户
    // compliance_device:合规类型策略设备 compliance_network:合规类型策略网络 compliance_application:合规类型策略应用
    private String policyCode;//策略编号
    private String policyName;//策略名称
    private String description;//策略描述
    private String codeType;//策略分类
    private String riskLevel;//风险策略级别
    /**
     * No value is checked here; ACTION_MANTLE_DENY and ACTION_UPLOAD_LOG are the action strings
     * this class defines.
     */
    private String policyAction;
    private String status;//策略状态 enabled:启用 disabled:禁用
    private long createTime;//创建日期
    private long updateTime;//修改日期
    /**
     * Defaults to false, so an entry that was never checked reads as not at risk until
     * setRiskStatus is called.
     */
    private boolean riskStatus = false;//风险检测结果
    /**
     * Null means no children. hasChild treats null and an empty list the same, and each child can
     * hold its own subList, so the structure nests to any depth.
     */
    private List<StrategyResultBean> subList;
    /**
     * Not taken from any source here; it is set only by the four-argument constructor or
     * setExpand, and it survives parceling as a 1/0 byte.
     */
    private boolean expand;

    /**
     * Builds a grouping node with only a name, category and children, and starts it collapsed by
     * passing false for expand.
     */
    public StrategyResultBean(String name, String codeType, List<StrategyResultBean> subList) {
        this(name, codeType, subList, false);
    }

    /**
     * Stores the given list reference itself, so later changes to that list show up in this node,
     * and a null list makes hasChild false. id, status, timestamps and the other metadata stay
     * null or 0.
     */
    public StrategyResultBean(String name, String codeType, List<StrategyResultBean> subList, boolean expand) {
        this.expand = expand;
        this.policyName = name;
        this.codeType = codeType;
        this.subList = subList;
    }


    /**
     * Leaves every field at its Java default (null strings, 0 timestamps, false flags) for callers
     * that fill it in through setters.
     */
    public StrategyResultBean() {
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPolicyAction() {
        return policyAction;
    }

    public void setPolicyAction(String policyAction) {
        this.policyAction = policyAction;
    }

    public String getPolicyCode() {
        return policyCode;
    }

    public void setPolicyCode(String policyCode) {
        this.policyCode = policyCode;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    // true when subList is neither null nor empty
    public boolean hasChild() {
        return subList != null && !subList.isEmpty();
    }

    /**
     * Only the exact lowercase string "enabled" counts: a null status, "disabled" or "ENABLED" all
     * give false.
     */
    public boolean isEnabled() {
        return "enabled".equals(status);
    }

    public List<StrategyResultBean> getSubList() {
        return subList;
    }

    public void setSubList(List<StrategyResultBean> subList) {
        this.subList = subList;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isRiskStatus() {
        return riskStatus;
    }

    public void setRiskStatus(boolean risk) {
        this.riskStatus = risk;
    }

    @Override
    public String toString() {
        // Includes subList, whose toString calls this method on each child, so the output of a
        // deep tree contains every descendant and grows with the tree's size.
        return "StrategyResultBean{" +
                "id='" + id + '\'' +
                ", policyType='" + policyType + '\'' +
                ", policyCode='" + policyCode + '\'' +
                ", policyName='" + policyName + '\'' +
                ", description='" + description + '\'' +
                ", codeType='" + codeType + '\'' +
                ", riskLevel='" + riskLevel + '\'' +
                ", policyAction='" + policyAction + '\'' +
                ", status='" + status + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", riskStatus=" + riskStatus +
                ", subList=" + subList +
                ", isExpand=" + expand +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping or adding a field in
     * one method but not the other shifts every later read and corrupts the object.
     */
    public StrategyResultBean(Parcel in) {
        id = in.readString();
        policyType = in.readString();
        policyCode = in.readString();
        policyName = in.readString();
        description = in.readString();
        codeType = in.readString();
        riskLevel = in.readString();
        policyAction = in.readString();
        status = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        // A boolean travels as one byte; any nonzero value decodes as true, matching the 1/0 that
        // writeToParcel emits.
        riskStatus = in.readByte() != 0;
        // A list written as null comes back as null, so hasChild stays false after a round trip.
        // Otherwise each element is rebuilt through CREATOR, which in turn runs this constructor
        // recursively.
        subList = in.createTypedArrayList(StrategyResultBean.CREATOR);
        expand = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format the Parcel constructor expects; keep the two in
        // step.
        dest.writeString(this.id);
        dest.writeString(this.policyType);
        dest.writeString(this.policyCode);
        dest.writeString(this.policyName);
        dest.writeString(this.description);
        dest.writeString(this.codeType);
        dest.writeString(this.riskLevel);
        dest.writeString(this.policyAction);
        dest.writeString(this.status);
        dest.writeLong(this.createTime);
        dest.writeLong(this.updateTime);
        dest.writeByte((byte) (this.riskStatus ? 1 : 0));
        // Writes each child by calling its writeToParcel, so the whole subtree is nested inside
        // this entry's parcel.
        dest.writeTypedList(this.subList);
        dest.writeByte((byte) (this.expand ? 1 : 0));
    }
}
