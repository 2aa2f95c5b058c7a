/*
 * Runs one WebRTC audio or video call page: it sets up call state and audio routing on load,
 * creates GL renderers for video once the page reports "loaded", and places the local and remote
 * streams as the call progresses. Stream callbacks (onLocalStream, onAddRemoteStream,
 * onRemoveRemoteStream) attach and detach renderer objects, but only while hasRender is set. The
 * loss of a remote stream starts a reconnect loop driven by delayMsg and reconnectMs. Shrinking to
 * a floating window saves the audio state, disposes the renderers and finishes the page.
 * restoreFromShrink replays the streams through the same callbacks to rebuild the view.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AudioHelper;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSinglePresenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.UUID;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * One instance serves as the page's message target, as the Runnable posted to TaskDispatcher for
 * audio calls, as the RtcUtil event callback and as the click listener for every button except
 * share.
 */
@TargetApi(13)
public class AuxiTalkPage extends TalkSinglePresenter implements
        AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener {
    /**
     * Rectangles in VideoRendererGui's 0–100 percentage space: remote always fills the surface,
     * and local fills it while connecting. Once the remote stream arrives, local shrinks to a
     * 25x25 inset at x=72, y=3, so 72+25=97 leaves a 3% right gap that matches the top gap.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 3;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    /**
     * Created in onLoad and used by nearly every later callback, so onLoad must run before them.
     */
    private AudioHelper mAudioHelper;
    /**
     * Set in onCreate and nulled by removeGlsVideo; a null value means the page has no GL
     * rendering, which onRemoveRender and onOpenShrink test.
     */
    private GLSurfaceMock mGlsVideo;
    /**
     * Exists only for video calls, created in toggleShareView and destroyed in disposeRender.
     */
    private CameraCombiner mCameraCombiner;

    /**
     * onWithShrink reads mAudioHelper, so the helper is created before the session, call and
     * shrink steps of the superclass.
     */
    @Override public View onLoad(Object to, int w, int h, JsonModal args) {
        super.init(to, w, h, args);
        mAudioHelper = AudioHelper.start(main, RtcUtil.isVoipTrack());
        super.withSession(args);
        super.renderSynOrCall(args);
        super.withShrink(args);
        // Only a fresh page forces speaker or Bluetooth routing; a page restored from the floating
        // window keeps the state carried in preAudioMode and preAudioSpeaker.
        if (!isShrink) {
            mAudioHelper.useSpOrBt(true);
        }
        // Video calls always collect stats with 60; audio calls get a collector only when the
        // debug overlay is first opened.
        if (!isAudio) {
            mStats = new RtcStats(60);
        }
        return core;
    }

    /**
     * Restores the audio state saved by onOpenShrink; missing keys keep the helper's current
     * values.
     */
    @Override protected void onWithShrink(JsonModal map) {
        mAudioHelper.preAudioMode = map.optInt("preAudioMode", mAudioHelper.preAudioMode);
        mAudioHelper.preAudioSpeaker = map.optBoolean("preAudioSpeaker", mAudioHelper.preAudioSpeaker);
    }

    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    /**
     * Remote renderer layout saved when the scale button switches to fit, and put back when it
     * switches to fill again.
     */
    private int mFillWidth, mFillHeight, mFillGravity;
    /**
     * For audio calls the scale button is removed if present. For video calls a new one is placed
     * one slot right of the shrink button: with leftMargin 10 and width 40, the result is
     * 2*10+40=60, leaving the same 10px gap after the shrink button's end at 50.
     */
    private void toggleScaleView() {
        if (isAudio) {
            ImageView iv = (ImageView) core.findViewById(R.id.iv_scale);
            if (iv != null) { core.removeView(iv); }
            return;
        }
        ImageView iv_shrink = (ImageView) core.findViewById(R.id.iv_shrink);
        ImageView iv_scale = new ImageView(main);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv_shrink.getLayoutParams();
        // A copy is required because editing the shrink button's own params would move that button
        // too.
        lp = AssistUtil.copyLayoutParams(lp);
        lp.leftMargin *= 2;
        lp.leftMargin += lp.width;
        iv_scale.setId(R.id.iv_scale);
        iv_scale.setImageResource(R.drawable.talk_scale_fit);
        iv_scale.setOnClickListener(this);
        ViewGroup parent = (ViewGroup) iv_shrink.getParent();
        parent.addView(iv_scale, lp);
    }
    /**
     * Adds the share button in the third slot: with leftMargin 10 and width 40, 3*10+2*40=110,
     * which is 10px after the scale button ending at 100. Its clicks go to mCameraCombiner, not to
     * this page.
     */
    private void toggleShareView() {
        if (isAudio) {
            ImageView iv = (ImageView) core.findViewById(R.id.iv_share);
            if (iv != null) { core.removeView(iv); }
            return;
        }
        mCameraCombiner = new CameraCombiner(this);
        ImageView iv_shrink = (ImageView) core.findViewById(R.id.iv_shrink);
        ImageView iv_share = new ImageView(main);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (FrameLayout.LayoutParams) iv_shrink.getLayoutParams());
        lp.leftMargin *= 3;
        lp.leftMargin += lp.width * 2;
        iv_share.setId(R.id.iv_share);
        iv_share.setImageResource(R.drawable.talk_whiteboard);
        iv_share.setOnClickListener(mCameraCombiner);
        ViewGroup parent = (ViewGroup) iv_shrink.getParent();
        parent.addView(iv_share, lp);
    }
    private RtcStats mStats;
    private TextView mTvStats;
    /**
     * Called with true, it only makes the time label clickable. Each click then calls it with
     * false: the first creates the overlay and starts gathering, and later clicks flip gathering
     * and overlay visibility together.
     */
    private void toggleDebugView(boolean isShow) {
        // Without the time label there is no way to open the overlay, so nothing is set up.
        if (mTvTime == null) { return; }
        if (isShow) {
            mTvTime.setOnClickListener(this);
            return;
        }
        if (mTvStats == null) {
            mTvStats = new TextView(main);
            float ts = main.getResDimensionPixelSize(R.dimen.page_content_text_size_small);
            mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
            mTvStats.setTextColor(Color.WHITE);
            mTvStats.setText("...");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = core.getScaledSize(40);
            core.addView(mTvStats, lp);
            if (mStats == null) {
                // An audio call reaches here with no collector and gets one built with 0.
                mStats = new RtcStats(isAudio ? 0 : 60);
            }
            mStats.setGatherInfo(true);
            return;
        }
        // Visibility follows the gather flag, so a hidden overlay also stops stat collection.
        mStats.setGatherInfo(!mStats.isGatherInfo());
        mTvStats.setVisibility(mStats.isGatherInfo() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override protected void onInitTalkView() {
        toggleScaleView(); toggleShareView(); toggleDebugView(true);
    }

    @Override protected void onInitVideoBottom() {
        // Shows the muted icon when the microphone track was already disabled before the view
        // appeared.
        if (!RtcUtil.enableAudioTrack()) {//关闭麦克风
            ImageView iv = (ImageView) core.findViewById(R.id.iv_mute);
            iv.setImageResource(R.drawable.talk_mute_active);
        }
    }

    @Override protected void onInitAudioBottom() {
        if (!RtcUtil.enableAudioTrack()) {//关闭麦克风
            ImageView iv = (ImageView) core.findViewById(R.id.iv_mute);
            iv.setImageResource(R.drawable.talk_mute_active);
        }
        // The speaker icon starts inactive when the speakerphone is off.
        if (!mAudioHelper.isSpeakerphoneOn()) {
            ImageView iv = (ImageView) core.findViewById(R.id.iv_speaker);
            iv.setImageResource(R.drawable.talk_speaker);
        }
    }

    /**
     * Stats are sampled on every fifth timer tick, so a timeCount of 10 samples and 11 skips.
     * Audio calls pull all stats and video calls use getStats.
     */
    @Override protected void onTalkTimerLoop() {
        if (mStats != null) {
            if (this.timeCount % 5 == 0) {
                if (isAudio) {
                    RtcUtil.getAllStats(mStats);
                } else {
                    RtcUtil.getStats(mStats);
                }
            }
        }
    }

    /**
     * isMirror starts from RtcUtil.RTC_FRONT and flips on each camera switch, so it tracks which
     * camera is in use.
     */
    public boolean isFrontCamera() {
        return isMirror;
    }

    /**
     * Audio calls build no renderers and only post this page, whose run calls handleMsg. Video
     * calls create the renderers at once.
     */
    private void initRender() {
        if (isAudio) {
            TaskDispatcher.post(this);
        } else {
            this.createRender();
        }
    }
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer remoteRenderObj;
    private VideoRenderer localRenderObj;
    private boolean hasRender;
    private boolean isMirror;
    /**
     * Binds the GL surface and creates both renderers over the full rectangle; only the local one
     * is mirrored. hasRender then lets the stream callbacks and pause/resume act on the surface.
     */
    private void createRender() {
        VideoRendererGui.setView(mGlsVideo, this);
        isMirror = RtcUtil.RTC_FRONT;
        remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        localRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, isMirror);
        hasRender = true;
        // Orientation tracking started here is undone by restoreOrientation in switchRender.
        if (RtcUtil.RTC_ROTATE) {
            main.startOrientation();
            main.setRotateScreen(true);
        }
    }
    /**
     * Requires mGlsVideo to be non-null and attached; clearing it afterwards makes later null
     * checks skip render teardown.
     */
    private void removeGlsVideo() {
        mGlsVideo.setKeepScreenOn(false);
        ViewGroup g = (ViewGroup) mGlsVideo.getParent();
        g.removeView(mGlsVideo);
        mGlsVideo = null;
    }
    /**
     * Renderer objects are detached only from streams that still carry video tracks, but both
     * references are cleared either way.
     */
    private void removeFrames() {
        if (localRenderObj != null) {
            MediaStream ms = RtcUtil.getLocalMediaStream();
            if (ms != null && ms.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(ms, localRenderObj);
            }
            localRenderObj = null;
        }
        if (remoteRenderObj != null) {
            MediaStream ms = RtcUtil.getRemoteMediaStream(payload);
            if (ms != null && ms.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(ms, remoteRenderObj);
            }
            remoteRenderObj = null;
        }
    }
    private void disposeRender() {
        removeFrames();

        this.localRender = null;

        this.remoteRender = null;

        RtcClient.disposeVideoRendererGui();
        if (mCameraCombiner != null) {
            mCameraCombiner.onDestroy(); mCameraCombiner = null;
        }
    }
    /**
     * hasRender is cleared first so stream callbacks stop touching the surface. When the page is
     * shrunk, onOpenShrink has already called disposeRender, so it is not repeated.
     */
    private void removeRender() {
        this.hasRender = false;
        this.removeGlsVideo();

        if (!this.isShrink) {
            this.disposeRender();
        }
    }

    /** 由渲染转为语音聊天 */
    @Override protected void switchRender() {
        // The toggles re-run after the surface is gone so that the scale, share and debug controls
        // follow the current isAudio value.
        RtcUtil.setVideo(false);
        this.removeRender();

        toggleScaleView(); toggleShareView(); toggleDebugView(true);

        if (RtcUtil.RTC_ROTATE) { main.restoreOrientation(); }
    }

    /**
     * Audio calls drop the GL surface at once, leaving mGlsVideo null. The back key is routed to
     * onMessage with target "back", which calls handleBack(true).
     */
    @Override public void onCreate() {
        mGlsVideo = (GLSurfaceMock) core.findViewById(R.id.gls_video);
        if (isAudio) {
            removeGlsVideo();
        } else {
            mGlsVideo.setKeepScreenOn(true);
        }
        core.pushBack(this, null, "back");
    }
    @Override public void onDestroy() { this.doDestroy(); }
    @Override protected void onRemoveRender() {
        // The null check covers audio pages and surfaces already removed.
        if (mGlsVideo != null) {//该页面添加了Gls的渲染
            this.removeRender();
        }
    }
    @Override protected void onRemoveOthers() {
        mAudioHelper.abandonAudioFocus();
        FixUtil.closeDrawpad();
    }
    @Override protected void onUnbind() {
        mAudioHelper.reset();
        RtcUtil.unbind(); RtcUtil.setIceTemporary(null);
        // The shared EGL base is released only after RtcUtil is unbound.
        PeerConnFactoryMock.releaseEGLBase();
    }

    @Override public void onPause() {
        // Audio pages never set hasRender, so the guard also keeps a null mGlsVideo from being
        // touched.
        if (this.hasRender) {
            mGlsVideo.onPause();
            RtcUtil.onPause();
        }
    }
    @Override public void onResume() {
        if (this.hasRender) {
            mGlsVideo.onResume();
            RtcUtil.onResume();
        }
    }

    @Override public String onSession() { return payload; }
    /**
     * A call matches only when from equals payload; a null sender never matches.
     */
    @Override public boolean onVerify(String from) { return from != null && from.equals(payload); }
    @Override public void onUpdate(String from, int mode, boolean force) { doUpdate(); }
    /**
     * Returns false for every incoming call sync.
     */
    @Override public boolean onCallSyn(String from, String name, int mode) { return false; }
    @Override public boolean onCallAck(String from, String user, String payload) {
        return doCallAck(from, user, payload);
    }
    @Override protected void onAnsweredFirst(String from, String user, String payload) {
        startWaitAck();
    }
    @Override public void onCallOut(String from, String payload) { doCallOut(from, payload); }
    @Override public void onCallStatus(int status, String payload) { doCallStatus(status, payload); }
    /**
     * Zero before any loss; set to the loss time in onRemoveRemoteStream and reset to zero when a
     * remote stream arrives while timerMsg is set. onReconnectOffer acts only while it is above
     * zero.
     */
    private long reconnectMs;
    @Override protected void onStatusOfConnecting() {
        // The toast appears only on the first connection; later connecting states are logged as
        // warnings.
        if (reconnectMs == 0) {
            CommonUtil.toast("通话正在连接");
        } else {
            Logger.t("RTC", "peer reconnect...", Logger.LEVEL_WARN);
        }
    }

    @Override protected void onStatusOfReconnect(String reason) {
        // Posted by reflection so onReconnectOffer runs through TaskDispatcher instead of on the
        // caller's thread.
        TaskDispatcher.post(new TaskReflex(this, "onReconnectOffer",
                new Class<?>[]{ String.class }, new Object[]{ reason }));
    }

    @Override protected void onStatusOfReport(String info) {
        if (mTvStats != null) {
            // A null or empty report shows "..." so the overlay never goes blank.
            if (info == null || info.length() == 0) { info = "..."; }
            TaskDispatcher.post(new TaskReflex(mTvStats, "setText",
                    new Class<?>[]{ CharSequence.class }, new Object[]{ info }));
        }
    }

    @Override protected void onStatusOfOthers(int status, String params) {
        if (mCameraCombiner != null) {
            // The camera combiner gets the status first; no other handler follows it.
            if (mCameraCombiner.onStatusOfOthers(status, params)) { return; }
        }
    }

    /**
     * The local renderer object is attached only when the stream has video tracks, yet its
     * rectangle is reset to full size either way.
     */
    @Override public void onLocalStream(MediaStream stream) {
        if (this.hasRender) {//本地加入的视频流创建渲染并显示在大画框
            if (stream.videoTracks.size() > 0) {
                this.localRenderObj = RtcClient.createVideoRenderer(stream, this.localRender);
            }
            VideoRendererGui.update(this.localRender, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, isMirror);
        }
    }
    @Override public void onAddRemoteStream(MediaStream stream, String from) {
        // A pending reconnect task is cancelled only while timerMsg is set, which also ends the
        // reconnect state.
        if (timerMsg != null) {
            if (delayMsg != null) {
                TaskDispatcher.removeCallbacks(delayMsg);
                delayMsg = null;
            }
            reconnectMs = 0;
        }
        if (this.hasRender) {//远程接入以后更新渲染区域
            if (stream.videoTracks.size() > 0) {
                this.remoteRenderObj = RtcClient.createVideoRenderer(stream, this.remoteRender);
            }
            // Remote takes the full surface and local moves into the inset rectangle in the same
            // pass.
            VideoRendererGui.update(this.remoteRender, REMOTE_X, REMOTE_Y,
                    REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
            //远程接入以后本地视图
            VideoRendererGui.update(this.localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                    LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, isMirror);
        }
        doAddRemoteStream(from);
    }
    @Override public void onRemoveRemoteStream(MediaStream stream, String from) {
        // Ignored while finishing or for a null stream. The toast blames the other side when this
        // device has a network, otherwise the user.
        if (main.isFinishing() || stream == null) { return; }
        CommonUtil.toast((AppUtil.hasActiveNetwork(main)?"对方":"您")+"已离线");
        if (this.remoteRenderObj != null) {
            if (stream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(stream, this.remoteRenderObj);
            }
            this.remoteRenderObj = null;
        }
        reconnectMs = System.currentTimeMillis();
        // delayMsg is kept so onAddRemoteStream can cancel it and onReconnectPeer can re-post the
        // same task.
        delayMsg = new TaskReflex(this, "onReconnectPeer");
        TaskDispatcher.post(delayMsg, 2000L);
    }
    /**
     * Reconnect loop: while finishing it calls tryPing(false) and stops. A successful ping ends
     * the loop, sending callAck if the peer is gone. Otherwise it runs check and retries in 5000
     * ms, so a lost peer is polled every 5 seconds after the first 2-second wait.
     */
    public void onReconnectPeer() {
        if (main.isFinishing()) {
            RtcUtil.tryPing(false);
            return;
        }
        if (RtcUtil.tryPing(true)) {
            if (!RtcUtil.containsPeer(payload)) {
                RtcUtil.callAck(payload, null);
            }
            return;
        }
        RtcUtil.check();
        TaskDispatcher.post(delayMsg, 5000L);
    }
    /**
     * Acts only after a remote loss and while the peer still exists, handing the message to
     * RtcUtil's own thread.
     */
    public void onReconnectOffer(String args) {
        if (reconnectMs > 0 && RtcUtil.containsPeer(payload)) {
            RtcUtil.post(new TaskReflex(this, "onReconnectAccept",
                    new Class<?>[]{ String.class, JsonModal.class },
                    new Object[]{ payload, new JsonModal(args) }));
        }
    }
    /**
     * The old peer is removed before the message is processed, so the message is handled with no
     * existing connection for that sender.
     */
    public void onReconnectAccept(String from, JsonModal msg) {
        RtcUtil.removePeer(from);
        RtcUtil.procMessage(msg);
    }
    @Override protected void bindCallback() {
        RtcUtil.bind(this, !isAudio);

        // With extras, one entry is popped; when servers are also present, the ICE info is stored
        // first and a second entry is popped.
        if (session != null && session.asModal("extras") != null) {
            if (session.asModal("servers") != null) {// 共享会话ICE信息
                RtcUtil.setIceTemporary(session); session.pop();
            }
            session.pop();
        }
        this.startWaitAnswer();
        // Incoming calls take audio focus and ring. Connected outgoing calls send the call sync.
        // Otherwise calling is delayed until delayCalling retries.
        if (isSyn) {
            mAudioHelper.requestAudioFocus();
            this.startCallAlert();
        } else if (RtcUtil.isConnected()) {//服务器已连接
            if (this.session == null) {
                String subscribe;
                // The "2" test must come before payload is overwritten: payload "2" with uid "42"
                // sends callSyn("appid:42", newUuid), and any other payload uses "uid:42".
                if ("2".equals(this.payload)) {
                    subscribe = "appid:";
                } else {
                    subscribe = "uid:";
                }
                this.payload = UUID.randomUUID().toString();
                RtcUtil.callSyn(subscribe+this.uid, this.payload);
            }
            this.startDelayAlert();
        } else {
            mAudioHelper.requestAudioFocus();
            this.startDelayCalling();
        }
    }
    @Override protected void delayCalling() {
        // With no base layout the page is already gone, so nothing is done.
        if (main.baseLayout == null) {
            return;
        }
        if (RtcUtil.isConnected()) {
            if (this.session == null) {
                String subscribe;
                if ("2".equals(this.payload)) {
                    subscribe = "appid:";
                } else {
                    subscribe = "uid:";
                }
                this.payload = UUID.randomUUID().toString();
                RtcUtil.callSyn(subscribe+this.uid, this.payload);
            }
            return;
        }
        // The server is still unreachable: ringing stops and outgoing calls also post a notice to
        // the chat before the page closes.
        this.stopCallAlert();
        CommonUtil.toast("服务器无法连接");

        if (!this.isSyn) {
            sendToChat(2);
        }
        main.finish();
    }
    /**
     * Rebinds the callbacks and then rebuilds the page by state. An unanswered call rings again,
     * an audio call redraws the talk view, and a video call replays the local and remote streams
     * through the stream callbacks.
     */
    @Override protected void restoreFromShrink() {
        RtcUtil.bindDirectly(this);
        this.isShrink = false;

        if (!this.isAnswered) {
            mAudioHelper.requestAudioFocus();
            this.startCallAlert();
        } else if (isAudio) {
            this.initTalkView();
        } else {
            MediaStream ms = RtcUtil.getLocalMediaStream();
            if (ms != null) {
                RtcUtil.onResume();
                this.onLocalStream(ms);//恢复视频
            }
            ms = RtcUtil.getRemoteMediaStream(payload);
            if (ms != null) {
                this.onAddRemoteStream(ms, payload);
            }
        }
    }

    @Override
    public void run() { this.handleMsg(); }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scale://调整主窗口大小
                // The tag holds the mode, and a null tag counts as fill, so the first click
                // switches to fit and saves the fill layout for the next click.
                if (remoteRender != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) remoteRender).getLayoutParams();
                    if (v.getTag() == Boolean.TRUE) {
                        v.setTag(Boolean.FALSE);
                        ((ImageView) v).setImageResource(R.drawable.talk_scale_fit);
                        lp.width = mFillWidth;
                        lp.height = mFillHeight;
                        lp.gravity = mFillGravity;
                        VideoRendererGui.update(remoteRender, lp, RendererCommon.ScalingType
                                .SCALE_ASPECT_FILL, false);
                    } else {
                        v.setTag(Boolean.TRUE);
                        ((ImageView) v).setImageResource(R.drawable.talk_scale_full);
                        mFillWidth = lp.width;
                        mFillHeight = lp.height;
                        mFillGravity = lp.gravity;
                        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                        VideoRendererGui.update(remoteRender, lp, RendererCommon.ScalingType
                                .SCALE_ASPECT_FIT, false);
                    }
                }
                break;
            case R.id.iv_cancel:
                cancelTalk(); break;
            case R.id.iv_shrink:
                openShrink(); break;
            case R.id.tv_time:
                toggleDebugView(false); break;
            case R.id.iv_switch_camera:
                // The camera switch flips isMirror, and the local view is redrawn in the inset
                // rectangle with the new mirroring.
                RtcUtil.switchCamera(); isMirror = !isMirror;
                VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                        LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, isMirror);
                break;
            case R.id.iv_mute: {//关闭麦克风
                // The state is read before switching, so isMuted is true when an enabled track is
                // being turned off, which shows the active mute icon.
                boolean isMuted = RtcUtil.enableAudioTrack();
                RtcUtil.switchAudioTrack();
                ((ImageView) v).setImageResource(isMuted ? R.drawable.talk_mute_active : R.drawable.talk_mute);
                break;
            }
            case R.id.iv_speaker: {
                mAudioHelper.selectDevice(main, (ImageView) v, R.drawable.talk_speaker_active,
                        R.drawable.talk_speaker, false);
                break;
            }
            case R.id.iv_hangup:
                cancelTalk(); break;
            case R.id.iv_answer:
                answerTalk(); break;
            case R.id.ll_switch:
                clickSwitchAudioBefore(); break;
            case R.id.ll_switch_audio:
                clickSwitchAudioAfter(); break;
        }
    }

    /**
     * The audio state is saved so onWithShrink can restore it. If RtcUtil.shrink fails, the page
     * stays open and only a toast is shown.
     */
    @Override protected void onOpenShrink(JsonModal map) {
        map.put("preAudioMode", mAudioHelper.preAudioMode);
        map.put("preAudioSpeaker", mAudioHelper.preAudioSpeaker);
        if (RtcUtil.shrink(map)) {
            // isShrink is set before disposal so a later removeRender does not dispose again.
            isShrink = true;
            if (mGlsVideo != null) { //该页面添加了Gls的渲染
                this.disposeRender();
            }
            main.finish();
        } else {
            CommonUtil.toast("您没有权限打开悬浮窗");
        }
    }

    /**
     * Swaps width and height of a view with positive sizes; MATCH_PARENT or WRAP_CONTENT
     * (negative) views are left alone.
     */
    private void rotateRender(View v_release) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v_release.getLayoutParams();
        if (lp.width <= 0 || lp.height <= 0) {
            return;
        }
        int t = lp.width;
        lp.width = lp.height;
        lp.height = t;

        // A full-screen view with zero left and top margins trades the tint height from its height
        // to its width.
        if (lp.leftMargin == 0 && lp.topMargin == 0) {
            if (main.containTint()) {
                int tintHeight = main.getTintHeight();
                lp.height -= tintHeight;// 下留空
                lp.width += tintHeight;
            }
        } else if (lp.rightMargin == 0) {//居右留空
            // An inset view with zero right margin gets a right margin derived from its height at
            // 25%: height 100 and leftMargin 50 give round(400-100-50)=250. It is then
            // right-aligned, with its left margin copied from the top margin.
            float lr = lp.height / 0.25f;
            lp.rightMargin = Math.round(lr - lp.height - lp.leftMargin);
            lp.gravity = Gravity.RIGHT;
            lp.leftMargin = lp.topMargin;
        }
        v_release.setLayoutParams(lp);
    }
    @Override
    public void onMessage(View view, String data, String target) {
        // "loaded" starts rendering and "orientation" rotates both renderer views. "close_drawpad"
        // re-enables video for video calls, and "speaker" shows the active icon only for data "1".
        if (TextUtils.equals(target, "loaded")) {
            initRender();
        } else if (TextUtils.equals(target, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(target, "orientation")) {
            if (localRender != null) { this.rotateRender((View) localRender); }
            if (remoteRender != null) { this.rotateRender((View) remoteRender); }
        } else if (TextUtils.equals(target, "close_drawpad")) {
            if (!isAudio) { RtcUtil.switchVideoTrack(true); }
        } else if (TextUtils.equals(target, "speaker")) {
            ImageView iv = (ImageView) core.findViewById(R.id.iv_speaker);
            if (iv != null) {
                iv.setImageResource("1".equals(data) ?
                        R.drawable.talk_speaker_active : R.drawable.talk_speaker);
            }
        }
    }
}
