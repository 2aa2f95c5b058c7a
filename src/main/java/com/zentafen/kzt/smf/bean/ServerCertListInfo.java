/*
 * Carries a count and a list of ServerCertInfo entries as two independent fields. Nothing ties
 * count to the list size, and the list is null until it is set.
 */
package com.zentafen.kzt.smf.bean;

import com.zentafen.common.bean.ServerCertInfo;

import java.util.List;

public class ServerCertListInfo {

    private int count;
    private List<ServerCertInfo> certs;


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ServerCertInfo> getCerts() {
        return certs;
    }

    public void setCerts(List<ServerCertInfo> certs) {
        this.certs = certs;
    }

    @Override
    public String toString() {
        // The printed label is KCSCertListInfo, not the class name, so searches in log output must
        // use that label.
        return "KCSCertListInfo{" +
                "count=" + count +
                ", certs=" + certs +
                '}';
    }
}
