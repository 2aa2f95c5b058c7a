/*
 * Runs the screen for a live broadcast or a meeting room. It builds the video and chat overlay,
 * keeps a one-second clock, reacts to RTC stream callbacks, and routes every UI, menu, server and
 * RTC event through onMessage by its string tag. Server calls are queued with TaskDispatcher.push
 * as TaskSafeRef pairs: an xxxStart method returns an Object[] whose entries match the parameter
 * types of its xxxEnd method. The isLock flag is set before each push and cleared in the End
 * method, so a second request is refused while one is pending. Most branches read two pieces of
 * shared state: the session JsonModal inside mLive, which holds role, mute, link, status and share
 * flags, and the inherited talkInfos list of video tiles. The page can shrink instead of closing;
 * onRemoveOthers and onDestroy then park the CameraCombiner and the LiveUtil in shared storage,
 * and onLoad and init take them back.
 */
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
import com.elleno.net.NetClient;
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
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.RelativeLayout;
import com.bumptech.glide.Glide;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.TaskSafeRef;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AppUtil;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRendererGui;
import com.elleno.net.NetReqBody;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcWrapper;
import java.util.Arrays;
import java.util.Iterator;
import org.webrtc.MediaStream;
import android.view.MotionEvent;
import com.elleno.util.TaskReflex;
import org.webrtc.AudioTrack;
import com.elleno.app.CoreActivity;
import org.webrtc.YuvImageRenderer;
import android.support.annotation.NonNull;
import android.widget.Toast;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.fix.chat.AutoLinkSpan;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.social.ContactUtil;

/**
 * Presenter for one live or meeting page. On top of the multi-party video logic it inherits, it
 * listens for view clicks, input-bar actions, live events from LiveUtil, taps on chat rows and raw
 * touches on the overlay layer.
 */
