/*
 * Receives RTC client events and routes them. Connection events are only logged, with onConnect
 * also marking RtcUtil ready. Call events go to an optional Callback, which is the window of the
 * call in progress. An incoming offer with no Callback opens a new call window through
 * RtcUtil.open. onCallSyn treats a caller without '@' as a direct call and any other caller as a
 * group call, using isCalling or isJoining to answer busy through RtcUtil.callBusy when a call is
 * already active. Status strings are turned into integer codes before they reach the Callback.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.client.PeerManager;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.view.AuxiModal;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class RtcEvent implements PeerManager.RtcListener {

    /**
     * 本地 RTC 事件回调
     */
    public interface Callback {

        /**
         * Returning true means the current call took the offer, so isJoining stops there; false
         * makes isJoining answer busy.
         */
        boolean onCallSyn(String caller, String name, int roomType);

        /**
         * 获取唯一的标识符
         */
        String onSession();

        boolean onVerify(String sessionId);

        void onUpdate(String entry, int roomType, boolean add);

        boolean onCallAck(String caller, String name, String chatName);

        void onCallOut(String msisdn, String sessionId);

        void onCallStatus(int callState, String sessionId);

        void onLocalStream(MediaStream stream);

        void onAddRemoteStream(MediaStream aStream, String sessionId);

        void onRemoveRemoteStream(MediaStream aStream, String sessionId);
    }

    private Callback callback;
    public Callback getCallback() { return callback; }
    public void setCallback(Callback callback) { this.callback = callback; }


    public void onConnect(String sessionId) {
        Logger.t("RTC", "client connect: " + sessionId, Logger.LEVEL_WARN);
        RtcUtil.setReady();
    }

    public void onDisconnect(Object reason) {
        Logger.t("RTC", "client disconnect: " + reason, Logger.LEVEL_WARN);
    }

    public void onError(Object reason) {
        Logger.t("RTC", "client error: " + reason, Logger.LEVEL_WARN);
    }

    public void onReconnect(int maxAttempts) {
        Logger.t("RTC", "client reconnect: " + maxAttempts, Logger.LEVEL_WARN);
    }

    public void onTimeout() {
        Logger.t("RTC", "client timeout", Logger.LEVEL_WARN);
    }

    public void onCall(String caller, String payload, int roomType) {
        // The add flag is true whenever a payload is present, even an empty one.
        if (callback != null) {callback.onUpdate(caller, roomType, payload != null);}
    }

    public void onCallSyn(String caller, String name, String payload, int roomType) {
        // A caller without '@' is a direct call; one with '@' is handled as a group call.
        boolean dmIsId = caller.indexOf('@') == -1;
        if (dmIsId && isCalling(caller)) return;
        CoreActivity main = CoreActivity.getActivity(-1);
        // With no main activity or base layout there is nowhere to show the call, so the caller
        // gets a busy reply.
        if (main == null || main.baseLayout == null) {
            RtcUtil.callBusy(caller);
            return;
        }
        JsonModal data = new JsonModal(false);
        if (dmIsId) {
            data.put("syn", payload);
            data.put("name", name);
        } else {
            // Only result 0 continues; -1 has already sent a busy reply and 1 means the current
            // call took the offer.
            switch (isJoining(caller, name, roomType)) {
                case -1:
                case 1: return;
            }
            // name holds tab-separated triples of name, uid and subsid; "a\t1\tx\tb\t2\ty" gives
            // k=2 and k=5 and so two users, and a trailing incomplete triple is skipped.
            String[] nms = name.split("\t");
            data.push("users", true);
            for (int k=2;k<nms.length;k+=3) {
                data.push(false);
                data.put("name", nms[k-2]);
                data.put("uid", nms[k-1]);
                data.put("subsid", nms[k]);
                data.pop();
            }
            data.pop();
            data.put("syn", true);
            // A payload starting with '{' is merged into the data as JSON; anything else is stored
            // as appsid, including an empty payload.
            if (payload != null && payload.startsWith("{")) {
                LangUtil.join(data.toGeneric(), payload);
            } else {
                data.put("appsid", payload);
            }
        }
        // The caller is stored as payload in both branches, after the payload handling above.
        data.put("payload", caller);
        // Room type 1 marks an audio-only call.
        if (roomType == 1) data.put("isAudio", true);
        AuxiModal modal = new AuxiModal(main.baseLayout);
        RtcUtil.open(modal.getParent(), data);
    }

    public void onCallAck(String callee, String name, String payload) {
        if (callback != null) {callback.onCallAck(callee, name, payload);}
    }
    public void onCallOut(String msisdn, String name, String chatName) {
        if (callback != null) {callback.onCallOut(msisdn, chatName);}
    }

    public void onStatusChanged(String newStatus, int userType, String sessionId) {
        if (callback != null) {
            // Codes: CONNECTING 0, CONNECTED 1, DISCONNECTED -1, NO_CONNECTION -2, LOCAL_SDP -10,
            // ON_SPEAK -11; the last two return before logging, and any other status is only
            // logged.
            if ("CONNECTING".equals(newStatus)) {
                callback.onCallStatus(0, sessionId);
            } else if ("CONNECTED".equals(newStatus)) {
                callback.onCallStatus(1, sessionId);
            } else if ("DISCONNECTED".equals(newStatus)) {
                callback.onCallStatus(-1, sessionId);
            } else if ("NO_CONNECTION".equals(newStatus)) {
                callback.onCallStatus(-2, sessionId);
            } else if ("LOCAL_SDP".equals(newStatus)) {
                callback.onCallStatus(-10, sessionId);
                return;
            } else if ("ON_SPEAK".equals(newStatus)) {
                callback.onCallStatus(-11, sessionId);
                return;
            }
        }
        String tag = "RTC";
        String tip = String.format("client status %s [%d]: %s", newStatus, userType, sessionId);
        Logger.t(tag, tip, Logger.LEVEL_WARN);
    }

    public void onLocalStream(MediaStream localStream) {
        if (callback != null) {callback.onLocalStream(localStream);}
    }

    public void onAddRemoteStream(PeerConnection pc, MediaStream mediaStream, int size, String sessionId) {
        if (callback != null) {callback.onAddRemoteStream(mediaStream, sessionId);}
    }

    public void onRemoveRemoteStream(PeerConnection pc, MediaStream mediaStream, int size, String sessionId) {
        if (callback != null) {callback.onRemoveRemoteStream(mediaStream, sessionId);}
    }

    public boolean isCalling(String caller) {
        // Busy whenever any Callback is set or RtcUtil reports a setup or system call; the busy
        // reply is sent here, so callers only need to return.
        if (callback != null || RtcUtil.isSetup() || RtcUtil.isSystemCalling()) {
            RtcUtil.callBusy(caller);
            return true;
        }
        return false;
    }
    /**
     * Returns 1 when the active Callback accepts the offer, -1 after a busy reply, and 0 when
     * nothing is active and a new window may open.
     */
    public int isJoining(String caller, String name, int roomType) {
        if (callback != null) {
            if (callback.onCallSyn(caller, name, roomType)) return 1;
            RtcUtil.callBusy(caller);
            return -1;
        }
        if (RtcUtil.isSetup() || RtcUtil.isSystemCalling()) {
            RtcUtil.callBusy(caller);
            return -1;
        }
        return 0;
    }
    public void callStatus(int callStatus, String sessionId) {
        if (callback != null) {
            callback.onCallStatus(callStatus, sessionId);
        }
    }
}
