package com.elleno.onetalk.view;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;

public class AuxiLivePage extends TalkORMultipl3Presenter implements
        AuxiPort, OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {

    protected LiveUtil mLive;
    private CoreInfo mCoreInfo;
    protected AlertDialog positiveLinkDialog;
    private RecyclerView rvChat;

    private TextView tvLiving;
    private ChatAdapter mAdapter;
    protected AuxiLiveInputView mInputView;
    private boolean isNewMsg;
    private boolean isMovingMsg;
    private long mShowTime; // 显示消息和输入框的时间
    private boolean isLock;
    private boolean isExit;
    private boolean isUnusualExit;
    private boolean mCamStatus;

    private ChatInfo lastChatInfo;
    private Runnable msgTask;
    private Runnable clickTask;
    private Runnable timerTask;

    /**
     * Maps a role type to a display label; "actor" depends on meeting mode, and unknown types
     * return null.
     */
    private String getRoleName(String type) {
        String roleName = null;
        if (TextUtils.equals(type, "moderator")) {
            roleName = "主播";
        } else if (TextUtils.equals(type, "admin")) {
            roleName = "管理员";
        } else if (TextUtils.equals(type, "actor")) {
            if (mLive.isMeeting()) {
                roleName = "参会人员";
            } else {
                roleName = "嘉宾";
            }
        } else if (TextUtils.equals(type, "attender")) {
            roleName = "预约观众";
        }
        return roleName;
    }

    /** 旋转屏幕 */
    private void rotateRender(View v) {
        if(v!=null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Only fixed sizes are swapped; MATCH_PARENT and WRAP_CONTENT are negative and are
            // left untouched.
            if (lp.width > 0 && lp.height > 0) {
                int t = lp.width;
                lp.width = lp.height;
                lp.height = t;
                // A view at the origin is treated as full-screen: after the swap it is shrunk by
                // the tint height and widened by the same amount.
                if (lp.leftMargin == 0 && lp.topMargin == 0) {
                    if (main.containTint()) {
                        int tintHeight = main.getTintHeight();
                        lp.height -= tintHeight;
                        lp.width += tintHeight;
                    }
                } else if (lp.rightMargin == 0) {
                    // Treats the height as a quarter of the full layout size; with a height of 100
                    // and a left margin of 20, lr is 400 and rightMargin becomes 400-100-20 = 280.
                    float lr = lp.height / 0.25f;
                    lp.rightMargin = Math.round(lr - lp.height - lp.leftMargin);
                    lp.gravity = Gravity.RIGHT;
                    lp.leftMargin = lp.topMargin;
                }
                v.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void send(String text, JsonModal param) {
        String uid = mCoreInfo.getUid();
        mLive.send(uid, text, param);

        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setCtype(0);
        chatInfo.setContent(text);
        chatInfo.setUid(uid);
        chatInfo.setFrom_uid(uid);
        chatInfo.isSelf(uid);
        chatInfo.setModified(System.currentTimeMillis());
        mAdapter.addData(chatInfo);
        // A sent message is always scrolled into view and clears the new-message and moving
        // states, unlike received messages.
        rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        isNewMsg = false;
        isMovingMsg = false;
    }

    @Override
    public void onTalk() {
        if (!mLive.isLiving()) {
            CommonUtil.toast("尚未开播");
            return;
        }
        // Stops here when RtcUtil.isBinding reports false for the payload.
        if (!RtcUtil.isBinding(payload)) return;
        switch (mInputView.getTalkMode()) {
            case -1: // 禁止申请连线
                CommonUtil.toast("禁止申请连线");
                return;
            // Mode 0 lets admins, actors and attenders join directly after confirmation; other
            // roles fall through to openLinkView.
            case 0:
                // 管理员的快捷加入连线
                if(mLive.isAdmin() || mLive.isRole("actor") || mLive.isRole("attender")) {
                    // The dialog is built once and reused; the OK handler checks isLiving again
                    // because the broadcast may end while the dialog is open.
                    if (positiveLinkDialog == null) {
                        positiveLinkDialog = AssistUtil.buildDialog(main)
                                .setMessage("确定加入直播连线？")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (mLive.isLiving()) {
                                            TalkInfo ti = getLocalTalk();
                                            TalkInfo talkInfo = getRemoteTalkByUid(mLive.getUid());
                                            if (talkInfo != null) {
                                                ti.audio = talkInfo.audio;
                                            }
                                            addTalkUserOnUi(ti.name, ti.uid, ti.subsid);
                                            main.baseLayout.post(null, "$t.liveBack");
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create();
                    }
                    positiveLinkDialog.show();
                    return;
                }
                break;
            case 1:
            case 2:
                break;
            case 3: { // 正在连线
                JsonModal extra = new JsonModal(false);
                // Mode 2 of the camera combiner means screen sharing; while sharing, the
                // remembered camera status is reported instead of the video track state.
                boolean isSharing = cameraCombiner != null && cameraCombiner.getMode() == 2;
                extra.put("camOnly", true);
                extra.put("enableCam", isSharing ? mCamStatus : rtcThird.enableVideoTrack());
                extra.put("shareScreen", isSharing);
                extra.put("self_mute", !rtcThird.enableAudioTrack());
                extra.put("entry", "more_event");
                mLive.openMenu(core, AuxiLiveMoreView.class.getSimpleName(), null, false, false, extra);
                return;
            }
            default:
                return;
        }
        openLinkView(mInputView.getTalkMode(), "talk_link");
    }

    @Override
    public void onTalkSetting() {
        mInputView.showRedDot(false);
        if (mLive.isLiving()) {
            JsonModal head = new JsonModal(false);
            head.put("text", "观众连线");
            JsonModal extras = new JsonModal(false);
            if (mLive.isModerator() || mLive.isAdmin()) {
                TalkInfo ti;
                if (mLive.isModerator()) {
                    ti = getLocalTalk();
                } else {
                    ti = getRemoteTalkByUid(mLive.getUid());
                }
                if (ti != null) {
                    extras.put("audio", ti.audio ? 1 : 0);
                }
            }
            mLive.openMenu(core, AuxiLiveAudienceTalkView.class.getSimpleName(), head, true, false, extras);
        } else {
            CommonUtil.toast("尚未开播");
        }
    }

    @Override
    public void onAudiences() {
        if (mLive.isMeeting()) {
            mInputView.showRedDot(false);
            mLive.openMenu(core, AuxiLiveMeetingAudienceView.class.getSimpleName());
        } else {
            JsonModal head = new JsonModal(false);
            head.put("text", mLive.isMeeting() ? "在线用户" : "在线观众");
            JsonModal extras = new JsonModal(false);
            if (mLive.isModerator() || mLive.isAdmin()) {
                TalkInfo ti;
                if (mLive.isModerator()) {
                    ti = getLocalTalk();
                } else {
                    ti = getRemoteTalkByUid(mLive.getUid());
                }
                if (ti != null) {
                    extras.put("audio", ti.audio ? 1 : 0);
                }
            }
            mLive.openMenu(core, AuxiLiveAudienceView.class.getSimpleName(), head, true, false, extras);
        }
    }

    @Override
    public void onMore() {
        JsonModal extra = new JsonModal(false);
        if (mLive.isMeeting()) {
            boolean isSharing = cameraCombiner != null && cameraCombiner.getMode() == 2;
            extra.put("speakOn", rtcThird.enableSpeakOn());
            extra.put("isRecording", cameraCombiner != null && cameraCombiner.isRecording());
            extra.put("shareScreen", isSharing);
            if (cameraCombiner != null) {
                extra.put("layer", cameraCombiner.getSelectLayer() - 1);
            } else {
                // A play layer of 0 means unset, so it is seeded from the session layer plus one;
                // menus receive the layer minus one. For example, session layer 0 is stored as 1
                // and shown as 0.
                if (OneRtc.getPlayLayer(rtcThird) == 0) {
                    OneRtc.setPlayLayer(rtcThird, mLive.getSession().optInt("layer") + 1);
                }
                extra.put("layer", OneRtc.getPlayLayer(rtcThird) - 1);
            }
        } else if (mLive.isModerator()) {
            boolean enableCam = false;
            boolean mute = false;
            if (getLocalTalk() != null) {
                // In audio mode the camera is reported as off.
                enableCam = !getLocalTalk().audio;
                mute = getLocalTalk().mute;
            }
            extra.put("enableCam", enableCam);
            extra.put("self_mute", mute);
        } else {
            if (cameraCombiner != null) {
                extra.put("layer", cameraCombiner.getSelectLayer() - 1);
            } else {
                if (OneRtc.getPlayLayer(rtcThird) == 0) {
                    OneRtc.setPlayLayer(rtcThird, mLive.getSession().optInt("layer") + 1);
                }
                extra.put("layer", OneRtc.getPlayLayer(rtcThird) - 1);
            }
            if (mInputView.getTalkMode() == 3) {
                extra.put("isLinking", true);
                extra.put("shareScreen", cameraCombiner != null && cameraCombiner.getMode() == 2);
            }
        }
        extra.put("entry", "more_event");
        mLive.openMenu(core, AuxiLiveMoreView.class.getSimpleName(), null, false, false, extra);
    }

    @Override
    public void onKeyboard(boolean keyBoardVisible, int keyBoardHeight) {
        // In meetings the keyboard shift is reduced by one alert item height, presumably covered
        // by the meeting bar. The same offset must be subtracted on hide so the margin returns to
        // its original value.
        int offset = mLive.isMeeting() ? main.getResDimensionPixelSize(R.dimen.alert_item_height) : 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rvChat.getLayoutParams();
        if (keyBoardVisible) {
            lp.bottomMargin += keyBoardHeight - offset;
            // Opening the keyboard resets the display timer so that messages stay visible.
            mShowTime = timeCount;
            mAdapter.showMsg();
        } else {
            lp.bottomMargin -= keyBoardHeight - offset;
        }
        rvChat.setLayoutParams(lp);
    }

    @Override
    protected void removeGlsVideo() {
        // Global video is kept when the page only shrinks; it is removed only on a real exit.
        if (isExit) { // 全局会议窗口关闭
            super.removeGlsVideo();
        }
    }

    @Override
    protected void onRemoveOthers() {
        super.onRemoveOthers();
        // On a full close, stop/unlink requests are sent in the background, based on role and link
        // mode, and the camera combiner is destroyed.
        if (!isShrink) {
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    if (mLive.isModerator()) {
                        // 主播关闭直播
                        if (!isUnusualExit && !mLive.isMeeting()) { // 非异常退出
                            JsonModal data = new JsonModal(false);
                            data.put("action", "stop");
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?", LangUtil.toParams(data.toGeneric()));
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), 2);
                        }
                    } else {
                        int linkStatus = mInputView.getTalkMode();
                        // Mode 1 withdraws a pending link request, mode 2 puts status 2 on the
                        // link, and mode 3 stops an active link.
                        if (linkStatus == 1) {
                            String url = LiveUtil.getEid() + "/link";
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("DELETE", null), 2);
                        } else if (linkStatus == 2) {
                            JsonModal data = new JsonModal(false);
                            data.put("status", (short) 2);
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link?", LangUtil.toParams(data.toGeneric()));
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqBody("PUT", null), 2);
                        } else if (linkStatus == 3) { // 正在连线
                            JsonModal data = new JsonModal(false);
                            data.put("action", "stop");
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link/control?", LangUtil.toParams(data.toGeneric()));
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), 2);
                        }
                    }
                }
            });
            if (cameraCombiner != null) {
                cameraCombiner.onDestroy();
                cameraCombiner = null;
            }
        } else {
            // When shrinking, a combiner that is sharing or recording is handed to OneRtc so it
            // survives, along with the camera status.
            if (cameraCombiner != null) {
                if (cameraCombiner.getMode() == 2 || cameraCombiner.isRecording()) {
                    OneRtc.setCameraCombiner(rtcThird, cameraCombiner);
                    main.setShared("camera_status", mCamStatus);
                }
            }
        }
        isReconnecting = false;
        session = null;
        if (talkInfos != null) {
            talkInfos.clear();
        }
        // Queued tasks are cancelled so they cannot touch the view after it is removed.
        if (msgTask != null) {
            TaskDispatcher.removeCallbacks(msgTask);
            msgTask = null;
        }
        if (clickTask != null) {
            TaskDispatcher.removeCallbacks(clickTask);
            clickTask = null;
        }
        if (timerTask != null) {
            TaskDispatcher.removeCallbacks(timerTask);
            timerTask = null;
        }
    }

    @Override
    public void onDestroy() {
        main.setFreePost(true, mLive.getSession().optString("update-live"), "update-live");
        if (mInputView != null) {
            mInputView.onDestroy();
        }
        // A shrunken page passes the live session on through shared state instead of closing it.
        if (isShrink) { // 缩小
            main.setShared("liveUtil", mLive);
        } else {
            mLive.close();
        }
        super.onDestroy();
    }

    @Override
    public void receiveData(final String data, final String target) {
        // Data may arrive off the UI thread; onMessage is posted to run on it.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                onMessage(core, data, target);
            }
        });
    }

    @Override
    public void receiveMsg(final JsonModal data) {
        // In a live meeting, chat messages that arrive before the session is live are ignored.
        if (mLive.getSession().optBoolean("liveMeeting") && !mLive.isLiving()) {
            return;
        }
        final ChatInfo info = data.toClass(ChatInfo.class);
        // Messages not newer than the last one shown are dropped, which filters duplicates and
        // out-of-order replays by their modified time.
        if (lastChatInfo == null || lastChatInfo.getModified() < info.getModified()) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mShowTime = timeCount;
                    mAdapter.showMsg();
                    info.setUid(mCoreInfo.getUid());
                    lastChatInfo = info;
                    mAdapter.addData(info);
                    // If the user is scrolling through history, the message is flagged as new
                    // instead of forcing a scroll to the bottom.
                    isNewMsg = isMovingMsg;
                    if (rvChat.getVisibility() != View.VISIBLE) {
                        rvChat.setVisibility(View.VISIBLE);
                    }
                    if (!isMovingMsg) {
                        rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    private void checkLiveStatus() {
        // Only a plain live session without a "role" key checks whether the local talk is still
        // linked with no stream URL; meetings and live meetings skip this stop-link step.
        if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting") && !mLive.getSession().exist("role")) {
            if (talkInfos.contains(getLocalTalk()) && TextUtils.isEmpty(localStreamUrl)) {
                // isLock ensures only one onStopLinkStart/onStopLinkEnd task is queued at a time
                // while the local talk has no stream URL.
                if (isLock) {
                    return;
                }
                isLock = true;
                TaskDispatcher.push(new TaskSafeRef(this, "onStopLinkStart", null,
                        null, "onStopLinkEnd", new Class[]{int.class}));
            }
        }
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                String eid = mLive.getSession().optString("eid");
                final JsonModal result = new JsonModal(false);
                // The request runs on a background task; any UI change it causes must be posted
                // back through TaskDispatcher.post.
                int code = main.getMainHttp().reqData("live", new String[]{eid}, null, result);
                if (code == 0) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.optBoolean("ban")) {
                                exit();
                                CommonUtil.toast(String.format("您已被踢出%s", mLive.isMeeting() ? "会议" : "直播间"));
                            } else {
                                // Both change flags are computed before setSession overwrites the
                                // stored values, otherwise they would always compare equal.
                                boolean noticeFlag = !TextUtils.equals(mLive.getSession().optString("notice"), result.optString("notice"));
                                boolean maskFlag = (mLive.getSession().optInt("maskFlag") != result.optInt("maskFlag"));
                                mLive.setSession("role", result.optString("role"));
                                mLive.setSession("muteChat", result.optBoolean("muteChat"));
                                mLive.setSession("muteMic", result.optBoolean("muteMic"));
                                mLive.setSession("chatFlag", result.optInt("chatFlag"));
                                mLive.setSession("linkFlag", result.optInt("linkFlag"));
                                mLive.setSession("maskFlag", result.optInt("maskFlag"));
                                mLive.setSession("status", result.optString("status"));
                                mLive.setSession("notice", result.optString("notice"));
                                if (mLive.isLiving()) {
                                    // A status other than "1" while living means the broadcast has
                                    // ended, so the status view switches to 2 and the link mode is
                                    // left untouched.
                                    if (!TextUtils.equals(result.optString("status"), "1")) {
                                        showStatus(2);
                                        CommonUtil.toast("直播已结束", 0, Gravity.CENTER);
                                    } else if(mInputView.getTalkMode() != 3) {
                                        // linkFlag 为 0 时禁止申请连线
                                        if (mLive.getSession().optInt("linkFlag") == 0) {
                                            mInputView.setTalk(-1);
                                        } else if (mInputView.getTalkMode() == -1) {
                                            mInputView.setTalk(0);
                                        }
                                    }
                                } else {
                                    // Before going live, the talk mode is reset purely from
                                    // linkFlag: 1 gives 0, anything else gives -1.
                                    mInputView.setTalk(mLive.getSession().optInt("linkFlag") == 1 ? 0 : -1);
                                    if (mLive.isMeeting() && TextUtils.equals(result.optString("status"), "1")) {
                                        tvLiving.setVisibility(View.VISIBLE);
                                    }
                                }
                                mInputView.setMute(); // 直播间禁言
                                mInputView.updateInputView();
                                if (noticeFlag) {
                                    showSysInfo(mLive.getSession().optString("notice")); // 更新系统消息
                                }
                                if (maskFlag) {
                                    updateWatermark(); // 更新水印
                                }
                            }
                        }
                    });
                } else if (!main.isFinishing()) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            checkLiveStatus();
                        }
                    }, 3000L); // 3秒后重试
                }
            }
        });
    }

}
