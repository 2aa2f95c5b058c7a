/*
 * Holds the server's description of the next activation step and carries it between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel must handle the fields in
 * the same order, and identityFlag is preceded by a presence byte so that a null survives the
 * round trip. CREATOR is the entry point the Android framework uses to rebuild instances.
 * isCanSkip turns the nullable identityFlag into a plain yes or no.
 */
package com.zentafen.kzt.ssologin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 激活流程下一步信息bean
 */
public class ActivationNextProcessBean implements Parcelable {
    /**
     * Boxed so that an absent flag stays distinct from every number; only the value 1 makes
     * isCanSkip return true.
     */
    private Integer identityFlag;//身份确认能否跳过 标志 1 可以跳过  非1 不能跳过
    private String exceptionMessage;//异常消息
    private List<UserInfoFieldDtoBean> userInfoFieldDtoList;//提交用户信息
    private String nextLabel;//下一个流程标识
    private String sessionId;//流程id
    private boolean isLastNode;//是否是最后一个流程
    private String userId;//用户id
    private String encryptType;//加密类型

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering or adding a field
     * means changing both methods, or every later field is read from the wrong bytes.
     */
    public ActivationNextProcessBean(Parcel in) {
        // A 0 presence byte means identityFlag was null when written and no int follows; any other
        // byte means the next int is the flag.
        if (in.readByte() == 0) {
            identityFlag = null;
        } else {
            identityFlag = in.readInt();
        }
        exceptionMessage = in.readString();
        // Rebuilds the list with UserInfoFieldDtoBean.CREATOR, matching writeTypedList on the
        // write side, which also carries a null list through as null.
        userInfoFieldDtoList = in.createTypedArrayList(UserInfoFieldDtoBean.CREATOR);
        nextLabel = in.readString();
        sessionId = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isLastNode = in.readByte() != 0;
        userId = in.readString();
        encryptType = in.readString();
    }

    /**
     * The Android framework calls this to rebuild single instances and arrays; it delegates to the
     * Parcel constructor.
     */
    public static final Creator<ActivationNextProcessBean> CREATOR = new Creator<ActivationNextProcessBean>() {
        @Override
        public ActivationNextProcessBean createFromParcel(Parcel in) {
            return new ActivationNextProcessBean(in);
        }

        @Override
        public ActivationNextProcessBean[] newArray(int size) {
            return new ActivationNextProcessBean[size];
        }
    };

    public String getEncryptType() {
        return encryptType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public Integer getIdentityFlag() {
        return identityFlag;
    }

    public String getNextLabel() {
        return nextLabel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public List<UserInfoFieldDtoBean> getUserInfoFieldDtoList() {
        return userInfoFieldDtoList;
    }

    /**
     * Null-safe: null gives false, 1 gives true, and any other value such as 0 or 2 gives false.
     * Unboxing happens only after the null test, so a null flag cannot throw.
     */
    public boolean isCanSkip() {
        return identityFlag != null && identityFlag == 1;
    }

    public boolean isLastNode() {
        return isLastNode;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setIdentityFlag(Integer identityFlag) {
        this.identityFlag = identityFlag;
    }

    public void setLastNode(boolean lastNode) {
        isLastNode = lastNode;
    }

    public void setNextLabel(String nextLabel) {
        this.nextLabel = nextLabel;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserInfoFieldDtoList(List<UserInfoFieldDtoBean> userInfoFieldDtoList) {
        this.userInfoFieldDtoList = userInfoFieldDtoList;
    }

    @Override
    public String toString() {
        return "ActivationNextProcessBean{" +
                "identityFlag=" + identityFlag +
                ", exceptionMessage='" + exceptionMessage + '\'' +
                ", userInfoFieldDtoList=" + userInfoFieldDtoList +
                ", nextLabel='" + nextLabel + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", isLastNode=" + isLastNode +
                ", userId='" + userId + '\'' +
                ", encryptType='" + encryptType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the constructor's read order. For example, identityFlag 3 becomes byte 1 followed
     * by int 3, while null becomes the single byte 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (identityFlag == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(identityFlag);
        }
        dest.writeString(exceptionMessage);
        dest.writeTypedList(userInfoFieldDtoList);
        dest.writeString(nextLabel);
        dest.writeString(sessionId);
        dest.writeByte((byte) (isLastNode ? 1 : 0));
        dest.writeString(userId);
        dest.writeString(encryptType);
    }
}
