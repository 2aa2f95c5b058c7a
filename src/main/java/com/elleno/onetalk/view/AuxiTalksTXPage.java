/*
 * Runs a multi-party video call page on top of TalkMultipl3Presenter, routing nearly every
 * lifecycle, signalling, stream and UI callback to the superclass's do* and handle* methods.
 * onLoad sets the page up, binds the session and, unless a shrunk window is produced, writes
 * camera and video quality options into data before calling createThrid. The third-party engine
 * class is named by getThirdClass. makeMeeting builds the join payload from the session's "extras"
 * values and the local uid. Remote video tags are reduced to a uid so an existing talk is reused
 * or a new one created.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

/***
 * 多人视频群聊
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiTalksTXPage extends TalkMultipl3Presenter implements AuxiPort, AuxiPost, Runnable,
        RtcEvent.Callback, PageLifecycle, View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, RtcLayout {

    @Override
    public View onLoad(Object tag, int operate, int containerId, JsonModal data) {
        // init must run before withSession, and withSession before withShrink, since each later
        // step reads state the earlier ones set on the presenter.
        init(tag, operate, containerId, data);
        withSession(data);
        // When withShrink returns true the page returns core at once, and no video options are
        // written and createThrid is not called.
        if (withShrink(data))
            return core;

        renderSynOrCall(data);
        data.put("front", RtcUtil.RTC_FRONT);
        // RTC_VIDEO above 2 maps straight to resolution RTC_VIDEO - 2 (4 gives 2). Values 1 and 2
        // add explicit resolution and bitrate codes and use resolution 3. Any value of 2 or less
        // other than 1 and 2 only sets resolution 3.
        if (RtcUtil.RTC_VIDEO > 2) {
            data.put("resolution", RtcUtil.RTC_VIDEO - 2);
        } else {
            if (RtcUtil.RTC_VIDEO == 1) {
                data.put("videoResolution", 104);
                data.put("videoBitrate", 250);
            } else if (RtcUtil.RTC_VIDEO == 2) {
                data.put("videoResolution", 100);
                data.put("videoBitrate", 150);
            }
            data.put("resolution", 3);
        }
        createThrid(data);
        return core;
    }

    protected String getThirdClass() {
        return "com.elleno.trtc.TxRtc";
    }

    @Override
    public void onCreate() {
        doCreate();
    }

    @Override
    public void onPause() {
        doPause();
    }

    @Override
    public void onResume() {
        doResume();
    }

    @Override
    public void onDestroy() {
        doDestroy();
    }

    @Override
    public String onSession() {
        return getSid();
    }

    @Override
    public boolean onVerify(String sid) {
        return sid != null && sid.equals(getSid());
    }

    @Override
    public void onUpdate(String uid, int status, boolean active) {
        doUpdate(uid, status, active);
    }

    @Override
    public boolean onCallSyn(String name, String sid, int type) {
        return doCallSyn(name, sid, true);
    }

    @Override
    public boolean onCallAck(String uid, String name, String sid) {
        return doCallAck(uid, name, sid, true);
    }

    @Override
    public void onCallOut(String sid, String uid) {
        doCallOut(sid, uid);
    }

    @Override
    public void onCallStatus(int status, String sid) {
        doCallStatus(status, sid);
    }

    @Override
    public void onLocalStream(MediaStream mediaStream) {
    }

    /**
     * The interface override above ignores its stream, so local stream work reaches doLocalStream
     * through this uid-free overload.
     */
    public void onLocalStream() {
        doLocalStream();
    }

    @Override
    public void onAddRemoteStream(MediaStream mediaStream, String uid) {
    }

    /**
     * Likewise, remote stream arrival is handled by uid only; the MediaStream argument of the
     * override is never used.
     */
    public void onAddRemoteStream(String uid) {
        doAddRemoteStream(uid);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream mediaStream, String uid) {
    }

    public void onRemoveRemoteStream(String uid) {
    }

    @Override
    public void onClickVideo(View view) {
    }

    @Override
    public void onCreateLocalVideo(ViewGroup container, View video, String tag) {
        doCreateLocalVideo(container, video, tag, false, true);
    }

    //stream_uuid
    @Override
    public void onCreateRemoteVideo(ViewGroup container, View video, String tag) {
        // The tag is reduced to a uid. Text after the last '@' is dropped, then only text after
        // the last '_' is kept, so "room_1001@x" becomes "room_1001" and then "1001".
        TalkInfo newTalk = null;
        if (tag != null) {
            int pos = tag.lastIndexOf('@');
            if (pos != -1)
                tag = tag.substring(0, pos);
            pos = tag.lastIndexOf('_');
            if (pos != -1)
                tag = tag.substring(pos + 1);
            newTalk = getRemoteTalkByUid(tag);
        }
        // With no matching talk, a null tag is replaced by the current time in milliseconds, which
        // serves as both uuid and tag for the new remote talk.
        if (newTalk == null) {
            String uuid = tag;
            if (null == uuid) {
                uuid = String.valueOf(System.currentTimeMillis());
                tag = uuid;
            }
            newTalk = doCreateRemoteTalk(container, uuid, tag);
        }
        // doCreateRemoteTalk may yield null, in which case the video view is not attached.
        if (newTalk != null) {
            doCreateRemoteVideo(container, video, newTalk, false, true);
        }
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup container, View video, String tag) {
        doRemoveRemoteVideo(container, video, tag, true, false);
    }

    @Override
    protected void makeMeeting() {
        // ofModal and pop bracket the reads of the three trtc values inside the "extras" section
        // of the session.
        session.ofModal("extras");
        String appId = session.optString("trtcAppId");
        String roomId = session.optString("trtcRoomId");
        String userSig = session.optString("trtcUserSig");
        session.pop();
        CoreInfo coreInfo = (CoreInfo) main.getSetting();
        // The payload is appId, roomId, the local uid and userSig joined by tabs, in that fixed
        // order.
        StringBuilder sb = new StringBuilder();
        sb.append(appId).append("\t");
        sb.append(roomId).append("\t");
        sb.append(coreInfo.getUid()).append("\t");
        sb.append(userSig);
        rtcThird.callSyn(payload, sb.toString());
    }

    @Override
    protected void onRemoveOldTalkEmpty(String status, boolean active) {
        // The call-out is sent only while a session exists, with a null uid.
        if (session != null)
            rtcThird.callOut(payload, null);
    }

    public void run() {
        this.handleMsg();
    }

    public void onClick(View view) {
        handleClick(view);
    }

    protected boolean newShrinkWindow(JsonModal data) {
        return RtcUtil.shrinksTX(rtcThird, data);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the menu opens without a following click
        // event.
        showTalkMenu(view, view.getId());
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return doMenuItemClick(item);
    }

    @Override
    public void onMessage(View modal, String data, String target) {
        // "loaded" starts rendering, "back" handles the back action, and "select_user" invites the
        // selected user from data. Other targets are ignored.
        if (TextUtils.equals(target, "loaded")) {
            initRender();
        } else if (TextUtils.equals(target, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(target, "select_user")) {
            inviteNewTalkOnNext(data);
        }
    }

}
