/*
 * Drives a multi-party talk screen whose media work goes to an RtcThird object and whose
 * signalling goes to RtcUtil, switching between a full screen and a shrunk floating mode. rtcThird
 * comes either from shared state (onWithShrink) or from createThrid, and must be set before
 * doCreate, bindCallback or any click handler, since each of these calls it without a null check.
 * bindCallback wires RtcUtil to rtcThird and then starts either the call alert or the wait for a
 * meeting. initRender, createRender and removeRender attach and detach the renderer inside
 * mGlsVideo. Answer callbacks and a timeout share waitMeet and meetMsg, so makeMeeting runs at
 * most once per wait.
 */
package com.elleno.onetalk.util;

import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public abstract class TalkMultipl3Presenter extends TalkMultiplePresenter implements AuxiPost {

    @Override
    protected int getLayout() {
        return R.layout.auxi_talks_third_page;
    }

    /**
     * Set true only by createRender and false by removeRender, so rtcThird pause and resume are
     * forwarded only while a renderer is attached.
     */
    protected boolean hasRender;
    protected RtcThird rtcThird;
    /**
     * Holds the renderer container; removeGlsVideo sets it to null, and onRemoveRender checks for
     * null so the container is not removed twice.
     */
    protected FrameLayout mGlsVideo;

    @Override
    protected void onWithShrink(JsonModal data) {
        rtcThird = (RtcThird) main.getShared("rtc_third", true);
    }

    /**
     * If RtcThird.create returns null, a plain RtcThird is used instead, so later calls on
     * rtcThird still have an object to act on.
     */
    protected void createThrid(JsonModal data) {
        this.rtcThird = RtcThird.create(getThirdClass(), main, data);
        if (rtcThird == null) {
            rtcThird = new RtcThird();
        }
    }

    /**
     * Returns null by default; the value is passed to RtcThird.create as the implementation to
     * build.
     */
    protected String getThirdClass() {
        return null;
    }

    @Override
    protected void onInitVideoBottom() {
        // Brings the bottom button icons in line with rtcThird's current state; a disabled audio
        // track also goes through onUpdateMute(true).
        if (!rtcThird.enableAudioTrack()) {
            ImageView iv_mute = (ImageView) core.findViewById(R.id.iv_mute);
            iv_mute.setImageResource(R.drawable.talk_mute_active);
            onUpdateMute(true);
        }
        if (!rtcThird.enableSpeakOn()) {
            ImageView iv_speaker = (ImageView) core.findViewById(R.id.iv_speaker);
            iv_speaker.setImageResource(R.drawable.talk_speaker);
        }
    }

    @Override
    protected void onInviteNewTalk(Object to, String payload, String appsid) {
        RtcUtil.callSyn2(to, payload, appsid);
    }

    protected void doCreate() {
        mGlsVideo = (FrameLayout) core.findViewById(R.id.gls_video);
        // Audio calls drop the video container at once; video calls keep the screen awake while
        // the container exists.
        if (isAudio) {
            removeGlsVideo();
        } else {
            mGlsVideo.setKeepScreenOn(true);
        }
        rtcThird.onCreate();

        core.pushBack(this, null, "back");
    }

    protected void doPause() {
        if (hasRender) {
            rtcThird.onPause();
        }
    }

    protected void doResume() {
        if (hasRender) {
            rtcThird.onResume();
        }
    }

    @Override
    protected void onSendAck(String from) {
        RtcUtil.callAck(from, "offer", null);
    }

    /**
     * waitMeet is true while an answer is awaited before makeMeeting; meetMsg is the pending
     * timeout from onAnswerTalk.
     */
    protected boolean waitMeet;
    protected Runnable meetMsg;

    /**
     * Runs on the dispatcher: it first cancels the pending timeout, then clears waitMeet before
     * calling makeMeeting, so a late answer or timeout finds waitMeet false and does nothing.
     */
    private void postToMakeMeeting() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (meetMsg != null) {
                    TaskDispatcher.removeCallbacks(meetMsg);
                    meetMsg = null;
                }
                if (waitMeet) {
                    waitMeet = false;
                    makeMeeting();
                }
            }
        });
    }

    /**
     * Acts only while a meeting wait is open; otherwise the answer is ignored here.
     */
    @Override
    protected void onAnsweredFirst(String session, String sid, String chennel) {
        if (waitMeet) {
            postToMakeMeeting();
        }
    }

    @Override
    protected void onAnsweredAgain(String session, String sid, String chennel) {
        if (waitMeet) {
            postToMakeMeeting();
        }
    }

    /**
     * Empty hook that runs once a meeting wait ends, by answer or by timeout.
     */
    protected void makeMeeting() {
    }

    @Override
    protected void onSwitchAudioTrack(boolean in) {
        rtcThird.setAudio(in);
    }

    /**
     * Returns early when there is no local TalkInfo. When not shrunk, the view is placed at the
     * TalkInfo pixel rectangle: xp 10, yp 20, wp 160 and hp 120 give a 160×120 view at (10, 20).
     * When shrunk, the view is only reset, not added. For an audio-only local user outside shrink
     * mode, the video track is toggled through switchVideoTrack.
     */
    protected void doCreateLocalVideo(ViewGroup wrap, View view, String cameraId, boolean of3th, boolean isMe) {
        TalkInfo talkInfo = getLocalTalk();
        if (talkInfo == null) {
            return;
        }
        if (!isShrink) {
            if (of3th) {
                addUserName((FrameLayout) view, talkInfo);
            }
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(talkInfo.wp, talkInfo.hp);
            param.leftMargin = talkInfo.xp;
            param.topMargin = talkInfo.yp;
            wrap.addView(view, param);
        }
        talkInfo.reset(view, isMe);
        talkInfo.head(talkInfo.audio, 0);
        if (talkInfo.audio && !isShrink) {
            rtcThird.switchVideoTrack();
        }
    }

    protected void doCreateRemoteVideo(ViewGroup wrap, View view, TalkInfo talkInfo, boolean of3th, boolean isSelf) {
        // When shrunk and the view already has a parent, it is not added again; only an audio
        // participant's head is refreshed.
        if (isShrink && view.getParent() != null) {
            if (talkInfo.audio) {
                talkInfo.head(true, 1);
            }
        } else {
            if (of3th) {
                addUserName((FrameLayout) view, talkInfo);
            }
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(talkInfo.wp, talkInfo.hp);
            param.leftMargin = talkInfo.xp;
            param.topMargin = talkInfo.yp;
            wrap.addView(view, param);
        }
        talkInfo.reset(view, isSelf);
        // Video participants hide the head image and may be taken to full screen by autoFullTalk.
        if (!talkInfo.audio) {
            talkInfo.head(false, 0);
            autoFullTalk(talkInfo);
        }
        hideDelayIfFull(view);
    }

    protected void doRemoveRemoteVideo(ViewGroup wrap, View view, String sid, boolean isSelf, boolean closed) {
        TalkInfo talkInfo = getRemoteTalk(view);
        if (talkInfo != null) {
            // The full-screen layout is restored before the view is reset, so the saved
            // LayoutParams are not left stranded in the tag.
            restoreLayoutIfFull(view, wrap);
            talkInfo.reset(null, isSelf);
            // The second head argument is 1 only when the participant was not already closed and
            // the removal is a close; otherwise it is -0.2f.
            talkInfo.head(true, (!talkInfo.close && closed) ? 1 : -0.2f);
            talkInfo.audio = false;
        }
    }

    /**
     * Toggles full screen, using the view tag as both marker and store. On the first call the tag
     * is empty: the original LayoutParams are saved there, the view is sized to its parent, and
     * every sibling plus the view with id 100 is hidden. On the next call the saved params are
     * restored and the others are shown again. The tag must hold nothing else, because the restore
     * path casts it to FrameLayout.LayoutParams.
     */
    @Override
    protected void showFullTalk(ViewGroup par, View talk, boolean notFromTo) {
        Object save = talk.getTag();
        int n;
        if (save == null) {
            talk.setTag(talk.getLayoutParams());
            talk.setLayoutParams(getFullLayout(par));

            n = par.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = par.getChildAt(i);
                if (child != talk) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            View v100 = core.findViewById(100);
            if (v100 != null) {
                v100.setVisibility(View.INVISIBLE);
            }
        } else {
            FrameLayout.LayoutParams real = (FrameLayout.LayoutParams) save;
            talk.setTag(null);
            talk.setLayoutParams(real);

            n = par.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = par.getChildAt(i);
                if (child != talk) {
                    child.setVisibility(View.VISIBLE);
                }
            }
            View v100 = core.findViewById(100);
            if (v100 != null) {
                v100.setVisibility(View.VISIBLE);
            }
        }
    }

    protected FrameLayout.LayoutParams getFullLayout(ViewGroup par) {
        // Uses the parent's current size, which is 0 until the parent has been laid out.
        int parWidth = par.getWidth();
        int parHeight = par.getHeight();
        return new FrameLayout.LayoutParams(parWidth, parHeight);
    }

    protected void showTalkMenu(View item, int flag) {
        // flag is 1-based, so flag 1 reads talkInfos.get(0); the menu is anchored on ti.cb when it
        // is set.
        TalkInfo ti = talkInfos.get(flag - 1);
        ContextThemeWrapper wrapper = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu menu = new PopupMenu(wrapper, ti.cb != null ? (View) ti.cb : item);
        Menu mm = menu.getMenu();
        // 高位存放用户序号，低 8 位存放菜单项
        int mask = flag << 8;
        // Only flag 1 gives 0x100 and the own-user menu; for example, flag 2 gives mask 0x200 and
        // item id 0x201 or 0x202.
        if (mask == 0x100) {
            mm.add(0, mask + 0x65, 0, "最小化");

            if (!isAudio) {
                boolean isOn = rtcThird.enableVideoTrack();
                mm.add(0, mask + (isOn ? 0x66 : 0x67), 0, isOn ? "关闭视频" : "打开视频");
            }
            mm.add(0, mask + 0x68, 0, "邀请好友");
        } else {
            String from = getSid() + "@" + ti.subsid;
            boolean isConnect = rtcThird.containsPeer(from);
            mm.add(0, mask + (isConnect ? 0x1 : 0x2), 0, isConnect ? "断开连接" : "打开连接");
        }
        // The cast requires the concrete class to implement PopupMenu.OnMenuItemClickListener;
        // otherwise a ClassCastException is thrown.
        menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) this);
        menu.show();
    }

    protected boolean doMenuItemClick(MenuItem item) {
        // Splits the item id built by showTalkMenu: id 0x267 gives flag 2 (talkInfos index 1) and
        // code 0x67.
        int flag = item.getItemId() >> 8;
        TalkInfo ti = talkInfos.get(flag - 1);
        String from = getSid() + "@" + ti.subsid;
        int code = item.getItemId() & 0xFF;
        switch (code) {
            case 0x65:
                openShrink();
                break;
            // 0x66 and 0x67 mirror each other: they update the head and audio flag, toggle the
            // video track and report the mode, 1 for audio and 0 for video, to rtcThird and also
            // to RtcUtil when a session exists.
            case 0x66: // 关闭视频
                ti.head(true, 0);
                ti.audio = true;
                rtcThird.switchVideoTrack();
                rtcThird.switchAudio(getSid(), 1);
                if (session != null) {
                    RtcUtil.switchAudio(getSid(), 1);
                }
                break;
            case 0x67: // 打开视频
                ti.head(false, 0);
                ti.audio = false;
                rtcThird.switchVideoTrack();
                rtcThird.switchAudio(getSid(), 0);
                if (session != null) {
                    RtcUtil.switchAudio(getSid(), 0);
                }
                break;
            case 0x68:
                openSelectNewTalk();
                break;
            // The connection items only report peer state with a toast; they change nothing.
            case 0x1:
                if (rtcThird.containsPeer(from)) {
                    CommonUtil.toast("不支持断开连接");
                } else CommonUtil.toast("通话没连接");
                break;
            case 0x2:
                if (rtcThird.containsPeer(from)) {
                    CommonUtil.toast("通话已存在");
                } else CommonUtil.toast("不支持打开连接");
                break;
        }
        return true;
    }

    protected void initRender() {
        // Audio calls create no renderer and post this presenter to the dispatcher instead; video
        // calls create the renderer now.
        if (isAudio) {
            TaskDispatcher.post(this);
        } else {
            createRender();
        }
    }

    protected void createRender() {
        if (isShrink) {
            // When shrunk, the user list is refreshed on a later dispatcher turn, after the
            // renderer below is attached.
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    showTalkUsers();
                }
            });
        }
        // The cast requires the concrete class to implement RtcLayout.
        rtcThird.onCreateRender(mGlsVideo, this, (RtcLayout) this);
        hasRender = true;
    }

    @Override
    protected void doDestroy() {
        // Cancels the pending answer timeout so makeMeeting cannot fire after destruction.
        if (meetMsg != null) {
            TaskDispatcher.removeCallbacks(meetMsg);
            meetMsg = null;
        }
        super.doDestroy();
    }

    /**
     * Requires mGlsVideo to be non-null and attached to a parent; afterwards it is null.
     */
    protected void removeGlsVideo() {
        mGlsVideo.setKeepScreenOn(false);
        ViewGroup wrap = (ViewGroup) mGlsVideo.getParent();
        wrap.removeView(mGlsVideo);
        mGlsVideo = null;
    }

    protected void disposeRender() {
        rtcThird.onDisposeRender();
    }

    protected void removeRender() {
        hasRender = false;

        removeGlsVideo();
        // When shrunk, disposal is skipped because onOpenShrink has already disposed the renderer
        // before setting isShrink.
        if (!isShrink) {
            disposeRender();
        }
    }

    @Override
    protected void onRemoveRender() {
        if (mGlsVideo != null) removeRender();
    }

    @Override
    protected void onRemoveOthers() {
        rtcThird.onDestroy();
    }

    @Override
    protected void onUnbind() {
        rtcThird.unbind();
        RtcUtil.unbindDirectly();
    }

    @Override
    protected void bindCallback() {
        // The order matters: the local side is created, RtcUtil is routed to a wrapper of
        // rtcThird, and then rtcThird is bound with video enabled only when the local user is not
        // audio-only.
        showTalkUsers();
        rtcThird.onCreateLocal(); // 创建本地
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.bind(this, !getLocalTalk().audio);
        startWaitAnswer();
        if (isSyn) {
            startCallAlert();
        } else {
            // A connected non-outgoing call with a session waits for a meeting and joins it right
            // away only when meeting is 2. Without a connection, the alert stops, the chat gets
            // status 2 and the activity finishes.
            if (rtcThird.isConnected()) { // 服务器已连接
                if (session != null) {
                    waitMeet = true;
                    if (meeting == 2) RtcUtil.join(session);
                }
                onBindCallback();
                startDelayAlert();
            } else {
                stopCallAlert();
                CommonUtil.toast("服务器无法连接");
                if (!isSyn) {
                    sendToChat(2);
                }
                main.finish();
            }
        }
    }

    protected void onBindCallback() {
    }

    @Override
    protected void restoreFromShrink() {
        // Reverses onOpenShrink: the shrink state in rtcThird is cleared with shrinks(null), it is
        // bound again, and for video calls it is resumed. An unanswered call gets its alert back;
        // an answered one gets its remote stream added again.
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrinks(null);
        rtcThird.bind(this);
        isShrink = false;
        if (!isAudio) {
            rtcThird.onResume();
        }
        if (!isAnswered) {
            startCallAlert();
        } else {
            doAddRemoteStream(getSid());
        }
    }

    @Override
    protected void onAnswerTalk() { // 同意来电
        // With a session, an offer ack is sent and a 1500 ms timeout is armed; if no answer
        // callback ends the wait first, the timeout logs a warning and calls makeMeeting itself.
        if (session != null) {
            waitMeet = true;
            RtcUtil.callAck(payload, "offer", null);
            meetMsg = new Runnable() {
                public void run() {
                    meetMsg = null;
                    if (waitMeet) {
                        core.log.d("wait answer timeout!!", Logger.LEVEL_WARN);
                        waitMeet = false;
                        makeMeeting();
                    }
                }
            };
            TaskDispatcher.post(meetMsg, 1500);
        } else {
            answerCall(true);
        }
    }

    @Override
    protected void onCancelOfHangUp() { // 挂断
        if (session != null) {
            RtcUtil.callOut(getSid(), null);
        }
        rtcThird.callOut(getSid(), null);
    }

    @Override
    protected void onCancelOfRefuse() { // 拒绝接听
        if (session != null) {
            RtcUtil.callAck(getSid(), "22");
            rtcThird.callOut(getSid(), null);
        } else {
            this.answerCall(false);
        }
    }

    @Override
    protected void onCancelOfExit() { // 自行退出
        if (session != null) {
            RtcUtil.callAck(getSid(), "21");
            rtcThird.callOut(getSid(), null);
        } else {
            rtcThird.callAck(getSid(), "21");
        }
    }

    /**
     * Empty hook, called with the new mute state.
     */
    protected void onUpdateMute(boolean in) {
    } // 切换静音

    @Override
    protected boolean onEnableVideoTrack() {
        return rtcThird.enableVideoTrack();
    }

    @Override
    protected void onSwitchVideoTrack(int isAudio) {
        rtcThird.switchVideoTrack();
        rtcThird.switchAudio(getSid(), isAudio);
        if (session != null) {
            RtcUtil.switchAudio(getSid(), isAudio);
        }
    }

    protected void answerCall(boolean in) {
        // A null code accepts the call; "22" refuses it.
        rtcThird.callAck(getSid(), in ? null : "22");
    }

    protected void handleClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                cancelTalk(); // 挂断
                break;
            case R.id.iv_shrink:
                openShrink(); // 最小化
                break;
            case R.id.iv_add:
                openSelectNewTalk(); // 邀请
                break;
            case R.id.iv_enable_camera: //视频开启键
                clickEnableCamera();
                break;
            case R.id.iv_switch_camera:
                rtcThird.switchCamera();
                break;
            case R.id.iv_mute:
                // The state is read before toggling: if audio was enabled, it is now muted, so the
                // active mute icon is shown.
                boolean isMuted = rtcThird.enableAudioTrack();
                rtcThird.switchAudioTrack();
                ((ImageView) v).setImageResource(isMuted ? R.drawable.talk_mute_active : R.drawable.talk_mute);
                onUpdateMute(isMuted);
                break;
            case R.id.iv_speaker:
                // Likewise, the new speaker state is the opposite of the state read before
                // switchSpeakOn.
                boolean isSpeakerOn = rtcThird.enableSpeakOn() ? false : true;
                rtcThird.switchSpeakOn();
                ((ImageView) v).setImageResource(isSpeakerOn ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
                break;
            case R.id.iv_hangup: //挂断功能
                cancelTalk();
                break;
            case R.id.iv_answer: //接受功能
                answerTalk();
                break;
            default:
                // Views with ids 1 to 9 are talk tiles and go to full screen by id.
                if (v.getId() > 0 && v.getId() < 10) {
                    showFullTalk(v.getId());
                }
                break;
        }
    }

    @Override
    protected void openShrink() {
        // Minimizing is allowed only after the call has been answered.
        if (!isAnswered) {
            CommonUtil.toast("请通话时再最小化");
        } else {
            super.openShrink();
        }
    }

    @Override
    protected void onOpenShrink(JsonModal data) {
        // Nothing happens unless rtcThird accepts the shrink. If the floating window then fails,
        // shrinks(null) undoes it; with the default newShrinkWindow this rollback and the
        // permission toast always happen.
        if (rtcThird.shrinks(data)) {
            if (newShrinkWindow(data)) {
                isShrink = true;
                if (mGlsVideo != null) {
                    disposeRender();
                }
                main.finish();
            } else {
                rtcThird.shrinks(null);
                CommonUtil.toast("您没有权限打开悬浮窗");
            }
        }
    }

    protected boolean newShrinkWindow(JsonModal data) {
        // Returns false by default, so onOpenShrink always rolls back unless this is overridden.
        return false;
    }

}
