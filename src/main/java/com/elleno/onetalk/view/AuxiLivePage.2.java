package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.RoundImageView;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort, OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener, LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {
    private PressImageView ivPlay;
    private ChatInfo selectedChatInfo;
    private LinearLayout quickLinear;
    private boolean isLock;
    protected LiveUtil mLive;
    private RoundImageView ivAvatar;
    private FrameLayout mDrawpad;
    protected AuxiLiveInputView mInputView;
    private boolean isExit;
    private CoreInfo mCoreInfo;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_shrink:
                openShrink();
                break;
            case R.id.iv_close:
                // A meeting always asks before leaving, and warns separately when the camera
                // combiner is still recording.
                if (mLive.isMeeting()) {
                    String msg = "离开会议？";
                    if (cameraCombiner != null && cameraCombiner.isRecording()) {
                        msg = "当前正在录制会议，是否离开会议？";
                    }
                    AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isExit = true;
                                    exit();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else if (mLive.isModerator() && mLive.isLiving()) {
                    AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                            .setMessage("是否关闭直播后退出")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The confirm handler can fire again before onLiveEnd clears
                                    // isLock; this guard stops a second stop request from being
                                    // queued.
                                    if (isLock) return;
                                    isLock = true;
                                    isExit = true;
                                    // The stop request runs off the UI thread via TaskSafeRef:
                                    // onLiveStart is called with "stop" and its returned array is
                                    // passed to onLiveEnd(int, String), so those signatures must
                                    // stay in step with these Class arrays.
                                    TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onLiveStart", new Class[]{String.class}, new Object[]{"stop"}, "onLiveEnd", new Class[]{int.class, String.class}));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // With no local stream there is nothing to tear down, so the page exits
                    // without asking.
                    if (!TextUtils.isEmpty(localStreamUrl)) {
                        AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                                .setMessage(String.format("退出%s？", mLive.isMeeting() ? "会议" : "直播间"))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isExit = true;
                                        exit();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    } else {
                        isExit = true;
                        exit();
                    }
                }
                break;
            case R.id.tv_start:
                // Only the plain OneRtc engine may start a meeting from here; any other engine
                // class means another call is already holding the RTC, so the user is told to end
                // it first.
                if (rtcThird.getClass().equals(OneRtc.class)) {
                    // isLock is set here and must be cleared by the join path, otherwise tv_start
                    // stays dead for the rest of the page.
                    if (isLock) return;
                    isLock = true;
                    joinMeeting();
                } else {
                    CommonUtil.toast("您正在通话中，请先结束当前通话，再开启直播");
                }
                break;
        }
    }

    @Override
    public void onShow(View view) {
        main.startOrientation();
        main.setRotateScreen(true);
        mInputView = new AuxiLiveInputView();
        mInputView.onLoad(core);
        mInputView.setOnInputListener(this);
        mInputView.setMute();
        if (!rtcThird.enableSpeakOn()) {
            ImageView v = mInputView.getSpeakerView();
            if (v != null) {
                v.setImageResource(R.drawable.live_receiver);
            }
        }
        if (!mLive.isMeeting()) {
            Glide.with(core.getContext())
                    .load(mCoreInfo.getUserCacheDir(mLive.getUid(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .into(ivAvatar);
        }
    }

    private void openLinkView(int mode, String entry) {
        // The link view opens only while the payload is bound.
        if (RtcUtil.isBinding(payload)) {
            JsonModal extras = new JsonModal(false);
            extras.put("mode", mode);
            // Only mode 2 carries an audio flag, taken from the remote talk of the live owner; it
            // defaults to false when that talk is absent.
            if (mode == 2) {
                boolean audio = false;
                TalkInfo ti = getRemoteTalkByUid(mLive.getUid());
                if (ti != null) {
                    audio = ti.audio;
                }
                extras.put("audio", audio);
            }
            extras.put("entry", entry);
            mLive.openMenu(core, AuxiLiveLinkView.class.getSimpleName(), null, false, false, extras);
        }
    }

    /**
     * Runs on a worker thread; returns the HTTP code wrapped in an array so the dispatcher can
     * pass it to onStopLinkEnd(int).
     */
    public Object onStopLinkStart() {
        JsonModal jm = new JsonModal(false);
        jm.put("action", "stop");
        String uri = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link/control?", LangUtil.toParams(jm.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{uri}, new NetReqParam("PUT", null), 2);
        return new Object[]{code};
    }

    public void onStopLinkEnd(int code) {
        // Every *End callback clears isLock whatever the result, so a failed request never leaves
        // the buttons locked.
        isLock = false;
        if (code == 0) {
            stopLink(true);
        } else {
            CommonUtil.toast("挂断失败，请稍后再试");
        }
    }

    /**
     * selectedChatInfo must be set before this task is queued; the report targets that message's
     * sender and quotes its content.
     */
    public Object onAdviceStart(String report) {
        JsonModal jm = new JsonModal(false);
        jm.put("subjectType", 1);
        jm.put("subject", selectedChatInfo.getFrom_uid());
        jm.put("category", "complaint");
        jm.put("title", report);
        jm.put("description", selectedChatInfo.getContent());
        int code = main.getMainHttp().reqCode("cust.advice", LangUtil.toParams(jm.toGeneric()), new NetReqParam("POST", null), 2);
        return new Object[]{code};
    }

    public void onAdviceEnd(int code) {
        isLock = false;
        if (code == 0) {
            // A successful report also sends "$t.liveBack" to the base layout before the toast.
            main.baseLayout.post(null, "$t.liveBack");
            CommonUtil.toast("举报成功");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * isExist true adds the whiteboard button and false removes it; meetings never show it. The
     * work is posted to the UI thread because callers may be off it.
     */
    private void toggleDrawpad(final boolean isExist) {
        if (!mLive.isMeeting()) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (isExist) {
                        //新建
                        if (mDrawpad == null) {
                            mDrawpad = new FrameLayout(main);
                            mDrawpad.setBackgroundResource(R.drawable.bg_live_input);
                            ImageView ivDrawpad = new ImageView(main);
                            ivDrawpad.setImageResource(R.drawable.live_whiteboard);
                            ivDrawpad.setColorFilter(Color.WHITE);
                            // -2 is WRAP_CONTENT for both width and height.
                            mDrawpad.addView(ivDrawpad, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                            mDrawpad.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Video streams are released before the drawpad opens.
                                    removeAllVideoStreams(false);
                                    FixUtil.openDrawpad(core, LiveUtil.getEid());
                                }
                            });
                        }
                        //添加白板
                        if (mDrawpad.getTag() == null) {
                            int size = main.getResDimensionPixelSize(R.dimen.cam_icon_size);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lp.addRule(RelativeLayout.ABOVE, R.id.live_func);
                            lp.rightMargin = core.getScaledSize(64);
                            lp.bottomMargin = core.getScaledSize(6);
                            main.baseLayout.putView(mDrawpad, lp);
                            mDrawpad.setTag("drawpad");
                        }
                    } else {
                        if (mDrawpad != null) {
                            mDrawpad.setTag(null);
                            main.baseLayout.removeView(mDrawpad);
                        }
                    }
                }
            });
        }
    }

    private void addSetupBtn() {
        ivPlay = new PressImageView(main);
        ivPlay.setImageResource(R.drawable.chat_content_video);
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.toast("您正在通话中，请先结束当前通话，再观看直播");
            }
        });
        // The play button is a fixed 56-unit scaled square centred on the base layout, and tapping
        // it only shows a busy notice.
        int size = core.getScaledSize(56);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        main.baseLayout.putView(ivPlay, lp);
    }

    @Override
    public void switchCamera() {
        super.switchCamera();
    }

    private void createTalk() {
        // Only the exact RtcThird class needs a third-party session created from the live session;
        // subclasses are skipped. Rendering is set up in every case.
        if (rtcThird.getClass().equals(RtcThird.class)) {
            createThrid(mLive.getSession());
        }
        initRender();
    }

    /**
     * vo is the boxed request code; null or any nonzero value counts as a network failure. On
     * success the quick-invite bar is removed once and the field cleared.
     */
    public void onModifyEvent(Object vo) {
        isLock = false;
        if (vo != null) {
            int code = (int) vo;
            if (code == 0) {
                CommonUtil.toast("邀请成功");
                if (quickLinear != null) {
                    core.removeView(quickLinear);
                    quickLinear = null;
                }
                return;
            }
        }
        CommonUtil.toast("网络好像有问题，请稍后再试");
    }

    /**
     * attend=1 is appended only when attend is true, and attend is returned so onCreateLinkEnd can
     * read it.
     */
    public Object onCreateLinkStart(String eid, boolean attend) {
        JsonModal result = new JsonModal(false);
        int code = main.getMainHttp().reqData("link", new String[]{
                NetA2Mapper.encodeUrl(String.format("https://live.example/zwwlisa/app/ecpot/live/latest/?eid=%s%s", eid, attend ? "&attend=1" : ""))
        }, new NetReqParam("POST", null), result);
        return new Object[]{code, result, attend};
    }

    public void onCreateLinkEnd(int code, JsonModal result, boolean attend) {
        isLock = false;
        if (code == 0) {
            JsonModal extra = new JsonModal(false);
            extra.put("name", getValidName(mCoreInfo.getUid()));
            extra.put("title", mLive.getSession().optString("title"));
            // The access code is added only for attendee links when session has "extras";
            // session.pop() is then called.
            if (attend && session.asModal("extras") != null) {
                extra.put("code", session.optString("otAccessCode"));
                session.pop();
            }
            // scheduleBegin is epoch milliseconds formatted as yyyyMMddHHmm in the device time
            // zone, e.g. 14:05 on 3 March 2024 becomes "202403031405". Locale.US keeps the digits
            // ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            Date date = new Date(mLive.getSession().optLong("scheduleBegin"));
            extra.put("datetime", sdf.format(date));
            extra.put("surl", result.optString("surl"));
            extra.put("eid", LiveUtil.getEid());
            // liveFlag 2 is passed on to the share card as a boolean flag; other values omit the
            // key.
            if (mLive.getSession().optInt("liveFlag") == 2) {
                extra.put("liveFlag", true);
            }
            JsonModal param = new JsonModal(false);
            param.put("extra", extra);
            // The share card may take at most 90% of the screen height, e.g. 1728 px on a 1920 px
            // screen.
            param.put("maxHeight", main.getScreenHeight() * 0.9);
            param.put("bottom", 0);
            mLive.openMenu(core, AuxiLiveMeetingShareCardView.class.getSimpleName(), param);
        } else {
            CommonUtil.toast("生成分享链接失败，请稍后再试");
        }
    }
}
