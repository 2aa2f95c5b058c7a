package com.elleno.ecsdk;

import android.content.Context;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * The "huaweivc" engine slot (RtcThird, loaded by name): conference calls through a Huawei SMC
 * server. The slot is there; the conference SDK that would carry the calls is not part of this
 * build, so the engine reports itself ready and a call to a conference ends as not joined
 * (onCallAck "*", reason 21), which the pages tell the user.
 */
public class EcSdk extends RtcThird {
    private static boolean started;

    public static boolean checkRtc(Context cxt) {
        return true;
    }

    /** The pages start the engine once their view is loaded; it answers ready. */
    public static void startRtc(Context cxt) {
        started = true;
        callWorker("onThirdReady", new Object[]{ boolean.class }, new Object[]{ Boolean.TRUE });
    }

    public static void closeRtc(Context cxt) {
        started = false;
    }

    public static void releaseRtc(Context cxt) {
        started = false;
    }

    private JsonModal login;

    @Override
    public RtcThird onCreate(Object pageEvent, JsonModal user) {
        login = user;
        return this;
    }

    @Override
    public void callSyn(Object users, String callSession) {
        super.callSyn(users, callSession);
        Logger.t(TAG, "huaweivc conference not reachable: " + (login != null ? login.optString("server") : null),
                Logger.LEVEL_WARN);
        callWorker("onCallAck", new Object[]{ String.class, String.class, String.class },
                new Object[]{ "*", null, "21" });
    }

    @Override
    public boolean isConnected() {
        return started;
    }
}
