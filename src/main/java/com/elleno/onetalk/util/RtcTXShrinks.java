/*
 * Adapts RtcEvent.Callback events for a multi-party talk window onto helpers inherited from
 * TalkXnMultipl3Presenter, which does the actual call and window handling. The constructor runs
 * init with the window, view and layout before storing the RtcThird handle. Session checks compare
 * against getSid(), and call sync and ack pass true as their last flag, where RtcXYShrinks passes
 * false. The callbacks that carry a MediaStream do nothing; only the subsid-only overloads refresh
 * or remove windows.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

public class RtcTXShrinks extends TalkXnMultipl3Presenter implements RtcEvent.Callback {

    public RtcTXShrinks(WindowManager window, View main, RtcThird tpw, JsonModal layout) {
        init(window, main, layout);
        rtcThird = tpw;
    }

    public String onSession() {
        return getSid();
    }

    public boolean onVerify(String topic) {
        // A null topic never matches, so no session is treated as this one.
        return (topic != null && topic.equals(getSid()));
    }

    public void onUpdate(String topic, int type, boolean init) {
        doUpdate(topic, type, init);
    }

    /**
     * pid is ignored here; only user and uid reach doCallSyn.
     */
    public boolean onCallSyn(String user, String uid, int pid) {
        return doCallSyn(user, uid, true);
    }

    public boolean onCallAck(String uid, String su, String session) {
        return doCallAck(uid, su, session, true);
    }

    public void onCallOut(String uid, String session) {
        doCallOut(uid, session);
    }

    public void onCallStatus(int code, String info) {
        doCallStatus(code, info);
    }

    public void onLocalStream(MediaStream stream) {

    }

    public void onLocalStream() {

    }

    public void onAddRemoteStream(MediaStream stream, String subsid) {

    }

    /**
     * Only the subsid overload reacts to a new remote stream, by refreshing the started window.
     */
    public void onAddRemoteStream(String subsid) {
        updateStartedWindow();
    }

    public void onRemoveRemoteStream(MediaStream stream, String subsid) {

    }

    public void onRemoveRemoteStream(String subsid) {
        doRemoveRemoteStream(subsid);
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalksTXPage";
    }

}
