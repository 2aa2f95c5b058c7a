/*
 * Handles RtcEvent.Callback events for a single-party talk window on top of TalkXnSingl3Presenter.
 * The constructor runs init before storing the RtcThird handle. Session checks compare against the
 * inherited sid field. Outgoing acks, hang-ups and status codes go to the inherited helpers, while
 * incoming call sync is always declined. As in the multi-party variants, only the subsid-only
 * stream overloads do work.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

public class RtcXYShrink extends TalkXnSingl3Presenter implements RtcEvent.Callback {

    public RtcXYShrink(WindowManager window, View main, RtcThird tpw, JsonModal layout) {
        init(window, main, layout);
        rtcThird = tpw;
    }

    @Override
    public String onSession() {
        return sid;
    }

    @Override
    public boolean onVerify(String topic) {
        return (topic != null && topic.equals(sid));
    }

    @Override
    public void onUpdate(String topic, int type, boolean init) {
        // The topic, type and init arguments are ignored; every update just refreshes the audio
        // window.
        updateAudioWindow();
    }

    @Override
    public boolean onCallSyn(String user, String uid, int pid) {
        // Always false, so no incoming call sync is accepted by this window.
        return false;
    }

    @Override
    public boolean onCallAck(String uid, String su, String session) {
        // Uses the three-argument doCallAck of the single-party presenter, without the flag the
        // multi-party classes pass.
        return doCallAck(uid, su, session);
    }

    @Override
    public void onCallOut(String uid, String session) {
        doCallOut(uid, session);
    }

    @Override
    public void onCallStatus(int code, String info) {
        doCallStatus(code, info);
    }

    @Override
    public void onLocalStream(MediaStream stream) {

    }

    public void onLocalStream() {

    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String subsid) {

    }

    public void onAddRemoteStream(String subsid) {
        updateStartedWindow();
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String subsid) {

    }

    public void onRemoveRemoteStream(String subsid) {
        doRemoveRemoteStream(subsid);
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalkXYPage";
    }

}