public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort, OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {

    public static final int PAGE_COUNT = 15;

    private ChatAdapter mAdapter;
    private RecyclerView rvChat;
    protected AuxiLiveInputView mInputView;
    private FrameLayout mDrawpad;
    /**
     * True from removeAllVideoStreams until a close_drawpad or close_lite_app event arrives. While
     * it is set, onSwitchVideo does nothing, onUpdate only records a peer's audio flag, and
     * onAddRemoteStream tears down new video peers instead of rendering them, so no video
     * reappears over the board or app.
     */
    protected boolean isOpeningDrawpad;
    /**
     * Set on status 1008 from cameraCombiner.isNeedDrawpad when another activity is on top.
     * close_share reads it to reopen the whiteboard once screen sharing ends, and status 1009
     * clears it.
     */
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
    /**
     * Tick of timeCount when the controls were last shown or touched. onTalkTimerLoop hides the
     * input bar and overlay once more than 5 ticks pass without it being refreshed, and typing
     * keeps refreshing it.
     */
    protected long onViewShowTime;

    /**
     * Guards the queued server requests. It is set before pushing a TaskSafeRef or calling
     * joinMeeting from the start button, and cleared by the matching End callback or onMeeting, so
     * repeated taps while a request is pending are ignored.
     */
    private boolean isLock;
    /**
     * Marks an intended leave. onLiveEnd calls exit after a successful stop only when this is set,
     * and removeGlsVideo removes the shared video window only when it is true, so a shrink keeps
     * that window.
     */
    private boolean isExit;
    /**
     * Set when this client successfully started or stopped the meeting's live stream. The
     * start-live or stop-live event that echoes back then skips its toast and page notice, and
     * each such event clears the flag again.
     */
    private boolean ignoreTips;
    /**
     * True once local publishing has been stopped. For the publishing peer, onRemoveRemoteStream
     * then only clears localStreamUrl, and onReconnectPeer will not re-create that peer.
     */
    private boolean isStopPush;
    /**
     * True for 2 seconds after a role-change toast. The mic-toggle toasts are skipped and the
     * recording-saved toast is delayed by 2500 ms while it is set, so the messages do not cover
     * each other.
     */
    private boolean isShowingToast;
    private boolean isMovingMsg;
    /**
     * Set when a line arrives while the list is moving. The msgTask posted at idle scrolls to the
     * bottom only when this is true, then clears it.
     */
    private boolean isNewMsg;
    /**
     * Set when a call-out with payload 19 reports this account joining from elsewhere.
     * onRemoveOthers then skips the moderator's stop request, and exit skips the hang-up for a
     * moderator.
     */
    private boolean isUnusualExit;

    /**
     * Floating card for an open lite app. Its tag holds the app id taken from the uri after the
     * app: prefix, and toggleLiteAppView compares that id before it replaces or removes the card.
     */
    private View mLiteAppView;

    protected AlertDialog autoLinkDialog;
    protected AlertDialog positiveLinkDialog;
    private Runnable clickTask;
    private Runnable msgTask;
    private Runnable timerTask;
    /**
     * Newest chat received. receiveMsg drops any message whose modified time is not later than
     * this one's, which filters out repeats and late arrivals.
     */
    private ChatInfo lastChatInfo;
    /**
     * Chat row the user last tapped. The chat_click menu and onAdviceStart read its sender and
     * content, so they rely on onItemChildClick having set it.
     */
    private ChatInfo selectedChatInfo;
    private String selectedUid;
    /**
     * Whether the camera was on when screen sharing began, so share_screen can turn the camera
     * back on afterwards. It is saved as camera_status when the page shrinks and read back in
     * onLoad.
     */
    private boolean mCamStatus;
    private CoreInfo mCoreInfo;
    /**
     * Live session and event source for this page. A new instance is built from params, or, when
     * the page reopens with a payload, the instance that onDestroy parked in shared storage is
     * reused.
     */
    protected LiveUtil mLive;
    /**
     * Tick of the latest chat activity. Both timers hide the chat list once about 60 ticks pass
     * without it being refreshed.
     */
    private long mShowTime;
    private FrameLayout.LayoutParams micLP;
    /**
     * 0 while streams are healthy. onRemoveRemoteStream lowers it to -1 when this client's own
     * stream drops, and onAddRemoteStream or reconnected brings it back to 0.
     */
    private int networkStatus;
    /**
     * Counts reconnect attempts for the publishing peer in a plain live room when the user has no
     * role. onReconnectPeer gives up and resets it once the count passes 3.
     */
    private int reConnPeerCount;
    /**
     * Renderer of the small floating window made by showDoubleStreams, a quarter of the page in
     * each direction. The direction handler moves it, and resetFloatWindow returns its stream to
     * the grid and releases it.
     */
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;
    /**
     * User ids removed through remove_audience. onCallOut takes an id out of here when that user's
     * call ends, and finding it there selects the removed-from-meeting toast over the hung-up one.
     */
    private List<String> removeIds = new ArrayList<>();
    /**
     * Cleared while switch_chat shows only the last chat line; the layout manager then refuses
     * vertical scrolling.
     */
    private boolean canScroll = true;
    /**
     * -1 while statistics are off. Otherwise it holds the tick of the last report posted, which
     * limits talk_report posts to one per tick.
     */
    private long statsTimeCount = -1L;
    /**
     * Tick at which the current recording segment started. onTalkTimerLoop rolls to a new file
     * after 21600 ticks, and stop_record resets it to -1.
     */
    private long recordTimeCount = -1L;

    /**
     * Report categories offered in the chat_report menu. The chosen index picks the title that
     * onAdviceStart sends with the complaint.
     */
    private static String[] CHAT_REPORT = {"色情低俗", "非法广告", "辱骂", "违法违规", "涉嫌诈骗", "其他"};

    /**
     * Builds the page and returns its root view. A restore from the shrunk state takes the session
     * and user list from params and returns before createThrid runs. Otherwise it records an
     * answered session, creates the engine, starts the chat-fade loop for live rooms that are not
     * yet living, and adds the quick-meeting bar when params ask for it.
     */
    @Override
    public View onLoad(Object handle, int w, int h, JsonModal params) {
        this.init(handle, w, h, params);

        if (withShrink(params)) {
            // asModal enters the nested object and pop leaves it, so session becomes the nested
            // session when there is one and the whole params otherwise.
            JsonModal temp = params.asModal("session");
            if (temp != null) {
                session = params.clone();
                params.pop();
            } else {
                this.session = params.clone();
            }
            if (params.asModal("users") != null) {
                // Trace with uids a, b, a: index 2 keeps a, index 1 keeps b, and index 0 finds a
                // already kept and removes it, leaving b, a in their order.
                ArrayList<TalkInfo> tiList = (ArrayList) params.toList(TalkInfo.class);
                // drop duplicate users, keeping the last entry for each uid
                HashMap<String, Boolean> tiMap = new HashMap<>();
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
            // Restarts the one-second clock; startTimer also cancels any earlier timerTask.
            startTimer();

            // The same meeting value that onMeeting stores when the join reply carries extras.
            this.meeting = 2;
            // onRemoveOthers may have parked the CameraCombiner in the OneRtc store while it was
            // sharing or recording. It is taken back and the store cleared, so only this page
            // holds it; if there is none, a fresh one is made with the current play layer.
            this.cameraCombiner = OneRtc.getCameraCombiner(this.rtcThird);
            if (this.cameraCombiner == null) {
                this.cameraCombiner = new CameraCombiner(this);
                this.cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(this.rtcThird));
            } else {
                OneRtc.setCameraCombiner(this.rtcThird, null);
                // Mode 2 is the screen-sharing state elsewhere in this class. Only a combiner
                // still sharing or recording is rebound to this presenter, and when camera_status
                // says the camera was off, the session mode is set to 1.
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

        // A nested session means the call was already answered. Its extras carry the access and
        // pin codes, which are copied into the live session.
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
        // In a meeting opened with mode 1, the local tile starts audio-only. talkInfos is created
        // first because getLocalTalk returns null while the list is null.
        if (mLive.isMeeting() && params.optInt("mode") == 1) {
            if (talkInfos == null) this.talkInfos = new ArrayList<>();
            this.getLocalTalk().audio = true;
        }
        this.createThrid(params);

        // Only plain live rooms that are not yet living get this extra loop. It advances timeCount
        // every second and fades out the chat when no input is in progress; startTimer removes it
        // once the room joins.
        if (!mLive.isMeeting() && !(mLive.isLiving())) {
            timerTask = new Runnable() {
                @Override
                public void run() {
                    timeCount++;
                    if (mInputView != null && !mInputView.isInputting()) {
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
        // The quick flag in the opening params adds the invite and share bar built by
        // createQuickMeeting.
        if (params.optBoolean("quick")) {
            createQuickMeeting();
        }
        return this.core;
    }

    /**
     * Binds the page to its TalkActivity and LiveUtil, inflates the scaled layout and applies the
     * meeting mute rules. When a payload is passed, the LiveUtil must come from shared storage and
     * match the current event id; otherwise a toast shows and the activity finishes.
     */
    @Override
    protected void init(Object handle, int w, int h, JsonModal params) {
        AuxiModal am = new AuxiModal(handle);
        this.main = (TalkActivity) am.getMain();
        this.main.setPage(this);
        mCoreInfo = ((CoreInfo) this.main.getSetting());

        if (params.exist("payload")) {
            // onDestroy stores liveUtil when the page shrinks. A missing instance, or one for a
            // different event id, means there is no saved state for this room.
            mLive = (LiveUtil) main.getShared("liveUtil", true);
            if (mLive == null || !TextUtils.equals(LiveUtil.getEid(), params.optString("payload"))) {
                CommonUtil.toast("初始化失败，请稍后再试");
                main.finish();
                return;
            }
        } else {
            mLive = new LiveUtil(params);
        }

        mLive.setEvent(this);
        // initView reads both core and mLive, so it runs only after both are set.
        core = (FixCoreView) am.getScaledLayout(R.layout.auxi_live_page);
        core.setBackgroundColor(0xFF000000);
        core.setTag(mLive);
        core.parent = am.getParent();
        initView();
        core.setAgency(this);
        // payload is the event id that RtcUtil.isBinding is checked against throughout the class.
        payload = LiveUtil.getEid();
        isShrink = params.optBoolean("isShrink");
        // An hd value in params overrides resolution, which startCam maps to a capture size and
        // frame rate.
        if (params.exist("hd")) resolution = params.optInt("hd");

        // In a meeting, an all-mute room (muteFlag 1) or a personal muteMic both set mute to 1.
        // That in turn stores live_mute and sets pushCtrl to 2, so the mic starts muted.
        if (mLive.isMeeting()) {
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

    /**
     * Binds the header views for either meeting or live mode, sizes and wires the chat list, shows
     * the start button for a live moderator, and routes overlay touches to onTouch. Views of the
     * other mode stay null, so later code either checks them or runs only in the matching mode.
     */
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
        // The list is at most 300 scaled units wide and exactly five 34-unit rows tall. With a
        // scale that gives 34 px per row, the height is 170 px.
        if(main.getScreenWidth() > core.getScaledSize(300)) {
            lp.width = core.getScaledSize(300);
        }
        int itemHeight = core.getScaledSize(34);    //每个item高度
        lp.height = itemHeight * 5;                 //共显示5条数据
        // Meeting pages lift the list above the bottom alert bar; onKeyboard subtracts this same
        // offset while the keyboard is open.
        if (mLive.isMeeting()) {
            lp.bottomMargin += main.getResDimensionPixelSize(R.dimen.alert_item_height);
        }
        rvChat.setLayoutParams(lp);

        // canScroll lets switch_chat freeze the list while it shows only the last line.
        LinearLayoutManager manager = new LinearLayoutManager(main, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                if (!canScroll) return false;
                return super.canScrollVertically();
            }
        };
        // Stacking from the end keeps a short chat pinned to the bottom, next to the input bar.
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

        // The live title and an initial notice line come straight from the session.
        if (tvTitle != null) tvTitle.setText(mLive.getSession().optString("title"));
        String notice = mLive.getSession().optString("notice");
        if (!TextUtils.isEmpty(notice)) showSysInfo(notice);
        // Only a live moderator gets the start button; tapping it reaches joinMeeting through
        // onClick.
        if (!mLive.isMeeting() && mLive.isModerator()) {
            tvStart = (PressTextView) core.findViewById(R.id.tv_start);
            tvStart.setVisibility(View.VISIBLE);
            tvStart.setOnClickListener(this);
        }
        // The full-screen touch layer forwards events to onTouch, which decides between the chat
        // list, the overlay buttons and the video wrapper.
        core.findViewById(R.id.touch).setOnTouchListener(this);
        updateWatermark();
    }

    /**
     * 更新水印
     */
    private void updateWatermark() {
        // Deferred through TaskDispatcher.post. A maskFlag of 1 draws the watermark at 18 scaled
        // units; any other value removes it.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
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
        // Eight radii, an x and y pair for each of the four corners, give an evenly rounded
        // rectangle.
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
                // push("members", true) starts a list that each put(id) appends to, and pop closes
                // it before the picker data is saved under select_user. The second pop leaves the
                // actors node that asModal entered.
                if (mLive.getSession().asModal("actors") != null) {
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
        // Centred 120 scaled units above the bottom edge, over the video.
        quickLP.bottomMargin = core.getScaledSize(120);
        core.addView(quickLinear, quickLP);
    }

    /**
     * Asks the notice service to join this event over onertc, naming onMeeting on this page as the
     * handler. onMeeting retries this call after 5 seconds when no JsonModal comes back, and it is
     * skipped while the activity finishes.
     */
    private void joinMeeting() {
        if (!this.main.isFinishing()) {
            JsonModal param = new JsonModal(false);
            param.put("sid", LiveUtil.getEid() + "?preferModule=onertc");
            param.put("app", "conf");
            param.put("appsid", LiveUtil.getEid());
            AjwxUtil.runAjwxTask(this.main, "onMeeting@notice.meeting", param, this);
        }
    }

    /**
     * Sends PUT <eid>/control?action=<action> and returns the status code with the action,
     * matching onLiveEnd(int, String).
     */
    public Object onLiveStart(String action) {
        JsonModal param = new JsonModal(false);
        param.put("action", action);
        String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?", LangUtil.toParams(param.toGeneric()));
        int code = this.main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);

        return new Object[]{code, action};
    }

    /**
     * 直播/会议操作的回调
     *
     * @param code   0: success, 1: no permission, other: failed
     * @param action start stop
     */
    public void onLiveEnd(int code, String action) {
        // The guard is cleared before any branch, so a failed call can be retried.
        this.isLock = false;
        if (code == 0) { //成功
            // A successful start or stop by this client in a meeting is about to echo back as
            // start-live or stop-live; ignoreTips suppresses that echo's toast.
            if (mLive.isMeeting()) this.ignoreTips = true;
            if (TextUtils.equals(action, "start")) {
                if (mLive.isMeeting()) {
                    main.baseLayout.post(null, "$t.liveBack");
                    CommonUtil.toast("开始直播成功");
                }
                showStatus(1);
            } else if (TextUtils.equals(action, "stop")) {
                if (mLive.isMeeting()) {
                    if (!isExit) {
                        main.baseLayout.post(null, "$t.liveBack");
                        CommonUtil.toast("停止直播成功");
                    }
                } else {
                    // For a plain live stop, publishing is marked stopped first, so
                    // onRemoveRemoteStream will not try to reconnect the publishing peer being
                    // removed.
                    isStopPush = true;
                    localStreamUrl = null;
                    this.removePeer(getPeerId("p:", LiveUtil.getEid(), null));
                }
                // The close dialog sets isExit before requesting the stop, so the page leaves only
                // after the server confirms.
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



    /**
     * Handles the three header buttons: shrink, close and start.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_shrink:
                openShrink();
                break;
            case R.id.iv_close:
                // Meetings always confirm before leaving, with a stronger warning while a
                // recording is running.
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
                    // A live moderator who is broadcasting must stop the stream first; exit then
                    // runs from onLiveEnd once the stop succeeds.
                    AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                            .setMessage("是否关闭直播后退出")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isLock) return;
                                    isLock = true;
                                    isExit = true;
                                    TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onLiveStart", new Class[]{String.class}, new Object[]{"stop"}, "onLiveEnd", new Class[]{int.class, String.class}));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // A viewer who is publishing in a link confirms first; a pure viewer leaves at
                    // once.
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
                // Starting requires the OneRtc engine; any other engine class means another call
                // holds the device.
                if (rtcThird.getClass().equals(OneRtc.class)) {
                    if (isLock) return;
                    isLock = true;
                    joinMeeting();
                } else {
                    CommonUtil.toast("您正在通话中，请先结束当前通话，再开启直播");
                }
                break;
        }
    }

    /**
     * Runs when the page becomes visible: it enables rotation, creates the input bar and, in live
     * rooms, loads the host avatar from the user cache. The speaker icon switches to the receiver
     * image when speakerphone is off.
     */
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

    /**
     * Opens the link sheet only while the RTC session is bound to this event. Mode 2 is used for
     * an invitation received through invite-link, and it also passes whether the host's tile is
     * audio-only.
     */
    private void openLinkView(int mode, String entry) {
        if (RtcUtil.isBinding(payload)) {
            JsonModal extras = new JsonModal(false);
            extras.put("mode", mode);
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
     * PUT <eid>/link/control?action=stop ends this viewer's own link; the code goes to
     * onStopLinkEnd.
     */
    public Object onStopLinkStart() {
        JsonModal jm = new JsonModal(false);
        jm.put("action", "stop");
        String uri = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link/control?", LangUtil.toParams(jm.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{uri}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    /**
     * On success, stopLink(true) tears down the local tile and the publishing peer.
     */
    public void onStopLinkEnd(int code) {
        isLock = false;
        if (code == 0) {
            stopLink(true);
        } else {
            CommonUtil.toast("挂断失败，请稍后再试");
        }
    }

    /**
     * POSTs a complaint about the selected chat's sender, with the chosen category as title and
     * the message text as description. selectedChatInfo must have been set by onItemChildClick.
     */
    public Object onAdviceStart(String report) {
        JsonModal jm = new JsonModal(false);
        jm.put("subjectType", 1);
        jm.put("subject", selectedChatInfo.getFrom_uid());
        jm.put("category", "complaint");
        jm.put("title", report);
        jm.put("description", selectedChatInfo.getContent());
        int code = main.getMainHttp().reqCode("cust.advice", LangUtil.toParams(jm.toGeneric()), new NetReqParam("POST", null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    public void onAdviceEnd(int code) {
        isLock = false;
        if (code == 0) {
            main.baseLayout.post(null, "$t.liveBack");
            CommonUtil.toast("举报成功");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * Adds or removes the whiteboard shortcut, in live rooms only. The button is created once and
     * reused. Its drawpad tag marks it as attached, so repeated opens do not add it twice, and a
     * close clears the tag before removing it.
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
                            mDrawpad.addView(ivDrawpad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                            mDrawpad.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opening the board first hides all video and closes dialogs,
                                    // but leaves top pages open because cancel is false.
                                    removeAllVideoStreams(false);
                                    FixUtil.openDrawpad(core, LiveUtil.getEid());
                                }
                            });
                        }
                        //添加白板
                        if (mDrawpad.getTag() == null) {
                            int size = main.getResDimensionPixelSize(R.dimen.cam_icon_size);
                            // Sits right-aligned just above the live_func bar, 64 scaled units
                            // from the edge and 6 above the bar.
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

    /**
     * Puts a centred play button over the page when another call is active; tapping it only
     * explains that the call must end first.
     */
    private void addSetupBtn() {
        ivPlay = new PressImageView(main);
        ivPlay.setImageResource(R.drawable.chat_content_video);
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.toast("您正在通话中，请先结束当前通话，再观看直播");
            }
        });
        int size = core.getScaledSize(56);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        main.baseLayout.putView(ivPlay, lp);
    }

    @Override
    public void switchCamera() {
        super.switchCamera();
    }

    /**
     * Only the plain RtcThird engine needs createThrid with the live session here; initRender then
     * runs for every engine.
     */
    private void createTalk() {
        if (rtcThird.getClass().equals(RtcThird.class)) {
            createThrid(mLive.getSession());
        }
        initRender();
    }

    /**
     * Result of the quick_inviter request. Code 0 shows success and removes the quick bar; null or
     * any other code shows a network error.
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
     * POSTs to the share-link service for this event, adding attend=1 for an attendee link. It
     * returns the code, the filled result and the attend flag for onCreateLinkEnd.
     */
    public Object onCreateLinkStart(String eid, boolean attend) {
        JsonModal result = new JsonModal(false);
        int code = main.getMainHttp().reqData("link", new String[]{
                NetA2Mapper.encodeUrl(String.format("https://live.example/zwwlisa/app/ecpot/live/latest/?eid=%s%s", eid, attend ? "&attend=1" : ""))
        }, new NetReqParam("POST", null), result);
        return new Object[]{code, result, attend};
    }

    /**
     * Builds the share card from the sender's name, the title, an optional access code, the
     * scheduled start formatted as yyyyMMddHHmm, the short url from the server and the event id,
     * then opens it as a menu.
     */
    public void onCreateLinkEnd(int code, JsonModal result, boolean attend) {
        isLock = false;
        if (code == 0) {
            JsonModal extra = new JsonModal(false);
            extra.put("name", getValidName(mCoreInfo.getUid()));
            extra.put("title", mLive.getSession().optString("title"));
            // The access code is added only for attendee links, and only while the saved session
            // still has extras.
            if (attend && session.asModal("extras") != null) {
                extra.put("code", session.optString("otAccessCode"));
                session.pop();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            Date date = new Date(mLive.getSession().optLong("scheduleBegin"));
            extra.put("datetime", sdf.format(date));
            extra.put("surl", result.optString("surl"));
            extra.put("eid", LiveUtil.getEid());
            if (mLive.getSession().optInt("liveFlag") == 2) {
                extra.put("liveFlag", true);
            }
            JsonModal param = new JsonModal(false);
            param.put("extra", extra);
            // The card may use up to 90% of the screen height.
            param.put("maxHeight", main.getScreenHeight() * 0.9);
            param.put("bottom", 0);
            mLive.openMenu(core, AuxiLiveMeetingShareCardView.class.getSimpleName(), param);
        } else {
            CommonUtil.toast("生成分享链接失败，请稍后再试");
        }
    }

    //------------------------------- 窗口控制&消息 ------------------------------------

    @Override // 消息回调
    @TargetApi(11)
    public void onMessage(View page, String data, String tag) {
        // Single entry point for tagged events from pages, menus, the server and RTC; receiveData
        // posts server data here. Each tag has one branch below, and the format of data depends on
        // the tag.
        if (TextUtils.equals(tag, "loaded")) { // 页面加载完成
            // After the page loads, the saved status is applied; then the talk is created for
            // meetings, and for live moderators only on the OneRtc engine.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    showStatus(mLive.getSession().optInt("status"));
                    if (mLive.isMeeting()) {
                        createTalk();
                    }else if (mLive.isModerator()){
                        if(rtcThird.getClass().equals(OneRtc.class)){
                            createTalk();
                        }
                    }
                }
            });
        }else if (TextUtils.equals(tag, "back")) { // 关闭
            // 点击关闭按钮
            if (ivClose != null) {
                // Closing goes through the close button, so the confirm dialogs in onClick apply.
                ivClose.performClick();
            }
        }else if (TextUtils.equals(tag, "speaker")) { // 扬声器状态
            ImageView iv = mInputView.getSpeakerView();
            if (iv != null) {
                // Data 1 means speakerphone on; the same flag switches the audio gain path.
                iv.setImageResource("1".equals(data) ? R.drawable.live_speaker_on2 : R.drawable.live_receiver);
            }
            RtcUtil.switchAudioGain("1".equals(data)); // 切换音频回传
        }else if (TextUtils.equals(tag, "liveBack")) { // 返回
            // -1 means the back request was cancelled. Otherwise the top menu closes and the
            // control fade clock restarts.
            if (!TextUtils.equals(data, "-1")) {
                onViewShowTime = timeCount;
                FixUtil.closeTop(core);
                core.popBack();
            }
        }else if (TextUtils.equals(tag, "send_to_user")) {
            // 转发到聊天
            if (data != null) {
                // live_meeting was saved when share_live or share_meeting opened the picker; it
                // selects the meeting or live wording and link.
                boolean isM = (boolean) main.getShared("live_meeting", true);
                JsonModal mdl = new JsonModal(false);
                mdl.put("ctype", 8);
                mdl.put("title", mLive.getSession().optString("title"));
                if (isM){
                    mdl.put("content", "邀请您参加会议");
                }else{
                    String notice = mLive.getSession().optString("notice");
                    if (TextUtils.isEmpty(notice)){
                        notice = "邀请您进入直播间";
                    }
                    mdl.put("content", notice);
                }
                mdl.put("format", "h5");
                // The card's extras carry a share flag and a btns list with one button holding its
                // title and url. The three pops close that button, the list and extras, in that
                // order.
                mdl.push("extras", false);
                mdl.put("share", true);
                mdl.push("btns", true);
                mdl.push(false);
                mdl.put("title", isM ? "参加" : "进入");
                String url;
                if (isM) {
                    // Meeting cards link with the rtc:meeting: scheme; live cards use live: with
                    // hd and layer copied from the session as query parameters.
                    url = String.format("rtc:meeting:%s", LiveUtil.getEid());
                }else{
                    JsonModal args = new JsonModal(false);
                    if (mLive.getSession().exist("hd")) {
                        args.put("hd", mLive.getSession().optInt("hd"));
                    }
                    if (mLive.getSession().exist("layer")) {
                        args.put("layer", mLive.getSession().optInt("layer"));
                    }
                    url = String.format("live:%s?", LiveUtil.getEid());
                    url = NetA2Mapper.formatUrl(url, LangUtil.toParams(args.toGeneric()));
                }
                mdl.put("url", url);
                mdl.pop();mdl.pop();mdl.pop();
                // data is a JSON array of {uid, type} recipients. With more than one, the card is
                // serialized once and parsed again after each send, so every recipient gets a card
                // built from the same text.
                JsonModal chats = new JsonModal(data);
                int chatCount = chats.length();
                String snapshot = chatCount > 1 ? mdl.toGeneric().toString() : null;
                for (int i = 0; i < chatCount; i++) {
                    chats.ofModal(i); {
                        String to = chats.optString("uid");
                        int ctype = chats.optInt("type");
                        ChatHandler.sendToChat(main, to, ctype, mdl);
                    }chats.pop();
                    if (snapshot != null) {
                        mdl = new JsonModal(snapshot);
                    }
                }
                CommonUtil.toast("分享成功");
            }
        }else if (TextUtils.equals(tag, "talk_link")) {
            // 连线/连麦
            mInputView.setTalk(Integer.parseInt(data));
        }else if (TextUtils.equals(tag, "audience_operation")) {
            // 观众操作
            main.baseLayout.post(data, "$t." + tag);
        }else if(TextUtils.equals(tag, "more_event")){
            // The more menu's chosen index arrives here. The fade clock restarts first, so the
            // controls stay visible after the menu closes.
            onViewShowTime = timeCount;
            switch (Integer.parseInt(data)) {
                case 0: // 切换音视频模式
                    // Case 0 toggles audio-only for the local tile. It is blocked while the
                    // combiner is in mode 2, the screen-sharing state.
                    if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
                        CommonUtil.toast("屏幕共享中");
                    }else{
                        // 切换音视频会议模式
                        TalkInfo ti = getLocalTalk();
                        if (ti != null) {
                            // audio true means the tile shows its header view instead of video. A
                            // tile with video becomes audio-only through onSwitchVideoTrack(1),
                            // and an audio-only one gets video back through 0. The saved
                            // recent_meeting_mode equals the new audio flag.
                            boolean isVideo = !ti.audio;
                            main.getMainEdit().putBoolean("recent_meeting_mode", isVideo).commit();
                            if (isVideo) {
                                ti.head(true, 1.0f);
                                toggleHead(ti.hd, true);
                                ti.audio = true;
                                onSwitchVideoTrack(1);
                            }else{
                                toggleHead(ti.hd, false);
                                ti.audio = false;
                                onSwitchVideoTrack(0);
                            }
                            // The page-wide audio layout follows only when this tile is the only
                            // large view: a lone live moderator, or a meeting with one
                            // participant.
                            if (onlyModerator()&&mLive.isModerator() ||
                                    (mLive.isMeeting()&&talkInfos.size() == 1))
                                setAudioMode(isVideo);
                        }
                    }break;
                case 1: // 切换摄像头
                    if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
                        CommonUtil.toast("屏幕共享中");
                    }else{
                        rtcThird.switchCamera();
                    }break;
                case 2: // 切换麦克风
                    // 首先判断是否被静音
                    if (!(mLive.isModerator() || mLive.isAdmin())){
                        // A muted non-privileged user may only switch the mic off. If the track is
                        // already disabled, the case ends before the toggle, so it cannot be
                        // turned back on.
                        if (mLive.getSession().optInt("muteFlag") == 1) {
                            if (!isShowingToast) {
                                CommonUtil.toast("会议已开启全员静音");
                            }
                            if (!rtcThird.enableAudioTrack()){break;}
                        }else if (mLive.getSession().optBoolean("muteMic")) {
                            if (!isShowingToast) {
                                CommonUtil.toast("您已被静音");
                            }
                            if (!rtcThird.enableAudioTrack()){break;}
                        }
                    }
                    rtcThird.switchAudioTrack(); // 切换语音
                    // The mute state is read back from the engine after the toggle rather than
                    // assumed.
                    boolean isMute = !rtcThird.enableAudioTrack();
                    // 切换静音时，要保存静音状态到shared
                    main.getMainEdit().putBoolean("recent_meeting_mute", isMute).commit();
                    TalkInfo ti = getLocalTalk();
                    if(ti != null && ti.hd != null) {
                        ti.mute = isMute;
                        // View 104 in a tile's header holds the mic icon at child 0 and the level
                        // bar at child 1; the bar hides while muted.
                        FrameLayout frameLayout = (FrameLayout) getLocalTalk().hd.findViewById(104);
                        ImageView mute = (ImageView) frameLayout.getChildAt(0);
                        mute.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                        mute.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                        frameLayout.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
                        setSpeakerMic(ti);
                    }
                    if (mLive.isMeeting()) { // 会议
                        // With a single participant, the mute shows on the mic button, or is kept
                        // in live_mute until that button exists.
                        if (talkInfos.size() == 1){
                            if (ivMicrophone != null) {
                                ivMicrophone.setImageResource(isMute ?
                                        R.drawable.live_mic_mute : R.drawable.live_mic);
                            }else{
                                mLive.setSession("live_mute", isMute);
                            }
                        }
                        RtcUtil.switchMute(getSid(), isMute); // 切换音频
                    }else{
                        // In a live room the mute is sent to the server only while the room is
                        // living.
                        if (mLive.isLiving()) {
                            RtcUtil.switchMute(getSid(), isMute); // 切换音频
                        }
                        if (mLive.isModerator()){ // 如果是主持人则需要修改麦克风按钮
                            if (ivMicrophone != null) {
                                ivMicrophone.setImageResource(isMute ?
                                        R.drawable.live_mic_mute : R.drawable.live_mic);
                            }else{
                                mLive.setSession("live_mute", isMute);
                            }
                        }
                    }
                    break;
                case 3: // 打开白板
                    removeAllVideoStreams(false); // 隐藏所有视频窗口
                    // Meetings open the whiteboard through the combiner. Live rooms open the
                    // drawpad page, turn the camera off, set audio mode 1 and, for the moderator,
                    // tell others to show the board.
                    if (mLive.isMeeting()) {
                        cameraCombiner.openDrawpad();
                    }else{
                        FixUtil.openDrawpad(core, LiveUtil.getEid());
                        RtcUtil.switchVideoTrack(false); // 切换视频
                        RtcUtil.switchAudio(LiveUtil.getEid(), 1);
                        if (mLive.isModerator()) { // 如果是主持人需要发送共享白板消息
                            RtcUtil.switchDrawpad(LiveUtil.getEid(), true); // 切换白板
                        }
                    }break;
                case 5: // 清屏
                    // Clears every chat line, system notices included.
                    mAdapter.getData().clear();
                    mAdapter.notifyDataSetChanged();break;
                case 10: // 离开
                    // Leave: meetings confirm and exit, a live moderator confirms and stops the
                    // broadcast through onLiveStart, and a viewer ends their link without a
                    // dialog.
                    if (mLive.isMeeting()) {
                        AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                                .setMessage("离开会议？").setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        isExit = true;
                                        exit();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    } else if(mLive.isModerator()){
                        AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                                .setMessage("是否关闭直播").setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!isLock){
                                            isLock = true;
                                            TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onLiveStart",
                                                    new Class[]{String.class}, new Object[]{"stop"},
                                                    "onLiveEnd", new Class[]{int.class, String.class}));
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    }else{
                        // 观众: 点击退出按钮调用停止连线接口
                        if (!isLock) {
                            isLock = true;
                            TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onStopLinkStart",
                                    null, null, "onStopLinkEnd", new Class[]{int.class}));
                        }}break;
                case 11: // 开始/关闭直播
                    if (!isLock){
                        isLock = true;
                        // 此处需要根据当前直播状态，切换接口传递的参数
                        TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onLiveStart",
                                new Class[]{String.class}, new Object[]{mLive.isLiving() ? "stop" : "start"},
                                "onLiveEnd", new Class[]{int.class, String.class}));
                    }break;
                case 12: // 扬声器模式
                    // OneRtc picks the output device and swaps the icon between the speaker and
                    // receiver images.
                    ImageView iv = mInputView.getSpeakerView();
                    if (iv != null){OneRtc.selectDevice(rtcThird, main, iv,
                            R.drawable.live_speaker_on2, R.drawable.live_receiver, true);
                    }break;
                case 13: // 会议信息
                    // Shown 100 ms later through the dispatcher; the combiner may be gone by then,
                    // so it is checked inside the task.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraCombiner != null) {
                                cameraCombiner.showMeetingInfo();
                            }
                        }
                    }, 100);break;
                case 14: // 共享屏幕
                    if (cameraCombiner != null) {   // 录制状态时不能屏幕共享
                        if (cameraCombiner.isRecording()) {
                            CommonUtil.toast("当前正在录制会议，无法共享屏幕");
                        }else{
                            // Mode 0 is idle and mode 2 is sharing. Idle starts a capture unless
                            // another participant's sub-stream is already shared, sharing stops
                            // it, and other modes are ignored.
                            switch (cameraCombiner.getMode()) {
                                case 0:
                                    if (subStreams != null && subStreams.size() > 0) {
                                        CommonUtil.toast("他人正在共享，此时无法开始屏幕分享");
                                    } else {
                                        cameraCombiner.startCapture(true);
                                    }break;
                                case 2:
                                    cameraCombiner.stopSharing(); break;
                                default: break;
                            }
                        }
                    }
                    break;
                case 15: // 录制会议
                    if (cameraCombiner != null) {   // 共享屏幕状态时不能录制会议
                        if (cameraCombiner.getMode() == 2) {
                            CommonUtil.toast("当前正在共享屏幕，无法进行录制会议");
                        }else{
                            // A new path is set only before starting: <work VID dir>/<MD5 of
                            // eid_uid>/<yyyyMMdd_HHmmss>.mp4, where %< reuses the same timestamp
                            // for every field. The same onClick(null, 4) then starts or stops the
                            // recording.
                            if (!cameraCombiner.isRecording()) {
                                cameraCombiner.setRecordPath(String.format("%s/%s/%tY%<tm%<td_%<tH%<tM%<tS.mp4",
                                        AssistUtil.getWorkPath(main, "VID"),
                                        LangUtil.toMD5(String.format("%s_%s", LiveUtil.getEid(),
                                                mCoreInfo.getUid()).getBytes()), System.currentTimeMillis()));
                            }cameraCombiner.onClick(null, 4);
                        }
                    }break;
                default: break;
            }
            // 聊天内容的点击事件：“复制”、“@”、“举报”
        }else if (TextUtils.equals(tag, "chat_click")) {
            // Index from the chat-row popup: 0 mentions the sender, 1 copies the text, and 2 opens
            // the report categories.
            switch (Integer.parseInt(data)) {
                case 0: // @
                    String uid = selectedChatInfo.getFrom_uid();
                    mInputView.setMentionMember(uid, getValidName(uid));break;
                case 1: // 复制
                    String copyText = selectedChatInfo.getContent();
                    if (!TextUtils.isEmpty(copyText)) {
                        ClipboardManager cmb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cmb != null) {
                            ClipData clip = ClipData.newPlainText(null, copyText);
                            cmb.setPrimaryClip(clip);
                            CommonUtil.toast("复制成功");
                        }
                    }break;
                case 2: // 聊天举报
                    mLive.openMenu(core, "chat_report", CHAT_REPORT);break;
            }
            // 直播/会议 举报按钮
        }else if (TextUtils.equals(tag, "chat_report")) {
            // data indexes CHAT_REPORT, and the category text becomes the complaint title.
            if (!isLock){
                isLock = true;
                TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onAdviceStart",
                        new Class[]{String.class}, new Object[]{CHAT_REPORT[Integer.parseInt(data)]},
                        "onAdviceEnd", new Class[]{int.class}));
            }
            /** 直播事件 **/
        }else if (TextUtils.equals(tag, "start-live")) { // 直播已开始
            // In a meeting the status always updates, but the toast and page notice are skipped
            // once after this client's own start. A live viewer gets the toast; a live moderator
            // gets none here, since onLiveEnd already handled the start.
            if (mLive.isMeeting()) {
                showStatus(1);
                if (!ignoreTips){
                    CommonUtil.toast("直播已开始", 0, Gravity.CENTER);
                    main.baseLayout.post(data, "$t." + tag);
                }
                ignoreTips = false;
            }else if(!mLive.isModerator()){
                showStatus(1);
                CommonUtil.toast("直播已开始", 0, Gravity.CENTER);
            }
        }else if (TextUtils.equals(tag, "stop-live")) { // 直播已结束
            // Ignored while finishing. A meeting keeps the page open; a live viewer also has the
            // top page closed along with the toast.
            if (!main.isFinishing()){
                showStatus(2);
                if (mLive.isMeeting()) {
                    if (!ignoreTips){
                        CommonUtil.toast("直播已结束", 0, Gravity.CENTER);
                        main.baseLayout.post(data, "$t." + tag);
                    }
                    ignoreTips = false;
                }else if(!mLive.isModerator()) {
                    main.baseLayout.post(null, "$t.liveBack");
                    CommonUtil.toast("直播已结束", 0, Gravity.CENTER);
                }
            }
        }else if(TextUtils.equals(tag, "update-live")) { // 编辑直播间
            /** 修改聊天、连线、公告、全员静音、水印等设置 **/
            JsonModal map = new JsonModal(data);
            // Each field is applied only if present. chatFlag makes the input bar re-evaluate its
            // chat mute.
            if (map.exist("chatFlag")) {
                mLive.setSession("chatFlag", map.optInt("chatFlag"));
                mInputView.setMute();
            }
            if (map.exist("linkFlag")) {
                int linkFlag = map.optInt("linkFlag");
                mLive.setSession("linkFlag", map.optInt("linkFlag"));
                // linkFlag 1 re-enables link requests (mode 0) and anything else forbids them
                // (-1), but an active link (mode 3) is left alone.
                if (mInputView.getTalkMode() != 3){
                    mInputView.setTalk(linkFlag == 1 ? 0 : -1);
                }
            }
            if (map.exist("notice")) {
                // 添加公告消息
                String notice = map.optString("notice");
                // A notice is posted as a system line only when its text changed.
                if (!TextUtils.equals(notice, mLive.getSession().optString("notice"))) {
                    mLive.setSession("notice", notice);
                    showSysInfo(notice);
                }
            }
            if (map.exist("muteFlag")){
                // 全员静音
                int muteFlag = map.optInt("muteFlag");
                // An unchanged muteFlag is ignored. A change also sets muteMic; the toast appears
                // in meetings or to a publishing participant of a live meeting, and a
                // non-privileged user whose mic was on has the input bar refreshed.
                if (muteFlag != mLive.getSession().optInt("muteFlag")) {
                    mLive.setSession("muteFlag", muteFlag);
                    mLive.setSession("muteMic", muteFlag == 1);
                    if (mLive.isMeeting() || (mLive.getSession().optBoolean("liveMeeting") && localStreamUrl != null)) {
                        // 静音弹窗提示
                        CommonUtil.toast(String.format("会议已%s全员静音", muteFlag == 1 ? "开启" : "解除"));
                        if (!(mLive.isModerator() || mLive.isAdmin()) && muteFlag == 1 && RtcUtil.enableAudioTrack()) {
                            // 禁用麦克风
                            mInputView.updateInputView();
                        }
                        main.baseLayout.post("muteFlag", "$t:-1." + tag);
                    }
                }
            }
            // Either a liveFlag or a linkFlag change asks the top page to refresh its link
            // options.
            if (map.exist("liveFlag")) {
                int localFlag = map.optInt("liveFlag");
                mLive.setSession("liveFlag", localFlag);
                if (main !=null && main.baseLayout != null) {
                    main.baseLayout.post("liveFlag", "$t:-1." + tag);
                }
            }else if (map.exist("linkFlag")){
                if (main != null && main.baseLayout != null) {
                    main.baseLayout.post("liveFlag", "$t:-1." + tag);
                }
            }
            // 添加水印
            if (map.exist("maskFlag")) {
                // maskFlag redraws or clears the watermark after it is stored.
                int maskFlag = map.getInt("maskFlag");
                mLive.setSession("maskFlag", maskFlag);
                updateWatermark();
            }
            /** 删除直播 **/
        }else if(TextUtils.equals(tag, "delete-live")) { // 删除
            // Deletion shows a toast, marks update-live as delete for onDestroy to report, and
            // closes the activity.
            CommonUtil.toast(String.format("%s已被删除", mLive.isMeeting() ||
                    mLive.getSession().optBoolean("liveMeeting") ? "会议" : "直播间"));
            mLive.setSession("update-live", "delete");
            main.finish();
            /** 禁言、拉黑、静音 **/
        }else if (TextUtils.equals(tag, "update-block")) {
            // Example: data {audienceId: u1, ban: true} for another user removes u1's tile and
            // adds a blacklist system line naming u1.
            JsonModal json = new JsonModal(data);
            // 三种事件的总控,包含数据：{audienceId:"xxx, muteChat:true|false, ban:true|false, muteMic:true|false}
            String userId = json.optString("audienceId");
            boolean muteChat = json.optBoolean("muteChat"); // 判断是否禁言
            boolean ban = json.optBoolean("ban");           // 判断是否拉黑
            boolean muteMic = json.optBoolean("muteMic");   // 判断是否静音麦克风
            String name = null;
            // Actions on this user change the input bar and may exit. name becomes the
            // second-person word, so the system lines address the user directly.
            if (TextUtils.equals(userId, mCoreInfo.getUid())) { // 对自己操作
                name = "您";
                if (json.exist("muteChat")) {
                    mLive.setSession("muteChat", muteChat);
                    mInputView.setMute();
                }
                if (json.exist("ban")) {
                    // Only a ban, not an unban, exits the room.
                    if (ban){
                        mLive.setSession("ban", ban);
                        exit();
                        CommonUtil.toast(String.format("您已被踢出%s", mLive.isMeeting() ? "会议" : "直播间"));
                    }
                }
                if (json.exist("muteMic")) {
                    mLive.setSession("muteMic", muteMic);
                    mInputView.updateInputView();
                    main.baseLayout.post("muteMic", "$t." + tag);
                }
            }else{ // 针对他人进行操作
                if (ban) {
                    // 从列表中移除被拉黑者
                    TalkInfo ti = getRemoteTalkByUid(userId);
                    removeRosterOnUi(ti);
                }
            }
            if (name == null) {
                name = getValidName(userId);
            }
            if (json.exist("muteChat")) {
                showSysInfo(String.format("%s已被%s禁言", name, muteChat ? "" : "解除"));
            }
            if (json.exist("ban")){
                showSysInfo(String.format("%s已被%s黑名单", name, ban ? "加入" : "解除"));
            }
            if (json.exist("muteMic")){
                showSysInfo(String.format("%s已被%s静音", name, muteMic ? "" : "解除"));
            }
            // Moderators and admins get a roster line uid\tmuteChat\tban\tmuteMic, with -1 for
            // absent fields. For the example above it is u1\t-1\ttrue\t-1.
            if (mLive.isModerator() || mLive.isAdmin()) {
                StringBuilder roster = new StringBuilder();
                roster.append(userId).append("\t");
                if (json.exist("muteChat")) {
                    roster.append(muteChat);
                }else{
                    roster.append(-1);
                }
                roster.append("\t");
                if (json.exist("ban")) {
                    roster.append(ban);
                }else{
                    roster.append(-1);
                }
                roster.append("\t");
                if (json.exist("muteMic")) {
                    roster.append(muteMic);
                }else{
                    roster.append(-1);
                }
                // 将状态传递到页面
                main.baseLayout.post(roster.toString(), "$t." + tag);
            }
        }else if(TextUtils.equals(tag, "update-link")) {
            /** 连线申请/邀请的处理结果 {type, status:1同意 | 2拒绝 | 3取消, mode, disposer:{id, name}, audience:{id}} **/
            JsonModal json = new JsonModal(data);
            // Status 1, 2 and 3 become the agree, refuse and cancel words of the system lines; any
            // other status leaves the word empty.
            int type = json.optInt("type");
            int status = json.optInt("status");
            // For a viewer, mode 1 in the reply makes the coming link audio-only.
            if (!mLive.isModerator()) {
                getLocalTalk().audio = json.optInt("mode") == 1; // 是否连语音
            }
            String disposerId = null, disposerName = null;

            String str = "";
            if (status == 1){
                str = "同意";
            }else if(status == 2){
                str = "拒绝";
            }else if(status == 3){
                str = "取消";
            }
            if (json.asModal("disposer") != null) {
                // optString reads inside the disposer node that asModal entered. The name is
                // blanked when this user handled the request.
                disposerId = json.optString("id");
                if (TextUtils.equals(disposerId, mCoreInfo.getUid())) { // 自己
                    disposerName = "";
                }else{ // 他人
                    disposerName = json.optString("name", "");
                }json.pop();
            }
            if (json.asModal("audience") != null) {
                String audienceId = json.optString("id");
                // When this user is the applicant, the top page closes. A line is shown unless the
                // user handled it themselves, and an agreed link applies the room's mute rules and
                // adds the local tile.
                if (TextUtils.equals(audienceId, mCoreInfo.getUid())) { // 自己
                    main.baseLayout.post(null, "$t.liveBack");
                    if (!TextUtils.equals(disposerId, audienceId)){
                        showSysInfo(String.format("%s已%s您的连线申请", disposerName, str));
                    }
                    if(status == 1) {
                        TalkInfo ti = getLocalTalk();
                        if (mLive.getSession().optInt("muteFlag") == 1) {
                            mLive.setSession("live_mute", true);
                            pushCtrl = 2;
                            CommonUtil.toast("会议已开启全员静音");
                        }else if(mLive.getSession().optBoolean("muteMic")){
                            mLive.setSession("live_mute", true);
                            pushCtrl = 2;
                            CommonUtil.toast("您已被静音");
                        }
                        addTalkUserOnUi(ti.name, ti.uid, ti.subsid);
                    }
                }else if(mLive.isModerator() || mLive.isAdmin()) {
                    // Type 0 is an application from the audience and anything else is an
                    // invitation; either way the new status is posted as audienceId\ttype\tstatus.
                    String txt;
                    if (type == 0) {
                        txt = "%s已%s连线申请";
                    }else{
                        txt = "%s已%s连线邀请";
                    }
                    showSysInfo(String.format(txt, disposerName, str)); // 操作行为
                    // 将连线状态传递到页面
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                }json.pop();
            }
            /** 连线申请 **/
        }else if (TextUtils.equals(tag, "init-link")) {
            // Only moderators and admins see applications: a red dot, a system line and a status
            // refresh for the page.
            if (mLive.isModerator() || mLive.isAdmin()) {
                JsonModal json = new JsonModal(data);
                int type = json.optInt("type");
                int status = json.optInt("status");
                if (json.asModal("audience") != null) {
                    String audienceId = json.optString("id");
                    String audienceName = json.optString("name", "");
                    mInputView.showRedDot(true);
                    showSysInfo(String.format("%s申请连线", audienceName));
                    // 刷新连线状态
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                    json.pop();
                }
            }
            /** 邀请连线 {type, status, mode, initiator:{id, name}, audience:{id, name}} **/
        } else if (TextUtils.equals(tag, "invite-link")) {
            // 接收方：是否收到邀请
            JsonModal json = new JsonModal(data);
            // A received invitation sets the link mode when bound, shows a line and opens the link
            // sheet in mode 2. Privileged users see the invitation and a status refresh instead.
            // The initiator's name is kept for later share texts.
            int type = json.optInt("type");
            int status = json.optInt("status");
            int mode = json.optInt("mode");
            String disposerName = null;
            if (json.asModal("initiator") != null) {
                if (TextUtils.equals(json.optString("id"), mCoreInfo.getUid())) {
                    disposerName = "您";
                }else{
                    disposerName = json.optString("name");
                    mLive.setSession("initiatorName", disposerName);
                }json.pop();
            }
            if (json.asModal("audience") != null) {
                String audienceId = json.optString("id");
                String audienceName = json.optString("name");
                if (TextUtils.equals(audienceId, mCoreInfo.getUid())) {
                    if (RtcUtil.isBinding(payload)){
                        getLocalTalk().audio = mode == 1; // 是否连语音
                        mInputView.setTalk(2);
                    }
                    showSysInfo(String.format("%s邀请您进行连线", disposerName));
                    openLinkView(2, "talk_link");
                }else if (mLive.isModerator() || mLive.isAdmin()){
                    showSysInfo(String.format("%s邀请%s进行连线", disposerName, audienceName));
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                }
                json.pop();
            }
            /** 结束连线 {type, status, disposer:{id, name}, audience:{id, name}} **/
        } else if (TextUtils.equals(tag, "stop-link")) {
            // Ending a link: the ended user leaves the meeting, or in a live room loses the link.
            // Privileged users get a status refresh and a line that compares the disposer and
            // audience ids to tell a self-ended link from a removal.
            JsonModal json = new JsonModal(data);
            int type = json.optInt("type");
            int status = json.optInt("status");
            String disposerId = null, disposerName = null;
            if (json.asModal("disposer") != null) {
                disposerId = json.optString("id");
                disposerName = json.optString("name");
                json.pop();
            }
            if (json.asModal("audience") != null) {
                String audienceId = json.optString("id"); // 被挂断者ID
                String audienceName = json.optString("name");
                if (TextUtils.equals(audienceId, mCoreInfo.getUid())) {
                    if (mLive.isMeeting()){ // 会议中，参与人或观众被挂断
                        if (main.isFinishing()){
                            return;
                        }
                        CommonUtil.toast("您已被移出会议");
                        exit(); // 执行退出方法
                    }else{ // 连线中，自己被挂断
                        showSysInfo("连线已结束");
                        stopLink(true);
                        main.baseLayout.post(null, "$t.liveBack");
                    }
                }else if(mLive.isModerator() || mLive.isAdmin()) { // 主持人/管理员操作
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                    if (TextUtils.equals(audienceId, disposerId)) {
                        showSysInfo(String.format("%s已结束连线", disposerName)); // 主动断开
                    }else{
                        showSysInfo(String.format("已结束和%s的连线", audienceName)); // 被动断开
                    }
                }json.pop();
            }
        } else if (TextUtils.equals(tag, "direction")) { // 屏幕方向改变
            // On an orientation change the presenter handles it first, then menus close and any
            // keyboard hides.
            super.onMessage(page, data, tag);
            main.baseLayout.post(null, "$t.liveBack");
            mInputView.hideExtOrKeyboard();
            // When only the host and a share remain, the host's renderer is rotated in place by
            // rotateRender.
            if (onlyModerator() && existShare()) {
                TalkInfo ti = null;
                if (mLive.isModerator()) {
                    ti = getLocalTalk();
                }else{
                    ti = getRemoteTalkByUid(mLive.getUid());
                }
                if (ti == null) {
                    return;
                }
                rotateRender((View) ti.cb);
            }
            // 调整远端小窗位置
            if (remoteRender != null && remoteRenderObj != null) {
                // Width and height are swapped in landscape. The window is a quarter of each,
                // placed at the page offset plus 72% of the width and 3% of the height from the
                // top. For a 1080x1920 portrait page that is 270x480 at offset plus 777, 57.
                int pgW = gridAuxi.isPageLandscape() ? // 页面横竖判断
                        gridAuxi.getPageHeight() : gridAuxi.getPageWidth();
                int pgH = gridAuxi.isPageLandscape() ? // 页面横竖判断
                        gridAuxi.getPageWidth() : gridAuxi.getPageHeight();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pgW / 4, pgH / 4);
                lp.leftMargin = gridAuxi.getPageOffset() + (int)(pgW * 0.72);
                lp.topMargin = (int)(pgH * 0.03);
                VideoRendererGui.update(remoteRender, lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            }
        }else if (TextUtils.equals(tag, "select_layer")) {// 播放视频层
            // Meetings and bound live sessions switch the layer at once. Otherwise the 0-based
            // menu index is stored one higher, since 0 means unset for OneRtc's play layer; data 1
            // stores layer 2.
            if (mLive.isMeeting()){ // 会议切换播放层
                main.baseLayout.post(data, "$t." + tag);
                cameraCombiner.changePlayLayer();
            }else if (mLive.isLiving() && RtcUtil.isBinding(payload)){
                // 切换播放层码流(如果已绑定rtc界面则直接切换层)(直播中)
                cameraCombiner.changePlayLayer();
            }else{
                if (cameraCombiner != null) {
                    cameraCombiner.setSelectLayer(Integer.parseInt(data) + 1);
                }else{
                    OneRtc.setPlayLayer(rtcThird, Integer.parseInt(data) + 1);
                }
            }
            /** 分享**/
        } else if (TextUtils.equals(tag, "share_live") || TextUtils.equals(tag, "share_meeting")) {
            FixUtil.closeTop(core);
            // -1 cancels. The link carries hd and layer copied from the session.
            int position = Integer.parseInt(data);
            if (position != -1) {
                boolean isM = TextUtils.equals(tag, "share_meeting");
                JsonModal roster = new JsonModal(false);
                if (mLive.getSession().exist("hd")) {
                    roster.put("hd", mLive.getSession().optInt("hd"));
                }
                if (mLive.getSession().exist("layer")) {
                    roster.put("layer", mLive.getSession().optInt("layer"));
                }
                String url = String.format("https://live.example/otapp/third/live/?eventId=%s?", LiveUtil.getEid());
                url = NetA2Mapper.formatUrl(url, LangUtil.toParams(roster.toGeneric()));
                String content = String.format("分享%s的%s%s: %s", mLive.getSession().optString("initiatorName"),
                        mLive.getSession().optString("title"), isM ? "会议" : "直播间", url);
                // Positions 0 and 1 open the share page with type 2 or 3. Position 2 picks chat
                // contacts, 3 copies the text, and any other position uses the system share sheet.
                switch (position) {
                    case 0:case 1:
                        JsonModal mdl = new JsonModal(false);
                        mdl.push("port", false);
                        mdl.put("type", position+2);
                        mdl.put("url", url);
                        mdl.put("text", "分享直播间");
                        mdl.put("desc", String.format("%s的直播间%s", mLive.getSession().
                                optString("initiatorName"), mLive.getSession().optString("title")));
                        mdl.put("autoClose", 1000);
                        mdl.put("noVerbose", true);
                        mdl.pop();
                        FixUtil.openFadePage(core, AuxiSharePage.class, "wxapi.WXEntryActivity", null, mdl);break;
                    case 2:
                        // 打开通讯录选择页面，选择转发方
                        JsonModal args = new JsonModal(false);
                        args.put("entry", "send_to_user");
                        main.setShared("select_user", args);
                        // 是否为会议
                        main.setShared("live_meeting", isM);
                        FixUtil.openWebPage(core, mCoreInfo.getAbsUrlWithHome("select-user-c.html"), "选择聊天", null);
                        break;
                    case 3:
                        ClipboardManager cmb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cmb != null) {
                            ClipData clip = ClipData.newPlainText(null, content);
                            cmb.setPrimaryClip(clip);
                            CommonUtil.toast("链接已复制");
                        }break;
                    default:
                        AppUtil.shareText(main, "分享到", content);
                        break;
                }
            }
        } else if (TextUtils.equals(tag, "close_drawpad")) {
            // Closing the whiteboard returns the local tile to video or its header as before and
            // restores the single-tile audio layout. Live moderators tell the room the board
            // closed, and viewers re-enable the combiner's drawpad flag. The grid then returns to
            // its current column.
            isOpeningDrawpad = false;
            if (mLive.isMeeting()){ // 关闭白板
                if (talkInfos.contains(getLocalTalk())) {
                    if (!getLocalTalk().audio) {
                        toggleHead(getLocalTalk().hd, false);
                        onSwitchVideoTrack(0);
                    }else if(!isDoubleLayout()) { //如果是双视图则不需要全屏显示
                        getLocalTalk().head(true, 1.0f);
                    }
                }
                if (talkInfos.size() == 1){
                    TalkInfo tif = talkInfos.get(0);
                    if (!tif.audio){setAudioMode(false);}
                }
            }else if(mLive.isModerator()) {
                RtcUtil.switchDrawpad(LiveUtil.getEid(), false);
                if (!getLocalTalk().audio) {
                    toggleHead(getLocalTalk().hd, false);
                    onSwitchVideoTrack(0);
                    if (onlyModerator()) {
                        setAudioMode(false);
                    }
                }else {
                    if (!onlyModerator()) {
                        getLocalTalk().head(true, 1.0f);
                    }
                }
            }else {
                if (cameraCombiner != null) {
                    cameraCombiner.setNeedDrawpad(true);
                }
                if (!onlyModerator()) {
                    if (talkInfos.contains(getLocalTalk())) {
                        if (!getLocalTalk().audio) {
                            toggleHead(getLocalTalk().hd, false);
                            onSwitchVideoTrack(0);
                        }else{
                            getLocalTalk().head(true, 1.0f);
                        }
                    }
                }else{
                    TalkInfo tif = getRemoteTalkByUid(mLive.getUid());
                    if (tif != null) {
                        setAudioMode(tif.audio);
                    }
                }
            }onMoveColumn(gridAuxi.getColIndex());
        } else if (TextUtils.equals(tag, "stop_link")) {
            // Cuts the selected user's link unless the menu was cancelled with -1; the selection
            // is cleared once the request is queued.
            if (!TextUtils.equals(data, "-1") && selectedUid != null) {
                if (!isLock) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onCutLinkStart",
                            new Class[]{String.class}, new Object[]{selectedUid},
                            "onCutLinkEnd", new Class[]{int.class}));
                    selectedUid = null;
                }
            }
        } else if (TextUtils.equals(tag, "switch_chat")){ // 切换 会议/直播 聊天区域的显隐
            // true shows only the newest line and freezes scrolling; false restores the full list.
            // The list jumps to the bottom first.
            boolean isHidden = Boolean.parseBoolean(data);
            rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
            canScroll = !isHidden;
            mShowTime = timeCount;
            mAdapter.showOnlyMsg(isHidden);
        } else if (TextUtils.equals(tag, "adjust_keyboard")) { // 调整键盘显示
            int keyHeight = Integer.parseInt(data);
            // Heights equal to the screen width, the height or their difference look like layout
            // changes rather than a keyboard and are not forwarded. On a 1920x1080 landscape
            // screen, 840 is dropped.
            if ((main.getScreenWidth() - main.getScreenHeight()) != keyHeight && main.getScreenWidth() != keyHeight &&           //过滤与屏幕尺寸相关的高度
                    main.getScreenHeight() != keyHeight)
                main.baseLayout.post(data, "$t:-1." + tag);
        } else if (TextUtils.equals(tag, "close_talk")) { // 暂停/关闭视频
            // After a call elsewhere ends, the page re-creates its talk 2 seconds later: always
            // for an RtcThird moderator, and for an unbound viewer only while living, after the
            // play button is removed.
            if (!RtcUtil.isTalking()) {
                if(rtcThird.getClass().equals(RtcThird.class)) {
                    if (mLive.isModerator()){    // 主持人
                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                createTalk();
                            }
                        }, 2000);
                    }else if (!RtcUtil.isBinding(payload)){            // 普通参会者，直播
                        if (ivPlay != null) {
                            main.baseLayout.removeView(ivPlay);
                            ivPlay = null;
                        }if (mLive.isLiving()){
                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    createTalk();
                                }
                            }, 2000);
                        }
                    }
                }else if(rtcThird.getClass().equals(OneRtc.class)){
                    // 使用OneRtc模式
                    if (!RtcUtil.isBinding(payload)){            // 普通参会者，直播
                        if (ivPlay != null) {
                            main.baseLayout.removeView(ivPlay);
                            ivPlay = null;
                        }if (mLive.isLiving()) {
                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    createTalk();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        } else if (TextUtils.equals(tag, "select_share")) {
            // 选择分享
            int position = Integer.parseInt(data);
            // Position 0 asks for an attendee link, and a pending request blocks another one.
            if (position != -1 && !isLock) {
                isLock = true;
                TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onCreateLinkStart",
                        new Class[]{String.class, boolean.class}, new Object[]{LiveUtil.getEid(), position == 0},
                        "onCreateLinkEnd", new Class[]{int.class, JsonModal.class, boolean.class}));
            }
        } else if (TextUtils.equals(tag, "remove_audience")) { // 移除与会者
            // Recorded so onCallOut can tell a removal from a plain hang-up.
            removeIds.add(data);
        } else if (TextUtils.equals(tag, "update-role")) {
            JsonModal json = new JsonModal(data);
            // Example: data {audienceId: u1, role: admin} is forwarded as u1\tadmin. An empty role
            // means the role was cleared.
            String audienceId = json.optString("audienceId");
            String role = json.optString("role");
            if(main != null && main.baseLayout != null){
                main.baseLayout.post(String.format("%s\t%s", audienceId, role), "$t." + tag);
            }
            if(TextUtils.equals(audienceId, mCoreInfo.getUid())) {
                if (TextUtils.isEmpty(role)) { // 清理角色
                    // When this user's role is cleared, the old role's name appears in a toast and
                    // isShowingToast holds other toasts back for 2 seconds. A recording started as
                    // admin is stopped.
                    String roleName = getRoleName(mLive.getSession().optString("role"));
                    if (!TextUtils.isEmpty(roleName)) {
                        CommonUtil.toast(String.format("您已被取消%s身份", roleName));
                        isShowingToast = true;

                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                isShowingToast = false;
                            }
                        }, 2000);

                        // 判断是否正处于录制
                        if (cameraCombiner != null && cameraCombiner.isRecording() &&
                                TextUtils.equals(mLive.getSession().optString("role"), "admin")) {
                            cameraCombiner.onClick(null, 4);
                        }
                    }
                    mLive.getSession().remove("role");
                }else{ // 设置角色
                    String roleName = getRoleName(role);
                    if (!TextUtils.isEmpty(roleName)) {
                        CommonUtil.toast(String.format("您被设置为%s", roleName));
                    }
                    // The role read here is still the previous one, since the new role is stored
                    // only afterwards.
                    if (cameraCombiner != null && cameraCombiner.isRecording() &&
                            TextUtils.equals(mLive.getSession().optString("role"), "admin")) {
                        isShowingToast = true;

                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                isShowingToast = false;
                            }
                        }, 2000);

                        cameraCombiner.onClick(null, 4);
                    }
                    mLive.setSession("role", role);
                    // 管理员解除禁言、拉黑、静音
                    if (mLive.isAdmin()){
                        // An admin is freed from chat mute, ban and mic mute; the input bar
                        // refresh is posted through the dispatcher.
                        mLive.setSession("muteChat", false);
                        mLive.setSession("ban", false);
                        mLive.setSession("muteMic", false);
                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                mInputView.setMute();
                            }
                        });
                    }
                }
                // In a live room, a pending quick-join dialog is closed after any role change for
                // this user.
                if (!mLive.isMeeting() && positiveLinkDialog != null && positiveLinkDialog.isShowing()){
                    positiveLinkDialog.dismiss();
                }
                mInputView.updateInputView();
                main.baseLayout.post(null, "$t.liveBack");
            }
            // The session's admins list gains the id on admin and loses it on any other role. The
            // list is read inside the admins node and written back after pop.
            if (mLive.getSession().asModal("admins") != null) {
                List<String> admins = mLive.getSession().toList(String.class);
                if (TextUtils.equals(role, "admin")) {
                    if (!admins.contains(audienceId)) {
                        admins.add(audienceId);
                    }
                }else{
                    admins.remove(audienceId);
                }mLive.getSession().pop();
                mLive.setSession("admins", admins);
            }
            // An empty role removes the user's actor entry, a new role adds an entry with third
            // argument 0, and an existing actor who keeps a role stays as is.
            if (mLive.getSession().asModal("actors") != null) {
                // 修改角色数据
                List<ActorInfo> mData = mLive.getSession().toList(ActorInfo.class);
                boolean isExist = false;
                for (ActorInfo actor : mData) {
                    if (TextUtils.equals(actor.getActorId(), audienceId)) {
                        isExist = true;
                        if (TextUtils.isEmpty(role)) {
                            mData.remove(actor);
                        }break;
                    }
                }
                if (!isExist && !TextUtils.isEmpty(role)) {
                    ActorInfo bean = new ActorInfo(audienceId, getValidName(audienceId), 0);
                    mData.add(bean);
                }mLive.getSession().pop();
                if (mData != null) {
                    // 更新角色数据
                    mLive.setSession("actors", mData);
                }return;
            }
        } else if(TextUtils.equals(tag, "close_share")) {
            // When screen sharing closes and status 1008 had left the whiteboard pending, the
            // drawpad reopens with all video hidden, the camera off and audio mode 1.
            if (isOpenDrawpad){
                isOpenDrawpad = false;
                removeAllVideoStreams(true);
                FixUtil.openDrawpad(core, LiveUtil.getEid());
                RtcUtil.switchVideoTrack(false); // 切换视频
                RtcUtil.switchAudio(LiveUtil.getEid(), 1);
            }
        } else if(TextUtils.equals(tag, "share_screen")) {
            // Starting a share turns the local camera off and remembers its previous state in
            // mCamStatus. The local tile switches to its header, and a lone tile or a locked
            // full-screen local tile is adjusted.
            if (TextUtils.equals(data, "1")){
                if (!mLive.getSession().optBoolean("shareScreen")){
                    mLive.setSession("shareScreen", true);
                    mInputView.setSwitchCamStatus(false);
                    mCamStatus = onEnableVideoTrack();
                    if(mCamStatus) {onSwitchVideoTrack(1);
                        getLocalTalk().audio = true;
                        getLocalTalk().head(true, 0.2f);
                        toggleHead(getLocalTalk().hd, true);
                        if (talkInfos.size() == 1) {
                            setAudioMode(true);
                        }else if (talkInfos.indexOf(getLocalTalk()) == gridAuxi.getLockGrid()) {
                            hideFullView(getLocalTalk());
                            unlockGrid();
                        }
                    }
                }
            }else{
                // Ending a share turns the camera back on only if it was on before, and re-enables
                // the camera switch.
                if (mLive.getSession().optBoolean("shareScreen")){
                    mLive.setSession("shareScreen", false);
                    if(mCamStatus){
                        onSwitchVideoTrack(0);
                        getLocalTalk().audio = false;
                        toggleHead(getLocalTalk().hd, false);
                        if (talkInfos.size() == 1) {
                            setAudioMode(false);
                        }
                        mInputView.setSwitchCamStatus(true);
                    }
                }
            }
        }else if(TextUtils.equals(tag, "rtc_statistics")) {
            // 开启或关闭统计
            if (TextUtils.equals(data, "open")){
                // Opening stats records the current tick, so the first report posts on the next
                // tick. Closing resets the tick to -1 and returns focus to the top view.
                statsTimeCount = timeCount;
                mStats.setRange(0);
            }else if(TextUtils.equals(data, "close")){
                mStats.setRange(1);
                statsTimeCount = -1;
                View view = main.baseLayout.getTopView(0, false);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }else if(TextUtils.equals(tag, "invite_member")) {
            // 选择与会人员
            main.baseLayout.post(data, "$t." + tag);
        }else if(TextUtils.equals(tag, "share_to_user")) {
            main.baseLayout.post(data, "$t." + tag);
        }else if(TextUtils.equals(tag, "quick_inviter")) {
            if (!TextUtils.isEmpty(data)){
                // data alternates id and name separated by tabs, and every even-index entry is an
                // id. For u1\tA\tu2\tB the invitees are u1,u2.
                String[] userList = data.split("\t");
                JsonModal mo = new JsonModal(false);
                List<String> userIds = new ArrayList<>();
                for (int i = 1;i < userList.length;i+=2){
                    userIds.add(userList[i-1]);
                }
                mo.push("invitation", false); // 直播间邀请参会
                mo.put("invitees", TextUtils.join(",", userIds));
                mo.put("eid", LiveUtil.getEid());
                mo.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", mo, this);
            }
        }else if(TextUtils.equals(tag, "start_record")) {
            // Shows the recording badge and starts the segment clock.
            tvRecord.setVisibility(View.VISIBLE);
            recordTimeCount = timeCount;
        }else if(TextUtils.equals(tag, "stop_record")) {
            tvRecord.setVisibility(View.GONE);
            recordTimeCount = -1;
            // A saved file path appears in a toast, later if another toast is showing. An empty
            // path means nothing was saved, and the pending path is cleared.
            if (!TextUtils.isEmpty(data)){
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtil.toast(String.format("录制成功，文件保存在%s", data));
                    }
                }, isShowingToast ? 2500 : 0);
            }else{
                cameraCombiner.setRecordPath(null);
            }
        }else if(TextUtils.equals(tag, "roll_record")) {
            // A rolled segment restarts the 21600-tick limit.
            recordTimeCount = timeCount;
        }else if (TextUtils.equals(tag, "open_lite_app"))  {
            // 关闭视频流, 打开小应用时设置音频
            removeAllVideoStreams(true);
            // If a lite-app card is showing, the matching entry in liteApps is found by its uri
            // after app:, and its card is hidden.
            RtcUtil.switchAudio(LiveUtil.getEid(), 1);
            if (data != null) {
                if (mLiteAppView != null && mLiteAppView.getTag() != null) {
                    String id = String.valueOf(mLiteAppView.getTag());
                    for (String str : mLive.getSession()
                            .optModal("liteApps").toList(String.class)){
                        JsonModal mo = new JsonModal(str);
                        if (TextUtils.equals(mo.optString("uri").substring("app:".length()),
                                id)){
                            toggleLiteAppView(false, str);
                            break;
                        }
                    }
                }
            }
        }else if (TextUtils.equals(tag, "close_lite_app"))  {
            // Mirrors close_drawpad for the local tile, then tells the room the app stopped, with
            // its uri and extras.
            isOpeningDrawpad = false;
            if (mLive.isMeeting()){ // 会议
                if (talkInfos.contains(getLocalTalk())) {
                    if (!getLocalTalk().audio) {
                        toggleHead(getLocalTalk().hd, false);
                        onSwitchVideoTrack(0);
                    }else{
                        if (!isDoubleLayout()) {
                            getLocalTalk().head(true, 1.0f);
                        }
                    }
                }
                if (talkInfos.size() == 1){
                    final TalkInfo tif = talkInfos.get(0);
                    if (!tif.audio){setAudioMode(false);}
                }
            }else if(mLive.isModerator()) { // 主持人关闭
                if (!getLocalTalk().audio) {
                    toggleHead(getLocalTalk().hd, false);
                    onSwitchVideoTrack(0);
                    if (onlyModerator()) {
                        setAudioMode(false);
                    }
                }else {
                    if (!onlyModerator()) {
                        getLocalTalk().head(true, 1.0f);
                    }
                }
            }else{ // 观众
                if (!onlyModerator()) {
                    if (talkInfos.contains(getLocalTalk())) {
                        if (!getLocalTalk().audio) {
                            toggleHead(getLocalTalk().hd, false);
                            onSwitchVideoTrack(0);
                        }else{
                            getLocalTalk().head(true, 1.0f);
                        }
                    }
                }else{
                    TalkInfo tif = getRemoteTalkByUid(mLive.getUid());
                    if (tif != null) {
                        setAudioMode(tif.audio);
                    }
                }
            }if (data != null) {
                JsonModal app = new JsonModal(data);
                String uri = String.format("app:%s", app.optString("id"));
                JsonModal mo = new JsonModal(false);
                mo.push("extras", false);
                mo.put("uri",  uri);
                mo.put("url", app.optString("url"));
                mo.put("avatarType", app.optInt("avatarType"));
                mo.put("title", app.optString("title"));
                mo.put("description", app.optString("description"));
                mo.pop();
                RtcUtil.appEvent(LiveUtil.getEid(), "stop-app", uri, mo);
            }onMoveColumn(gridAuxi.getColIndex());
        } else if (TextUtils.equals(tag, "select_org")){
            main.baseLayout.post(data, "$t." + tag);
        }
    }

    /**
     * Maps a session role to its display name. actor differs between meetings and live rooms, and
     * unknown roles give null, so callers skip the toast.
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
        // Only sized views are rotated, by swapping width and height. A view at the origin is full
        // screen and is trimmed by the tint height. Otherwise it is a float pinned to the right
        // with rightMargin = height / 0.25 - height - leftMargin, so height 270 with leftMargin
        // 800 gives 10.
        if(v!=null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (lp.width > 0 && lp.height > 0) {
                int t = lp.width;
                lp.width = lp.height;
                lp.height = t;
                if (lp.leftMargin == 0 && lp.topMargin == 0) {
                    if (main.containTint()) {
                        int tintHeight = main.getTintHeight();
                        lp.height -= tintHeight;
                        lp.width += tintHeight;
                    }
                } else if (lp.rightMargin == 0) {
                    float lr = lp.height / 0.25f;
                    lp.rightMargin = Math.round(lr - lp.height - lp.leftMargin);
                    lp.gravity = Gravity.RIGHT;
                    lp.leftMargin = lp.topMargin;
                }
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * Sends the text and shows it locally as the user's own ctype 0 line. Sending always jumps to
     * the newest line and clears both scroll flags.
     */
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
        rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        isNewMsg = false;
        isMovingMsg = false;
    }

    /**
     * Talk button in a live room; it needs a living room and a bound session. Talk modes are -1
     * forbidden, 0 idle, 1 and 2 pending, 3 linked. Idle privileged roles get a one-tap join
     * dialog. Other idle users and pending modes open the link sheet, and a linked user gets the
     * more menu with camera, share and mute state.
     */
    @Override
    public void onTalk() {
        if (!mLive.isLiving()) {
            CommonUtil.toast("尚未开播");
            return;
        }
        if (!RtcUtil.isBinding(payload)) return;
        switch (mInputView.getTalkMode()) {
            case -1: // 禁止申请连线
                CommonUtil.toast("禁止申请连线");
                return;
            case 0:
                // 管理员的快捷加入连线
                if(mLive.isAdmin() || mLive.isRole("actor") || mLive.isRole("attender")) {
                    if (positiveLinkDialog == null) {
                        positiveLinkDialog = AssistUtil.buildDialog(main)
                                .setMessage("确定加入直播连线？")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (mLive.isLiving()) {
                                            TalkInfo ti = getLocalTalk();
                                            // The local tile copies the host tile's audio flag, so
                                            // the link starts in the same mode.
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
                boolean isSharing = cameraCombiner != null && cameraCombiner.getMode() == 2;
                extra.put("camOnly", true);
                // While sharing, the camera state reported is the saved mCamStatus rather than the
                // engine's video track.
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

    /**
     * Opens the audience-link list for a living room. Privileged users also pass the host tile's
     * audio flag as 1 or 0.
     */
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

    /**
     * Meetings open the member list; live rooms open the audience list with the same audio extra
     * as onTalkSetting.
     */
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

    /**
     * Builds the more-menu state for three cases: meeting flags for speaker, recording, sharing
     * and layer; camera and mute for a live moderator; or layer and link state for a viewer.
     */
    @Override
    public void onMore() {
        JsonModal extra = new JsonModal(false);
        if (mLive.isMeeting()) {
            boolean isSharing = cameraCombiner != null && cameraCombiner.getMode() == 2;
            extra.put("speakOn", rtcThird.enableSpeakOn());
            extra.put("isRecording", cameraCombiner != null && cameraCombiner.isRecording());
            extra.put("shareScreen", isSharing);
            if (cameraCombiner != null) {
                // Layers are shown 0-based but stored 1-based. A stored layer of 0 means unset and
                // is first seeded from the session's layer plus one.
                extra.put("layer", cameraCombiner.getSelectLayer() - 1);
            } else {
                if (OneRtc.getPlayLayer(rtcThird) == 0) {
                    OneRtc.setPlayLayer(rtcThird, mLive.getSession().optInt("layer") + 1);
                }
                extra.put("layer", OneRtc.getPlayLayer(rtcThird) - 1);
            }
        } else if (mLive.isModerator()) {
            boolean enableCam = false;
            boolean mute = false;
            if (getLocalTalk() != null) {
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

    /**
     * Raises the chat list by the keyboard height less the meeting offset, and lowers it back by
     * the same amount. With height 800 and offset 120, the margin goes up and then down by 680.
     */
    @Override
    public void onKeyboard(boolean keyBoardVisible, int keyBoardHeight) {
        int offset = mLive.isMeeting() ? main.getResDimensionPixelSize(R.dimen.alert_item_height) : 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rvChat.getLayoutParams();
        if (keyBoardVisible) {
            lp.bottomMargin += keyBoardHeight - offset;
            mShowTime = timeCount;
            mAdapter.showMsg();
        } else {
            lp.bottomMargin -= keyBoardHeight - offset;
        }
        rvChat.setLayoutParams(lp);
    }

    /**
     * The shared video window is removed only on an explicit exit; a shrink keeps it.
     */
    @Override
    protected void removeGlsVideo() {
        if (isExit) { // 全局会议窗口关闭
            super.removeGlsVideo();
        }
    }

    /**
     * Tears down when the page goes away. A full close sends the leave request in the background
     * and destroys the combiner; a shrink instead parks a sharing or recording combiner in the
     * OneRtc store. In both cases timers, session and tiles are cleared.
     */
    @Override
    protected void onRemoveOthers() {
        super.onRemoveOthers();
        if (!isShrink) {
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    // A moderator stops the live broadcast unless this was an unusual exit or a
                    // meeting. Others clean up by link state: 1 withdraws an application with
                    // DELETE, 2 declines an invitation with status 2, and 3 ends an active link.
                    if (mLive.isModerator()) {
                        // 主播关闭直播
                        if (!isUnusualExit && !mLive.isMeeting()) { // 非异常退出
                            JsonModal data = new JsonModal(false);
                            data.put("action", "stop");
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?", LangUtil.toParams(data.toGeneric()));
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
                        }
                    } else {
                        int linkStatus = mInputView.getTalkMode();
                        if (linkStatus == 1) {
                            String url = LiveUtil.getEid() + "/link";
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("DELETE", null), NetClient.AUXI_TEXT);
                        } else if (linkStatus == 2) {
                            JsonModal data = new JsonModal(false);
                            data.put("status", (short) 2);
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link?", LangUtil.toParams(data.toGeneric()));
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqBody("PUT", null), NetClient.AUXI_TEXT);
                        } else if (linkStatus == 3) { // 正在连线
                            JsonModal data = new JsonModal(false);
                            data.put("action", "stop");
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link/control?", LangUtil.toParams(data.toGeneric()));
                            main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
                        }
                    }
                }
            });
            if (cameraCombiner != null) {
                cameraCombiner.onDestroy();
                cameraCombiner = null;
            }
        } else {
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
        // Passes the session's update-live value, which is delete after delete-live, to the
        // activity under the update-live tag.
        main.setFreePost(true, mLive.getSession().optString("update-live"), "update-live");
        if (mInputView != null) {
            mInputView.onDestroy();
        }
        // A shrunk page leaves mLive in shared storage for init to pick up; otherwise the LiveUtil
        // is closed.
        if (isShrink) { // 缩小
            main.setShared("liveUtil", mLive);
        } else {
            mLive.close();
        }
        super.onDestroy();
    }

    @Override
    public void receiveData(final String data, final String target) {
        // Routes incoming data to onMessage with the target as tag, deferred through
        // TaskDispatcher.post.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                onMessage(core, data, target);
            }
        });
    }

    @Override
    public void receiveMsg(final JsonModal data) {
        // Live-meeting chat is ignored until the stream is living. Only messages newer than the
        // last one are shown, and the receiver's uid is set on each message before it is added.
        if (mLive.getSession().optBoolean("liveMeeting") && !mLive.isLiving()) {
            return;
        }
        final ChatInfo info = data.toClass(ChatInfo.class);
        if (lastChatInfo == null || lastChatInfo.getModified() < info.getModified()) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mShowTime = timeCount;
                    mAdapter.showMsg();
                    info.setUid(mCoreInfo.getUid());
                    lastChatInfo = info;
                    mAdapter.addData(info);
                    // A message that arrives during a scroll is flagged for msgTask instead of
                    // moving the list.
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

    /**
     * Resyncs with the server after a reconnect. A plain live viewer with no role who holds a tile
     * but no local stream first ends that link. The live state is then fetched: a ban exits, and
     * otherwise role, mutes, flags, status and notice are copied into the session and the UI
     * follows. Failures retry every 3 seconds until the activity finishes.
     */
    private void checkLiveStatus() {
        if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting") && !mLive.getSession().exist("role")) {
            if (talkInfos.contains(getLocalTalk()) && TextUtils.isEmpty(localStreamUrl)) {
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
                int code = main.getMainHttp().reqData("live", new String[]{eid}, null, result);
                if (code == 0) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.optBoolean("ban")) {
                                exit();
                                CommonUtil.toast(String.format("您已被踢出%s", mLive.isMeeting() ? "会议" : "直播间"));
                            } else {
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
                                // While living, a status other than 1 ends the stream. Otherwise
                                // link availability follows linkFlag, unless a link is active.
                                if (mLive.isLiving()) {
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
                                    // When not living, the link mode follows linkFlag, and a
                                    // meeting the server reports as living shows the living badge.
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

    /**
     * After a reconnect, the live state is refreshed and a negative network state is reset to 0.
     */
    @Override
    public void reconnected() {
        checkLiveStatus();
        if (networkStatus < 0) {
            networkStatus = 0;
        }
    }

    /**
     * Handles the join reply. A JsonModal means joined: access codes, the drawpad and at most one
     * lite app are read from extras, the RTC session joins, live moderators start publishing, and
     * reserved actors are asked once to join. Anything else retries joinMeeting 5 seconds later.
     */
    public void onMeeting(Object data) {
        if (!main.isFinishing()) {
            isLock = false;
            if (data != null && data instanceof JsonModal) {
                isAnswered = true;
                JsonModal modal = (JsonModal) data;
                if (mLive.isMeeting())
                    cameraCombiner.getMeetingInfo(this);
                if (modal.asModal("extras") != null) {
                    meeting = 2;
                    mLive.setSession("accessCode", modal.optString("otAccessCode"));
                    mLive.setSession("pinCode", modal.optString("otPinCode"));
                    modal.put("meeting", meeting);
                    toggleDrawpad(modal.optBoolean("drawpad"));
                    List<String> appList = new ArrayList<>();
                    // Keys that do not start with app: are skipped. The first app: key ends the
                    // scan, and its object is added when it is one.
                    Iterator<?> ite = modal.keys();
                    while (ite.hasNext()) {
                        String key = ite.next().toString();
                        if (!key.startsWith("app:")) {
                            continue;
                        }
                        if (modal.asModal(key) != null) {
                            appList.add(modal.toGeneric().toString());
                            modal.pop();
                        }
                        break;
                    }
                    if (!appList.isEmpty()) {
                        toggleLiteAppView(true, appList.get(appList.size() - 1));
                    }
                    mLive.setSession("liteApps", appList);
                    modal.pop();
                }
                RtcUtil.join(modal);
                // Only plain live rooms publish here. An actor is prompted once when linkFlag is
                // 1, guarded by invitedActor.
                if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting")) {
                    if (mLive.isModerator()) {
                        isStopPush = false;
                        createPeer(getPeerId("p:", LiveUtil.getEid()));
                    } else if (mLive.isRole("actor") && TextUtils.equals(mLive.getSession()
                            .optString("linkFlag"), "1") && !mLive.getSession()
                            .optBoolean("invitedActor")) {
                        mLive.setSession("invitedActor", true);
                        if (autoLinkDialog == null) {
                            autoLinkDialog = AssistUtil.buildDialog(main)
                                    .setMessage("您是预约嘉宾，是否现在加入直播？")
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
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
                // A live meeting with no tiles 1 second after joining shows a centred empty-room
                // tip.
                if (mLive.getSession().optBoolean("liveMeeting")) {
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
                // Saved so bindCallback and delayCalling can rejoin with it instead of calling
                // joinMeeting.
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
     * Resets the link button from linkFlag. For this user's own link, it also stops publishing,
     * removes the tile and detaches its renderer; the camera stops 1.5 seconds later.
     */
    protected void stopLink(boolean isSelf) {
        mInputView.setTalk(mLive.getSession().optInt("linkFlag") == 1 ? 0 : -1);
        if (isSelf) {
            TalkInfo ti = getLocalTalk();
            if (ti != null) {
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
                // A tile that had video and is not the only one gets head(true, -0.2f) and its
                // header shown.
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

    /**
     * Moves the tile's level bar on the dispatcher, animated when a ProgressAnimation is stored in
     * the bar's tag. Muted tiles stay still, and the local level also feeds the input bar.
     */
    private void updateAudioLevel(final TalkInfo ti, final int progress) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (ti != null && ti.hd != null && !ti.mute) {
                    FrameLayout flMic = (FrameLayout) ti.hd.findViewById(104);
                    if (flMic != null) {
                        ProgressBar pbMic = (ProgressBar) flMic.getChildAt(1);
                        if (pbMic != null) {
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

    /**
     * payload holds tab-separated records of 7 fields: peer id, sent flag, kind, three fields not
     * read here, and the level. Audio records update tile levels. With stats open, a name is
     * inserted after the id, and for non-screen peers the id becomes the uid, so each record grows
     * to 8 fields; the extra ++i keeps the stride. The expanded list goes to talk_report at most
     * once per tick.
     */
    @Override
    protected void onStatusOfReport(final String payload) {
        if (RtcUtil.isBinding(this.payload)) {
            TaskDispatcher.postLatch(new Runnable() {
                @Override
                public void run() {
                    List<String> list = new ArrayList<>(Arrays.asList(payload.split("\t")));
                    int itemCount = list.size() / 7;
                    if (itemCount != 0) {
                        for (int i = 0; i < list.size(); i += 7) {
                            TalkInfo ti;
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
                                    if (list.get(i).startsWith("p:content")) {
                                        list.add(i + 1, String.format("%s的屏幕", ti.name));
                                    } else {
                                        list.set(i, ti.uid);
                                        list.add(i + 1, ti.name);
                                    }
                                } else {
                                    list.add(i + 1, "匿名");
                                }
                                ++i;
                            }
                        }
                        if (statsTimeCount != -1 && statsTimeCount < timeCount) {
                            statsTimeCount = timeCount;
                            main.baseLayout.post(TextUtils.join("\t", list), "$t:-1.talk_report");
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Called once per tick by the startTimer loop. It reorders the grid at most every 8 seconds
     * while no tile is locked full screen, fades the chat after 60 idle ticks, hides the controls
     * after 5, and rolls a recording every 21600 ticks, which is six hours at one tick per second.
     */
    @Override
    protected void onTalkTimerLoop() {
        if (gridAuxi != null && gridAuxi.getLockGrid() == -1) {
            long currentMs = System.currentTimeMillis();
            if ((currentMs - lastLayoutMS) > 8000) {
                reorderRoster(adjustLayout);
                lastLayoutMS = currentMs;
            }
        }
        if (mInputView != null) {
            if (mInputView.isInputting()) {
                onViewShowTime = timeCount;
            } else if (timeCount - mShowTime > 60) {
                mAdapter.hideMsg();
                if (!mInputView.isShown()) {
                    rvChat.setVisibility(View.INVISIBLE);
                }
            }
            if (gridAuxi != null && mInputView.isShown() && timeCount - onViewShowTime > 5) {
                mInputView.toggleView();
                toggleView(false);
            }
        }
        if (cameraCombiner != null && cameraCombiner.isRecording()) {
            // roll over to a new recording segment once the single-recording limit is reached
            if (timeCount - recordTimeCount > 21600) {
                cameraCombiner.rollRecord();
                recordTimeCount = timeCount;
                CommonUtil.toast("已达单次录制时长，即将开始下一段录制");
            }
        }
    }

    /**
     * Applies status 0 not started, 1 living or 2 ended to the UI and stores it in the session.
     * When a live room starts, a viewer gets the play button if another call is active and this
     * session is unbound, and otherwise creates the talk. Ending a live room tears down remote
     * peers for the moderator, or for a viewer unbinds, hides the link UI and closes dialogs; both
     * then clear the streams and show the controls.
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
                    if (mLive.isLiving())
                        onCancelOfHangUp();
                    if (mLive.isModerator()) {
                        // Each remote subsid has both an audio and a video peer, and both are
                        // removed.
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
     * Maps resolution 0, 1 and higher to quality levels 0, 3 and 4, or uses RtcUtil.RTC_VIDEO when
     * unset (-1). The level picks size and frame rate: 2 gives 320x240 at 5 fps, 3 gives 640x480
     * at 15, 4 gives 1280x720 at 15, and any other gives 320x240 at 15. Resolution 1 therefore
     * captures 640x480 at 15 fps.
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
        // Moderators and meeting members bind the full engine, with SFU mode enabled only above
        // level 2; viewers only set up the camera for a link.
        if (mLive.isModerator() || mLive.isMeeting()) {
            RtcUtil.bind(new RtcWrapper(rtcThird), true, videoWidth, videoHeight, videoFps,
                    true, RtcUtil.RTC_SFU && videoHd > 2);
        } else {
            OneRtc.setupCamera(rtcThird, true, videoWidth, videoHeight, videoFps);
        }
    }

    /**
     * Retries the connect step of bindCallback. Once the engine is connected, plain live rooms
     * join if living, while meetings join through joinMeeting when no session is saved or rejoin
     * with the saved one; a combiner and stats then start. Otherwise a toast shows and the
     * activity finishes.
     */
    @Override
    protected void delayCalling() {
        if (main.baseLayout != null) {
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
                CommonUtil.toast("服务器无法连接");
                main.finish();
            }
        }
    }

    /**
     * Adds the local tile, binds the engine, seeds the play layer, starts the camera for
     * publishers and connects. When not yet connected, it checks RtcUtil and reposts this
     * presenter with msgId 2 after 2 seconds.
     */
    @Override
    protected void bindCallback() {
        showTalkUsers();
        rtcThird.bind(this, true);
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
            RtcUtil.check();
            msgId = 2;
            TaskDispatcher.post(this, 2000);
        }
    }

    /**
     * Moderators and meeting members always hold the local tile at index 0, and getRemoteTalk
     * relies on this when it skips that index.
     */
    @Override
    protected void showTalkUsers() {
        if (talkInfos == null)
            talkInfos = new ArrayList<>();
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
        // Once rendering is available, the background of the video surface's first child is
        // cleared.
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

    /**
     * The presenter's sid identifies this session; onVerify and onCallSyn accept only messages for
     * it.
     */
    @Override
    public String onSession() {
        return getSid();
    }

    @Override
    public boolean onVerify(String from) {
        return from != null && from.equals(getSid());
    }

    /**
     * A remote peer's mode changed, and mode 1 means audio-only. While a board or app is open only
     * the flag is stored. Otherwise the header is toggled, and the video view hides 500 ms after a
     * switch to audio or shows again.
     */
    @Override
    public void onUpdate(String from, int mode, boolean force) {
        if (!isAudio && !isSubsid(from)) {
            updateAudioTalk(getSubSid(from), mode);
            final TalkInfo ti = getRemoteTalk(getSubSid(from));
            if (ti != null && !TextUtils.equals(ti.uid, getLocalTalk().uid)) {
                boolean flag = mode == 1;
                if (flag != ti.audio) {
                    final boolean z = !ti.audio;
                    if (isOpeningDrawpad) {
                        ti.audio = z;
                    } else {
                        if (z) {
                            ti.head(true, 1f);
                            toggleHead(ti.hd, true);
                        } else {
                            toggleHead(ti.hd, false, 500);
                        }
                        if (onlyModerator() && !existShare()) {
                            setAudioMode(z);
                        } else if (ti.cb != null) {
                            if (z) {
                                restoreLayoutIfFull((View) ti.cb, null);
                            }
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
        return getSid().equals(getSid(from));
    }

    @Override
    public boolean onCallAck(String from, String user, String payload) {
        return false;
    }

    /**
     * Payload 19 means this account joined from elsewhere, which counts as an unusual exit. In
     * meetings, top-level peers whose id has an @ are forwarded as call_out and toasted as removed
     * or hung up; live meetings only forward.
     */
    @Override
    public void onCallOut(String from, String payload) {
        if (TextUtils.equals(payload, "19")) {
            isUnusualExit = true;
            CommonUtil.toast(String.format("您已在其它设备加入%s，请检查是否是您本人操作",
                    mLive.isMeeting() ? "会议" : "直播"));
            exit();
        } else if (mLive.isMeeting()) {
            if (isSubsid(from) || from.indexOf("@") == -1) {
                return;
            }
            main.baseLayout.post(getSubSid(from), "$t.call_out");
            boolean isExist = false;
            for (TalkInfo ti : talkInfos) {
                if(TextUtils.equals(ti.uid, getSubSid(from))){
                    isExist=true;
                    break;
                }
            }
            if (isExist) {
                String tips ;
                if(removeIds.remove(getSubSid(from))){
                    tips="移出会议成功";
                }else {
                    tips="已挂断";
                }
                CommonUtil.toast(getSubName(from, true) + tips);
            }
        }else if (mLive.getSession().optBoolean("liveMeeting")) {
            main.baseLayout.post(getSubSid(from), "$t.call_out");
        }
    }

    @Override
    public void onCallStatus(int status, String payload) {
        doCallStatus(status, payload);
    }

    /**
     * Renders the local camera into the local tile, then starts publishing. Meetings create the
     * publishing peer if it is missing, and live participants always create it and enter talk mode
     * 3. The mic badge, the grid layout and the network state are refreshed afterwards.
     */
    @Override
    public void onLocalStream(final MediaStream localStream) {
        if (hasRender) {
            final TalkInfo ti = getLocalTalk();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
            lp.leftMargin = ti.xp;
            lp.topMargin = ti.yp;
            VideoRenderer.Callbacks cb = VideoRendererGui.create(lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror);
            VideoRenderer vr = RtcClient.createVideoRenderer(localStream, cb);
            ti.reset(cb, vr);
            toggleHead(ti.hd, ti.audio);
            // An audio-only local tile keeps the video track off from the start.
            if (ti.audio) {
                ti.head(true, 1f);
                RtcUtil.switchVideoTrack(false);
                if (mLive.isMeeting() && talkInfos.size() == 1) {
                    setAudioMode(true);
                }
            }
            if(mLive.isMeeting()){
                String peerId=getPeerId("p:", LiveUtil.getEid());
                if (!RtcUtil.containsPeer(peerId)) {
                    createPeer(peerId);
                }
                if(talkInfos.size()==1){
                    showFullView(ti, talkInfos.indexOf(ti));
                }
            }else{
                if (!mLive.isModerator()) {
                    isStopPush = false;
                    createPeer(getPeerId("p:", LiveUtil.getEid()));
                    RtcUtil.switchAudio(getSid(), ti.audio ? 1 : 0);
                    mInputView.setTalk(3);
                }
                if(onlyModerator()){
                    showFullView(ti, talkInfos.indexOf(ti));
                }
            }
            ti.mute = !rtcThird.enableAudioTrack();
            FrameLayout flMic = (FrameLayout) ti.hd.findViewById(104);
            ImageView ivMute = (ImageView) flMic.getChildAt(0);
            ivMute.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
            ivMute.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
            flMic.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
        }
        if (gridAuxi.getViewEx() == null) {
            gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
            gridAuxi.updateLayout();
            if (gridAuxi.isPageLandscape()) {
                gridAuxi.updateClip();
            }
        }
        networkStatus = 0;
        doLocalStream();
        setSpeakerMic(getLocalTalk());
    }

    /**
     * One tile fills the page when a meeting has one participant, when a live meeting has one tile
     * or the double layout, or when a live room has only the host and nothing is locked.
     */
    @Override
    protected boolean isAutoFullTalk() {
        boolean result;
        if (mLive.isMeeting()) {
            result = talkInfos.size() == 1;
        } else if (mLive.getSession().optBoolean("liveMeeting")) {
            result = talkInfos.size()==1||isDoubleLayout();
        } else {
            result = onlyModerator()&&gridAuxi.getLockGrid()==-1;
        }
        return result;
    }

    /**
     * Unlocks any full-screen grid, hides view 100 when only the host remains, and hides the page
     * pointer for one tile or the double layout.
     */
    @Override
    protected void onRestoreLayoutIfFull() {
        if (gridAuxi.getLockGrid() != -1) {
            unlockGrid();
        }
        if (onlyModerator()) {
            View ll = core.findViewById(100);
            if (ll != null) {
                ll.setVisibility(View.GONE);
            }
        }
        if(isDoubleLayout()||talkInfos.size()==1){
            gridAuxi.setPointerVisible(false);
        }
    }

    /**
     * Accepts a new remote stream only if its URL is still tracked both in streams and in the
     * audio or video peers; otherwise the peer is removed. Video peers render into their tile, and
     * audio peers fade in the tile's avatar.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String payload) {
        isReconnecting = false;
        // A negative network state means this client's stream had dropped, so any new stream
        // counts as a recovery.
        if (networkStatus < 0) {
            networkStatus += 1;
            reconnected();
        }
        // Remote audio is scaled by RTC_GAIN when the gain is at least 0.01 and the speaker is on.
        if (RtcUtil.RTC_GAIN >= 0.01 &&
                remoteStream.audioTracks.size() > 0 && rtcThird.enableSpeakOn()) {
            for (AudioTrack t : remoteStream.audioTracks) {
                t.setVolume(RtcUtil.RTC_GAIN);
            }
        }
        String streamUrl = getStreamUrl(payload);
        if (streams.containsValue(streamUrl) && (audioPeers.containsValue(streamUrl) ||
                videoPeers.containsValue(streamUrl))) {
        } else {
            removePeer(payload);
            return;
        }
        TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
        if (ti == null) {
            return;
        }
        if (hasRender) {
            final String type=getPeerType(payload);
            if (TextUtils.equals(type,"v:")){
                if(isOpeningDrawpad){
                    videoPeers.remove(ti.subsid);
                    removePeer(payload);
                    return;
                }
                updateRosterOnUi(remoteStream, ti);
                main.baseLayout.post(String.format("%s\t%b", ti.uid, true), "$t.update-online");
            }else if(TextUtils.equals(type,"a:")){
                ti.head(true, 1f);
                final ViewGroup par = (ViewGroup) ti.hd;
                if (par != null) {
                    final View avatarView = par.getChildAt(par.getChildCount() - 1);
                    avatarView.post(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setAlpha(1f);
                        }
                    });
                }
            }
        } else {
            ti.head(true, 1f);
            toggleHead(ti.hd, true);
        }
        if (gridAuxi.getViewEx() == null) {
            gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
            gridAuxi.updateLayout();
            if (gridAuxi.isPageLandscape()) {
                gridAuxi.updateClip();
            }
        }
    }

    /**
     * Handles a lost stream. Remote tiles are detached, and a peer that is no longer wanted is not
     * reconnected, except a video peer in mReCreateMap, which is rebuilt at once. For the
     * publishing peer, a stopped push only clears localStreamUrl. A lost stream of this client's
     * own lowers networkStatus, and onReconnectPeer runs 2 seconds later.
     */
    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
        if(!TextUtils.equals("p:",getPeerType(payload))){
            TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
            if (ti == null) {
                return;
            }
            if (hasRender) {
                if (remoteStream != null && remoteStream.videoTracks != null &&
                        remoteStream.videoTracks.size() > 0) {
                    if (ti.vr != null) {
                        MediaStream ms = RtcUtil.getRemoteMediaStream(payload);
                        if (ms != null && ms.videoTracks.size() > 0) {
                            RtcClient.removeVideoRenderer(ms, ti.vr);
                        }
                    }
                    if (ti.cb instanceof View) {
                        if (onlyModerator()) {
                            if (ti.uid.startsWith("share_")) {//共享屏幕
                                resetFloatWindow();
                            } else {
                                restoreLayoutIfFull((View) ti.cb, null);
                            }
                        } else if (isDoubleLayout()) {
                            if (ti.uid.startsWith("share_")) {//共享屏幕
                                resetFloatWindow();
                            } else {
                                restoreLayoutIfFull((View) ti.cb, null);
                            }
                        } else {
                            restoreLayoutIfFull((View) ti.cb, null);
                        }
                        RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
                    }
                    ti.reset(null, null);
                    if (!ti.audio) {
                        if (mLive.isMeeting() || !onlyModerator()) {
                            ti.head(true, -0.2f);
                            toggleHead(ti.hd, true);
                        }
                    }
                }
            } else {
                ti.head(true, 0.2f);
                toggleHead(ti.hd, true);
            }
            // Streams closed on purpose or no longer tracked are not reconnected.
            if (remoteStream == null || ti.close || !streams.containsKey(ti.subsid) ||
                    (TextUtils.equals("a:", getPeerType(payload)) &&
                            !audioPeers.containsKey(ti.subsid)) || (TextUtils.equals("v:",
                    getPeerType(payload)) && !videoPeers.containsKey(ti.subsid))) {
                if (TextUtils.equals("v:", getPeerType(payload))) {//重新创建了Peer
                    String peerId=mReCreateMap.remove(ti.subsid);
                    if (!TextUtils.isEmpty(peerId)&&TextUtils.equals(payload,peerId)) {
                        videoPeers.put(ti.subsid, streams.get(getSubSid(payload,true)));
                        createPeer(payload);
                        return;
                    }
                }
                return;
            }
        }else {
            if (isStopPush) {//暂停推流
                localStreamUrl = null;
                return;
            }
            // A screen-share peer is kept only when there is no combiner or while the combiner is
            // sharing (mode 2).
            if (payload.startsWith("p:content:")) {//屏幕分享
                if (cameraCombiner == null || cameraCombiner.getMode() == 2) {

                } else {
                    return;
                }
            }
        }
        boolean netFlag = false;
        if(mLive.isMeeting()){
            if (TextUtils.equals("p:", getPeerType(payload))) {//本地流
                netFlag = true;
            }
        }else if(!TextUtils.isEmpty(localStreamUrl)||mLive.isModerator()){
            if (TextUtils.equals("p:", getPeerType(payload))) {//本地流
                netFlag = true;
            }
        }else{
            TalkInfo talkInfo = getRemoteTalk(getSubSid(payload, true));
            if(talkInfo!=null&&TextUtils.equals(talkInfo.uid,mLive.getUid())
                    &&TextUtils.equals("a:",getPeerType(payload))
                    &&audioPeers.containsValue(getStreamUrl(payload))){
                netFlag=true;
            }
        }
        if (netFlag && networkStatus >= 0) {
            networkStatus -= 1;
            isReconnecting = true;
        }
        // The TaskReflex is passed itself as the task argument, so onReconnectPeer can repost the
        // same call every 5 seconds.
        TaskReflex delay = new TaskReflex(this, "onReconnectPeer");
        delay.types(new Class[] { Runnable.class, String.class });
        delay.datas(new Object[] { delay, payload });
        TaskDispatcher.post(delay, 2000);
    }

    /**
     * Retries a dropped peer. It stops when finishing or in a plain live room that is no longer
     * living, and drops remote peers that are no longer tracked. A failed ping re-checks the
     * network and retries in 5 seconds; a good ping re-creates the peer, unless it is the
     * publishing peer after the push stopped.
     */
    public void onReconnectPeer(Runnable task, String peer) {
        if (main.isFinishing()||(!mLive.isMeeting()&&!mLive.getSession().optBoolean("liveMeeting")
                   &&!mLive.isLiving())) {
            RtcUtil.tryPing(false);
            return;
        }
        if (TextUtils.equals("p:", getPeerType(peer))) {
            if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting") &&
                    networkStatus < 0 &&!mLive.getSession().exist("role")) {
                // The post-increment gives up on the fifth call: counts 0 to 3 pass, and 4 clears
                // localStreamUrl and resets the count.
                if(this.reConnPeerCount++ > 3){
                    localStreamUrl = null;
                    reConnPeerCount=0;
                    return;
                }
            }
        } else {
            String streamUrl = getStreamUrl(peer);
            if (!streams.containsValue(streamUrl) || (TextUtils.equals("a:",
                    getPeerType(peer)) && !audioPeers.containsValue(streamUrl)) ||
                    (TextUtils.equals("v:", getPeerType(peer)) &&
                            !videoPeers.containsValue(streamUrl))) {
                removePeer(peer);
                return;
            }
        }
        if (!RtcUtil.tryPing(true)) {
            boolean netFlag=false;
            if(mLive.isMeeting()){
                if (TextUtils.equals("p:", getPeerType(peer))) {//本地流
                    netFlag = true;
                }
            }else if(!TextUtils.isEmpty(localStreamUrl)||mLive.isModerator()){
                if (TextUtils.equals("p:", getPeerType(peer))) {//本地流
                    netFlag = true;
                }
            }else{
                TalkInfo talkInfo = getRemoteTalk(getSubSid(peer, true));
                if(talkInfo!=null&&TextUtils.equals(talkInfo.uid,mLive.getUid())
                        &&TextUtils.equals("a:",getPeerType(peer))
                        &&audioPeers.containsValue(getStreamUrl(peer))){
                    netFlag=true;
                }
            }
            if(netFlag){
                CommonUtil.toast("当前网络状态不佳");
            }
            RtcUtil.check();
            TaskDispatcher.post(task, 5000);
        } else if (!RtcUtil.containsPeer(peer) && (!TextUtils.equals("p:",
                getPeerType(peer)) || !isStopPush)) {
            createPeer(peer);
        }
    }

    /**
     * PUT <eid>/link/<audienceId>/control?action=stop cuts another user's link.
     */
    public Object onCutLinkStart(String audienceId) {
        JsonModal data = new JsonModal(false);
        data.put("action", "stop");
        String url=String.format("%s/link/%s/control?",LiveUtil.getEid(),audienceId);
        url=NetA2Mapper.formatUrl(url,LangUtil.toParams(data.toGeneric()));
        int code=main.getMainHttp().reqCode("live",new String[]{url},new NetReqBody("PUT",null),NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    public void onCutLinkEnd(int code) {
        isLock = false;
        if (code != 0) {
            if (code == 1) {
                CommonUtil.toast("没有权限");
            } else {
                CommonUtil.toast("操作失败");
            }
        }
    }


    /**
     * Moderators can cut anyone; admins cannot cut users who are in the admins list.
     */
    protected void onDoubleClickTalkUser() {
        if(selectedUid!=null){
            List<String> list = null;
            if (mLive.getSession().asModal("admins") != null) {
                list = mLive.getSession().toList(String.class);
                mLive.getSession().pop();
            }
            if (mLive.isModerator() || (mLive.isAdmin() && (list==null||!list.contains(selectedUid)))) {
                mLive.openMenu(core, "stop_link", new String[]{mLive.isMeeting()?"移出会议":"断开连线"});
            }
        }
    }

    @Override
    public void onClickGrid(int index, int xCol, int yCol) {
        onDoubleClick(index, xCol, yCol);
    }

    /**
     * Shows or hides the header, the close button and the chat together; showing also restarts the
     * fade clocks.
     */
    protected void toggleView(boolean show) {
        if (mLive.isMeeting()) {
            core.findViewById(R.id.fl_meeting).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            ivScale.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mTvTime.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            tvLiving.setVisibility(show&&mLive.isLiving()?View.VISIBLE:View.GONE);
            tvRecord.setVisibility(show&&cameraCombiner!=null&&cameraCombiner.isRecording()?View.VISIBLE:View.GONE);
            if (show) {
                onViewShowTime = timeCount;
            }
        } else {
            core.findViewById(R.id.rl_live).setVisibility(show ? View.VISIBLE :
                    View.INVISIBLE);
            if (mDrawpad != null) {
                mDrawpad.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
        ivClose.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        rvChat.setVisibility(!show ? View.INVISIBLE : View.VISIBLE);
        mShowTime = timeCount;
        mAdapter.showMsg();
        onToggleView(show);
    }

    /**
     * A tap toggles the input bar, and the rest of the overlay follows its new state.
     */
    @Override
    public void onTap(MotionEvent event) {
        mInputView.toggleView();
        toggleView(mInputView.isShown());
    }

    @Override
    public void onScale(float scale, float centerX, float centerY) {
        onScaleSpeaker(scale, centerX, centerY);
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        onScrollSpeaker(distanceX, distanceY);
    }

    /**
     * Runs after the presenter removes a tile, and stops early if the user is still present.
     * Otherwise the local audio track is re-enabled if the local tile left, and the remaining
     * single tile or share is shown full. An empty live meeting gets its tip, the user is marked
     * offline, and live rooms reset muteMic and pushCtrl.
     */
    @Override
    protected void removeRoster(final TalkInfo ti){
        if (main.isFinishing()) return;
        removeTalkUser(ti);
        if (talkInfos.contains(ti)) return;  // 仍在成员列表中，不切换模式
        if (mOnlyAudioList != null) mOnlyAudioList.remove(ti.uid);
        if (VideoRendererGui.getInstance() != null && ti == getLocalTalk()) {
            if (!rtcThird.enableAudioTrack()) {
                rtcThird.setAudio(true);
            }
        }
        if (mLive.isMeeting() || mLive.getSession().optBoolean("liveMeeting")) {
            if(talkInfos.size() == 1){
                TalkInfo local = talkInfos.get(0);
                if(local == ti) return;

                // With no locked grid, the remaining tile goes full through showFullView. With a
                // locked grid, the renderer's current params are saved as its tag and it is
                // expanded a second later.
                int grid = gridAuxi.getLockGrid();
                if(grid == -1){
                    showFullView(local, talkInfos.indexOf(local));
                }else{
                    final View view = (View)local.cb;
                    if(view != null) {
                        view.setTag(view.getLayoutParams());
                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                updateFullTalk(view);
                                view.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                        gridAuxi.setLockGrid(talkInfos.indexOf(local));
                    }
                }
                if (cameraCombiner != null && cameraCombiner.getMode() == 2)
                    setAudioMode(true);
                else setAudioMode(local.audio);
            }
            else if (isDoubleLayout()) {
                // 切换到分享画面
                int grid = gridAuxi.getLockGrid();
                // In the double layout, the share tile becomes the full view and the other tile
                // floats.
                if(grid == -1){
                    for(TalkInfo item : talkInfos){
                        if(item.uid.startsWith("share_")){
                            showFullView(item, talkInfos.indexOf(item));
                            break;
                        }
                    }
                }else{
                    TalkInfo local = talkInfos.get(grid);
                    if(!local.uid.startsWith("share_")){
                        for(TalkInfo item : talkInfos){
                            if(item.uid.startsWith("share_")){
                                final View view = (View)item.cb;
                                view.setTag(view.getLayoutParams());
                                updateFullTalk(view);
                                view.setVisibility(View.VISIBLE);
                                gridAuxi.setLockGrid(talkInfos.indexOf(item));
                                ((View)local.cb).setTag(null);
                                break;
                            }
                        }
                    }
                }
                showDoubleStreams(false);
            }

        } else if(onlyModerator()){  // 只有主持人在显示大窗口.
            if(existShare()){  // 存在分享画面
                int grid = gridAuxi.getLockGrid();
                if(grid == -1){
                    for(TalkInfo item : talkInfos){
                        if(item.uid.startsWith("share_")){
                            showFullView(item, talkInfos.indexOf(item));
                            break;
                        }
                    }
                }else{
                    TalkInfo local = talkInfos.get(grid);
                    if(!local.uid.startsWith("share_")){
                        for(TalkInfo item : talkInfos){
                            if(item.uid.startsWith("share_")){
                                final View view = (View)item.cb;
                                view.setTag(view.getLayoutParams());
                                updateFullTalk(view);
                                view.setVisibility(View.VISIBLE);
                                gridAuxi.setLockGrid(talkInfos.indexOf(item));
                                ((View)local.cb).setTag(null);
                                break;
                            }
                        }
                    }
                }
                showDoubleStreams(false);
            }else {
                TalkInfo local = null;
                if(mLive.isModerator()){
                    local = getLocalTalk();
                }else{
                    local = getRemoteTalkByUid(mLive.getUid());
                }
                if (local != null) {
                    if(local != ti && local.cb != null) {
                        showFullView(local, talkInfos.indexOf(local));
                    }
                    if (cameraCombiner != null && cameraCombiner.getMode() == 2)
                        setAudioMode(true);
                    else setAudioMode(local.audio);
                }
            }
        }

        if (mLive.getSession().optBoolean("liveMeeting")) {
            if (talkInfos.isEmpty() && mLive.isLiving() && mLive.getSession().optBoolean("liveMeeting")) {
                if (tvTips == null) {
                    tvTips = new TextView(main);
                }
                tvTips.setText("暂无参会人员");
                tvTips.setTextColor(Color.WHITE);
                tvTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                core.addView(tvTips, fp);
            }
        }

        if (!talkInfos.contains(ti)) {
            // 更新连麦列表和用户在线状态
            mLive.setLinkList(ti.uid, false);
            main.baseLayout.post(String.format("%s\t%b", ti.uid, false), "$t.update-online");
        }

        if (!mLive.isMeeting()) {
            mLive.setSession("muteMic", false);
            pushCtrl = -1;
        }
    }
    /**
     * A live moderator who is connected but not living starts the broadcast automatically.
     */
    @Override
    protected void onStatusOfConnected(){
        if (!mLive.isMeeting() && mLive.isModerator() && !mLive.isLiving() && !isLock) {
            isLock = true;
            TaskDispatcher.push(new TaskSafeRef(this, "onLiveStart", new Class[]{String.class}, new Object[]{"start"}
                    , "onLiveEnd", new Class[]{int.class, String.class}));
        }
    }

    /**
     * Extra status codes: 1008 opens and 1009 closes the whiteboard, 1023 updates a mic badge,
     * 1024 and 1025 show and hide a lite app, and 1026 with reason 19 drops a sender's video.
     * Every code except an early return from 1008 also reaches the presenter.
     */
    @Override
    protected void onStatusOfOthers(int status, final String payload){
        JsonModal m;
        List<String> appList;
        switch (status) {
            case 1008: // 打开白板
                toggleDrawpad(true);
                // When another activity is on top, the board is only remembered in isOpenDrawpad,
                // and the presenter is not called.
                if(!(CoreActivity.getActivity(-1) instanceof TalkActivity)) {
                    isOpenDrawpad = cameraCombiner.isNeedDrawpad();
                    return;
                }  else{
                    removeAllVideoStreams(true);
                }
                break;
            case 1009:  // 关闭白板
                isOpenDrawpad = false;
                toggleDrawpad(false);
                break;
            case 1023: // 更新静音状态
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        // payload is uid\tfield\tmute, and the middle field is not read here. A
                        // mute for a user without a tile is kept in muteMap until addTalkUser
                        // creates the tile.
                        String[] muteArr = payload.split("\t");
                        String uid = muteArr[0];
                        String s = muteArr[1];
                        boolean mute = Boolean.parseBoolean(muteArr[2]);
                        TalkInfo ti;
                        if (TextUtils.equals(uid, mLive.getUid())) {
                            if (ivMicrophone != null) {
                                ivMicrophone.setImageResource(mute? R.drawable.live_mic_mute : R.drawable.live_mic);
                            } else {
                                // 麦克风按钮未创建时先保存静音状态
                                mLive.setSession("live_mute", mute);
                            }
                        }
                        ti = getRemoteTalkByUid(uid);
                        if (ti != null && ti.hd != null) {
                            ti.mute = mute;
                            FrameLayout flMic = (FrameLayout)ti.hd.findViewById(104);
                            ImageView ivMute = (ImageView)flMic.getChildAt(0);
                            ivMute.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                            ivMute.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                            flMic.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
                            setSpeakerMic(ti);
                        } else {
                            muteMap.put(uid, mute);
                        }
                    }
                });
                break;
            case 1024:  // 显示全民应用
                if (mLive.getSession().exist("liteApps")) {
                    appList = (List) mLive.getSession().optModal("liteApps").toList(String.class);
                } else {
                    appList = null;
                }
                if (appList == null) appList = new ArrayList<>();
                boolean exist = false;
                m = new JsonModal(payload);
                // An app is added to liteApps only if no entry has the same uri; it is then
                // announced to the page as 1\tpayload.
                for (String item : appList) {
                    JsonModal jsonModal = new JsonModal(item);
                    if (TextUtils.equals(jsonModal.optString("uri"), m.optString("uri"))) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) appList.add(payload);
                mLive.setSession("liteApps", appList);
                main.baseLayout.post(String.format("%d\t%s", 1, payload), "$t.lite-app");
                toggleLiteAppView(true, payload);
                break;
            case 1025:  // 关闭全民应用
                if (mLive.getSession().exist("liteApps")) {
                    appList = (List) mLive.getSession().optModal("liteApps").toList(String.class);
                    // The first entry with the same uri is removed, and the page is told
                    // 0\tpayload.
                    if (appList != null && !appList.isEmpty()) {
                        String uri = new JsonModal(payload).optString("uri");
                        for (String temp : appList) {
                            JsonModal jsonModal = new JsonModal(temp);
                            if (TextUtils.equals(uri, jsonModal.optString("uri"))) {
                                if (appList.remove(temp)) mLive.setSession("liteApps", appList);
                                break;
                            }
                        }
                    }
                }
                main.baseLayout.post(String.format("%d\t%s", 0, payload), "$t.lite-app");
                toggleLiteAppView(false, payload);
                break;
            case 1026:
                m = new JsonModal(payload);
                String from = m.optString("sid");
                // Reason 19 asks for audio only from that sender, so its video peer is removed.
                if (m.optInt("reason") == 19) {  // 只接收音频，断开视频流
                    if (mOnlyAudioList == null) mOnlyAudioList = new ArrayList<>();
                    String sid = getSubSid(from);
                    mOnlyAudioList.add(sid);
                    TalkInfo ti = getRemoteTalk(sid);
                    if (ti != null) {
                        String subsid = ti.subsid;
                        if (subsid != null) mOnlyAudioList.remove(subsid);
                        if (videoPeers.containsKey(subsid)) {
                            // 断开视频流
                            String peerId = getPeerId("v:", subsid, subsid);
                            videoPeers.remove(subsid);
                            removePeer(peerId);
                        }
                    }
                }
                break;
        }
        super.onStatusOfOthers(status, payload);
    }

    /**显示隐藏全民应用*/
    private void toggleLiteAppView(final boolean open, final String payload) {
        // Builds or removes the lite-app card on the dispatcher. The id is the uri without its
        // 4-character app: prefix. Opening returns when the card already shows that id or has no
        // tag, and otherwise replaces a card for another app; closing removes only a card that
        // shows this id.
        final JsonModal data = new JsonModal(payload);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                String id = data.optString("uri").substring(4);  // 去掉uri前缀
                if (open) {  // 显示视图
                    if (mLiteAppView != null) {
                        if (mLiteAppView.getTag() == null
                                || TextUtils.equals(String.valueOf(mLiteAppView.getTag()), id))
                            return;  // 已经存在显示,不能重复显示
                        if (mLiteAppView.getParent() != null) main.baseLayout.removeView(mLiteAppView);
                        mLiteAppView = null;
                    }
                    if (mLiteAppView == null) {
                        FrameLayout layout = new FrameLayout(main);
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(core.getScaledSize(8));
                        gd.setColor(Color.WHITE);
                        layout.setBackground(gd);

                        ImageView ivClose = new ImageView(main);
                        ivClose.setImageResource(R.drawable.navi_close);
                        ivClose.setColorFilter(Color.BLACK);
                        int padding = core.getScaledSize(8);
                        ivClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLiteAppView.getParent() != null) main.baseLayout.removeView(mLiteAppView);
                            }
                        });
                        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(core.getScaledSize(32)
                                , core.getScaledSize(32));
                        fp.gravity = Gravity.RIGHT;
                        layout.addView(ivClose, fp);

                        LinearLayout linear = new LinearLayout(main);
                        linear.setOrientation(LinearLayout.VERTICAL);
                        linear.setGravity(Gravity.CENTER);

                        // ivLogo
                        ImageView ivLogo = new ImageView(main);
                        // The logo is loaded from <cdn>/imgs/avatar/m/<id>.png, with a default
                        // image while loading and on error.
                        Glide.with(main)
                                .load(String.format("%s/imgs/avatar/m/%s.png", mCoreInfo.getCdnUrl(), id))
                                .placeholder(R.drawable.live_app_def)
                                .error(R.drawable.live_app_def)
                                .dontAnimate()
                                .into(ivLogo);
                        linear.addView(ivLogo, new LinearLayout.LayoutParams(core.getScaledSize(32)
                                , core.getScaledSize(32)));
                        String title = null;
                        String desc = null;
                        if (data.asModal("extras") != null) {
                            title = data.optString("title");
                            desc = data.optString("description");
                            data.pop();
                        }
                        if (!TextUtils.isEmpty(title)) {
                            // tvName
                            TextView tvName = new TextView(main);
                            tvName.setText(title);
                            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            tvName.setTextColor(Color.BLACK);
                            tvName.setEllipsize(TextUtils.TruncateAt.END);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                                    , ViewGroup.LayoutParams.WRAP_CONTENT);
                            llp.topMargin = core.getScaledSize(8);
                            linear.addView(tvName, llp);
                        }
                        if (!TextUtils.isEmpty(desc)) {
                            // tvDesc
                            TextView tvDesc = new TextView(main);
                            tvDesc.setGravity(Gravity.CENTER);
                            tvDesc.setText(desc);
                            tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tvDesc.setTextColor(main.getResColor(R.color.alert_text_negative));
                            tvDesc.setMaxLines(2);
                            tvDesc.setEllipsize(TextUtils.TruncateAt.END);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                                    , ViewGroup.LayoutParams.WRAP_CONTENT);
                            linear.addView(tvDesc, llp);
                        }
                        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                                , ViewGroup.LayoutParams.WRAP_CONTENT);
                        llp.gravity = Gravity.CENTER;
                        llp.bottomMargin = core.getScaledSize(6);
                        layout.addView(linear, llp);

                        // tvOpen
                        TextView tvOpen = new TextView(main);
                        GradientDrawable gd1 = new GradientDrawable();
                        gd1.setCornerRadius(core.getScaledSize(4));
                        gd1.setColor(main.getResColor(R.color.title_wrap));
                        tvOpen.setBackground(gd1);
                        tvOpen.setGravity(Gravity.CENTER);
                        padding = core.getScaledSize(4);
                        tvOpen.setPadding(0, padding, 0, padding);
                        tvOpen.setText("进入");
                        tvOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tvOpen.setTextColor(Color.WHITE);
                        tvOpen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Entering sends open_lite_app, opens the app page, which reports
                                // close_lite_app when it closes, and then hides the card.
                                if (data.asModal("extras") != null) {
                                    core.onMessage(core, null, "open_lite_app");
                                    FixUtil.openLitePage(core, data.optString("url")
                                            , data.optString("title"), true, "close_lite_app");
                                    data.pop();
                                }
                                toggleLiteAppView(false, payload);  // 隐藏视图
                            }
                        });
                        llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                , ViewGroup.LayoutParams.WRAP_CONTENT);
                        llp.gravity = Gravity.BOTTOM;
                        llp.leftMargin = core.getScaledSize(4);
                        llp.rightMargin = llp.leftMargin;
                        llp.bottomMargin = llp.leftMargin;
                        layout.addView(tvOpen, llp);

                        mLiteAppView = layout;
                        mLiteAppView.setTag(id);
                        int width = core.getScaledSize(90);
                        // A height of 160 fits the logo, title and description; 140 is used
                        // otherwise.
                        int height = core.getScaledSize(linear.getChildCount() == 3? 160 : 140);  // 有标题和描述时子视图为3个
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ABOVE, R.id.live_func);
                        lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical) * 2;
                        lp.bottomMargin = core.getScaledSize(48);
                        main.baseLayout.putView(mLiteAppView, lp);
                    }
                } else {  // 隐藏视图
                    if (mLiteAppView != null) {
                        if (mLiteAppView.getParent() != null) {
                            String tag = String.valueOf(mLiteAppView.getTag());
                            if (!TextUtils.equals(tag, id)) return;
                            main.baseLayout.removeView(mLiteAppView);
                        }
                        mLiteAppView = null;
                    }
                }
            }
        });
    }

    /**
     * Adds a tile and keeps the layout consistent. The first tile triggers showTalkUsers and, in a
     * live room, starts the camera for a viewer whose subsid is empty. Later tiles re-show hidden
     * views and start the camera for the local user (null subsid); in live rooms the local tile is
     * also moved first. A pending mute from muteMap is applied to the new tile.
     */
    @TargetApi(11)
    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid) {

        mLive.setLinkList(uid, true);

        TalkInfo ti;
        if (talkInfos.size() == 0) {
            ti = new TalkInfo(uid);
            ti.name = name;
            ti.subsid = subsid;
            talkInfos.add(ti);

            showTalkUsers();

            if (muteMap.containsKey(ti.uid)) {
                ti.mute = muteMap.remove(ti.uid);
                FrameLayout fl = (FrameLayout) ti.hd.findViewById(104);
                ImageView ivMic = (ImageView) (fl.getChildAt(0));
                ivMic.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                ivMic.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                fl.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
                setSpeakerMic(ti);
            }
            if (!mLive.isMeeting()) {
                if (!mLive.isModerator() && TextUtils.isEmpty(subsid)) {
                    startCam();
                }
                if (mLive.getSession().optBoolean("liveMeeting")) {
                    if (tvTips != null) {
                        core.removeView(tvTips);
                        tvTips = null;
                    }
                }
            }
        } else {
            if (onlyModerator()) {
                if (TextUtils.equals(uid, mLive.getUid()) || uid.startsWith("share_")) {

                } else {
                    for (int idx=0; idx<talkInfos.size(); idx++) {
                        TalkInfo ti1 = talkInfos.get(idx);
                        if (gridAuxi.getLockGrid() == -1) {
                            View ll = core.findViewById(100);
                            if (ll != null) {
                                ll.setVisibility(View.VISIBLE);
                            }
                        }
                        ti1.head(true, ti1.audio ? 0f : -0.2f);
                        View view = (View) ti1.cb;
                        if (view != null && view.getVisibility() == View.INVISIBLE) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (isDoubleLayout() || talkInfos.size() == 1) {
                for (TalkInfo ti2 : talkInfos) {
                    if (ti2.hd != null && ti2.hd.getVisibility() == View.INVISIBLE) {
                        ti2.hd.setVisibility(View.VISIBLE);
                        ti2.head(true, ti2.audio ? 0f : -0.2f);
                    }
                    View view = (View) ti2.cb;
                    if (view != null && view.getVisibility() == View.INVISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

            ti = addNewTalkUser(name, uid, subsid);
            List<TalkInfo> orders = null;
            if (subsid == null) {
                startCam();
            }
            if (!mLive.isMeeting()) {
                if (subsid == null) {
                    orders = new ArrayList<>();
                    orders.add(ti);
                    for (TalkInfo ti3 : talkInfos) {
                        if (ti3 != ti) {
                            orders.add(ti3);
                        }
                    }
                    userRawStreamOrders = null;
                    userNowSubsidOrders = null;
                }
                if (orders != null) {
                    // Entries with a null subsid use the new tile's uid, and the others use their
                    // stream URL; reorderRoster then places them.
                    String[] raws = new String[orders.size()];
                    for (int i=0; i<orders.size(); i++) {
                        TalkInfo ti4 = orders.get(i);
                        if (ti4.subsid == null) {
                            raws[i] = ti.uid;
                        } else {
                            raws[i] = streams.get(ti4.subsid);
                        }
                    }
                    reorderRoster(raws);
                }
            }
            setAudioMode(false);

            if (muteMap.containsKey(ti.uid)) {
                ti.mute = muteMap.remove(ti.uid);
                FrameLayout fl = (FrameLayout) ti.hd.findViewById(104);
                ImageView ivMic = (ImageView) (fl.getChildAt(0));
                ivMic.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                ivMic.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                fl.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
                setSpeakerMic(ti);
            }
        }
        return ti;
    }

    /**
     * A moderator's index 0 is the local tile and is skipped. The last tile with the subsid wins,
     * and when none matches, the subsid is tried as a uid.
     */
    @Override
    protected TalkInfo getRemoteTalk(String subsid) {
        TalkInfo ti = null;
        int start = 0;
        if (mLive.isModerator()) {
            start = 1;
        }
        for (int i=start; i<talkInfos.size(); i++) {
            TalkInfo ti2 = talkInfos.get(i);
            if (TextUtils.equals(subsid, ti2.subsid)) {
                ti = ti2;
            }
        }
        if (ti == null) {
            ti = getRemoteTalkByUid(subsid);
        }
        return ti;
    }

    @Override
    protected TalkInfo getRemoteTalkByUid(String uid) {
        if (talkInfos != null) {
            for (int i = 0, count = talkInfos.size(); i < count; i++) {
                if (TextUtils.equals(uid, talkInfos.get(i).uid)) {
                    return talkInfos.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Falls back to a cached tile for this user, named from the profile nickname and sized to half
     * the smaller page side; a 1080x1920 page gives 540x540. It returns null while talkInfos is
     * null.
     */
    @Override
    protected TalkInfo getLocalTalk() {
        if (talkInfos == null) {
            return null;
        }
        TalkInfo ti = super.getLocalTalk();
        if (ti == null) {
            if (me == null) {
                CoreInfo core = (CoreInfo)main.getSetting();
                me = new TalkInfo(((CoreInfo)main.getSetting()).getUid());
                me.name = core.getUserInfo().optString("nickname");
                int pix = Math.min(this.core.getWidth(), this.core.getHeight());
                if (pix == 0) {
                    pix = Math.min(main.getFitsWidth(), main.getFitsHeight());
                }
                pix = pix / 2;
                me.wp = pix;
                me.hp = pix;
            }
            ti = me;
        }
        return ti;
    }

    /**
     * Empty here, so calls to this overload from the presenter have no effect; the MediaStream
     * overload below does the full-screen work.
     */
    @Override
    protected void showFullView(final TalkInfo ti, int grid) {
    }

    /**
     * Tracks each renderer's frame size in recordScale and re-fits the locked full-screen
     * renderer. Meetings store -1x-1, so they always use aspect-fit. In landscape a wide frame
     * fills and a tall one fits; in portrait it is the other way round.
     */
    protected RendererCommon.RendererEvents setRendererEvents(final TalkInfo ti) {
        return new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                if (mLive.isMeeting()) {
                    width = -1;
                    height = -1;
                }
                recordScale.put(ti.uid, new int[]{width, height});
                int grid = gridAuxi.getLockGrid();
                // There is nothing to resize without a locked tile, with host-plus-share, in the
                // double layout, or when the locked index is past the end of the list.
                if (grid == -1 || (onlyModerator() && existShare()) || isDoubleLayout()
                        || grid >= talkInfos.size()) {
                    return;
                }
                TalkInfo talkInfo = talkInfos.get(grid);
                if (talkInfo == null || talkInfo.cb == null) {
                    return;
                }
                View view = (View) talkInfo.cb;
                VideoRenderer.Callbacks render = (VideoRenderer.Callbacks) view;
                FrameLayout.LayoutParams layParams;
                RendererCommon.ScalingType type;
                if (gridAuxi.isPageLandscape()) {
                    layParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            gridAuxi.getPageWidth(), Gravity.CENTER_HORIZONTAL);
                    layParams.leftMargin -= gridAuxi.getColCount() * gridAuxi.getColWidth() / 2;
                    if (width == -1 && height == -1) {
                        type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    } else if (width >= height) {
                        type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                    } else {
                        type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    }
                } else {
                    layParams = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(),
                            LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                    if (width == -1 && height == -1) {
                        type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    } else if (width >= height) {
                        type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    } else {
                        type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                    }
                }
                layParams.leftMargin += gridAuxi.getPageOffset();
                VideoRendererGui.update(render, layParams, type, false);
            }
        };
    }

    /**
     * Creates a full-page renderer: aspect-fit and centred for meetings and shares, aspect-fill
     * otherwise. The small-tile params are kept as the view's tag for restoring later, and the
     * grid is locked on this tile.
     */
    private void showFullView(MediaStream remoteStream, TalkInfo ti) {
        RendererCommon.ScalingType type;
        FrameLayout.LayoutParams layParams;
        if (mLive.isMeeting() || ti.uid.startsWith("share_")) {
            if (gridAuxi.isPageLandscape()) {
                layParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        gridAuxi.getPageWidth(), Gravity.CENTER_HORIZONTAL);
            } else {
                layParams = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(),
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
            }
            type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        } else {
            layParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }
        VideoRenderer.Callbacks cb = VideoRendererGui.create(layParams, type, false, setRendererEvents(ti));
        VideoRenderer vr = RtcClient.createVideoRenderer(remoteStream, cb);
        ti.reset(cb, vr);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ti.wp, ti.hp);
        params.leftMargin = ti.xp;
        params.topMargin = ti.yp;
        ((View) cb).setTag(params);
        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(talkInfos.indexOf(ti));
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
        View ll = core.findViewById(100);
        ll.setVisibility(View.INVISIBLE);
        ti.head(true, 1.0f);
        toggleHead(ti.hd, ti.audio);
        if (ti.audio) {
            ((View) cb).setVisibility(View.INVISIBLE);
            setAudioMode(ti.audio);
        }
    }

    /**
     * Creates a tile-sized renderer, aspect-fit in meetings and aspect-fill in live rooms.
     */
    protected void showNormalView(MediaStream remoteStream, TalkInfo ti) {
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(ti.wp, ti.hp);
        layParams.leftMargin = ti.xp;
        layParams.topMargin = ti.yp;
        VideoRenderer.Callbacks cb = VideoRendererGui.create(layParams,
                mLive.isMeeting()? RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                false, setRendererEvents(ti));
        VideoRenderer vr = RtcClient.createVideoRenderer(remoteStream, cb);
        ti.reset(cb, vr);
        ti.head(true, 1.0f);
        toggleHead(ti.hd, ti.audio);
        gridAuxi.setPointerVisible(true);
        setAudioMode(false);
    }

    /**
     * Picks the renderer layout for a new remote stream. Meetings and live meetings use tiles. A
     * live room with only the host shows it full; with a share as well, the share goes full and
     * the host floats.
     */
    @Override
    protected void updateRoster(MediaStream remoteStream, TalkInfo ti) {
        if (VideoRendererGui.getInstance() == null || main.isFinishing()) {
            return;
        }

        if (mLive.isMeeting() || mLive.getSession().optBoolean("liveMeeting")) {
            showNormalView(remoteStream, ti);
        } else {
            if (onlyModerator()) {
                if (existShare()) {
                    if (ti.uid.startsWith("share_")) {
                        showFullView(remoteStream, ti);
                    } else {
                        showNormalView(remoteStream, ti);
                    }
                    showDoubleStreams(true);
                } else {
                    showFullView(remoteStream, ti);
                }
            } else {
                showNormalView(remoteStream, ti);
            }
        }
    }

    /**
     * Moves a stream URL to the given index inside raw. Trace: raw A,B,C with C moved to index 0
     * becomes C,A,B. When the URL itself is absent, an entry with the same third /-separated
     * segment is replaced by it at the index.
     */
    private void moveStreamToIndex(String[] raw, String stream, int index) {
        if (raw.length > index && !TextUtils.isEmpty(stream)
                && !TextUtils.equals(raw[index], stream)) {
            List<String> list = new ArrayList<>();
            list.addAll(Arrays.asList(raw));
            int position = list.indexOf(stream);
            if (position == -1) {
                String uid = stream.split("/")[2];
                for (int i=0; i<list.size(); i++) {
                    if (TextUtils.equals(uid, list.get(i).split("/")[2])) {
                        position = i;
                        list.remove(i);
                        list.add(index, stream);
                        break;
                    }
                }
            } else {
                list.add(index, list.remove(position));
            }
            if (position == -1) {
                list.add(index, stream);
            }
            list.toArray(raw);
        }
    }

    @Override
    protected void reorderRoster(String[] raw) {
        adjustUserTalkLayout(raw);
    }

    /**
     * Column changes are ignored while a board or app covers the video.
     */
    @Override
    public void onSwitchVideo(int column) {
        if (isOpeningDrawpad) {
            return;
        }
        onShowVideo(column);
    }

    /**
     * Mode 1 is stored as audio-only for the subsid.
     */
    private void updateAudioTalk(String subsid, int mode) {
        if (talkAudios == null) {
            talkAudios = new HashMap<>();
        }
        talkAudios.put(subsid, mode == 1);
    }

    /**
     * A system line also re-shows the chat and follows the same scroll rules as receiveMsg.
     */
    private void showSysInfo(String content) {
        mShowTime = timeCount;
        mAdapter.showMsg();
        mAdapter.addSysInfo(content);
        isNewMsg = isMovingMsg;
        if (!isMovingMsg) {
            rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * True when the page shows only the host: one tile that is the host or a share, or the host
     * plus a share. Tiles host and share_x give true; tiles host and u2 give false.
     */
    private boolean onlyModerator() {
        if (talkInfos == null) {
            return false;
        }
        int size = talkInfos.size();
        if (size == 1) {
            String uid = talkInfos.get(0).uid;
            return TextUtils.equals(uid, mLive.getUid()) || uid.startsWith("share_");
        } else if (size == 2) {
            String uid1 = talkInfos.get(0).uid;
            String uid2 = talkInfos.get(1).uid;
            return (TextUtils.equals(uid1, mLive.getUid()) && uid2.startsWith("share_")) ||
                    (TextUtils.equals(uid2, mLive.getUid()) && uid1.startsWith("share_"));
        } else {
            return false;
        }
    }

    private boolean existShare() {
        for (TalkInfo ti : talkInfos) {
            if (ti.uid.startsWith("share_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Floats the room host's video over the full-screen share.
     */
    private void showDoubleStreams(boolean isDelay) {
        showDoubleStreams(mLive.getUid(), isDelay);
    }

    /**
     * Re-layers the share renderer behind the host's, and re-creates the host renderer as the
     * floating remoteRender. The float appears after the optional 1.5 second delay unless the host
     * tile is audio-only.
     */
    private void showDoubleStreams(String uid, boolean isDelay) {
        YuvImageRenderer localYUV = null, remoteYUV = null;
        TalkInfo talkInfo = null;
        if (mLive.getSession().optBoolean("liveMeeting")) {
            for (TalkInfo ti : talkInfos) {
                if (ti.uid.startsWith("share_")) {
                    remoteYUV = (YuvImageRenderer) ti.cb;
                } else {
                    localYUV = (YuvImageRenderer) ti.cb;
                    talkInfo = ti;
                }
            }
        } else {
            for (TalkInfo ti : talkInfos) {
                if (TextUtils.equals(ti.uid, uid)) {
                    localYUV = (YuvImageRenderer) ti.cb;
                    talkInfo = ti;
                } else if (ti.uid.startsWith("share_")) {
                    remoteYUV = (YuvImageRenderer) ti.cb;
                }
            }
        }
        if (localYUV == null || remoteYUV == null) {
            return;
        }
        ViewGroup par = (ViewGroup) localYUV.getParent();
        // Removing both views and adding the share first, then the host with media-overlay
        // z-order, puts the host on top.
        par.removeView(remoteYUV);
        par.removeView(localYUV);

        remoteYUV.setZOrderMediaOverlay(false);par.addView(remoteYUV);
        localYUV.setZOrderMediaOverlay(true);par.addView(localYUV);

        MediaStream ms;
        if (mLive.isModerator()) {
            ms = RtcUtil.getLocalMediaStream();
        } else {
            if (talkInfo == null) {
                return;
            }
            ms = RtcUtil.getRemoteMediaStream(getPeerId("v:", talkInfo.subsid, talkInfo.subsid));
        }
        if (ms == null || talkInfo == null) {
            return;
        }
        boolean isShow = false;
        if (ms.videoTracks.size() > 0) {
            RtcClient.removeVideoRenderer(ms, talkInfo.vr);
        }
        if (talkInfo.cb instanceof View) {
            if (gridAuxi.getLockGrid() == -1) {
                if (((View) talkInfo.cb).getVisibility() == View.VISIBLE) {
                    isShow = true;
                }
            }
            RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) (talkInfo.cb));
        }
        FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) ((View)talkInfo.cb).getLayoutParams();
        talkInfo.reset(null, null);
        remoteRender = VideoRendererGui.create(lparams, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        remoteRenderObj = RtcClient.createVideoRenderer(ms, remoteRender);
        talkInfo.reset(remoteRender, remoteRenderObj);
        // A host renderer that was not visible before stays hidden until the delayed layout runs.
        if (!isShow) {
            ((View) remoteRender).setVisibility(View.INVISIBLE);
        }
        final boolean finalIsShow = !talkInfo.audio;
        TaskDispatcher.post(new Runnable() {

            @Override
            public void run() {
                int width, height;
                if (gridAuxi.isPageLandscape()) {
                    width = gridAuxi.getPageHeight();
                } else {
                    width = gridAuxi.getPageWidth();
                }
                if (gridAuxi.isPageLandscape()) {
                    height = gridAuxi.getPageWidth();
                } else {
                    height = gridAuxi.getPageHeight();
                }
                // The same quarter-size float at 72% across and 3% down that the direction handler
                // uses.
                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(width / 4, height / 4);
                lparams.leftMargin = gridAuxi.getPageOffset() + (int) (width * 0.72);
                lparams.topMargin = (int) (height * 0.03);
                if (VideoRendererGui.getInstance() == null || remoteRender == null) {
                    return;
                }
                VideoRendererGui.update(remoteRender, lparams, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
                if (finalIsShow) {
                    ((View) remoteRender).setVisibility(View.VISIBLE);
                }
            }
        }, isDelay ? 1500 : 0);
    }

    /**
     * Binds chat lines. ctype 0 lines are user messages with a name, gold for others and white for
     * the user's own; ctype 1000 lines are gold system notices. isHidden hides every row, and
     * isOnlyShow shows only the last one.
     */
    private static class ChatAdapter extends BaseQuickAdapter<ChatInfo, BaseViewHolder> {

        public ChatAdapter() {
            super(R.layout.item_live_chat);
        }

        @Override
        protected void convert(BaseViewHolder helper, ChatInfo item) {
            // 普通消息
            if (item.getCtype() == 0) {
                helper.setText(R.id.tv_name, getValidName(item.getFrom_uid())).setVisible(R.id.tv_name, true)
                        // 自己的，白色字体，其余的，金黄色字体
                        .setTextColor(R.id.tv_name, item.isSelf() ? Color.WHITE : Color.parseColor("#FFD700"))
                        .setVisible(R.id.tv_colon, true)
                        .setText(R.id.tv_content, item.getContent())
                        .setTextColor(R.id.tv_content, Color.WHITE)
                        .addOnClickListener(R.id.ll_chat);
                // 处理链接
                AutoLinkSpan.updateUrlSpan(helper.getView(R.id.tv_content), item.isSelf());
                // 系统消息
            } else if (item.getCtype() == 1000) {
                helper.setVisible(R.id.tv_name, false)
                        .setVisible(R.id.tv_colon, false)
                        .setText(R.id.tv_content, item.getContent())
                        .setTextColor(R.id.tv_content, Color.parseColor("#FFD700"))
                        .addOnClickListener(R.id.ll_chat);
                AutoLinkSpan.updateUrlSpan(helper.getView(R.id.tv_content), false);
            }
            if (isHidden) {
                helper.setVisible(R.id.ll_chat,false);
            } else {
                if (isOnlyShow) {
                    if (helper.getAdapterPosition() == getItemCount() - 1) {
                        helper.setVisible(R.id.ll_chat,true);
                    } else {
                        helper.setVisible(R.id.ll_chat,false);
                    }
                } else {
                    helper.setVisible(R.id.ll_chat,true);
                }
            }
        }

        @Override
        public void addData(@NonNull ChatInfo data) {
            // In only-last mode, the current last row is rebound so it hides once the new line
            // becomes last.
            if (isOnlyShow) {
                notifyItemChanged(getItemCount() - 1);
            }
            super.addData(data);
        }

        public void addSysInfo(String content) {
            if (!TextUtils.isEmpty(content)) {
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.setCtype(1000);
                chatInfo.setContent(content);
                addData(chatInfo);
            }
        }

        private boolean isHidden;
        private boolean isOnlyShow;

        /**
         * Each toggle rebinds all rows, and only when the state actually changes.
         */
        public void hideMsg() {
            if (!isHidden) {
                isHidden = true;
                notifyDataSetChanged();
            }
        }

        public void showMsg() {
            if (isHidden) {
                isHidden = false;
                notifyDataSetChanged();
            }
        }

        public void showOnlyMsg(boolean onlyShow) {
            isHidden = false;
            isOnlyShow = onlyShow;
            notifyDataSetChanged();
        }
    }

    /**
     * Moves the floating stream back to its tile renderer, full page when only the host or the
     * double layout remain; without a stream the grid is unlocked. The floating renderer is
     * released afterwards.
     */
    private void resetFloatWindow() {
        if (remoteRender == null || remoteRenderObj == null) return;
        TalkInfo ti = null;
        MediaStream ms = null;
        for (TalkInfo tt: talkInfos) {
            if (tt.cb == remoteRender) {
                ti = tt;
                if (ti == getLocalTalk()) {
                    ms = RtcUtil.getLocalMediaStream();
                } else {
                    ms = RtcUtil.getRemoteMediaStream(getPeerId("v:", ti.subsid, ti.subsid));
                }
                break;
            }
        }
        if (ms != null) {
            if (ms.videoTracks.size() > 0 && remoteRenderObj != null) {
                RtcClient.removeVideoRenderer(ms, remoteRenderObj);
                remoteRenderObj = null;
            }
            if (ti != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
                lp.leftMargin = ti.xp;
                lp.topMargin = ti.yp;
                VideoRenderer.Callbacks cb = VideoRendererGui
                        .create(lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror(ti), setRendererEvents(ti));
                VideoRenderer vr = RtcClient.createVideoRenderer(ms, cb);
                ti.reset(cb, vr);
                // 单主播或双布局时，切换为全屏
                if (onlyModerator() || isDoubleLayout()) {
                    View view = (View) cb;
                    view.setTag(lp);
                    updateFullTalk(view);
                    gridAuxi.setLockGrid( talkInfos.indexOf(ti));
                }
            }
        } else {
            unlockGrid();
        }
        if (remoteRender != null && remoteRender instanceof View) {
            RtcClient.removeRendererCallbacks(remoteRender);
            remoteRender = null;
        }
    }

    /**
     * Empty here, although every layout change in this class calls it.
     */
    protected void setAudioMode(boolean setAudio) { }

    /**
     * Leaving a meeting or a living room hangs up with one ping before and one a second after;
     * when that later ping fails, the client disconnects and checks the network. A moderator's
     * unusual exit skips this. The activity always finishes.
     */
    private void exit() {
        if (mLive.isMeeting()) {
            RtcUtil.tryPing(true);
            onCancelOfHangUp();
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = RtcUtil.tryPing(true);
                    if (!success) {
                        RtcUtil.disconnect();
                        // 网络检测
                        NetworkChecker.check();
                    }
                }
            }, 1000);
        } else if (mLive.isLiving()) {
            if ((mLive.isModerator() && !isUnusualExit) || !mLive.isModerator()) {
                RtcUtil.tryPing(true);
                onCancelOfHangUp();
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = RtcUtil.tryPing(true);
                        if (!success) {
                            RtcUtil.disconnect();
                            // 网络检测
                            NetworkChecker.check();
                        }
                    }
                }, 1000);
            }
        }
        main.finish();
    }

    /**
     * Tapping a chat row re-shows the list and, for user lines from others, offers mention, copy
     * and report.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // 点击聊天列表，显示聊天信息
        mShowTime = timeCount;
        mAdapter.showMsg();
        mInputView.hideExtOrKeyboard();

        // 记录选中的聊天信息
        selectedChatInfo = (ChatInfo) adapter.getItem(position);
        // 如果是自己，不显示菜单
        String uid = selectedChatInfo.getFrom_uid();
        if (!TextUtils.equals(uid, mCoreInfo.getUid())) {
            if (selectedChatInfo.getCtype() == 0) {
                // 弹出菜单
                mLive.openMenu(core, "chat_click", new String[]{
                        "@Ta", "复制评论", "举报"
                }, -1, getValidName(uid));
            }
        }
    }

    /**
     * The double layout is a live meeting with exactly two tiles, where one uid starts with share_
     * and contains the other uid, such as share_u1 with u1.
     */
    private boolean isDoubleLayout() {
        return mLive.getSession().optBoolean("liveMeeting") && talkInfos.size() == 2 &&
                (talkInfos.get(0).uid.startsWith("share_") && talkInfos.get(0).uid.contains(talkInfos.get(1).uid)
                        || talkInfos.get(1).uid.startsWith("share_") && talkInfos.get(1).uid.contains(talkInfos.get(0).uid));
    }

    /**
     * Replaces the live-only fade loop and any earlier clock with one loop that updates the
     * display, ticks and calls onTalkTimerLoop every second until baseLayout is gone. timeCount
     * 125 shows 02:05, and 3725 shows 1:02:05.
     */
    private void startTimer() {
        if (timerTask != null) {
            timeCount = 0;
            TaskDispatcher.removeCallbacks(timerTask);
            timerTask = null;
        }
        if (timerMsg != null) {
            TaskDispatcher.removeCallbacks(timerMsg);
        }
        timerMsg = new Runnable() {
            public void run() {
                if (main.baseLayout == null) {
                    return; // 已经退出了
                }
                if (mTvTime != null) {
                    int minute = (int) (timeCount / 60);
                    int second = (int) (timeCount % 60);
                    if (timeCount >= 3600) {
                        int hour = minute / 60;
                        minute %= 60;
                        mTvTime.setText(String.format(Locale.US, "%d:%02d:%02d", hour, minute, second));
                    } else {
                        mTvTime.setText(String.format(Locale.US, "%02d:%02d", minute, second));
                    }
                }
                timeCount++;
                onTalkTimerLoop();
                TaskDispatcher.post(timerMsg, 1000);
            }
        };
        TaskDispatcher.post(timerMsg);
    }

    // 关闭所有弹框，移除所有视频流
    protected void removeAllVideoStreams(boolean cancel) {
        // Clears the stage for a board or app. It closes top pages when cancel is set, closes
        // dialogs, stops screen sharing, turns the local video off and removes every remote video
        // peer. isOpeningDrawpad stays set until the matching close event.
        isOpeningDrawpad = true;

        // 关闭所有上层页面
        while (cancel && main.baseLayout.getTopList().size() > 0) {
            main.baseLayout.post(null, "$t.liveBack");
        }

        if (autoLinkDialog != null && autoLinkDialog.isShowing()) {
            autoLinkDialog.dismiss();
        }
        if (positiveLinkDialog != null && positiveLinkDialog.isShowing()) {
            positiveLinkDialog.dismiss();
        }

        // 如果正在共享屏幕
        if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
            cameraCombiner.stopSharing();
            CommonUtil.toast("共享屏幕已停止", Toast.LENGTH_SHORT, Gravity.CENTER);
        }

        if (talkInfos.contains(getLocalTalk())) {
            rtcThird.setVideo(false);
            getLocalTalk().head(true, 0.2f);
            toggleHead(getLocalTalk().hd, true);
            // 只有一路视频的时候
            if (onlyModerator() && mLive.isModerator() || mLive.isMeeting() && talkInfos.size() == 1) {
                setAudioMode(true);
            }
        }
        // 所有的参与者全部关闭
        if (talkGrid != null) {
            for (String subsid: talkGrid) {
                TalkInfo ti = getRemoteTalk(subsid);
                if (ti != null && ti != getLocalTalk()) {
                    if (!onlyModerator()) {
                        ti.head(true, 0.2f);
                        toggleHead(ti.hd, true);
                    }
                    removePeer(getPeerId("v:", subsid, subsid));
                    videoPeers.remove(subsid);
                }
            }
        }
    }

    protected boolean isMirror(TalkInfo ti) {
        return (ti == getLocalTalk() && isMirror);
    }

    /**
     * Looks the uid up in contacts and returns the alias, then ct_a, then ct_n, or the anonymous
     * label when all are empty.
     */
    public static String getValidName(String uid) {
        JsonModal user = new JsonModal(false);
        user.put("uid", uid);
        ContactUtil.mapContact(user, uid);
        String name = user.optString("alias");
        if (!LangUtil.hasLength(name)) {
            name = user.optString("ct_a");
            if (!LangUtil.hasLength(name)) {
                name = user.optString("ct_n");
                if (!LangUtil.hasLength(name)) {
                    name = "匿名";
                }
            }
        }
        return name;
    }

    /**
     * Hit test against the view's position and measured size; points on the edges do not count.
     */
    protected boolean containView(View view, float x, float y) {
        if (view != null) {
            float left = view.getX();
            float top = view.getY();
            float right = left + view.getMeasuredWidth();
            float bottom = top + view.getMeasuredHeight();
            return x > left && x < right && y > top && y < bottom;
        }
        return false;
    }

    /**
     * Routes touches on the overlay layer. A single touch on a chat row shows the list on down and
     * passes up to the ll_wrap video layer; other gestures over a row go to the list. Overlay
     * buttons keep down and up, and everything else goes to ll_wrap. It returns false unless
     * ll_wrap consumes the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        onViewShowTime = timeCount;
        boolean isHandle = false;
        int action = motionEvent.getAction();
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // 一个手指的时候
        if (motionEvent.getPointerCount() == 1) {
            // 聊天区域
            if (containView(rvChat, x, y) && rvChat.findChildViewUnder(x, y - rvChat.getTop()) != null) {
                // findChildViewUnder takes list coordinates, which is why y is shifted by the
                // list's top in the check above while x is used as is.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    // 按下时显示聊天列表
                    if (action == MotionEvent.ACTION_DOWN) {
                        mShowTime = timeCount;
                        mAdapter.showMsg();
                        return false;
                    }
                    // 抬起时交给外层处理
                    FrameLayout more = core.findViewWithTag("ll_wrap");
                    if (more != null) {
                        more.dispatchTouchEvent(motionEvent);
                    }
                    return false;
                }
                rvChat.dispatchTouchEvent(motionEvent);
                // 其他覆盖图层
            } else if (containView(ivClose, x, y) || containView(ivScale, x, y) || containView(tvStart, x, y)
                    || containView(ivPlay, x, y) || containView(mDrawpad, x, y)) {
                isHandle = true;
            }
        }
        // 未点中覆盖控件，或不是按下、抬起事件时，交给外层处理
        if (!isHandle || ((action != MotionEvent.ACTION_UP) && (action != MotionEvent.ACTION_DOWN))) {
            FrameLayout more = core.findViewWithTag("ll_wrap");
            if (more != null) {
                return more.dispatchTouchEvent(motionEvent);
            }
        }
        return false;
    }

    /**
     * These wrappers expose the presenter's versions under other names, because this class
     * overrides showTalkUsers, addTalkUser, removeRoster and onSwitchVideo.
     */
    protected void initTalkUsers() {
        super.showTalkUsers();
    }

    protected TalkInfo addNewTalkUser(String name, String uid, String subsid) {
        return super.addTalkUser(name, uid, subsid);
    }

    protected void removeTalkUser(TalkInfo ti) {
        super.removeRoster(ti);
    }

    protected void onShowVideo(int grid) {
        super.onSwitchVideo(grid);
    }

    /**
     * A locked full-screen renderer larger than the grid's video size is first shrunk back to that
     * size. Otherwise, linked live rooms and meetings with several tiles outside the double layout
     * let the presenter switch the full view.
     */
    protected void onDoubleClick(int pos, int index, int n) {
        if (gridAuxi.getLockGrid() != -1 && gridAuxi.getVideoWidth() != 0 && gridAuxi.getVideoHeight() != 0) {
            TalkInfo ti = talkInfos.get(gridAuxi.getLockGrid());
            if (ti != null) {
                View multiView = (View) ti.cb;
                if (multiView != null && (multiView.getMeasuredWidth() > gridAuxi.getVideoWidth()
                        || multiView.getMeasuredHeight() > gridAuxi.getVideoHeight())) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) multiView.getLayoutParams();
                    lp.width = gridAuxi.getVideoWidth();
                    lp.height = gridAuxi.getVideoHeight();
                    lp.leftMargin = gridAuxi.getPageOffset();
                    if (gridAuxi.isPageLandscape()) {
                        lp.leftMargin -= (gridAuxi.getView().getMeasuredWidth() - main.getScreenWidth()) / 2;
                    }
                    lp.topMargin = 0;
                    multiView.setLayoutParams(lp);
                    return;
                }
            }
        }
        // 直播连麦或会议多人布局时，切换全屏视频
        if ((!mLive.isMeeting() && !onlyModerator() && mLive.isLiving())
                || (mLive.isMeeting() && talkInfos.size() > 1 && !isDoubleLayout())) {
            super.onClickGrid(pos, index, n);
        }
    }

    /**
     * Orders streams before the grid reorders them. Live moderator: own stream, then any share.
     * Live viewer: host, then share, then own stream if linked. Meetings put the local stream
     * first. A missing URL returns early and skips the reorder until the stream arrives.
     */
    protected void adjustUserTalkLayout(String[] uIds) {
        if (uIds != null) {
            if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting")) {
                int i = 0;
                if (mLive.isModerator()) {
                    if (TextUtils.isEmpty(localStreamUrl)) {
                        return; // 等待本地流加入
                    }
                    String localUid = localStreamUrl;
                    moveStreamToIndex(uIds, localUid, i++);
                    // 如果有共享屏幕流，需要调整到第二个
                    for (TalkInfo ti: talkInfos) {
                        if (ti.uid.startsWith("share_")) {
                            String shareUid = streams.get(ti.subsid);
                            if (TextUtils.isEmpty(shareUid)) {
                                return; // 等待共享屏幕流加入
                            }
                            moveStreamToIndex(uIds, shareUid, i++);
                            break;
                        }
                    }
                } else {
                    // 1. 先添加主播流
                    if (streams != null && !streams.isEmpty()) {
                        TalkInfo ti = getRemoteTalkByUid(mLive.getUid());
                        if (ti != null) {
                            String remoteUid = streams.get(ti.subsid);
                            if (TextUtils.isEmpty(remoteUid)) {
                                return;
                            }
                            moveStreamToIndex(uIds, remoteUid, i++);
                        }
                    }
                    // 2. 添加共享屏幕流
                    for (TalkInfo ti: talkInfos) {
                        if (ti.uid.startsWith("share_")) {
                            String shareUid = streams.get(ti.subsid);
                            if (TextUtils.isEmpty(shareUid)) {
                                return; // 等待共享屏幕流加入
                            }
                            moveStreamToIndex(uIds, shareUid, i++);
                            break;
                        }
                    }
                    // 3. 添加自己的流
                    if (talkInfos.contains(getLocalTalk())) {
                        if (TextUtils.isEmpty(localStreamUrl)) return; // 等待本地流加入
                        moveStreamToIndex(uIds, localStreamUrl, i);
                    }
                }
            } else {
                // 添加本地流
                if (talkInfos.contains(getLocalTalk()) && !TextUtils.isEmpty(localStreamUrl)) {
                    moveStreamToIndex(uIds, localStreamUrl, 0);
                }
            }
        }
        super.reorderRoster(uIds);
    }

    /**
     * Restoring a full layout does nothing in this class.
     */
    @Override
    protected void restoreLayoutIfFull(View fv, ViewGroup wrap) {
        return;
    }

    /**
     * Empty protected hooks; this class supplies no behaviour for them.
     */
    protected void setSpeakerMic(TalkInfo ti) { return; }
    protected void onToggleView(boolean isLandscape) { return; }
    protected void onScaleSpeaker(float factor, float dx, float dy) {
        return;
    }
    protected void onUpdateAudioLevel(TalkInfo ti, int loudness) {
        return;
    }
    protected void onScrollSpeaker(float dx, float dy) {
        return;
    }
}
