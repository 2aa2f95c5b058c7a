/*
 * Connects RTC events to the shrunk call window built on TalkXnSingl3Presenter. Call events are
 * forwarded to the inherited do* and update methods, and MediaStream objects handed to the stream
 * callbacks are ignored.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

/**
 * 收缩模式的对话窗口
 * */
public class RtcTXShrink extends TalkXnSingl3Presenter implements RtcEvent.Callback {

    public RtcTXShrink(WindowManager windowManager, View anchor, RtcThird rtcThird, JsonModal param) {
        this.init(windowManager, anchor, param);
        this.rtcThird = rtcThird;
    }

    @Override
    public String onSession() {
        return sid;
    }

    @Override
    public boolean onVerify(String ack) {
        // An ack is accepted only when it equals this session's sid; null is rejected.
        return (ack != null && ack.equals(sid));
    }

    @Override
    public boolean onCallSyn(String joint, String jointName, int callCount) {
        // Call sync requests are declined by returning false.
        return false;
    }

    @Override
    public void onUpdate(String title, int callCount, boolean ring) {
        this.updateAudioWindow();
    }

    @Override
    public boolean onCallAck(String joint, String user, String uid) {
        return this.doCallAck(joint, user, uid);
    }

    @Override
    public void onCallOut(String user, String uid) {
        this.doCallOut(user, uid);
    }

    @Override
    public void onCallStatus(int status, String msg) {
        this.doCallStatus(status, msg);
    }

    @Override
    public void onLocalStream(MediaStream stream) { //主视频流
    }
    public void onLocalStream() { //主视频流
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String uid) { //对端流
    }
    /**
     * Once a remote stream has been pulled, updateStartedWindow switches the window to its started
     * state.
     */
    public void onAddRemoteStream(String id) { //已经拉对端流
        this.updateStartedWindow();
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String uid) { //对端流
    }
    public void onRemoveRemoteStream(String id) {
        this.doRemoveRemoteStream(id);
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalkTXPage";
    }
}
