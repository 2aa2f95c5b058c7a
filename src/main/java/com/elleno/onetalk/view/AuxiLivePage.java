package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.RoundImageView;
import com.elleno.onetalk.fix.SpacesItemDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.webrtc.VideoRenderer;

public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort, OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {

    public static final int PAGE_COUNT = 15;

    private ChatAdapter mAdapter;
    private RecyclerView rvChat;
    protected AuxiLiveInputView mInputView;
    private FrameLayout mDrawpad;
    protected boolean isOpeningDrawpad;
    private boolean isOpenDrawpad;

    private PressTextView tvStart;
    private PressImageView ivClose;
    private PressImageView ivPlay;
    private PressImageView ivScale;
    private ImageView ivMicrophone;
    private TextView tvRecord;
    private TextView tvTitle;
    private TextView tvStatus;
    private RoundImageView ivAvatar;
    private TextView tvLiving;
    private TextView tvTips;
    private LinearLayout quickLinear;
    protected long onViewShowTime;

    private boolean isLock;
    private boolean isExit;
    private boolean ignoreTips;
    private boolean isStopPush;
    private boolean isShowingToast;
    private boolean isMovingMsg;
    private boolean isNewMsg;
    private boolean isUnusualExit;

    private View mLiteAppView;

    protected AlertDialog autoLinkDialog;
    protected AlertDialog positiveLinkDialog;
    private Runnable clickTask;
    private Runnable msgTask;
    private Runnable timerTask;
    private ChatInfo lastChatInfo;
    private ChatInfo selectedChatInfo;
    private String selectedUid;
    private boolean mCamStatus;
    private CoreInfo mCoreInfo;
    protected LiveUtil mLive;
    private long mShowTime;
    private FrameLayout.LayoutParams micLP;
    private int networkStatus;
    private int reConnPeerCount;
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;
    private List<String> removeIds = new ArrayList<>();
    private boolean canScroll = true;
    private long statsTimeCount = -1L;
    private long recordTimeCount = -1L;

    private static String[] CHAT_REPORT = {"色情低俗", "非法广告", "辱骂", "违法违规", "涉嫌诈骗", "其他"};

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal params) {
        this.init(handle, w, h, params);

        // In shrink mode the page rebuilds from a saved state: it restores the session and user
        // list, reuses any camera combiner left in OneRtc, and returns early, skipping the other
        // setup steps below.
        if (withShrink(params)) {
            JsonModal temp = params.asModal("session");
            if (temp != null) {
                // When a nested "session" modal exists, asModal has moved the cursor into it, so
                // clone() copies the nested session and pop() returns the cursor to the outer
                // params; otherwise the whole params object is kept as the session.
                session = params.clone();
                params.pop();
            } else {
                this.session = params.clone();
            }
            if (params.asModal("users") != null) {
                // toList reads from the "users" modal that asModal just entered; the pop() after
                // the loop returns the cursor to params.
                ArrayList<TalkInfo> tiList = (ArrayList) params.toList(TalkInfo.class);
                // drop duplicate users, keeping the last entry for each uid
                HashMap<String, Boolean> tiMap = new HashMap<>();
                // Walks the list from the end so that removing index idx never shifts the entries
                // still to be visited, and so that the copy kept for each uid is its last one in
                // the list.
                for (int idx = tiList.size() - 1; idx >= 0; idx--) {
                    TalkInfo ti = tiList.get(idx);
                    if (!tiMap.containsKey(ti.uid)) {
                        tiMap.put(ti.uid, true);
                    } else {
                        tiList.remove(idx);
                    }
                }
                talkInfos = tiList;
                params.pop();
            }
            startTimer();

            this.meeting = 2;
            this.cameraCombiner = OneRtc.getCameraCombiner(this.rtcThird);
            if (this.cameraCombiner == null) {
                this.cameraCombiner = new CameraCombiner(this);
                this.cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(this.rtcThird));
            } else {
                // Clears the combiner held in OneRtc once it has been taken over, so this page now
                // owns it.
                OneRtc.setCameraCombiner(this.rtcThird, null);
                // Only a combiner in mode 2, or one that is recording, is rebound to this
                // presenter, and only then is the saved camera status applied; when the camera was
                // off, the session is switched to mode 1.
                if (this.cameraCombiner.getMode() == 2 || cameraCombiner.isRecording()) {
                    this.cameraCombiner.setPresenter(this);
                    this.mCamStatus = (Boolean) this.main.getShared("camera_status", true);
                    if (!this.mCamStatus) {
                        mLive.setSession("mode", 1);
                    }
                }
            }
            return this.core;
        }

        // A "session" modal in params marks the call as answered. Access and pin codes are read
        // only when an "extras" modal is present, and its pop() must run before the session is
        // cloned so that the clone is taken from the session level.
        if (params.asModal("session") != null) {
            isAnswered = true;
            if (params.asModal("extras") != null) {
                mLive.setSession("accessCode", params.optString("otAccessCode"));
                mLive.setSession("pinCode", params.optString("otPinCode"));
                params.pop();
            }
            this.session = params.clone();
            params.pop();
            startTimer();
        }
        // A meeting opened in mode 1 needs a talk list and a local entry marked as audio, so the
        // list is created on demand.
        if (mLive.isMeeting() && params.optInt("mode") == 1) {
            if (talkInfos == null) this.talkInfos = new ArrayList<>();
            this.getLocalTalk().audio = true;
        }
        this.createThrid(params);

        // The danmaku timer runs only for a live page that is not yet living. It ticks once per
        // second by posting itself again, and it never removes itself here.
        if (!mLive.isMeeting() && !(mLive.isLiving())) {
            timerTask = new Runnable() {
                @Override
                public void run() {
                    timeCount++;
                    if (mInputView != null && !mInputView.isInputting()) {
                        // timeCount and mShowTime are compared in timer ticks, so 60 ticks of one
                        // second each is one minute without a new message.
                        if (timeCount - mShowTime >= 60) {  //当1分钟没有弹幕时则清除已有弹幕
                            mAdapter.hideMsg();
                            if (!mInputView.isShown()) {
                                rvChat.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    TaskDispatcher.post(timerTask, 1000);
                }
            };
            TaskDispatcher.post(timerTask);
        }
        if (params.optBoolean("quick")) {
            createQuickMeeting();
        }
        return this.core;
    }

    @Override
    protected void init(Object handle, int w, int h, JsonModal params) {
        AuxiModal am = new AuxiModal(handle);
        this.main = (TalkActivity) am.getMain();
        this.main.setPage(this);
        mCoreInfo = ((CoreInfo) this.main.getSetting());

        if (params.exist("payload")) {
            mLive = (LiveUtil) main.getShared("liveUtil", true);
            // A payload must match the current LiveUtil eid. When it does not match, or no
            // LiveUtil is shared, the activity is finished, and init returns before mLive, core or
            // the views are set.
            if (mLive == null || !TextUtils.equals(LiveUtil.getEid(), params.optString("payload"))) {
                CommonUtil.toast("初始化失败，请稍后再试");
                main.finish();
                return;
            }
        } else {
            mLive = new LiveUtil(params);
        }

        mLive.setEvent(this);
        core = (FixCoreView) am.getScaledLayout(R.layout.auxi_live_page);
        core.setBackgroundColor(0xFF000000);
        core.setTag(mLive);
        core.parent = am.getParent();
        initView();
        core.setAgency(this);
        payload = LiveUtil.getEid();
        isShrink = params.optBoolean("isShrink");
        if (params.exist("hd")) resolution = params.optInt("hd");

        if (mLive.isMeeting()) {
            // The meeting-wide mute flag is checked first, and its toast wins over the per-user
            // muteMic flag. Either one sets mute to 1, which then marks live_mute and sets
            // pushCtrl to 2.
            if (mLive.getSession().optInt("muteFlag") == 1) {
                mLive.setSession("mute", 1);
                CommonUtil.toast("会议已开启全员静音");
            } else if (mLive.getSession().optBoolean("muteMic")) {
                mLive.setSession("mute", 1);
                CommonUtil.toast("您已被静音");
            }
            if (mLive.getSession().optInt("mute") == 1) {
                mLive.setSession("live_mute", true);
                pushCtrl = 2;
            }
        }
        main.log.d("live eid: " + LiveUtil.getEid(), Logger.LEVEL_INFO);
    }

    private void initView() {
        if (mLive.isMeeting()) {
            core.findViewById(R.id.fl_meeting).setVisibility(View.VISIBLE);
            ivScale = (PressImageView) core.findViewById(R.id.iv_shrink);
            ivScale.setOnClickListener(this);
            mTvTime = (TextView) core.findViewById(R.id.tv_time);

            tvLiving = (TextView) core.findViewById(R.id.tv_living);
            tvRecord = (TextView) core.findViewById(R.id.tv_record);
        } else {
            core.findViewById(R.id.rl_live).setVisibility(View.VISIBLE);
            tvTitle = (TextView) core.findViewById(R.id.tv_live_title);
            tvStatus = (TextView) core.findViewById(R.id.tv_live_status);
            ivAvatar = (RoundImageView) core.findViewById(R.id.iv_avatar);
        }
        rvChat = (RecyclerView) core.findViewById(R.id.rv_chat);

        ivClose = (PressImageView) core.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rvChat.getLayoutParams();
        // The chat list is capped at 300 scaled units wide only when the screen is wider than
        // that; its height is five rows of 34 scaled units, so for example a scale of 1 gives a
        // height of 170.
        if(main.getScreenWidth() > core.getScaledSize(300)) {
            lp.width = core.getScaledSize(300);
        }
        int itemHeight = core.getScaledSize(34);    //每个item高度
        lp.height = itemHeight * 5;                 //共显示5条数据
        if (mLive.isMeeting()) {
            // In a meeting the list is raised by one alert item height.
            lp.bottomMargin += main.getResDimensionPixelSize(R.dimen.alert_item_height);
        }
        rvChat.setLayoutParams(lp);

        LinearLayoutManager manager = new LinearLayoutManager(main, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                // When canScroll is false, vertical scrolling is refused regardless of what the
                // base manager allows.
                if (!canScroll) return false;
                return super.canScrollVertically();
            }
        };
        // Stacking from the end keeps the newest messages at the bottom of the list.
        manager.setStackFromEnd(true);
        rvChat.setLayoutManager(manager);
        //添加分掀条目
        rvChat.addItemDecoration(new SpacesItemDecoration(main.getResources()
                .getDimensionPixelOffset(R.dimen.page_content_margin_vertical_half)));
        mAdapter = new ChatAdapter();
        mAdapter.setOnItemChildClickListener(this);
        rvChat.setAdapter(mAdapter);
        rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    // after scrolling stops, jump to the newest message 5 s later
                    msgTask = new Runnable() {
                        @Override
                        public void run() {
                            isMovingMsg = false;
                            if (isNewMsg) {
                                isNewMsg = false;
                                rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        }
                    };
                    TaskDispatcher.post(msgTask, 5000);
                } else {
                    isMovingMsg = true;
                    if (msgTask != null) {
                        TaskDispatcher.removeCallbacks(msgTask);
                        msgTask = null;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        if (tvTitle != null) tvTitle.setText(mLive.getSession().optString("title"));
        String notice = mLive.getSession().optString("notice");
        if (!TextUtils.isEmpty(notice)) showSysInfo(notice);
        if (!mLive.isMeeting() && mLive.isModerator()) {
            tvStart = (PressTextView) core.findViewById(R.id.tv_start);
            tvStart.setVisibility(View.VISIBLE);
            tvStart.setOnClickListener(this);
        }
        core.findViewById(R.id.touch).setOnTouchListener(this);
        updateWatermark();
    }

    /**
     * 更新水印
     */
    private void updateWatermark() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The watermark is posted rather than set at once, so it is applied after the core
                // view is laid out; a maskFlag of 1 shows it and any other value clears it.
                if (mLive.getSession().optInt("maskFlag") == 1) {
                    WatermarkDrawable.setView(core, 1, core.getScaledSize(18));
                } else {
                    WatermarkDrawable.clearView(core);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createQuickMeeting() {
        quickLinear = new LinearLayout(core.getContext());
        quickLinear.setOrientation(LinearLayout.HORIZONTAL);
        final int padding = core.getScaledSize(16);
        quickLinear.setPadding(padding, padding, padding, padding);

        int radius = core.getScaledSize(5);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(0xFF000000);
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        quickLinear.setBackground(gd);

        LinearLayout invitorLinear = new LinearLayout(quickLinear.getContext());
        invitorLinear.setGravity(Gravity.CENTER);
        invitorLinear.setPadding(padding, padding, padding, padding);
        invitorLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonModal param = new JsonModal(false);
                param.put("mode", 2);
                param.put("entry", "quick_inviter");
                // When the session holds "actors", their ids are passed through the shared
                // "select_user" value as preselected members; asModal enters the actors list, and
                // mLive.getSession().pop() leaves it again.
                if (mLive.getSession().asModal("actors") != null) {
                    // push opens a "members" array, the put calls append the actor ids to it, and
                    // pop closes it.
                    param.push("members", true);
                    List<ActorInfo> actors = (List) mLive.getSession().toList(ActorInfo.class);
                    for (ActorInfo actor : actors) {
                        param.put(actor.getActorId());
                    }
                    param.pop();
                    main.setShared("select_user", param);
                    mLive.getSession().pop();
                }
                FixUtil.openWebPage(core, mCoreInfo.getAbsUrlWithHome("select-user-d.html"), "选择好友", null);
            }
        });
        ImageView ivInvitor = new ImageView(invitorLinear.getContext());
        ivInvitor.setImageResource(R.drawable.live_invite);
        invitorLinear.addView(ivInvitor);
        invitorLinear.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvInvitor = new TextView(invitorLinear.getContext());
        tvInvitor.setPadding(radius, 0, 0, 0);
        tvInvitor.setText("邀请参会");
        tvInvitor.setTextColor(0xFFFFFFFF);
        tvInvitor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        invitorLinear.addView(tvInvitor);
        GradientDrawable gdInvitor = new GradientDrawable();
        gdInvitor.setShape(GradientDrawable.RECTANGLE);
        gdInvitor.setColor(0xFF222222);
        gdInvitor.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        invitorLinear.setBackground(gdInvitor);
        quickLinear.addView(invitorLinear);

        LinearLayout shareLinear = new LinearLayout(quickLinear.getContext());
        shareLinear.setGravity(Gravity.CENTER);
        shareLinear.setPadding(padding, padding, padding, padding);
        shareLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.onMessage(core, "0", "select_share");
                // Tapping share removes the quick-meeting panel and drops its reference, so the
                // panel is shown only once.
                core.removeView(quickLinear);
                quickLinear = null;
            }
        });
        ImageView ivShare = new ImageView(shareLinear.getContext());
        ivShare.setImageResource(R.drawable.live_share2);
        shareLinear.addView(ivShare);
        shareLinear.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvShare = new TextView(shareLinear.getContext());
        tvShare.setPadding(radius, 0, 0, 0);
        tvShare.setText("分享会议");
        tvShare.setTextColor(0xFFFFFFFF);
        tvShare.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        shareLinear.addView(tvShare);
        GradientDrawable gdShare = new GradientDrawable();
        gdShare.setShape(GradientDrawable.RECTANGLE);
        gdShare.setColor(0xFF222222);
        gdShare.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        shareLinear.setBackground(gdShare);
        LinearLayout.LayoutParams shareLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareLP.leftMargin = padding;
        quickLinear.addView(shareLinear, shareLP);

        FrameLayout.LayoutParams quickLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        quickLP.bottomMargin = core.getScaledSize(120);
        core.addView(quickLinear, quickLP);
    }

    private void joinMeeting() {
        if (!this.main.isFinishing()) {
            JsonModal param = new JsonModal(false);
            // The sid carries a query that prefers the onertc module, while appsid carries the
            // bare eid.
            param.put("sid", LiveUtil.getEid() + "?preferModule=onertc");
            param.put("app", "conf");
            param.put("appsid", LiveUtil.getEid());
            AjwxUtil.runAjwxTask(this.main, "onMeeting@notice.meeting", param, this);
        }
    }

    /**
     * This performs a blocking PUT of the action to the control endpoint and returns the result
     * code with the action, so it belongs off the main thread; the result is passed to onLiveEnd.
     */
    public Object onLiveStart(String action) {
        JsonModal param = new JsonModal(false);
        param.put("action", action);
        String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?", LangUtil.toParams(param.toGeneric()));
        int code = this.main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), 2);

        return new Object[]{code, action};
    }

    /**
     * 直播/会议操作的回调
     *
     * @param code   0: success, 1: no permission, other: failed
     * @param action start stop
     */
    public void onLiveEnd(int code, String action) {
        // isLock is released before anything else, whatever the result, so a failed request does
        // not block the next one.
        this.isLock = false;
        if (code == 0) { //成功
            // After a successful meeting operation, ignoreTips is set to suppress later tips.
            if (mLive.isMeeting()) this.ignoreTips = true;
            if (TextUtils.equals(action, "start")) {
                if (mLive.isMeeting()) {
                    main.baseLayout.post(null, "$t.liveBack");
                    CommonUtil.toast("开始直播成功");
                }
                showStatus(1);
            } else if (TextUtils.equals(action, "stop")) {
                if (mLive.isMeeting()) {
                    // While exiting, the meeting's back post and toast are skipped, and exit()
                    // runs only after a successful stop.
                    if (!isExit) {
                        main.baseLayout.post(null, "$t.liveBack");
                        CommonUtil.toast("停止直播成功");
                    }
                } else {
                    // When a live push stops, the local stream URL is cleared and the publish peer
                    // keyed with the "p:" prefix is removed.
                    isStopPush = true;
                    localStreamUrl = null;
                    this.removePeer(getPeerId("p:", LiveUtil.getEid(), null));
                }
                if (isExit) exit();
            }
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else {
            main.baseLayout.post(null, "$t.liveBack");
            CommonUtil.toast(String.format("%s%s失败",
                    TextUtils.equals(action, "start") ? "开启" : "关闭",
                    mLive.isMeeting() ? "会议" : "直播"));
        }
    }

}
