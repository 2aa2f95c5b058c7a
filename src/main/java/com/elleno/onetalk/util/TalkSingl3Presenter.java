/*
 * Runs a one-to-one audio or video call screen on a pluggable RtcThird engine, and can also join
 * an existing session instead of placing its own call. withSession picks the mode from the
 * incoming data, bindCallback binds the engine and starts either the call alert or the meeting
 * flow, and createRender and removeRender build and tear down the video surface. The waitMeet flag
 * and meetMsg runnable are shared by onAnswerTalk, the answer callbacks and doDestroy. Whichever
 * comes first, a peer answer or the 1500 ms timeout, clears the flag and starts makeMeeting.
 * Shrinking hands the engine to a floating window, and restoreFromShrink binds it again.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public abstract class TalkSingl3Presenter extends TalkSinglePresenter {

    /**
     * Set by createRender and cleared by removeRender; doPause and doResume forward to the engine
     * only while it is true.
     */
    protected boolean hasRender;
    protected RtcThird rtcThird;
    protected FrameLayout mGlsVideo;
    /**
     * True by default; withSession sets it false in session mode, so the video toggle buttons fall
     * back to the superclass behaviour.
     */
    protected boolean multiple = true;

    @Override
    protected int getLayout() {
        return R.layout.auxi_talk_third_page;
    }
    @Override
    protected boolean withSession(JsonModal data) {
        // Session mode: the clone stores the previous payload before payload is overwritten with
        // "sid", so the two statements must keep this order. The method returns false in both
        // cases.
        if (data.asModal("session") != null) {
            this.session = data.clone ();
            this.session.put("payload", this.payload);
            this.payload = data.optString("sid");
            this.multiple = false; data.pop();
        }
        return false;
    }
    @Override
    protected void onWithShrink(JsonModal data) {
        // Reuses the engine held in main's shared store under "rtc_third" rather than building a
        // new one through createThrid.
        this.rtcThird = (RtcThird)
                this.main.getShared("rtc_third", true);
    }

    protected void createThrid(JsonModal data) {
        this.rtcThird = RtcThird.create (getThirdClass (), this.main, data);
        // create may yield null, so a plain RtcThird is put in its place and later calls on
        // rtcThird do not need null checks.
        if (this.rtcThird == null) this.rtcThird = new RtcThird();
    }

    /**
     * 获取第三方库的实现类名
     * @return 是空时使用默认
     */
    protected String getThirdClass() { return null; }

    @Override
    protected void onInitCallView() {
        // Only a video call in multiple mode relabels the switch button; child 0 of the group must
        // be the image and child 1 the text.
        if (!this.isAudio && this.multiple) {
            View v = this.core.findViewById (R.id.ll_switch);
            ViewGroup vg = (ViewGroup) v;
            ImageView img = (ImageView) vg.getChildAt (0);
            img.setImageResource(R.drawable.talk_mute_video_off);
            TextView txt = (TextView) vg.getChildAt (1);
            txt.setText (R.string.talk_mute_video);
        }
    }

    @Override
    protected void onInitSynView() {
        if (!this.isAudio && this.multiple) {
            View v = this.core.findViewById (R.id.ll_switch);
            ViewGroup vg = (ViewGroup) v;
            ImageView img = (ImageView) vg.getChildAt (0);
            img.setImageResource(R.drawable.talk_mute_video_off);
            TextView txt = (TextView) vg.getChildAt (1);
            txt.setText (R.string.talk_mute_video);
        }
    }

    @Override
    protected void onInitVideoBottom() {
        if (this.multiple) {
            View v = this.core.findViewById (R.id.ll_switch_audio);
            // The bottom switch shows the engine's current video track state.
            switchVideoTrack(v, this.rtcThird.enableVideoTrack());
        }
        // If the engine starts with audio disabled, the mute button shows its active icon and the
        // view is told it is muted.
        if (!this.rtcThird.enableAudioTrack()) {
            ImageView img = (ImageView)
                    this.core.findViewById (R.id.iv_mute);
            img.setImageResource(R.drawable.talk_mute_active);
            onUpdateMute(true); //静音
        }
    }

    @Override
    protected void onInitAudioBottom() {
        if (!this.rtcThird.enableAudioTrack()) {
            ImageView img = (ImageView)
                    this.core.findViewById (R.id.iv_mute);
            img.setImageResource(R.drawable.talk_mute_active);
            onUpdateMute(true); //静音
        }
        // If the speaker is off, the speaker button shows its inactive icon.
        if (!this.rtcThird.enableSpeakOn()) {
            ImageView img = (ImageView)
                    this.core.findViewById (R.id.iv_speaker);
            img.setImageResource(R.drawable.talk_speaker);
        }
    }

    /**
     * hasVideo true shows the "off" icon and the mute-video label, which is the action offered;
     * false shows the "on" icon and the open-video label.
     */
    protected void switchVideoTrack(View v, boolean hasVideo) {
        ViewGroup vg = (ViewGroup) v;
        ImageView img = (ImageView) vg.getChildAt (0);
        img.setImageResource (hasVideo ? R.drawable.talk_mute_video_off : R.drawable.talk_mute_video_on);
        TextView txt = (TextView) vg.getChildAt (1);
        txt.setText (hasVideo ? R.string.talk_mute_video : R.string.talk_open_video);
    }

    @Override
    protected void switchRender() {
        // Video is stopped in the engine before the render views are removed.
        this.rtcThird.setVideo(false);
        this.removeRender ();
        this.onSwitchRender ();
    }
    protected void onSwitchRender() {}

    protected void doCreate() {
        this.mGlsVideo = (FrameLayout) this.core.findViewById (R.id.gls_video);
        // An audio call removes the video frame from the layout altogether; a video call keeps the
        // screen on while it is shown.
        if (this.isAudio) { //语音不启动渲染
            this.removeGlsVideo ();
        } else {
            this.mGlsVideo.setKeepScreenOn(true);
        }
        this.rtcThird.onCreate (); //初始化
        this.core.pushBack((AuxiPost) this, null, "back");
    }
    protected void doPause() {
        // Pause and resume reach the engine only after createRender has run.
        if (this.hasRender) this.rtcThird.onPause ();
    }
    protected void doResume() {
        if (this.hasRender) this.rtcThird.onResume ();
    }

    protected boolean waitMeet;     //是否需要等待建立链接
    protected Runnable meetMsg;     //启动会议消息
    /**
     * 发送会议邀请
     */
    private void postToMakeMeeting() {
        // Runs on TaskDispatcher. It first cancels any pending timeout so that it cannot fire
        // later, then checks waitMeet so makeMeeting starts only while still waiting.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (TalkSingl3Presenter.this.meetMsg != null) {
                    TaskDispatcher.removeCallbacks (TalkSingl3Presenter.this.meetMsg);
                    TalkSingl3Presenter.this.meetMsg = null;
                }
                if (TalkSingl3Presenter.this.waitMeet) {
                    TalkSingl3Presenter.this.waitMeet = false;
                    TalkSingl3Presenter.this.makeMeeting ();
                }
            }
        });
    }
    @Override
    protected void onAnsweredFirst(String fromName, String fromFull, String fromUID) {
        // waitMeet is set only in session mode, by onAnswerTalk or bindCallback.
        if (this.waitMeet) this.postToMakeMeeting (); //邀请会议
    }
    @Override
    protected void onAnsweredAgain(String fromName, String fromFull, String fromUID) {
        if (this.waitMeet) this.postToMakeMeeting (); //邀请会议
    }
    protected void makeMeeting() {}
    @Override
    protected boolean isCallOut(String userID, String payload) {
        // In session mode the engine hangs up the payload's call; the method returns true either
        // way.
        if (this.session != null) this.rtcThird.callOut(payload, null);
        return true;
    }
    @Override
    protected boolean isRemoveRemoteStream(String payload) {
        if (this.session != null) this.rtcThird.callOut(payload, null);
        return true;
    }



    protected void initRender() {
        if (this.isAudio) {
            // An audio call builds no render views and posts this presenter to TaskDispatcher
            // instead.
            TaskDispatcher.post(this);
        } else {
            this.createRender ();
        }
    }
    protected void createRender() {
        // The render surface is attached first, then the remote view named "remote", then the
        // local video; hasRender is set only after all three.
        this.rtcThird.onCreateRender (this.mGlsVideo, this, null);
        this.rtcThird.onCreateRemote("remote");
        this.rtcThird.onCreateLocal (); //启动本地视频
        this.hasRender = true;
    }

    @Override
    protected void doDestroy() {
        // Cancels the pending timeout so it cannot call makeMeeting after the screen is destroyed.
        if (this.meetMsg != null) { //移除之前的消息
            TaskDispatcher.removeCallbacks(this.meetMsg);
            this.meetMsg = null;
        }
        super.doDestroy();
    }

    protected void removeGlsVideo() {
        this.mGlsVideo.setKeepScreenOn(false);
        // mGlsVideo must be non-null here. It is detached from its parent and nulled, and
        // onRemoveRender checks for null so removal happens once.
        ViewGroup g = (ViewGroup) this.mGlsVideo.getParent ();
        g.removeView(this.mGlsVideo);
        this.mGlsVideo = null;
    }
    protected void disposeRender() { this.rtcThird.onDisposeRender (); }

    protected void removeRender() {  //销毁video
        this.hasRender = false;
        this.removeGlsVideo ();
        // While shrunk the engine's render is not disposed here; onOpenShrink already disposed it
        // before finishing.
        if (!this.isShrink) this.disposeRender ();
    }
    @Override
    protected void onRemoveRender() {
        if (this.mGlsVideo != null) this.removeRender ();
    }
    @Override
    protected void onRemoveOthers() {
        this.rtcThird.onDestroy ();  //销毁摄像头资源
    }

    @Override
    protected void onUnbind() {
        this.rtcThird.unbind();
        RtcUtil.unbindDirectly();
    }
    @Override
    protected void bindCallback() {
        // The engine is wrapped for RtcUtil before it is bound; onUnbind undoes both in reverse.
        RtcUtil.bindDirectly(new RtcWrapper(this.rtcThird));
        this.rtcThird.bind(this, !this.isAudio); //启动呼叫服务

        this.startWaitAnswer();
        // A synchronous call shows the alert. A connected engine marks session mode as waiting for
        // a meeting. Otherwise the alert stops, the user sees a toast, status 2 is sent to the
        // chat and the screen closes.
        if (this.isSyn) {
            this.startCallAlert ();
        } else if (this.rtcThird.isConnected()) {
            if (this.session != null) this.waitMeet = true; //需要邀请对讲
            this.onBindCallback ();
            this.startDelayAlert ();
        } else {
            this.stopCallAlert ();
            CommonUtil.toast ("服务器无法连接");
            if (!this.isSyn) this.sendToChat(2);
            this.main.finish();
        }
    }
    protected void onBindCallback() {}

    @Override
    protected void restoreFromShrink() {
        RtcUtil.bindDirectly(new RtcWrapper(this.rtcThird));
        // shrink(null) takes the engine out of floating mode, and bind attaches it to this
        // presenter again.
        this.rtcThird.shrink(null);
        this.rtcThird.bind ( this);

        this.isShrink = false; //已经恢复
        // Unanswered calls show the alert again, audio calls rebuild the talk view, and video
        // calls resume the engine and re-add the payload's remote stream.
        if (!this.isAnswered) {
            this.startCallAlert ();
        } else if (this.isAudio) {
            this.initTalkView();
        } else {
            this.rtcThird.onResume ();
            this.doAddRemoteStream(this.payload);
        }
    }

    @Override
    protected void onAnswerTalk() {
        if (this.session != null) {
            this.waitMeet = true; //需要邀请对讲
            // Session mode sends an "offer" ack and waits 1500 ms. If no onAnsweredFirst or
            // onAnsweredAgain arrives, the runnable logs a warning and calls makeMeeting itself.
            RtcUtil.callAck(this.payload, "offer", null);
            this.meetMsg = new Runnable() {
                @Override
                public void run() {
                    TalkSingl3Presenter.this.meetMsg = null;
                    if (TalkSingl3Presenter.this.waitMeet) {
                        TalkSingl3Presenter.this.core.log.d(
                                "wait answer timeout!!", Logger.LEVEL_WARN);
                        TalkSingl3Presenter.this.waitMeet = false;
                        TalkSingl3Presenter.this.makeMeeting();
                    }
                }
            };
            TaskDispatcher.post(this.meetMsg, 1500); //等待应答超时
        } else {
            // Without a session the call is accepted directly.
            this.answerCall(true);
        }
    }
    @Override
    protected void onCancelOfHangUp() {
        if (this.session != null) {
            // Session mode also hangs up through RtcUtil; the engine hangs up in every case.
            RtcUtil.callOut(this.payload, null);
        }
        this.rtcThird.callOut(this.payload, null);
    }
    @Override
    protected void onCancelOfRefuse() {
        if (this.session != null) {
            // Refuses with code "22", the same code answerCall(false) sends.
            RtcUtil.callAck(this.payload, "22");
            this.rtcThird.callOut(this.payload, null);
        } else {
            this.answerCall(false);
        }
    }
    @Override
    protected void onCancelOfExit() {
        if (this.session != null) {
            // Exit uses code "21"; with a session the engine then hangs up, and without one the
            // code goes through the engine's ack.
            RtcUtil.callAck(this.payload, "21");
            this.rtcThird.callOut(this.payload, null);
        } else {
            this.rtcThird.callAck(this.payload, "21");
        }
    }
    @Override
    protected void clickSwitchAudioBefore() {
        if (this.multiple) {
            // The new state is read before toggling. For example, if video is enabled, HasVideo is
            // false and the button then offers to open video.
            boolean HasVideo = !this.rtcThird.enableVideoTrack(); //是否要打开视频
            this.rtcThird.switchVideoTrack();
            View v = this.core.findViewById (R.id.ll_switch);
            switchVideoTrack(v, HasVideo);
        } else {
            super.clickSwitchAudioBefore();
        }
    }
    @Override
    protected void clickSwitchAudioAfter() {
        if (this.multiple) {
            boolean HasVideo = !this.rtcThird.enableVideoTrack(); //是否要打开视频
            this.rtcThird.switchVideoTrack();
            View v = this.core.findViewById (R.id.ll_switch_audio);
            switchVideoTrack(v, HasVideo);
        } else {
            super.clickSwitchAudioAfter();
        }
    }
    @Override
    protected void onSwitchAudio() {
        RtcUtil.switchAudio(this.payload, 1);
        this.rtcThird.switchAudio(this.payload, 1);
    }

    protected void answerCall(boolean b) {
        // A null code accepts the call; "22" refuses it.
        this.rtcThird.callAck(this.payload, b ? null : "22");
    }

    protected void handleClick(View v) {
        switch (v.getId ()) {
            case R.id.iv_cancel:
                this.cancelTalk (); break;
            case R.id.iv_shrink:
                this.openShrink(); break;
            case R.id.iv_switch_camera:
                this.rtcThird.switchCamera (); break;
            case R.id.iv_mute:  //静音
                // Read before the toggle: if audio was enabled, the toggle mutes it, so true means
                // the call is now muted.
                boolean isMuted = this.rtcThird.enableAudioTrack();
                this.rtcThird.switchAudioTrack();
                ImageView img = (ImageView) v;
                img.setImageResource(isMuted ? R.drawable.talk_mute_active : R.drawable.talk_mute);
                this.onUpdateMute(isMuted);
                break;
            case R.id.iv_speaker:
                // The inverse of the current state, which is the speaker state after
                // switchSpeakOn.
                boolean isSpeakerOn = !this.rtcThird.enableSpeakOn();
                this.rtcThird.switchSpeakOn ();
                img = (ImageView) v;
                img.setImageResource(isSpeakerOn ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
                break;
            case R.id.iv_hangup:
                this.cancelTalk (); break;
            case R.id.iv_answer:
                this.answerTalk (); break;
            case R.id.ll_switch: this.clickSwitchAudioBefore (); break;
            case R.id.ll_switch_audio: this.clickSwitchAudioAfter (); break;
            default:
        }
    }
    /**
     * 通知视图静音状态
     * @param isMuted 是否静音状态
     */
    protected void onUpdateMute(boolean isMuted) { //通知视图
    }

    @Override
    protected void onOpenShrink(JsonModal data) {
        // shrink reports whether the engine can go floating. If the window cannot be opened,
        // shrink(null) reverts it and the user is told the floating-window permission is missing.
        if (this.rtcThird.shrink(data)) { //可以收缩
            if (this.newShrinkWindow(data)) {
                this.isShrink = true;
                // The render is disposed only if the video frame still exists, which is why
                // removeRender skips disposal while shrunk.
                if (this.mGlsVideo != null) //销毁视频
                    this.disposeRender ();
                this.main.finish();
            } else {
                this.rtcThird.shrink(null);
                CommonUtil.toast ("您没有权限打开悬浮窗");
            }
        }
    }

    /**
     * 新窗口显示收缩内容
     * @param data 必须要有
     * @return 是否显示成功，否则会还原
     */
    protected boolean newShrinkWindow(JsonModal data) { return false; }
}
