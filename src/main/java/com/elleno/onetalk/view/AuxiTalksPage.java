/*
 * Runs a multi-party audio or video call page. It binds RTC callbacks, lays out a local renderer
 * and one renderer per remote participant on a GL surface, and tries to reconnect peers whose
 * streams drop. onLoad sets up audio routing and either returns early when withShrink reports true
 * or goes on to start the call. bindCallback picks the capture size and then waits as callee,
 * sends a call to every other participant, or joins a session. Remote stream events update each
 * participant's TalkInfo in talkInfos, and an unexpected drop schedules onReconnectPeer, with
 * reconnectPm and reconnectPc tracking the peers still awaiting reconnection. GL rendering starts
 * only through initRender on the "loaded" message, and hasRender gates every later renderer
 * operation.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AudioHelper;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcQueue;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultiplePresenter;
import com.elleno.rtc.client.PeerManager;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.HashMap;
import java.util.UUID;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * 组合多方呼叫
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiTalksPage extends TalkMultiplePresenter implements AuxiPort, AuxiPost, Runnable,
        RtcEvent.Callback, PageLifecycle, View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Created in onLoad. Its preAudioMode and preAudioSpeaker are written into the shrink extras
     * by onOpenShrink and read back by onWithShrink.
     */
    private AudioHelper mAudioHelper;
    /**
     * Created lazily the first time the stats overlay is opened. From then on onTalkTimerLoop
     * refreshes it every fifth tick.
     */
    private RtcStats mStats;
    /**
     * Number of remote streams that dropped unexpectedly and have not yet been replaced.
     * onRemoveRemoteStream increments it and onAddRemoteStream decrements it; while it is nonzero,
     * the connecting status is logged instead of shown as a toast.
     */
    private int reconnectPc;
    /**
     * Sub-session ids of peers awaiting reconnection. It stays null until the first unexpected
     * drop, so every reader checks for null, except where reconnectPc > 0 guarantees it exists.
     */
    private HashMap<String, Boolean> reconnectPm;

    /**
     * Set in onCreate and nulled by removeGlsVideo, so later users must check it, or hasRender,
     * before touching it.
     */
    private GLSurfaceMock mGlsVideo;
    /**
     * isMirror starts from RtcUtil.RTC_FRONT and is flipped on each camera switch, so it follows
     * which camera is active. hasRender becomes true only in createRender.
     */
    private boolean isMirror, hasRender;
    private TextView mTvStats;

    /**
     * -1 means no "hd" extra was given. Otherwise bindCallback maps it to a capture size.
     */
    protected int resolution = -1;
    /**
     * Exists only for video calls, between toggleShareView and disposeRender.
     */
    private CameraCombiner cameraCombiner;

    /**
     * Order matters: init must fill main before AudioHelper.start uses it, and withSession runs
     * before withShrink decides whether the call UI is rebuilt.
     */
    @Override
    public View onLoad(Object main, int orient, int state, JsonModal extra) {
        init(main, orient, state, extra);
        mAudioHelper = AudioHelper.start(this.main, RtcUtil.isVoipTrack());
        withSession(extra);
        // When withShrink reports true, core is returned without speaker routing or call
        // rendering.
        if (withShrink(extra)) {
            return core;
        }
        mAudioHelper.useSpOrBt(true);
        this.renderSynOrCall(extra);
        // resolution is read later by bindCallback: 0 selects size 0, 1 selects size 3, and any
        // other value selects size 4.
        if (extra.exist("hd")) {
            resolution = extra.optInt("hd");
        }
        return core;
    }

    /**
     * Restores the audio state saved by onOpenShrink, keeping the current values when the keys are
     * absent.
     */
    @Override
    protected void onWithShrink(JsonModal extra) {
        mAudioHelper.preAudioMode = extra.optInt("preAudioMode", mAudioHelper.preAudioMode);
        mAudioHelper.preAudioSpeaker = extra.optBoolean("preAudioSpeaker", mAudioHelper.preAudioSpeaker);
    }

    /**
     * In audio calls the scale button is removed; in video calls it is added one slot to the right
     * of the shrink button.
     */
    private void toggleScaleView() {
        if (isAudio) {
            ImageView ivScale = (ImageView) core.findViewById(R.id.iv_scale);
            if (ivScale != null) {
                core.removeView(ivScale);
            }
        } else {
            ImageView ivShrink = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView ivScale = new ImageView(this.main);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivShrink.getLayoutParams();
            // Copied so that changing the margin does not move the shrink button, which shares the
            // original params object.
            lp = AssistUtil.copyLayoutParams(lp);
            // Example: shrink margin 10 and width 40 give 10*2+40 = 60, i.e. one button width plus
            // the same gap to the right.
            lp.leftMargin = lp.leftMargin * 2 + lp.width;
            ivScale.setId(R.id.iv_scale);
            ivScale.setImageResource(R.drawable.talk_scale_fit);
            ivScale.setOnClickListener(this);
            ((ViewGroup)ivShrink.getParent()).addView(ivScale, lp);
        }
    }

    /**
     * Same pattern as toggleScaleView, but the button goes in the third slot and its clicks are
     * handled by a new CameraCombiner.
     */
    private void toggleShareView() {
        if (isAudio) {
            ImageView ivShare = (ImageView) core.findViewById(R.id.iv_share);
            if (ivShare != null) {
                core.removeView(ivShare);
            }
        } else {
            cameraCombiner = new CameraCombiner(this);

            ImageView ivShrink = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView ivShare = new ImageView(this.main);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
            // Example: margin 10 and width 40 give 10*3+40*2 = 110, i.e. two slots to the right of
            // shrink.
            lp.leftMargin = lp.leftMargin * 3 + lp.width * 2;
            ivShare.setId(R.id.iv_share);
            ivShare.setImageResource(R.drawable.talk_whiteboard);
            ivShare.setOnClickListener(cameraCombiner);
            ((ViewGroup)ivShrink.getParent()).addView(ivShare, lp);
        }
    }

    /**
     * With event true it only makes the time label clickable. Each later click on that label
     * (event false) creates the stats overlay the first time, then toggles stats gathering and the
     * overlay's visibility together.
     */
    private void toggleDebugView(boolean event) {
        if (mTvTime != null) {
            if (event) {
                mTvTime.setOnClickListener(this);
            } else {
                if (mTvStats == null) {
                    mTvStats = new TextView(this.main);
                    mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
                    mTvStats.setTextColor(Color.WHITE);
                    mTvStats.setText("...");
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The overlay sits 40 scaled units from the top, so it does not cover the
                    // top-left buttons.
                    lp.topMargin = core.getScaledSize(40);
                    core.addView(mTvStats, lp);
                    if (mStats == null) {
                        mStats = new RtcStats(0);
                    }
                    mStats.setGatherInfo(true);
                } else {
                    // mStats cannot be null here, because it is created in the same branch that
                    // first creates mTvStats.
                    mStats.setGatherInfo(!mStats.isGatherInfo());
                    mTvStats.setVisibility(mStats.isGatherInfo() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Adds the scale and share buttons for video calls and wires the debug toggle on the time
     * label.
     */
    @Override
    protected void onInitTalkView() {
        this.toggleScaleView();
        this.toggleShareView();
        this.toggleDebugView(true);
    }

    /**
     * Syncs the mute and speaker icons with the current track and routing state, since these can
     * differ from the layout defaults, for example after a shrink restore.
     */
    @Override
    protected void onInitVideoBottom() {
        if (!RtcUtil.enableAudioTrack()) {
            ((ImageView) core.findViewById(R.id.iv_mute)).setImageResource(R.drawable.talk_mute_active);
        }
        if (!mAudioHelper.isSpeakerphoneOn()) {
            ((ImageView) core.findViewById(R.id.iv_speaker)).setImageResource(R.drawable.talk_speaker);
        }
    }

    @Override
    protected void onTalkTimerLoop() {
        // Example: with timeCount 0, 5, 10 … stats are fetched; ticks 1 to 4 are skipped. Nothing
        // is fetched before the overlay has been opened once.
        if (mStats != null && (this.timeCount % 5) == 0) {
            RtcUtil.getAllStats(mStats);
        }
    }

    /**
     * Audio calls drop the GL surface entirely. The "back" action registered here is handled in
     * onMessage, which calls handleBack.
     */
    @Override
    public void onCreate() {
        mGlsVideo = (GLSurfaceMock) core.findViewById(R.id.gls_video);
        if (isAudio) {
            removeGlsVideo();
        } else {
            mGlsVideo.setKeepScreenOn(true);
        }
        core.pushBack(this, null, "back");
    }

    @Override
    public void onPause() {
        // Guarded because audio calls never create a renderer and mGlsVideo may already be null.
        if (hasRender) {
            mGlsVideo.onPause();
            RtcUtil.onPause();
        }
    }

    @Override
    public void onResume() {
        if (hasRender) {
            mGlsVideo.onResume();
            RtcUtil.onResume();
        }
    }

    @Override
    public void onDestroy() {
        doDestroy();
    }

    /**
     * mGlsVideo is null for audio calls, where onCreate already removed it, and after an earlier
     * removeRender.
     */
    @Override
    protected void onRemoveRender() {
        if (mGlsVideo != null) {
            removeRender();
        }
    }

    @Override
    protected void onRemoveOthers() {
        mAudioHelper.abandonAudioFocus();
        FixUtil.closeDrawpad();
    }

    /**
     * Releases audio, then the RTC queue and binding, the temporary ICE settings, and finally the
     * shared EGL base.
     */
    @Override
    protected void onUnbind() {
        mAudioHelper.reset();
        RtcUtil.setQueue(null);
        RtcUtil.unbind();
        RtcUtil.setIceTemporary(null);
        PeerConnFactoryMock.releaseEGLBase();
    }

    @Override
    public String onSession() {
        return this.getSid();
    }

    @Override
    public boolean onVerify(String pass) {
        // Only the current session id passes; a null pass returns false.
        return pass != null && pass.equals(getSid());
    }

    @Override
    public void onUpdate(String target, int engs, boolean force) {
        this.doUpdate(target, engs, force);
    }

    @Override
    public boolean onCallSyn(String from, String body, int engs) {
        return doCallSyn(from, body, true);
    }

    /**
     * Decides whether an incoming call from this peer is accepted. Unknown peers are always
     * accepted. A peer that is already connected is accepted only if it is marked as reconnecting;
     * its mark and old connection are dropped first so that the new call replaces it.
     */
    @Override
    protected boolean isCallSyn(String from) {
        if (RtcUtil.containsPeer(from)) {
            if (reconnectPm == null || !reconnectPm.containsKey(from)) {
                return false;
            }
            reconnectPm.remove(from);
            RtcUtil.removePeer(from);
        }
        return true;
    }

    @Override
    public boolean onCallAck(String to, String from, String body) {
        return doCallAck(to, from, body, true);
    }

    @Override
    protected void onAnsweredFirst(String from, String to, String body) {
        this.startWaitAck();
    }

    /**
     * When the page is already finishing after the call-out, the drawpad is closed here as well.
     */
    @Override
    public void onCallOut(String to, String body) {
        this.doCallOut(to, body);
        if (main.isFinishing()) {
            FixUtil.closeDrawpad();
        }
    }

    /**
     * A participant who hung up must not be reconnected, so a pending reconnect mark and its peer
     * are discarded.
     */
    @Override
    protected void onCallOutOfRemoved(String from) {
        if (reconnectPm != null && reconnectPm.containsKey(from)) {
            reconnectPm.remove(from);
            RtcUtil.removePeer(from);
        }
    }

    @Override
    public void onCallStatus(int status, String event) {
        this.doCallStatus(status, event);
    }

    @Override
    protected void onStatusOfConnecting() {
        // The first connection attempt shows a toast; attempts made while reconnections are
        // pending are only logged.
        if (reconnectPc == 0) {
            CommonUtil.toast("通话正在连接");
        } else {
            Logger.t("RTC", "peer reconnect...", Logger.LEVEL_WARN);
        }
    }

    @Override
    protected void onStatusOfConnected() {
        super.onStatusOfConnected();
        // The queue is created in bindCallback only for session or incoming calls; here it
        // advances with next(1), while a new remote stream advances it with next(0).
        if (RtcUtil.getQueue() != null) {
            RtcUtil.getQueue().next(1);
        }
    }

    @Override
    protected void onStatusOfReconnect(String pc) {
        // The method is named by string, so onReconnectOffer must keep this public name and its
        // String parameter.
        TaskReflex tPost = new TaskReflex(this, "onReconnectOffer", new Class[]{String.class}, new Object[]{pc});
        TaskDispatcher.post(tPost);
    }

    @Override
    protected void onStatusOfReport(String stats) {
        if (mTvStats != null) {
            // Empty or null reports show "...", so the overlay never collapses to nothing.
            if (stats == null || stats.length() == 0) {
                stats = "...";
            }
            // setText is dispatched through TaskDispatcher instead of being called directly from
            // this status callback.
            TaskReflex tPost = new TaskReflex(mTvStats, "setText", new Class[]{CharSequence.class}, new Object[]{stats});
            TaskDispatcher.post(tPost);
        }
    }

    @Override
    protected void onStatusOfOthers(int status, String info) {
        if (status == 1008) {
            getLocalTalk().head(true, 0);
        }
        if (cameraCombiner != null && cameraCombiner.onStatusOfOthers(status, info)) {
        }
    }

    /**
     * With a renderer, the local view is created at the local TalkInfo's position, mirrored per
     * isMirror. If the local user is audio-only, the video track is switched off right after.
     * doLocalStream runs in both cases.
     */
    @Override
    public void onLocalStream(MediaStream stream) {
        if (hasRender) {
            TalkInfo ti = this.getLocalTalk();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
            lp.leftMargin = ti.xp;
            lp.topMargin = ti.yp;

            VideoRenderer.Callbacks crs = VideoRendererGui.create(lp,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror);
            VideoRenderer vr = PeerManager.createVideoRenderer(stream, crs);
            ti.reset(crs, vr);
            ti.head(ti.audio, 0);
            if (ti.audio) {
                RtcUtil.switchVideoTrack(false);
            }
        }
        this.doLocalStream();
    }

    /**
     * The RTC sid is mapped to a sub-session id to find the participant; streams for unknown
     * participants are ignored.
     */
    @Override
    public void onAddRemoteStream(MediaStream stream, String sid) {
        TalkInfo ti = this.getRemoteTalk(getSubSid(sid));
        if (ti == null) {
            return;
        }
        // Each stream that arrives while reconnections are pending decrements the count by one and
        // clears this participant's mark. reconnectPm is non-null here because it is created
        // whenever reconnectPc is incremented.
        if (reconnectPc > 0) {
            reconnectPc --;
            reconnectPm.remove(ti.subsid);
        }
        if (hasRender) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
            lp.leftMargin = ti.xp;
            lp.topMargin = ti.yp;

            // Remote views are never mirrored; only the local view follows isMirror.
            VideoRenderer.Callbacks crs = VideoRendererGui.create(lp,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            VideoRenderer vr = PeerManager.createVideoRenderer(stream, crs);
            ti.reset(crs, vr);
            if (!ti.audio) {
                ti.head(false, 0);
                this.autoFullTalk(ti);
            }
            // The renderer callbacks object is also a View, which is why it can be passed to the
            // layout helpers.
            this.hideDelayIfFull((View)crs);
        } else {
            // In an audio call there is no renderer, so only the participant's head is updated.
            ti.head(true, 1);
        }

        this.doAddRemoteStream(sid);
        if (RtcUtil.getQueue() != null) {
            RtcUtil.getQueue().next(0);
        }
    }

    /**
     * Ignored while the page is finishing, so teardown does not trigger toasts or reconnects.
     */
    @Override
    public void onRemoveRemoteStream(MediaStream stream, String sid) {
        if (this.main.isFinishing()) {
            return;
        }
        TalkInfo ti = this.getRemoteTalk(getSubSid(sid));
        if (ti == null) {
            return;
        }
        if (hasRender) {
            // The renderer is detached only if the remote stream still exists and has a video
            // track.
            if (ti.vr != null) {
                MediaStream m = RtcUtil.getRemoteMediaStream(ti.subsid);
                if (m != null && m.videoTracks.size() > 0) {
                    RtcClient.removeVideoRenderer(m, ti.vr);
                }
            }
            if (ti.cb instanceof View) {
                this.restoreLayoutIfFull((View) ti.cb, null);
                RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
            }
            ti.reset(null, null);
            ti.head(true, -0.2f);
            ti.audio = false;
        } else {
            ti.head(true, 0.2f);
        }
        // A null stream or the close flag set by the "disconnect" menu item means the drop was
        // intentional.
        if (stream == null || ti.close) { // 用户主动断连, 不需要重连
            return;
        }

        // With a live network the peer's name is shown; without one the message says "您" (you)
        // went offline.
        CommonUtil.toast((AppUtil.hasActiveNetwork(this.main) ? ti.name : "您") + "已离线");
        if (reconnectPm == null) {
            reconnectPm = new HashMap<>();
        }
        reconnectPm.put(ti.subsid, true);
        reconnectPc ++;

        // Peer ids have the form "<sid>@<subsid>", the same form used by the menu and
        // restoreFromShrink.
        String peer = getSid() + "@" + ti.subsid;
        TaskReflex task = new TaskReflex(this, "onReconnectPeer");
        task.types(new Class[]{Runnable.class, String.class});
        // The task passes itself as the first argument, so onReconnectPeer can repost the same
        // task to retry.
        task.datas(new Object[]{task, peer});
        // The 2000 ms delay gives the remote side time to reconnect on its own. If it does,
        // isCallSyn or onAddRemoteStream clears the mark first.
        TaskDispatcher.post(task, 2000); // 延迟等待对方重连
    }

    /**
     * Retry loop for one dropped peer. It stops when the page finishes, the participant is gone or
     * closed, or its mark has been cleared; otherwise it re-offers or retries every 5000 ms until
     * signalling responds.
     */
    public void onReconnectPeer(Runnable self, String peer) {
        if (this.main.isFinishing()) {
            RtcUtil.tryPing(false);
            return;
        }
        TalkInfo ti = this.getRemoteTalk(getSubSid(peer));
        // A missing mark means the peer already came back or hung up, so no reconnect is
        // attempted.
        if (ti == null || ti.close || !reconnectPm.containsKey(ti.subsid)) {
            return;
        }
        if (RtcUtil.tryPing(true)) {
            // A peer that already exists again is only logged; otherwise callAck sends a new offer
            // to it.
            if (RtcUtil.containsPeer(peer)) {
                Logger.t("RTC", "peer reconnect exist " + peer, Logger.LEVEL_WARN);
            } else {
                RtcUtil.callAck(peer, null);
            }
        } else { // 重连信令服务器, 稍后重试
            // Signalling is unreachable, so a check is started and this same task runs again in 5
            // s.
            RtcUtil.check();
            TaskDispatcher.post(self, 5000);
        }
    }

    /**
     * pc is a JSON offer carrying "subsid". An offer is acted on only when an old connection to
     * that peer still exists; otherwise it is just logged.
     */
    public void onReconnectOffer(String pc) {
        JsonModal m = new JsonModal(pc);
        String peer = getSid() + "@" + m.optString("subsid");
        if (RtcUtil.containsPeer(peer)) {
            Logger.t("RTC", "peer reconnect accept " + peer, Logger.LEVEL_WARN);
            TaskReflex tPost = new TaskReflex(
                    this, "onReconnectAccept", new Class[]{String.class, JsonModal.class}, new Object[]{peer, m});
            RtcUtil.post(tPost);
        } else {
            Logger.t("RTC", "peer reconnect ignore: " + pc, Logger.LEVEL_WARN);
        }
    }

    /**
     * The old peer is removed before the offer is processed, so the offer is handled without the
     * stale connection present.
     */
    public void onReconnectAccept(String peer, JsonModal offer) {
        RtcUtil.removePeer(peer);
        RtcUtil.procMessage(offer);
    }

    /**
     * Builds the callee list for callSyn: one object per participant except index 0 (self), with
     * "subsid" and a "qn" of "uid:<uid>". Each TalkInfo's subsid is assigned here as a side
     * effect, and later peer ids depend on it. talkInfos must not be empty, because index 0 is
     * read unconditionally.
     */
    private Object getQns() {
        JsonModal users = new JsonModal(true);
        int size = talkInfos.size();
        String selfuid = talkInfos.get(0).uid;
        for(int i = 1; i < size; i++) { // 跳过自己
            TalkInfo ti = talkInfos.get(i);
            ti.subsid = genSub(selfuid, ti.uid);
            users.push(false);
            users.put("subsid", ti.subsid);
            users.put("qn", "uid:" + ti.uid);
            users.pop();
        }
        return users.toGeneric();
    }

    /**
     * Starts the call once RTC is bound: it picks the capture size, applies temporary ICE servers
     * from the session, then either rings as callee, calls or joins immediately if signalling is
     * connected, or defers to delayCalling.
     */
    @Override
    protected void bindCallback() {
        this.showTalkUsers();
        if (session != null || isSyn) {
            RtcQueue queue = new RtcQueue(getSid());
            RtcUtil.setQueue(queue);
            queue.start();
        }
        int videoHd;
        // Example: resolution 0 gives size 0, 1 gives 3, and any other value such as 5 gives 4.
        if (resolution != -1) {
            videoHd = 4;
            switch (resolution) {
                case 0:
                    videoHd = 0;
                    break;
                case 1:
                    videoHd = 3;
                    break;
            }
        } else {
            videoHd = RtcUtil.RTC_VIDEO;
        }
        int videoWidth, videoHeight, videoFps;
        // Example: size 3 gives 640x480 at 15 fps and size 4 gives 1024x768 at 15; size 2 gives
        // 320x240 at only 5 fps, and any other value gives 320x240 at 15.
        switch (videoHd) {
            case 2:
                videoWidth = 320;
                videoHeight = 240;
                videoFps = 5;
                break;
            case 3:
                videoWidth = 640;
                videoHeight = 480;
                videoFps = 15;
                break;
            case 4:
                videoWidth = 1024;
                videoHeight = 768;
                videoFps = 15;
                break;
            default:
                videoWidth = 320;
                videoHeight = 240;
                videoFps = 15;
        }
        RtcUtil.bind(this, !isAudio, videoWidth, videoHeight, videoFps);

        // The two pop calls pair with the two successful asModal lookups, leaving session where it
        // started.
        if (session != null && session.asModal("extras") != null) {
            if (session.asModal("servers") != null) {
                RtcUtil.setIceTemporary(session);
                session.pop();
            }
            session.pop();
        }
        this.startWaitAnswer();
        // An incoming call only requests audio focus and rings; the caller drives the signalling.
        if (isSyn) {
            mAudioHelper.requestAudioFocus();
            this.startCallAlert();
            return;
        }

        if (RtcUtil.isConnected()) {
            if (session == null) {
                // A new random payload marks this outgoing call; a session with meeting == 2 joins
                // instead of calling.
                this.payload = UUID.randomUUID().toString();
                RtcUtil.callSyn(getQns(), this.payload, this.appsid);
            } else if (meeting == 2) {
                RtcUtil.join(session);
            }
            this.startDelayAlert();
            return;
        }
        mAudioHelper.requestAudioFocus();
        this.startDelayCalling();
    }

    /**
     * Runs after the delay started by bindCallback and returns at once if main.baseLayout is null.
     * If signalling is still down, the alert stops, a "server unreachable" toast is shown,
     * sendToChat(2) runs and the page closes.
     */
    @Override
    protected void delayCalling() {
        if (main.baseLayout == null) {
            return;
        }
        if (RtcUtil.isConnected()) {
            if (session == null) {
                this.payload = UUID.randomUUID().toString();
                RtcUtil.callSyn(getQns(), this.payload, this.appsid);
            } else if (meeting == 2) {
                RtcUtil.join(session);
            }
        } else {
            this.stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            sendToChat(2);
            main.finish();
        }
    }

    /**
     * Rebinds callbacks directly after returning from the shrunk state, replays the local stream
     * into a new renderer, and then either rings again or rebuilds the remote views.
     */
    @Override
    protected void restoreFromShrink() {
        this.showTalkUsers();
        RtcUtil.bindDirectly(this);
        isShrink = false;

        if (!isAudio) {
            MediaStream ms = RtcUtil.getLocalMediaStream();
            if (ms != null) {
                RtcUtil.onResume();
                this.onLocalStream(ms);
            }
        }

        if (!isAnswered) { // 自己通话没接通
            mAudioHelper.requestAudioFocus();
            this.startCallAlert();
        } else { // 重新创建远程帧
            int size = talkInfos.size();
            String sid = this.getSid();
            TalkInfo talk;
            // Index 0 is self. Each participant whose remote stream is still alive goes through
            // onAddRemoteStream again, which maps the "<sid>@<subsid>" peer id back to its
            // TalkInfo.
            for (int idx = 1; idx < size; idx++) {
                talk = talkInfos.get(idx);
                String peer = sid + "@" + talk.subsid;
                MediaStream remote = RtcUtil.getRemoteMediaStream(peer);
                if (remote != null) {
                    this.onAddRemoteStream(remote, peer);
                    if (talk.audio) {
                        talk.head(true, 1);
                    }
                }
            }
        }
    }

    /**
     * Posted by initRender for audio calls, so handleMsg runs through TaskDispatcher.
     */
    @Override
    public void run() {
        this.handleMsg();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scale:
                this.scaleFullTalk(v);
                break;
            case R.id.iv_cancel:
                this.cancelTalk();
                break;
            case R.id.iv_shrink:
                this.openShrink();
                break;
            case R.id.tv_time:
                this.toggleDebugView(false);
                break;
            case R.id.iv_add:
                this.openSelectNewTalk();
                break;
            case R.id.iv_enable_camera:
                this.clickEnableCamera();
                break;
            case R.id.iv_switch_camera:
                RtcUtil.switchCamera();
                // isMirror is flipped on every switch and reapplied to the existing local view, so
                // the preview stays mirrored only for the front camera.
                isMirror = !isMirror;
                TalkInfo localTalk = this.getLocalTalk();
                if (localTalk != null) { // 设置是否镜像
                    View view = (View) localTalk.cb;
                    if (view != null) {
                        VideoRendererGui.update((VideoRenderer.Callbacks) view,
                                (FrameLayout.LayoutParams) view.getLayoutParams(),
                                RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror);
                    }
                }
                break;
            case R.id.iv_mute:
                // The state is read before toggling: if audio was enabled, it is now muted and the
                // active mute icon is shown.
                boolean isMuted = RtcUtil.enableAudioTrack();
                RtcUtil.switchAudioTrack();
                ((ImageView) v).setImageResource(isMuted ? R.drawable.talk_mute_active : R.drawable.talk_mute);
                break;
            case R.id.iv_speaker:
                mAudioHelper.selectDevice(this.main, (ImageView) v, R.drawable.talk_speaker_active, R.drawable.talk_speaker, false);
                break;
            case R.id.iv_hangup:
                this.cancelTalk();
                break;
            case R.id.iv_answer:
                this.answerTalk();
                break;
            default:
                // Participant tiles use ids 1 to 9; any other unknown id is ignored.
                if (v.getId() > 0 && v.getId() < 10) {
                    this.showFullTalk(v.getId());
                }
                break;
        }
    }

    /**
     * Toggles the full-screen tile between fill mode and fit mode. The scale button's tag records
     * the mode: Boolean.TRUE means fit. A null tag on the first click counts as fill, so the first
     * click switches to fit.
     */
    private void scaleFullTalk(View v) {
        View remoteView = this.findFullTalk();
        if (remoteView == null) {
            CommonUtil.toast("请先选择放大的窗口");
            return;
        }
        VideoRenderer.Callbacks remoteRender = (VideoRenderer.Callbacks) remoteView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) remoteView.getLayoutParams();
        // Identity comparison works because setTag(true) autoboxes to the cached Boolean.TRUE
        // instance.
        if (v.getTag() == Boolean.TRUE) {
            v.setTag(false);
            ((ImageView) v).setImageResource(R.drawable.talk_scale_fit);
            lp = this.getFullLayout((ViewGroup) remoteView.getParent());
            VideoRendererGui.update(remoteRender, lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        } else {
            v.setTag(true);
            ((ImageView) v).setImageResource(R.drawable.talk_scale_full);
            lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            VideoRendererGui.update(remoteRender, lp, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
        }
    }

    /**
     * The full-screen tile is the sibling of the local view whose tag holds saved layout params,
     * as set by showFullTalk. The local TalkInfo must have a view.
     */
    private View findFullTalk() {
        TalkInfo ti = this.getLocalTalk();
        View view = (View) ti.cb;
        ViewGroup par = (ViewGroup) view.getParent();
        int c = par.getChildCount();
        View childAt;
        for(int i = 0; i < c; i++) {
            childAt = par.getChildAt(i);
            if (childAt.getTag() != null) {
                return childAt;
            }
        }
        return null;
    }

    /**
     * A null tag means the view is entering full screen: its original params are stored in the
     * tag, it gets the full layout, and every sibling plus view id 100 is hidden. A non-null tag
     * restores the saved params and shows them again.
     */
    @Override
    protected void showFullTalk(ViewGroup par, View view, boolean local) {
        Object tag = view.getTag();
        if (tag == null) {
            FrameLayout.LayoutParams lp = this.getFullLayout(par);
            view.setTag(view.getLayoutParams());
            if (local) { // add ft view to order on top
                par.removeView(view);
                par.addView(view, lp);
            } else {
                view.setLayoutParams(lp);
            }
            int c = par.getChildCount();
            for(int i = 0; i < c; i++) {
                View cv = par.getChildAt(i);
                if (cv != view) {
                    cv.setVisibility(View.INVISIBLE);
                }
            }
            View ll = core.findViewById(100);
            if (ll != null) {
                ll.setVisibility(View.INVISIBLE);
            }
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tag;
            view.setTag(null);
            if (local) { // add ft view to order on top
                par.removeView(view);
                par.addView(view, lp);
            } else {
                view.setLayoutParams(lp);
            }
            int c = par.getChildCount();
            for(int i = 0; i < c; i++) {
                View cv = par.getChildAt(i);
                if (cv != view) {
                    cv.setVisibility(View.VISIBLE);
                }
            }
            View ll = core.findViewById(100);
            if (ll != null) {
                ll.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * In fit mode the result is a centred wrap-content layout; otherwise it is the parent's
     * current size, e.g. 1080x1920.
     */
    private FrameLayout.LayoutParams getFullLayout(ViewGroup par) {
        ImageView ivScale = (ImageView) core.findViewById(R.id.iv_scale);
        if (ivScale != null && ivScale.getTag() == Boolean.TRUE) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            return lp;
        }
        int pw = par.getWidth();
        int ph = par.getHeight();
        return new FrameLayout.LayoutParams(pw, ph);
    }

    /**
     * res is the 1-based tile id. Item ids pack res into the high bits and the action into the low
     * 8 bits. Example: res 1 gives base 256, so "minimize" is 357; res 3 gives base 768, so
     * "disconnect" is 769.
     */
    private void showTalkMenu(View view, int res) {
        TalkInfo talk = talkInfos.get(res - 1);
        Context appTheme = new ContextThemeWrapper(this.main, R.style.AppTheme_AppCompat);
        PopupMenu popupMenu = new PopupMenu(appTheme, talk.cb != null ? (View)talk.cb : view);
        Menu menu = popupMenu.getMenu();

        int base = (res << 8);
        if (base == 256) { // 本人的音视频
            menu.add(0, base + 101, 0, "最小化");
            if (!isAudio) {
                boolean flag = RtcUtil.enableVideoTrack();
                menu.add(0, base + (flag ? 102 : 103), 0, flag ? "关闭视频" : "打开视频");
            }
            menu.add(0, base + 104, 0, "邀请好友");
        } else { // 点对点的音视频
            String from = getSid() + "@" + talk.subsid;
            boolean flag = RtcUtil.containsPeer(from);
            menu.add(0, base + (flag ? 1 : 2), 0, flag ? "断开连接" : "打开连接");
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Audio state is saved first so the restored page can reapply it. isShrink is set before
     * disposeRender, so a later removeRender does not dispose the renderer a second time.
     */
    @Override
    protected void onOpenShrink(JsonModal extra) {
        extra.put("preAudioMode", mAudioHelper.preAudioMode);
        extra.put("preAudioSpeaker", mAudioHelper.preAudioSpeaker);

        if (RtcUtil.shrinks(extra)) {
            isShrink = true;

            if (mGlsVideo != null) {
                this.disposeRender();
            }
            main.finish();
        } else {
            CommonUtil.toast("您没有权限打开悬浮窗");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        this.showTalkMenu(v, v.getId());
        return true;
    }

    /**
     * Decodes the id packed by showTalkMenu. Example: 769 gives 769 >> 8 = 3, so index 2, and 769
     * & 0xFF = 1, so disconnect; 358 gives index 0 and action 102.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int s = item.getItemId();
        int idx = (s >> 8) - 1;
        TalkInfo talk = talkInfos.get(idx);
        String from = getSid() + "@" + talk.subsid;
        switch (s & 0xFF) {
            case 1:
                if (RtcUtil.containsPeer(from)) {
                    // The close flag makes onRemoveRemoteStream and onReconnectPeer skip
                    // reconnecting this participant.
                    talk.close = true; // 主动断开连接
                    RtcUtil.removePeer(from);
                } else {
                    CommonUtil.toast("通话没连接");
                }
                break;
            case 2:
                if (RtcUtil.containsPeer(from)) {
                    CommonUtil.toast("通话已存在");
                } else {
                    RtcUtil.callAck(from, null);
                }
                break;
            case 101:
                this.openShrink();
                break;
            case 102:
                // Turning video off marks the local user audio-only and notifies the session with
                // 1; action 103 reverses this with 0.
                talk.head(true, 0);
                talk.audio = true;
                RtcUtil.switchVideoTrack();
                RtcUtil.switchAudio(getSid(), 1);
                break;
            case 103:
                talk.head(false, 0);
                talk.audio = false;
                RtcUtil.switchVideoTrack();
                RtcUtil.switchAudio(getSid(), 0);
                break;
            case 104:
                this.openSelectNewTalk();
                break;
        }
        return true;
    }

    /**
     * Valid as a front-camera flag because isMirror starts from RtcUtil.RTC_FRONT and flips on
     * every camera switch.
     */
    public boolean isFrontCamera() {
        return isMirror;
    }

    /**
     * Audio calls skip GL setup and only post this page, which runs handleMsg.
     */
    private void initRender() {
        if (isAudio) {
            TaskDispatcher.post(this);
        } else {
            createRender();
        }
    }

    private void createRender() {
        VideoRendererGui.setView(mGlsVideo, this);
        isMirror = RtcUtil.RTC_FRONT;
        hasRender = true;
        // Screen rotation is enabled only when RtcUtil.RTC_ROTATE is set.
        if (RtcUtil.RTC_ROTATE) {
            this.main.startOrientation();
            this.main.setRotateScreen(true);
        }
    }

    /**
     * When shrunk, the renderer was already disposed in onOpenShrink, so only the surface is
     * removed.
     */
    private void removeRender() {
        hasRender = false;
        removeGlsVideo();
        if (!isShrink) {
            disposeRender();
        }
    }

    /**
     * mGlsVideo must be non-null and attached; afterwards it is null, which later null checks rely
     * on.
     */
    private void removeGlsVideo() {
        mGlsVideo.setKeepScreenOn(false);
        ViewGroup g = (ViewGroup) mGlsVideo.getParent();
        g.removeView(mGlsVideo);
        mGlsVideo = null;
    }

    private void disposeRender() {
        this.removeFrames();
        RtcClient.disposeVideoRendererGui();

        if (cameraCombiner != null) {
            cameraCombiner.onDestroy();
            cameraCombiner = null;
        }
    }

    /**
     * Entries with a null subsid are detached from the local stream, the others from their remote
     * stream. Every entry is reset whether or not a renderer was attached.
     */
    private void removeFrames() {
        if (talkInfos == null || talkInfos.size() == 0) {
            return;
        }
        int size = talkInfos.size();
        for (int i = 0; i < size; i++) {
            TalkInfo ti = talkInfos.get(i);
            if (ti.subsid == null) {
                if (ti.vr != null) {
                    MediaStream ms = RtcUtil.getLocalMediaStream();
                    if (ms != null && ms.videoTracks.size() > 0) {
                        RtcClient.removeVideoRenderer(ms, ti.vr);
                    }
                }
            } else {
                if (ti.vr != null) {
                    MediaStream ms = RtcUtil.getRemoteMediaStream(ti.subsid);
                    if (ms != null && ms.videoTracks.size() > 0) {
                        RtcClient.removeVideoRenderer(ms, ti.vr);
                    }
                }
            }
            ti.reset();
        }
    }

    /**
     * Actions not matched below are ignored.
     */
    @Override
    public void onMessage(View view, String data, String action) {
        if (TextUtils.equals(action, "loaded")) {
            this.initRender();
            return;
        }
        if (TextUtils.equals(action, "back")) {
            this.handleBack(true);
            return;
        }
        if (TextUtils.equals(action, "select_user")) {
            this.inviteNewTalkOnNext(data);
            return;
        }
        if (TextUtils.equals(action, "close_drawpad")) {
            // Closing the drawpad restores the local video only if the user was not audio-only
            // before.
            if (!this.getLocalTalk().audio) {
                this.getLocalTalk().head(false, 0);
                this.onSwitchVideoTrack(0);
            }
            return ;
        }
        if (TextUtils.equals(action, "open_drawpad")) {
            this.getLocalTalk().head(true, 0);
            return;
        }
        if (TextUtils.equals(action, "speaker")) {
            ImageView v = (ImageView) core.findViewById(R.id.iv_speaker);
            if (v != null) {
                // The data "1" shows the active speaker icon; any other value shows the inactive
                // one.
                v.setImageResource("1".equals(data) ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
            }
            return;
        }
    }

}
