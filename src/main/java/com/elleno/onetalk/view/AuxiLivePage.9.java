package com.elleno.onetalk.view;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.chat.AutoLinkSpan;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;
import java.util.Locale;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class AuxiLivePage extends TalkORMultipl3Presenter implements  AuxiPort,
        OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {

    protected LiveUtil mLive;
    protected AuxiLiveInputView mInputView;

    // 聊天信息列表
    private RecyclerView rvChat;
    private ChatAdapter mAdapter;

    private CoreInfo mCoreInfo;
    private long mShowTime;

    // 节点：webrtc
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;
    // 自动连麦弹框
    protected AlertDialog autoLinkDialog;
    protected AlertDialog positiveLinkDialog;

    private boolean isUnusualExit;

    // 画板及覆盖控件
    protected boolean isOpeningDrawpad;
    private FrameLayout mDrawpad;
    private PressImageView ivClose;
    private PressImageView ivScale;
    private PressTextView tvStart;
    private PressImageView ivPlay;

    // 界面显示的时间
    protected long onViewShowTime;
    // 选中聊天信息
    private ChatInfo selectedChatInfo;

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
            // Hidden overrides only-show: while hidden every row is invisible.
            if (isHidden) {
                helper.setVisible(R.id.ll_chat,false);
            } else {
                if (isOnlyShow) {
                    // Only-show mode keeps just the newest message visible; the position check
                    // depends on addData rebinding the previous last row.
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
            // In only-show mode the old last row must be rebound before the new row is appended,
            // otherwise it would stay visible next to the new last row.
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
         * Both toggles redraw all rows only when the flag actually changes, to avoid needless
         * rebinds.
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

        /**
         * Only-show always clears the hidden state and rebinds, even when the flag is unchanged.
         */
        public void showOnlyMsg(boolean onlyShow) {
            isHidden = false;
            isOnlyShow = onlyShow;
            notifyDataSetChanged();
        }
    }

    private void resetFloatWindow() {
        // Runs only while a floating renderer exists; it moves that talk's video back from the
        // float window to its grid slot.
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
        // With no stream found the talk is gone, so only the grid lock is released.
        if (ms != null) {
            // The old renderer is detached before a new one is created so the stream never feeds
            // two renderers for one talk.
            if (ms.videoTracks.size() > 0 && remoteRenderObj != null) {
                RtcClient.removeVideoRenderer(ms, remoteRenderObj);
                remoteRenderObj = null;
            }
            if (ti != null) {
                // The new renderer reuses the talk's stored position and size, so the tile comes
                // back where it was.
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
                    // The layout params are kept as the tag so the full-screen view can be
                    // restored to them later.
                    view.setTag(lp);
                    updateFullTalk(view);
                    // The lock index is the talk's position in talkInfos; it is -1 if the talk was
                    // removed meanwhile.
                    gridAuxi.setLockGrid( talkInfos.indexOf(ti));
                }
            }
        } else {
            unlockGrid();
        }
        // The float-window callbacks are always released last, whether or not a stream was found.
        if (remoteRender != null && remoteRender instanceof View) {
            RtcClient.removeRendererCallbacks(remoteRender);
            remoteRender = null;
        }
    }

    protected void setAudioMode(boolean setAudio) { }

    private void exit() {
        // Leaving sends a ping, then a second one a second later; only if that one fails is the
        // connection dropped and the network checked.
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
            // A moderator who left abnormally skips the hang-up; a viewer always hangs up. The
            // page is finished in every case.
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
        // Your own messages and system messages (ctype 1000) get no menu.
        if (!TextUtils.equals(uid, mCoreInfo.getUid())) {
            if (selectedChatInfo.getCtype() == 0) {
                // 弹出菜单
                mLive.openMenu(core, "chat_click", new String[]{
                        "@Ta", "复制评论", "举报"
                }, -1, getValidName(uid));
            }
        }
    }

    private boolean isDoubleLayout() {
        return mLive.getSession().optBoolean("liveMeeting") && talkInfos.size() == 2 &&
                (talkInfos.get(0).uid.startsWith("share_") && talkInfos.get(0).uid.contains(talkInfos.get(1).uid)
                        || talkInfos.get(1).uid.startsWith("share_") && talkInfos.get(1).uid.contains(talkInfos.get(0).uid));
    }

    private Runnable timerTask;

    private void startTimer() {
        // A restart stops the running loop and resets the elapsed counter to zero; the first start
        // keeps the existing count.
        if (timerTask != null) {
            timeCount = 0;
            TaskDispatcher.removeCallbacks(timerTask);
            timerTask = null;
        }
        timerMsg = new Runnable() {
            public void run() {
                // Stops rescheduling once the page layout has been torn down.
                if (main.baseLayout == null) {
                    return; // 已经退出了
                }
                if (mTvTime != null) {
                    // Example: timeCount 3725 shows "1:02:05"; below 3600, e.g. 125, shows
                    // "02:05".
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
                // Each tick re-posts itself after one second, so the counter is seconds since
                // start.
                TaskDispatcher.post(timerMsg, 1000);
            }
        };
        TaskDispatcher.post(timerMsg);
    }

    // 关闭所有弹框，移除所有视频流
    protected void removeAllVideoStreams(boolean cancel) {
        // Set first so other code treats the page as covered by the drawpad while streams are torn
        // down.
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
                // The local talk is skipped: its video is only muted above, never removed as a
                // peer.
                if (ti != null && ti != getLocalTalk()) {
                    // With only the moderator shown, remote tiles are not switched to avatars.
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
     * Name lookup order: alias, then "ct_a", then "ct_n", then "匿名".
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

    protected boolean containView(View view, float x, float y) {
        if (view != null) {
            float left = view.getX();
            float top = view.getY();
            float right = left + view.getMeasuredWidth();
            float bottom = top + view.getMeasuredHeight();
            // Strict bounds, so a point on the edge counts as outside; an unmeasured view has zero
            // size and never matches.
            return x > left && x < right && y > top && y < bottom;
        }
        return false;
    }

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
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    // 按下时显示聊天列表
                    if (action == MotionEvent.ACTION_DOWN) {
                        mShowTime = timeCount;
                        mAdapter.showMsg();
                        return false;
                    }
                    // 抬起时交给外层处理
                    FrameLayout more = core.findViewWithTag("ll_wrap");
                    // UP over a chat row is also sent to "ll_wrap" so the outer layout sees the
                    // end of the gesture it got the DOWN for.
                    more.dispatchTouchEvent(motionEvent);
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

    protected void onDoubleClick(int pos, int index, int n) {
        // When a locked tile is enlarged beyond its grid cell, double-click only shrinks it back
        // and goes no further.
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
                        // In landscape the grid is wider than the screen, so the margin is shifted
                        // back by half the overflow.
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

    protected void adjustUserTalkLayout(String[] uIds) {
        if (uIds != null) {
            // Plain live order: moderator, then screen share, then the local stream. Any missing
            // stream URL returns before reordering, so order is not applied until all streams have
            // arrived.
            if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting")) {
                int i = 0;
                if (mLive.isModerator()) {
                    // On the moderator side the local stream is the moderator stream, so it takes
                    // slot 0.
                    if (TextUtils.isEmpty(localStreamUrl)) {
                        return; // 等待本地流加入
                    }
                    String localUid = localStreamUrl;
                    swagStreamPosition(uIds, localUid, i++);
                    // 如果有共享屏幕流，需要调整到第二个
                    for (TalkInfo ti: talkInfos) {
                        if (ti.uid.startsWith("share_")) {
                            String shareUid = streams.get(ti.subsid);
                            if (TextUtils.isEmpty(shareUid)) {
                                return; // 等待共享屏幕流加入
                            }
                            swagStreamPosition(uIds, shareUid, i++);
                            // Only the first share stream is placed.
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
                            swagStreamPosition(uIds, remoteUid, i++);
                        }
                    }
                    // 2. 添加共享屏幕流
                    for (TalkInfo ti: talkInfos) {
                        if (ti.uid.startsWith("share_")) {
                            String shareUid = streams.get(ti.subsid);
                            if (TextUtils.isEmpty(shareUid)) {
                                return; // 等待共享屏幕流加入
                            }
                            swagStreamPosition(uIds, shareUid, i++);
                            break;
                        }
                    }
                    // 3. 添加自己的流
                    if (talkInfos.contains(getLocalTalk())) {
                        if (TextUtils.isEmpty(localStreamUrl)) return; // 等待本地流加入
                        // i is not incremented: the local stream is the last slot filled.
                        swagStreamPosition(uIds, localStreamUrl, i);
                    }
                }
            } else {
                // 添加本地流
                if (talkInfos.contains(getLocalTalk()) && !TextUtils.isEmpty(localStreamUrl)) {
                    swagStreamPosition(uIds, localStreamUrl, 0);
                }
            }
        }
        // Also runs with null uIds; the early returns above skip it entirely.
        super.reorderRoster(uIds);
    }

    @Override
    protected void restoreLayoutIfFull(View fv, ViewGroup wrap) {
        return;
    }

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
