/*
 * Groups StrategyResultBean entries into three lists (mantleDenyList, safeList and uploadLogList)
 * and makes the group a Parcelable so Android can pass it between components. The add methods
 * create each list on first use, so a list is null until something is added or set. The has
 * methods treat null and empty alike. writeToParcel and the Parcel constructor must handle the
 * lists in the same order, mantleDenyList then uploadLogList then safeList; changing one side
 * alone would load entries into the wrong list.
 */
package com.zentafen.kzt.ssologin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StrategyListBean implements Parcelable {

    private List<StrategyResultBean> mantleDenyList;
    private List<StrategyResultBean> safeList;
    private List<StrategyResultBean> uploadLogList;

    public StrategyListBean() {
    }

    /**
     * Creates an ArrayList on the first call. A list supplied through setMantleDenyList is
     * appended to in place, so passing a fixed-size or unmodifiable list makes this add throw. The
     * same holds for the other two add methods.
     */
    public void addMantleDenyInfo(StrategyResultBean info) {
        if (mantleDenyList == null) {
            mantleDenyList = new ArrayList<>();
        }
        mantleDenyList.add(info);
    }

    public void addSafeInfo(StrategyResultBean info) {
        if (safeList == null) {
            safeList = new ArrayList<>();
        }
        safeList.add(info);
    }

    public void addUploadLogInfo(StrategyResultBean info) {
        if (uploadLogList == null) {
            uploadLogList = new ArrayList<>();
        }
        uploadLogList.add(info);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    public List<StrategyResultBean> getMantleDenyList() {
        return mantleDenyList;
    }

    public List<StrategyResultBean> getSafeList() {
        return safeList;
    }

    public List<StrategyResultBean> getUploadLogList() {
        return uploadLogList;
    }

    /**
     * False both for a null list and for an empty one, so callers need no separate null check.
     */
    public boolean hasMantleDenyList() {
        return this.mantleDenyList != null && this.mantleDenyList.size() > 0;
    }

    public boolean hasSafeList() {
        return this.safeList != null && this.safeList.size() > 0;
    }

    public boolean hasUploadLogList() {
        return this.uploadLogList != null && this.uploadLogList.size() > 0;
    }

    public void setMantleDenyList(List<StrategyResultBean> mantleDenyList) {
        this.mantleDenyList = mantleDenyList;
    }

    public void setSafeList(List<StrategyResultBean> safeList) {
        this.safeList = safeList;
    }

    public void setUploadLogList(List<StrategyResultBean> uploadLogList) {
        this.uploadLogList = uploadLogList;
    }

    @Override
    public String toString() {
        return "StrategyListBean{" +
                "mantleDenyList=" + mantleDenyList +
                ", uploadLogList=" + uploadLogList +
                ", safeList=" + safeList +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the order the Parcel constructor reads in. A null list is
        // written as a marker and is read back as null.
        dest.writeTypedList(mantleDenyList);
        dest.writeTypedList(uploadLogList);
        dest.writeTypedList(safeList);
    }

    public static final Creator<StrategyListBean> CREATOR = new Creator<StrategyListBean>() {
        public StrategyListBean createFromParcel(Parcel source) {
            return new StrategyListBean(source);
        }

        public StrategyListBean[] newArray(int size) {
            return new StrategyListBean[size];
        }
    };

    /**
     * Reads the three lists in the order writeToParcel wrote them. Each entry is rebuilt through
     * StrategyResultBean.CREATOR.
     */
    public StrategyListBean(Parcel parcel) {
        this.mantleDenyList = parcel.createTypedArrayList(StrategyResultBean.CREATOR);
        this.uploadLogList = parcel.createTypedArrayList(StrategyResultBean.CREATOR);
        this.safeList = parcel.createTypedArrayList(StrategyResultBean.CREATOR);
    }
}
