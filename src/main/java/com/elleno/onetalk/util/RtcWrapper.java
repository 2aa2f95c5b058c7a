/*
 * Implements RtcEvent.Callback by forwarding each callback, by its method name, to the static
 * RtcThird.callWorker, together with an array of parameter types and a matching array of
 * arguments. The rtcThird field is only held and exposed through the getter and setter; the
 * forwarding never uses it. Boolean callbacks return true only when the worker result is
 * Boolean.TRUE, so a null or non-Boolean result reads as false.
 */
package com.elleno.onetalk.util;

import com.elleno.rtc.third.RtcThird;

import org.webrtc.MediaStream;

public class RtcWrapper implements RtcEvent.Callback {

    private RtcThird rtcThird;

    public RtcWrapper(RtcThird rtc) {
        rtcThird = rtc;
    }

    public RtcThird getRtcThird() {
        return rtcThird;
    }

    public void setRtcThird(RtcThird rtc) {
        rtcThird = rtc;
    }

    @Override
    public String onSession() {
        // A no-argument call passes null for both the type array and the argument array; the
        // result is cast, so a non-String result would throw ClassCastException.
        return (String)RtcThird.callWorker("onSession", null, null);
    }

    @Override
    public boolean onVerify(String topic) {
        // The type array and the argument array must list the same parameters in the same order.
        Object ret = RtcThird.callWorker("onVerify", new Object[]{String.class}, new Object[]{topic});
        return Boolean.TRUE.equals(ret);
    }

    @Override
    public void onUpdate(String topic, int type, boolean init) {
        // Primitive classes such as int.class and boolean.class describe the parameters, while the
        // values themselves travel autoboxed in the Object array.
        RtcThird.callWorker("onUpdate", new Object[]{
                String.class, int.class, boolean.class
        }, new Object[]{
                topic, type, init
        });
    }

    @Override
    public boolean onCallSyn(String user, String uid, int pid) {
        Object ret = RtcThird.callWorker("onCallSyn", new Object[]{
                String.class, String.class, int.class
        }, new Object[]{
                user, uid, pid
        });
        return Boolean.TRUE.equals(ret);
    }

    @Override
    public boolean onCallAck(String uid, String su, String session) {
        Object ret = RtcThird.callWorker("onCallAck", new Object[]{
                String.class, String.class, String.class
        }, new Object[]{
                uid, su, session
        });
        return Boolean.TRUE.equals(ret);
    }

    @Override
    public void onCallOut(String uid, String session) {
        RtcThird.callWorker("onCallOut", new Object[]{
                String.class, String.class
        }, new Object[]{
                uid, session
        });
    }

    @Override
    public void onCallStatus(int code, String info) {
        RtcThird.callWorker("onCallStatus", new Object[]{
                int.class, String.class
        }, new Object[]{
                code, info
        });
    }

    @Override
    public void onLocalStream(MediaStream stream) {
        // The MediaStream object itself is forwarded, unlike the presenter classes, whose
        // MediaStream overloads are empty.
        RtcThird.callWorker("onLocalStream", new Object[]{
                MediaStream.class
        }, new Object[]{
                stream
        });
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String subsid) {
        RtcThird.callWorker("onAddRemoteStream", new Object[]{
                MediaStream.class, String.class
        }, new Object[]{
                stream, subsid
        });
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String subsid) {
        RtcThird.callWorker("onRemoveRemoteStream", new Object[]{
                MediaStream.class, String.class
        }, new Object[]{
                stream, subsid
        });
    }

}
