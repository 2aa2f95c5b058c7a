/*
 * Notified with parent and child views when local or remote video is created or removed, and on
 * video taps.
 */
package com.elleno.rtc.third;

import android.view.View;
import android.view.ViewGroup;

public interface RtcLayout {

    void onCreateLocalVideo(ViewGroup parentView, View view, String from);
    void onCreateRemoteVideo(ViewGroup parentView, View view, String from);
    void onRemoveRemoteVideo(ViewGroup parentView, View view, String from);
    void onClickVideo(View view);
}
