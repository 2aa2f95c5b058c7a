package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class AuxiTalkTXPage extends TalkSingl3Presenter
        implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener {

    /** 通知叠层加载完成状态 */
    @Override public View onLoad(Object hand, int windowWidth, int windowHeight, JsonModal appArgs) {
        // Setup has to come first: withSession and the later steps depend on state it prepares.
        init(hand, windowWidth, windowHeight, appArgs);
        // 关联会话密钥
        withSession(appArgs);
        renderSynOrCall(appArgs);

        // 只有在特殊情况下才显示缩小状态
        if(withShrink(appArgs)) return core;
        appArgs.put("front", RtcUtil.RTC_FRONT);
        // Values above 2 map straight onto a resolution level: RTC_VIDEO 4 gives resolution 2.
        // Values 1 and 2 also set an explicit video resolution and bitrate; every value of 2 or
        // below ends with resolution 3.
        if (RtcUtil.RTC_VIDEO > 2) {
            appArgs.put("resolution", RtcUtil.RTC_VIDEO - 2);
        } else {
            if (RtcUtil.RTC_VIDEO == 1) {
                appArgs.put("videoResolution", 104);
                appArgs.put("videoBitrate", 250);
            } else if (RtcUtil.RTC_VIDEO == 2) {
                appArgs.put("videoResolution", 100);
                appArgs.put("videoBitrate", 150);
            }
            appArgs.put("resolution", 3);
        }
        // Runs last so the engine is created with the front-camera and video keys already in
        // appArgs.
        createThrid(appArgs);
        return core;
    }

    @Override protected String getThirdClass() {
        return "com.elleno.trtc.TxRtc";
    }

    /** 通知完全初始化 */
    @Override public void onCreate() {
        doCreate();
    }

    /** 通知将被销毁 */
    @Override public void onDestroy() {
        doDestroy();
    }

    @Override public void onPause() {
        doPause();
    }

    @Override public void onResume() {
        doResume();
    }

    /** 上下文会话 */
    @Override public String onSession() {
        return payload;
    }

    @Override public boolean onVerify(String tag) {
        // Matches only the exact session payload; a null tag never matches.
        return tag != null && tag.equals(payload);
    }

    @Override public void onUpdate(String rtid, int event, boolean sign) {
        doUpdate();
    }

    @Override public boolean onCallSyn(String rtid, String payload, int code) {
        // Incoming call-sync callbacks are not handled on this page.
        return false;
    }

    @Override public boolean onCallAck(String rtid, String extras, String error) {
        return doCallAck(rtid, extras, error);
    }

    @Override public void onCallOut(String extras, String error) {
        doCallOut(extras, error);
    }

    @Override public void onCallStatus(int status, String error) {
        doCallStatus(status, error);
    }

    /**
     * The MediaStream callbacks are intentionally empty; the engine's stream events come through
     * the String-based overloads below.
     */
    @Override public void onLocalStream(MediaStream local) {
    }
    public void onLocalStream() {
    }

    @Override public void onAddRemoteStream(MediaStream remote, String from) {
    }

    public void onAddRemoteStream(final String from) {
        doAddRemoteStream(from);
    }

    @Override public void onRemoveRemoteStream(MediaStream remote, String from) {
    }

    public void onRemoveRemoteStream(String from) {
        doRemoveRemoteStream(from);
    }

    @Override protected void makeMeeting() {
        // Reads the engine credentials from the session's "extras" object; pop then leaves it, so
        // later reads on session are not scoped to "extras".
        session.ofModal("extras");
        String trtcAppId = session.optString("trtcAppId");
        String trtcRoomId = session.optString("trtcRoomId");
        String trtcUserSig = session.optString("trtcUserSig");
        session.pop();
        CoreInfo info = (CoreInfo) main.getSetting();
        // The engine expects one tab-separated string: app id, room id, this user's uid, then the
        // user signature.
        StringBuilder builder = new StringBuilder();
        builder.append(trtcAppId).append("\t");
        builder.append(trtcRoomId).append("\t");
        builder.append(info.getUid()).append("\t");
        builder.append(trtcUserSig);
        rtcThird.callSyn(uid, builder.toString());
    }

    @Override public void run() {
        handleMsg();
    }

    @Override public void onClick(View v) {
        handleClick(v);
    }

    /**
     * Shrinking is delegated to RtcUtil, which is given the engine instance.
     */
    @Override protected boolean newShrinkWindow(JsonModal args) {
        return RtcUtil.shrinkTX(rtcThird, args);
    }
    /**
     * "loaded" starts rendering; "back" runs back handling with true.
     */
    @Override public void onMessage(View v, String msg, String n) {
        if (TextUtils.equals(n, "loaded")) {
            initRender();

        } else if (TextUtils.equals(n, "back")) {
            handleBack(true);
        }
    }
}
