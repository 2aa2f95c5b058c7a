package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort,
        OnShowEvent, View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener,
        View.OnTouchListener {

    protected LiveUtil mLive;

    @TargetApi(11)
    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid) {

        mLive.setLinkList(uid, true);

        TalkInfo ti;
        // The first entry takes a separate path: it is built directly, and a non-moderator outside
        // a meeting with no subsid starts the camera. The tips view is removed once a live meeting
        // begins.
        if (talkInfos.size() == 0) {
            ti = new TalkInfo(uid);
            ti.name = name;
            ti.subsid = subsid;
            talkInfos.add(ti);

            showTalkUsers();

            // A mute state received before this user joined is held in muteMap and applied once,
            // here, to the mic icon inside view 104.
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
            // Before the roster grows beyond the moderator/share pair, hidden heads and renderers
            // are made visible again, and view 100 is shown when no grid is locked.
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
            // A null subsid marks the local user: the camera starts and, outside meetings, the
            // local entry is moved to the front of the order.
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
                    // Cached orders are cleared so the new ordering passed to reorderRoster is not
                    // overridden by stale ones.
                    userRawStreamOrders = null;
                    userNowSubsidOrders = null;
                }
                if (orders != null) {
                    String[] raws = new String[orders.size()];
                    for (int i=0; i<orders.size(); i++) {
                        TalkInfo ti4 = orders.get(i);
                        // Local entries carry no subsid, so their slot uses the uid of the user
                        // just added; every other slot is looked up in streams by subsid.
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

    @Override
    protected TalkInfo getRemoteTalk(String subsid) {
        TalkInfo ti = null;
        int start = 0;
        // For a moderator the first entry is skipped. When several entries match, the last one
        // wins. If none match, the value is retried as a uid.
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

    @Override
    protected TalkInfo getLocalTalk() {
        if (talkInfos == null) {
            return null;
        }
        TalkInfo ti = super.getLocalTalk();
        if (ti == null) {
            // The local entry is built once and cached in me. Its side is half the smaller
            // dimension of core, falling back to the fitted screen size while core is not laid out
            // yet; for example, a 1080 x 1920 screen gives 540 x 540.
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

    @Override
    protected void showFullView(final TalkInfo ti, int grid) {
    }

    protected RendererCommon.RendererEvents setRendererEvents(final TalkInfo ti) {
        return new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                if (mLive.isMeeting()) {
                    // Meetings record -1 x -1, which always maps to SCALE_ASPECT_FIT below
                    // regardless of the real frame size.
                    width = -1;
                    height = -1;
                }
                recordScale.put(ti.uid, new int[]{width, height});
                int grid = gridAuxi.getLockGrid();
                // The rescale is skipped when no grid is locked, when a share sits next to the
                // sole moderator, in double layout, or when the locked index is past the end of
                // talkInfos.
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
                // In landscape a wide frame (width >= height) fills and a tall one fits; in
                // portrait it is the reverse. The left margin is pulled back by half the total
                // column width and then shifted by the page offset.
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

    private void showFullView(MediaStream remoteStream, TalkInfo ti) {
        RendererCommon.ScalingType type;
        FrameLayout.LayoutParams layParams;
        // Meetings and shared screens fit the whole frame along the page width; camera streams
        // fill the parent.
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
        // Full view locks sliding and the grid on this entry and hides the pointer and view 100;
        // view 100 must exist here.
        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(talkInfos.indexOf(ti));
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
        View ll = core.findViewById(100);
        ll.setVisibility(View.INVISIBLE);
        ti.head(true, 1.0f);
        toggleHead(ti.hd, ti.audio);
        // An audio-only user hides the video surface and switches to audio mode.
        if (ti.audio) {
            ((View) cb).setVisibility(View.INVISIBLE);
            setAudioMode(ti.audio);
        }
    }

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

    @Override
    protected void updateRoster(MediaStream remoteStream, TalkInfo ti) {
        // Renderers cannot be created once the GUI instance is gone or the activity is finishing.
        if (VideoRendererGui.getInstance() == null || main.isFinishing()) {
            return;
        }

        if (mLive.isMeeting() || mLive.getSession().optBoolean("liveMeeting")) {
            showNormalView(remoteStream, ti);
        } else {
            if (onlyModerator()) {
                // With a share present next to the sole moderator, the share goes full view and
                // everything else is laid out as an inset on top.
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

    private void swagStreamPosition(String[] raw, String stream, int index) {
        // The stream is moved to index only when it is non-empty, index is within raw, and that
        // slot holds something else. Raw is overwritten in place, and its length is kept only when
        // the stream or its uid is already present.
        if (raw.length > index && !TextUtils.isEmpty(stream)
                && !TextUtils.equals(raw[index], stream)) {
            List<String> list = new ArrayList<>();
            list.addAll(Arrays.asList(raw));
            int position = list.indexOf(stream);
            if (position == -1) {
                // If the exact stream is absent, entries are matched by the third "/"-separated
                // segment, and the matching entry is replaced at index. Every entry must have at
                // least three segments, or split throws.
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
            // If neither the stream nor its uid was found, the stream is inserted, making the list
            // one longer than raw; toArray then allocates a new array and raw is left unchanged.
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

    @Override
    public void onSwitchVideo(int column) {
        // Video switching is ignored while the drawpad is open.
        if (isOpeningDrawpad) {
            return;
        }
        onShowVideo(column);
    }

    private void updateAudioTalk(String subsid, int mode) {
        if (talkAudios == null) {
            talkAudios = new HashMap<>();
        }
        // Mode 1 marks the stream as audio; any other value marks it as not audio.
        talkAudios.put(subsid, mode == 1);
    }

    private boolean isNewMsg, isMovingMsg;
    private ChatAdapter mAdapter;
    private long mShowTime;
    private RecyclerView rvChat;

    private void showSysInfo(String content) {
        mShowTime = timeCount;
        mAdapter.showMsg();
        mAdapter.addSysInfo(content);
        // A new message is flagged as unread only while the list is being moved; otherwise the
        // list jumps to the last item.
        isNewMsg = isMovingMsg;
        if (!isMovingMsg) {
            rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    private TextView tvTips;

    /**
     * True only when the roster holds just the local user or a share, or exactly the local user
     * plus one share, in either order.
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

    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;

    private void showDoubleStreams(boolean isDelay) {
        showDoubleStreams(mLive.getUid(), isDelay);
    }

    private void showDoubleStreams(String uid, boolean isDelay) {
        YuvImageRenderer localYUV = null, remoteYUV = null;
        TalkInfo talkInfo = null;
        // In a live meeting the inset is whichever entry is not a share. Otherwise the inset is
        // the entry matching the given uid.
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
        // Both a share renderer and a local renderer are needed; with only one of them there is
        // nothing to overlay.
        if (localYUV == null || remoteYUV == null) {
            return;
        }
        ViewGroup par = (ViewGroup) localYUV.getParent();
        par.removeView(remoteYUV);
        par.removeView(localYUV);

        // Order matters. The share stream is re-added first without media overlay and the local
        // stream last with it, so the local view draws on top as a small inset.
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
        // isShow keeps the current visibility only when no grid is locked. Under a locked grid the
        // new renderer starts hidden and is shown by the delayed task unless the user is
        // audio-only.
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
        // The new renderer is created with a copy of the old renderer's layout params, read before
        // reset(null, null) drops the old one; reading them after the reset would fail.
        talkInfo.reset(remoteRender, remoteRenderObj);
        if (!isShow) {
            ((View) remoteRender).setVisibility(View.INVISIBLE);
        }
        final boolean finalIsShow = !talkInfo.audio;
        // The overlay is resized after a delay of 1500 ms when isDelay is true, otherwise on the
        // next dispatch. The box is a quarter of the page each way, placed at 72% of the width and
        // 3% of the height. In landscape, width and height are swapped, so a 1080 x 1920 page
        // gives a 480 x 270 box at left offset + 1382, top 32.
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
                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(width / 4, height / 4);
                lparams.leftMargin = gridAuxi.getPageOffset() + (int) (width * 0.72);
                lparams.topMargin = (int) (height * 0.03);
                // Checked inside the task because the renderer GUI or remoteRender may be gone by
                // the time the delayed task runs.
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

    protected boolean isOpeningDrawpad;
}
