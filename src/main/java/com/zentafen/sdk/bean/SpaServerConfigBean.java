/*
 * Holds an SPA server's address, port and password in a mutable bean that can pass between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must write and read the
 * same fields in the same order, or the values get mixed up.
 */
package com.zentafen.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SPA服务器配置bean
 */
public class SpaServerConfigBean implements Parcelable {
    private String ipv4;  //spa服务器ip地址
    private int port; //spa服务器端口
    private String password; //spa服务器密码

    /**
     * Lets the platform rebuild instances through the Parcel constructor and allocate typed arrays
     * of the requested size.
     */
    public static final Parcelable.Creator<SpaServerConfigBean> CREATOR
            = new Parcelable.Creator<SpaServerConfigBean>(){
        @Override
        public SpaServerConfigBean createFromParcel(Parcel parcel) {
            return new SpaServerConfigBean(parcel);
        }

        @Override
        public SpaServerConfigBean[] newArray(int size) {
            return new SpaServerConfigBean[size];
        }
    };

    /**
     * @param ipv4  SPA服务器ip地址
     * @param port  SPA服务器端口
     * @param password  SPA服务器密码
     */
    public SpaServerConfigBean(String ipv4, int port, String password) {
        this.ipv4 = ipv4;
        this.port = port;
        this.password = password;
    }

    public String getIpv4() {
        return ipv4;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Lists all three fields as stored, and quotes even the int port.
     */
    @Override
    public String toString() {
        return "SpaServerConfig{" +
                "ipv4='" + ipv4 + '\'' +
                ", port='" + port + '\'' +
                ", password='" + password + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is string, int, string, and the Parcel constructor reads back in exactly this
        // order. Reordering only one side would read the port from string data.
        dest.writeString(ipv4);
        dest.writeInt(port);
        dest.writeString(password);
    }

    /**
     * Used by CREATOR. A string written as null on the sending side comes back as null here.
     */
    public SpaServerConfigBean(Parcel in) {
        ipv4 = in.readString();
        port = in.readInt();
        password = in.readString();
    }
}
