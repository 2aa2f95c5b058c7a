// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): recording state of a call.
package com.valvirex.sdk.otf;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingState implements Parcelable {
    private final int state;

    public RecordingState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
    }

    public static final Creator<RecordingState> CREATOR = new Creator<RecordingState>() {
        public RecordingState createFromParcel(Parcel in) {
            return new RecordingState(in.readInt());
        }

        public RecordingState[] newArray(int size) {
            return new RecordingState[size];
        }
    };
}
