/*
 * Carries one user-info field as a code, name and value triple, all strings, and can cross process
 * or component boundaries as a Parcelable. The only declared constructor takes a Parcel, so
 * instances come from CREATOR or from code that supplies a Parcel. Setters can change the fields
 * afterwards.
 */
package com.zentafen.kzt.ssologin.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoFieldDtoBean implements Parcelable {
    /**
     * Needed by Parcelable under this exact name; createFromParcel forwards to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<UserInfoFieldDtoBean> CREATOR = new Parcelable.Creator<UserInfoFieldDtoBean>() {
        public UserInfoFieldDtoBean createFromParcel(Parcel source) {
            return new UserInfoFieldDtoBean(source);
        }

        public UserInfoFieldDtoBean[] newArray(int size) {
            return new UserInfoFieldDtoBean[size];
        }
    };
    private String fieldCode;
    private String fieldName;
    private String fieldValue;

    /**
     * Reads code, name, value in the order writeToParcel writes them; changing one order without
     * the other swaps field contents.
     */
    public UserInfoFieldDtoBean(Parcel in) {
        fieldCode = in.readString();
        fieldName = in.readString();
        fieldValue = in.readString();
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {

        return "UserInfoFieldDtoBean{" +
                "fieldCode='" + fieldCode + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", fieldValue='" + fieldValue + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the three strings is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null and come back as null through readString.
        dest.writeString(this.fieldCode);
        dest.writeString(this.fieldName);
        dest.writeString(this.fieldValue);
    }
}
