package com.elleno.onetalk.view;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;

// Live-broadcast page: handles meeting joins, link requests, audio levels, status display
// and stream reports.
public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort,
        OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {

    protected AlertDialog autoLinkDialog;
    protected AlertDialog positiveLinkDialog;
    protected LiveUtil mLive;
    private long mShowTime;
    protected long onViewShowTime;

    private RecyclerView rvChat;
    private ChatAdapter mAdapter;
    protected AuxiLiveInputView mInputView;
    private PressImageView ivPlay;
    private TextView tvStatus;
    private PressTextView tvStart;
    private TextView tvLiving;
    private TextView tvTips;
    private int networkStatus;
    /**
     * -1 keeps stats reports from being decorated and posted; any other value is the timeCount of
     * the last report posted.
     */
    private long statsTimeCount = -1;
    private long recordTimeCount = -1;
    private boolean isLock;
    private boolean isStopPush;
    protected boolean isOpeningDrawpad;

    @Override
    public void reconnected() {
        checkLiveStatus();
        // Only a negative status is reset, so a positive networkStatus survives a reconnect.
        if (networkStatus < 0) {
            networkStatus = 0;
        }
    }

    /**
     * Null or non-JsonModal data means the join did not answer, so a new join is tried 5000 ms
     * later instead.
     */
    public void onMeeting(Object data) {
        if (!main.isFinishing()) {
            // Cleared first, before any branch, so every answer releases the lock.
            isLock = false;
            if (data != null && data instanceof JsonModal) {
                isAnswered = true;
                JsonModal modal = (JsonModal) data;
                if (mLive.isMeeting())
                    cameraCombiner.getMeetingInfo(this);
                if (modal.asModal("extras") != null) {
                    // Meeting mode 2 is written back into the modal so RtcUtil.join below receives
                    // it with the session codes.
                    meeting = 2;
                    mLive.setSession("accessCode", modal.optString("otAccessCode"));
                    mLive.setSession("pinCode", modal.optString("otPinCode"));
                    modal.put("meeting", meeting);
                    toggleDrawpad(modal.optBoolean("drawpad"));
                    List<String> appList = new ArrayList<>();
                    Iterator<?> ite = modal.keys();
                    // Collects at most one entry: the loop breaks at the first key starting with
                    // "app:", whether or not it holds a modal.
                    while (ite.hasNext()) {
                        String key = ite.next().toString();
                        if (!key.startsWith("app:")) {
                            continue;
                        }
                        if (modal.asModal(key) != null) {
                            appList.add(modal.toGeneric().toString());
                        }
                        break;
                    }
                    if (!appList.isEmpty()) {
                        // The last collected entry is the one shown in the lite-app view.
                        toggleLiteAppView(true, appList.get(appList.size() - 1));
                    }
                    mLive.setSession("liteApps", appList);
                    // Called after the "extras" handling, before the modal is joined and cloned
                    // into session.
                    modal.pop();
                }
                RtcUtil.join(modal);
                // Plain live sessions only: the moderator publishes its own "p:" peer, and a
                // booked guest is prompted once.
                if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting")) {
                    if (mLive.isModerator()) {
                        isStopPush = false;
                        createPeer(getPeerId("p:", LiveUtil.getEid()));
                    } else if (mLive.isRole("actor") && TextUtils.equals(mLive.getSession()
                            .optString("linkFlag"), "1") && !mLive.getSession()
                            .optBoolean("invitedActor")) {
                        // Set before the dialog shows, so the prompt appears at most once per
                        // session even if it is dismissed.
                        mLive.setSession("invitedActor", true);
                        // The dialog is built once and reused on later answers.
                        if (autoLinkDialog == null) {
                            autoLinkDialog = AssistUtil.buildDialog(main)
                                    .setMessage("您是预约嘉宾，是否现在加入直播？")
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Joining is checked again on click, because the
                                                    // live may have ended while the dialog was open.
                                                    if (mLive.isLiving()) {
                                                        TalkInfo ti = getLocalTalk();
                                                        addTalkUserOnUi(ti.name, ti.uid, ti.subsid);
                                                        main.baseLayout.post(null, "$t.liveBack");
                                                    }
                                                }
                                            }).setNegativeButton(android.R.string.cancel, null)
                                    .create();
                        }
                        autoLinkDialog.show();
                    }
                }
                startTimer();
                OneRtc.requestAudioFocus(rtcThird);
                if (mLive.getSession().optBoolean("liveMeeting")) {
                    // Runs after 1000 ms, giving participants time to arrive; the empty-room tip
                    // is added only if talkInfos is still null or empty.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (talkInfos == null || talkInfos.isEmpty()) {
                                if (tvTips == null) {
                                    tvTips = new TextView(main);
                                }
                                tvTips.setText("暂无参会人员");
                                tvTips.setTextColor(Color.WHITE);
                                tvTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                core.addView(tvTips, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                            }
                        }
                    }, 1000);
                }
                // Kept as a clone so later rejoins via RtcUtil.join(session) do not see further
                // changes to the modal.
                session = modal.clone();
            } else {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        joinMeeting();
                    }
                }, 5000);
            }
        }
    }

    /**
     * isSelf drops the local publish: peer, roster entry, renderers and camera. Otherwise only the
     * input mode is reset.
     */
    protected void stopLink(boolean isSelf) {
        // linkFlag 1 puts the input view back into talk mode 0; any other value gives -1.
        mInputView.setTalk(mLive.getSession().optInt("linkFlag") == 1 ? 0 : -1);
        if (isSelf) {
            TalkInfo ti = getLocalTalk();
            if (ti != null) {
                // Set before removePeer, so later code sees that the push was stopped on purpose.
                isStopPush = true;
                localStreamUrl = null;
                removePeer(getPeerId("p:", LiveUtil.getEid()));
                removeRosterOnUi(ti);
                if (ti.vr != null) {
                    MediaStream ms = RtcUtil.getLocalMediaStream();
                    if (ms != null && ms.videoTracks.size() > 0) {
                        RtcClient.removeVideoRenderer(ms, ti.vr);
                    }
                }
                if (ti.cb instanceof View) {
                    restoreLayoutIfFull((View) ti.cb, null);
                    RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
                }
                ti.reset(null, null);
                // A head placeholder is shown only when the local user was on video and others are
                // still in the roster.
                if (!ti.audio && talkInfos.size() > 1) {
                    ti.head(true, -0.2f);
                    toggleHead(ti.hd, true);
                }
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    OneRtc.stopCamera(rtcThird);
                }
            }, 1500);
        }
    }

    private void updateAudioLevel(final TalkInfo ti, final int progress) {
        // Posted to the dispatcher because reports arrive from the stats side; the null and mute
        // checks run at post time.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (ti != null && ti.hd != null && !ti.mute) {
                    FrameLayout flMic = (FrameLayout) ti.hd.findViewById(104);
                    if (flMic != null) {
                        ProgressBar pbMic = (ProgressBar) flMic.getChildAt(1);
                        if (pbMic != null) {
                            // A ProgressAnimation stored in the tag makes the meter animate;
                            // without one the level is set directly.
                            if (pbMic.getTag() != null) {
                                ProgressAnimation animation = (ProgressAnimation) pbMic.getTag();
                                animation.setProgress(progress);
                                pbMic.startAnimation(animation);
                            } else {
                                pbMic.setProgress(progress);
                            }
                            if (ti == getLocalTalk()) {
                                mInputView.updateMicAudioLevel(progress);
                            }
                            onUpdateAudioLevel(ti, progress);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStatusOfReport(final String payload) {
        // Reports are processed only while this presenter is bound, and only after a 5000 ms
        // latch.
        if (RtcUtil.isBinding(this.payload)) {
            TaskDispatcher.postLatch(new Runnable() {
                @Override
                public void run() {
                    // The payload is a flat tab-separated list of 7-field records: 0 id, 1 sent
                    // flag, 2 media kind, 6 audio level. Fewer than 7 fields yields no items.
                    List<String> list = new ArrayList<>(Arrays.asList(payload.split("\t")));
                    int itemCount = list.size() / 7;
                    if (itemCount != 0) {
                        // When stats are on, one name field is inserted after field 0 and ++i
                        // skips it, so records become 8 fields wide. Example: 14 fields gives
                        // records at 0 and 8, and the list ends at 16.
                        for (int i = 0; i < list.size(); i += 7) {
                            TalkInfo ti;
                            // Sent streams belong to the local user; received ones are found by
                            // the sub-sid taken from field 0.
                            boolean sent = Boolean.parseBoolean(list.get(i + 1));
                            if (sent) {
                                ti = getLocalTalk();
                            } else {
                                ti = getRemoteTalk(getSubSid(list.get(i), true));
                            }
                            if (TextUtils.equals(list.get(i + 2), "audio")) {
                                updateAudioLevel(ti, Integer.parseInt(list.get(i + 6)));
                            }
                            if (statsTimeCount != -1) {
                                if (ti != null) {
                                    // Shared-screen streams keep their id and get a screen label;
                                    // other streams have the id replaced by uid and the name
                                    // inserted after it.
                                    if (list.get(i).startsWith("p:content")) {
                                        list.add(i + 1, String.format("%s的屏幕", ti.name));
                                    } else {
                                        list.set(i, ti.uid);
                                        list.add(i + 1, ti.name);
                                    }
                                } else {
                                    // An unknown talker still gets a placeholder name, so every
                                    // record keeps 8 fields.
                                    list.add(i + 1, "匿名");
                                }
                                ++i;
                            }
                        }
                        // Posts at most one report per timeCount value, and only when stats are
                        // enabled.
                        if (statsTimeCount != -1 && statsTimeCount < timeCount) {
                            statsTimeCount = timeCount;
                            main.baseLayout.post(TextUtils.join("\t", list), "$t:-1.talk_report");
                        }
                    }
                }
            }, 5000);
        }
    }

    @Override
    protected void onTalkTimerLoop() {
        // Roster reorder is throttled to once per 8000 ms, and only when no grid cell is locked.
        if (gridAuxi != null && gridAuxi.getLockGrid() == -1) {
            long currentMs = System.currentTimeMillis();
            if ((currentMs - lastLayoutMS) > 8000) {
                reorderRoster(adjustLayout);
                lastLayoutMS = currentMs;
            }
        }
        if (mInputView != null) {
            if (mInputView.isInputting()) {
                // Typing refreshes onViewShowTime, so the input view is not hidden while the user
                // types.
                onViewShowTime = timeCount;
            } else if (timeCount - mShowTime > 60) {
                mAdapter.hideMsg();
                if (!mInputView.isShown()) {
                    rvChat.setVisibility(View.INVISIBLE);
                }
            }
            // The input view hides itself once timeCount passes onViewShowTime by more than 5.
            if (gridAuxi != null && mInputView.isShown() && timeCount - onViewShowTime > 5) {
                mInputView.toggleView();
                toggleView(false);
            }
        }
        if (cameraCombiner != null && cameraCombiner.isRecording()) {
            // roll over to a new recording segment once the single-recording limit is reached
            if (timeCount - recordTimeCount > 21600) {
                cameraCombiner.rollRecord();
                // The segment start moves forward, so the next roll happens one more full limit
                // later.
                recordTimeCount = timeCount;
                CommonUtil.toast("已达单次录制时长，即将开始下一段录制");
            }
        }
    }

    /**
     * status 0 is not started, 1 is live and 2 is ended. The value is always stored in the
     * session, even when it is not 0 to 2.
     */
    private void showStatus(int status) {
        String mStatus = null;
        switch (status) {
            case 0:
                mStatus = "未开始";
                if (tvStart != null) {
                    tvStart.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                // Meeting, moderator and viewer each react to going live differently: show badge,
                // hide start button, add setup button or create the talk.
                if (mLive.isMeeting()) {
                    tvLiving.setVisibility(View.VISIBLE);
                } else if (mLive.isModerator()) {
                    if (tvStart != null) {
                        tvStart.setVisibility(View.INVISIBLE);
                    }
                } else if (RtcUtil.isTalking() && !RtcUtil.isBinding(payload)) {
                    addSetupBtn();
                } else {
                    createTalk();
                }
                break;
            case 2:
                if (mLive.isMeeting()) {
                    tvLiving.setVisibility(View.GONE);
                    mInputView.showRedDot(false);
                } else {
                    mStatus = "已结束";
                    // A still-live local call is hung up before any peers are torn down.
                    if (mLive.isLiving())
                        onCancelOfHangUp();
                    if (mLive.isModerator()) {
                        // The moderator removes the audio and video peers for every stream before
                        // the maps are cleared below.
                        for (String subsid : streams.keySet()) {
                            TalkInfo ti = getRemoteTalk(subsid);
                            removePeer(getPeerId("a:", subsid, subsid));
                            removePeer(getPeerId("v:", subsid, subsid));
                            removeRosterOnUi(ti);
                        }
                        if (tvStart != null) {
                            tvStart.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A bound guest tears down the link layout and the RTC binding.
                        if (mLive.isLiving() && RtcUtil.isBinding(payload)) {
                            localStreamUrl = null;
                            FrameLayout llWrap = (FrameLayout) core.findViewWithTag("ll_wrap");
                            if (llWrap != null) {
                                llWrap.removeAllViews();
                                core.removeView(llWrap);
                            }
                            mInputView.setTalk(mLive.getSession().optInt("linkFlag") == 1 ? 0 : -1);
                            View ll = core.findViewById(100);
                            if (ll != null) {
                                ll.setVisibility(View.INVISIBLE);
                            }
                            doDestroy();
                        }
                        setAudioMode(false);
                        if (positiveLinkDialog != null && positiveLinkDialog.isShowing())
                            positiveLinkDialog.dismiss();
                        if (autoLinkDialog != null)
                            autoLinkDialog.dismiss();
                        if (ivPlay != null) {
                            main.baseLayout.removeView(ivPlay);
                            ivPlay = null;
                        }
                    }
                    if (tvTips != null) {
                        core.removeView(tvTips);
                        tvTips = null;
                    }
                    if (!mInputView.isShown()) {
                        mInputView.toggleView();
                        toggleView(true);
                    }
                    mInputView.showRedDot(false);
                    toggleDrawpad(false);
                    // Cleared last, after the moderator loop has read streams.
                    streams.clear();
                    audioPeers.clear();
                    videoPeers.clear();
                }
                break;
            default:
                break;
        }
        if (tvStatus != null) {
            tvStatus.setText(mStatus);
        }
        mLive.setSession("status", status);
    }

    /**
     * resolution -1 defers to RtcUtil.RTC_VIDEO. Otherwise 0 maps to profile 0, 1 to 3, and any
     * other value to 4.
     */
    private void startCam() {
        int videoHd;
        if (resolution != -1) {
            switch (resolution) {
                case 0:
                    videoHd = 0;
                    break;
                case 1:
                    videoHd = 3;
                    break;
                default:
                    videoHd = 4;
                    break;
            }
        } else {
            videoHd = RtcUtil.RTC_VIDEO;
        }
        int videoWidth, videoHeight, videoFps;
        // Profiles: 2 is 320x240 at 5 fps, 3 is 640x480 at 15, 4 is 1280x720 at 15, and anything
        // else (including 0) is 320x240 at 15.
        switch (videoHd) {
            case 2: {
                videoWidth = 320;
                videoHeight = 240;
                videoFps = 5;
                break;
            }
            case 3: {
                videoWidth = 640;
                videoHeight = 480;
                videoFps = 15;
                break;
            }
            case 4: {
                videoWidth = 1280;
                videoHeight = 720;
                videoFps = 15;
                break;
            }
            default: {
                videoWidth = 320;
                videoHeight = 240;
                videoFps = 15;
                break;
            }
        }
        if (mLive.isModerator() || mLive.isMeeting()) {
            // SFU mode is requested only for profiles above 2, which means 640x480 and up.
            RtcUtil.bind(new RtcWrapper(rtcThird), true, videoWidth, videoHeight, videoFps,
                    true, RtcUtil.RTC_SFU && videoHd > 2);
        } else {
            // Other roles only set up the camera and do not bind, since they are not publishing at
            // start.
            OneRtc.setupCamera(rtcThird, true, videoWidth, videoHeight, videoFps);
        }
    }

    @Override
    protected void delayCalling() {
        if (main.baseLayout != null) {
            if (rtcThird.isConnected()) {
                boolean joinFlag = false;
                // In a plain live, join only while the live is running. In a meeting, join fresh
                // when no session is stored, or rejoin with the stored one.
                if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting")) {
                    if (mLive.isLiving())
                        joinFlag = true;
                } else if (session == null) {
                    joinFlag = true;
                } else {
                    RtcUtil.join(session);
                }
                if (joinFlag)
                    joinMeeting();
                cameraCombiner = new CameraCombiner(this);
                cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(rtcThird));
                OneRtc.startStats(rtcThird, getSid(), mStats);
            } else {
                CommonUtil.toast("服务器无法连接");
                main.finish();
            }
        }
    }

    @Override
    protected void bindCallback() {
        showTalkUsers();
        rtcThird.bind(this, true);
        // Play layer 0 means unset, so it is taken from the session "layer" plus 1.
        if (OneRtc.getPlayLayer(rtcThird) == 0) {
            OneRtc.setPlayLayer(rtcThird, mLive.getSession().optInt("layer") + 1);
        }
        if (mLive.isModerator() || mLive.isMeeting()) {
            startCam();
        } else {
            RtcUtil.bind(new RtcWrapper(rtcThird), true, false);
        }
        if (rtcThird.isConnected()) {
            boolean joinFlag = false;
            if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting")) {
                if (mLive.isLiving())
                    joinFlag = true;
            } else if (session == null) {
                joinFlag = true;
            } else {
                RtcUtil.join(session);
            }
            if (joinFlag)
                joinMeeting();
            cameraCombiner = new CameraCombiner(this);
            cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(rtcThird));
            OneRtc.startStats(rtcThird, getSid(), mStats);
        } else {
            // Not connected yet: check the connection and post this runnable again after 2000 ms
            // with msgId 2.
            RtcUtil.check();
            msgId = 2;
            TaskDispatcher.post(this, 2000);
        }
    }

    @Override
    protected void showTalkUsers() {
        if (talkInfos == null)
            talkInfos = new ArrayList<>();
        // The local talker is put first in the roster once; the contains check prevents duplicates
        // when this runs again.
        if (mLive.isModerator() || mLive.isMeeting()) {
            TalkInfo ti = getLocalTalk();
            if (!talkInfos.contains(ti)) {
                talkInfos.add(0, ti);
                mLive.setLinkList(ti.uid, true);
            }
        }
        initTalkUsers();
        if (mLive.isMeeting()) {
            for (TalkInfo info : talkInfos) {
                info.head(true, 0f);
            }
        }
        if (hasRender) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (mGlsVideo != null && mGlsVideo.getChildAt(0) != null)
                        mGlsVideo.getChildAt(0).setBackgroundColor(0);
                }
            });
        }
    }

    @Override
    public String onSession() {
        return getSid();
    }

    @Override
    public boolean onVerify(String from) {
        return from != null && from.equals(getSid());
    }

    @Override
    public void onUpdate(String from, int mode, boolean force) {
        // Ignores audio-only pages, the sender's own sub-sid, and the local user's own talk entry.
        if (!isAudio && !isSubsid(from)) {
            updateAudioTalk(getSubSid(from), mode);
            final TalkInfo ti = getRemoteTalk(getSubSid(from));
            if (ti != null && !TextUtils.equals(ti.uid, getLocalTalk().uid)) {
                // mode 1 means audio-only; nothing changes unless it differs from ti.audio.
                boolean flag = mode == 1;
                if (flag != ti.audio) {
                    final boolean z = !ti.audio;
                    // While the draw pad is open, only the flag is recorded, and heads and views
                    // are left alone.
                    if (isOpeningDrawpad) {
                        ti.audio = z;
                    } else {
                        if (z) {
                            ti.head(true, 1f);
                            toggleHead(ti.hd, true);
                        } else {
                            toggleHead(ti.hd, false, 500);
                        }
                        // With only the moderator and no share, the whole page switches audio mode
                        // instead of hiding a single video view.
                        if (onlyModerator() && !existShare()) {
                            setAudioMode(z);
                        } else if (ti.cb != null) {
                            if (z) {
                                restoreLayoutIfFull((View) ti.cb, null);
                            }
                            // Visibility changes after 500 ms, matching the head toggle delay.
                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    View view = (View) ti.cb;
                                    if (view != null) {
                                        view.setVisibility(z ? View.INVISIBLE : View.VISIBLE);
                                    }
                                }
                            }, 500);
                        }
                        ti.audio = z;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCallSyn(String from, String name, int mode) {
        // A call sync is accepted only when its sid matches this page's sid.
        return getSid().equals(getSid(from));
    }

    @Override
    public boolean onCallAck(String from, String user, String payload) {
        return false;
    }
}
