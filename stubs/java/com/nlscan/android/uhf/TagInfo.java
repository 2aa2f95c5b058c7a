// Stand-in for the Newland UHF SDK's tag record (see UHFManager): what the reader service's
// broadcast carries in tag_info, one per tag read.
package com.nlscan.android.uhf;

import android.os.Parcel;
import android.os.Parcelable;

public class TagInfo implements Parcelable {
    public String epc;
    public int rssi;

    public TagInfo(String epc, int rssi) {
        this.epc = epc;
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(epc);
        out.writeInt(rssi);
    }

    public static final Creator<TagInfo> CREATOR = new Creator<TagInfo>() {
        @Override
        public TagInfo createFromParcel(Parcel in) {
            return new TagInfo(in.readString(), in.readInt());
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };
}
