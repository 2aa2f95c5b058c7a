/*
 * Runs a multi-party audio/video call screen on WebRTC: each participant is a square tile in a
 * two-column, horizontally paged grid of four cells per page, and a renderer is laid over a tile
 * once its video arrives. Stream announcements from onStatusOfStream fill `streams` (subsid to
 * stream URL) and add tiles. makeMeeting and onStatusOfStream then open up to MAX_AUDIO audio
 * peers. onMoveColumn, after a short debounce, calls onSwitchVideo, which opens video peers only
 * for the cells on screen and closes the rest. onAddRemoteStream, onRemoveRemoteStream and
 * onReconnectPeer attach renderers, recreate dropped peers and retry. showFullView and
 * hideFullView lock one cell full screen, and pinch and scroll gestures zoom and pan it.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Acts as the page, the RTC layout, the click and grid-gesture listener and a Runnable at once;
 * run() only forwards to handleMsg. Peer ids built here always begin with one of the three type
 * prefixes below, and getPeerType reads them back.
 */
public class AuxiTalksORPage extends TalkMultipl3Presenter implements AuxiPort, AuxiPost, PageLifecycle, Runnable, RtcLayout, View.OnClickListener, RtcEvent.Callback, GridSlideAuxi.Callback {
    /**
     * Prefix of an audio-only pull peer; its id has the form "a:" + stream URL + "@" + subsid.
     */
    protected static final String TYPE_AUDIO = "a:";
    protected static final String TYPE_PUSH = "p:";
    /**
     * Prefix of a video pull peer. These are created only for cells currently shown on the grid
     * page, or for the locked full-screen cell.
     */
    protected static final String TYPE_VIDEO = "v:";
    /**
     * Upper bound on simultaneously open audio peers, and also on the number of subsids kept from
     * a layout message (status 2000).
     */
    private static final int MAX_AUDIO = 20;
    /**
     * Maps uid to true for participants invited or known before the roster is rebuilt. isTalkEmpty
     * and isSubsid consult it, and openSelectNewTalk excludes its keys from the picker.
     */
    private HashMap<String, Boolean> talkInits;
    /**
     * Subsids in the order of the most recent layout message, skipping the local stream and capped
     * at MAX_AUDIO; used to choose which audio peers stay open.
     */
    private List<String> userLayouts;
    /**
     * Set when the local stream starts with the camera off; isAudioTalk returns it for any subsid
     * without its own recorded mode.
     */
    private boolean initAudio;
    /**
     * Time of the last SoundReport emitted, so status -11 sends at most one report per 3000 ms.
     */
    private long soundReportMs;
    /**
     * URL of the stream this device publishes, taken from a stream announcement whose eid equals
     * the local uid, and null once that stream is reported closed.
     */
    private String localStreamUrl;
    /**
     * Time of the last poor-network toast, so reconnect attempts on the push peer show it at most
     * once per 8000 ms.
     */
    private long reconnectTimestamps;
    /**
     * Ids whose video must not be pulled; createPeer refuses a video peer when the talk's uid is
     * in this list.
     */
    private List<String> mOnlyAudioList;
    protected GridSlideAuxi gridAuxi = null;
    private CameraCombiner cameraCombiner;
    /**
     * Cells per grid page: two columns times two rows. All page arithmetic in showTalkUsers,
     * onClickGrid and onSwitchVideo assumes the value 4.
     */
    private int gridCount = 4;
    /**
     * Subsids of the cells on the current page, as last computed by onSwitchVideo. A null entry
     * marks an empty cell or the local tile.
     */
    private String[] talkGrid = null;
    /**
     * Subsid to stream URL for every open audio peer; its size is kept below MAX_AUDIO wherever
     * entries are added.
     */
    private HashMap<String, String> audioPeers = new HashMap<>();
    /**
     * Subsid to stream URL for every video peer that is wanted. Removing an entry before removing
     * the peer tells onRemoveRemoteStream and onReconnectPeer not to reconnect it.
     */
    private HashMap<String, String> videoPeers = new HashMap<>();
    /**
     * Subsid to stream URL for every remote stream currently announced. A stream URL missing from
     * here makes onAddRemoteStream and onReconnectPeer drop the peer.
     */
    private HashMap<String, String> streams = new HashMap<>();
    /**
     * Whether the local camera was on when screen sharing began, so ending the share can restore
     * the same state.
     */
    private boolean mCamStatus;
    /**
     * URLs of announced screen-share streams (URLs ending in "1"), in arrival order; orderRaw
     * moves them to the front of any layout.
     */
    private List<String> subStreams;
    /**
     * Set when the push peer is removed; the next remote stream that arrives re-sends the local
     * audio mode and mute state, then clears it.
     */
    private boolean isReconnecting;
    /**
     * True until the first automatic full-screen or the first restore from the shrink window. It
     * also gates the crowded-call microphone check in onInitVideoBottom.
     */
    private boolean isFirstAnswer = true;
    /**
     * Value of the "hd" option; -1 means bindCallback falls back to RtcUtil.RTC_VIDEO for the
     * capture profile.
     */
    protected int resolution = -1;
    /**
     * True while the drawpad is open: new video streams are dropped, column moves are ignored, and
     * onUpdate only records mode changes.
     */
    private boolean isOpeningDrawpad;
    /**
     * Whether the local renderer is mirrored. It starts from RtcUtil.RTC_FRONT in createRender and
     * switchCamera flips it.
     */
    private boolean isMirror;
    /**
     * Mute states that arrive (status 1023) before the participant's tile exists. Building the
     * tile removes the entry, so each is applied once.
     */
    private Map<String, Boolean> muteMap = new HashMap<>();
    /**
     * Time of the last timer-driven re-application of adjustLayout, spaced at least 8000 ms apart.
     */
    private long lastLayoutMS;
    /**
     * Raw stream-URL layout from the last status 2000 message, re-applied by onTalkTimerLoop while
     * no cell is locked.
     */
    private String[] adjustLayout;
    /**
     * Subsid to video peer id for peers torn down on purpose that must be recreated as soon as
     * their removal is reported, for example after a resolution change or a full-screen toggle.
     */
    protected HashMap<String, String> mReCreateMap = new HashMap<>();
    private String meetingNum;
    private String meetingPassword;
    /**
     * Pending debounced onSwitchVideo call; onMoveColumn cancels it before posting a new one, so
     * only the last column move within 300 ms takes effect.
     */
    private Runnable delaySlideTask;

    @Override
    public View onLoad(Object parent, int width, int height, JsonModal data) {
        // init must run before withSession and withShrink, which read the fields it sets up.
        this.init(parent, width, height, data);
        withSession(data);
        // Returning from the shrink window reuses the existing view tree and peers, so none of the
        // roster reset or renderer creation below runs.
        if (withShrink(data)) {
            cameraCombiner = OneRtc.getCameraCombiner(rtcThird);
            if (cameraCombiner != null) {
                // Clears the parked combiner on the connection so it is handed over once;
                // onRemoveOthers parks it there only when shrinking during a screen share.
                OneRtc.setCameraCombiner(rtcThird, null);
                if (cameraCombiner.getMode() == 2) {
                    cameraCombiner.setPresenter(this);
                    // Restores the camera state saved by onRemoveOthers when the page shrank while
                    // sharing, defaulting to camera on.
                    mCamStatus = (boolean) main.getShared("camera_status", true);
                }
            }
            return core;
        }

        renderSynOrCall(data);
        if (isSyn) {
            core.findViewById(R.id.iv_add).setVisibility(View.GONE);
        }
        // reset
        if (session != null && talkInfos.size() > 1) {
            if (meeting == 0) {
                if (talkInits == null) {
                    talkInits = new HashMap<>();
                }
                for (int i = 1; i < talkInfos.size(); i++) {
                    TalkInfo ti = talkInfos.get(i);
                    if (ti.subsid != null) {
                        talkInits.put(ti.uid, true);
                    }
                }
            }
            talkInfos.subList(1, talkInfos.size()).clear();
        }
        if (data.exist("hd")) {
            resolution = data.optInt("hd");
        }
        // Creates the connection wrapper; the class name comes from getThirdClass.
        createThrid(data);
        return core;
    }

    @Override
    protected String getThirdClass() {
        return "com.elleno.onetalk.util.OneRtc";
    }

    /**
     * Builds the tile grid. Tiles go two at a time into alternating rows, so row 0 holds indexes
     * 0,1,4,5,8,9… and row 1 holds 2,3,6,7…, and each 2x2 block forms one page. Every tile gets
     * fixed child ids: 101 background image, 102 status icon, 104 mic frame (child 0 mute icon,
     * child 1 level bar). On API levels other than 24 a small avatar is added last, and toggleHead
     * finds it as the last child.
     */
    @Override
    protected void showTalkUsers() {
        if (talkInfos == null || talkInfos.size() <= 0) {
            return;
        }
        bitmapCache = new BitmapCache();
        int size = talkInfos.size(), cols = 2;
        LinearLayout[] lra = new LinearLayout[cols];
        // The grid is square on the shorter screen side. Before layout the view size is 0, so the
        // fitted window size is used instead.
        int lri = 0, glWidth = Math.min(core.getWidth(), core.getHeight()), width = 0;
        if (glWidth == 0) {
            glWidth = Math.min(main.getFitsWidth(), main.getFitsHeight());
        }
        width = glWidth / cols;
        LinearLayout ll = new LinearLayout(main);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setId(100);
        int i = 0;
        // Each pass fills up to cols tiles into row lri % 2 and then switches rows. With 5 talks:
        // pass 0 puts 0,1 in row 0, pass 1 puts 2,3 in row 1, pass 2 puts 4 in row 0.
        while (i < size) {
            LinearLayout lr = lra[lri % 2];
            if (lr == null) {
                lr = new LinearLayout(main);
            }
            for (int j = 0; i < size && j < cols; j++, i++) {
                TalkInfo ti = talkInfos.get(i);
                FrameLayout il = new FrameLayout(main);
                il.setBackgroundColor(Color.BLACK);
                // Tile view id is index + 1. addTalkUser follows the same rule, using the new
                // size.
                il.setId(i + 1);

                ImageView iv = new ImageView(main);
                iv.setId(101);
                il.addView(iv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                addUserName(il, ti);

                ImageView iv_status = new ImageView(main);
                iv_status.setId(102);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
                layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                layoutParams.rightMargin = core.getScaledSize(10);
                layoutParams.bottomMargin = core.getScaledSize(10);
                il.addView(iv_status, layoutParams);

                // Remote tiles start dimmed with the status icon hidden until their stream
                // arrives; only the local tile at index 0 starts fully visible.
                if (i > 0) {
                    iv.setAlpha(0.2f);
                    iv_status.setVisibility(View.INVISIBLE);
                }
                boolean mute;
                FrameLayout flMic = new FrameLayout(il.getContext());
                flMic.setId(104);
                ImageView ivMic = new ImageView(flMic.getContext());
                // Takes any mute state received before this tile existed; removing it keeps a
                // later rebuild from reapplying a stale value.
                if (muteMap.containsKey(ti.uid)) {
                    boolean value = muteMap.remove(ti.uid);
                    mute = value;
                } else {
                    mute = false;
                }
                if (mute) {
                    ivMic.setImageResource(R.drawable.live_mic_mute);
                    ivMic.setColorFilter(Color.RED);
                } else {
                    ivMic.setImageResource(R.drawable.live_mic);
                    ivMic.setColorFilter(Color.WHITE);
                }
                int muteSize = core.getScaledSize(16);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(muteSize, muteSize);
                params.leftMargin = core.getScaledSize(10);
                params.bottomMargin = core.getScaledSize(8);
                flMic.addView(ivMic, params);

                ProgressBar pbMic = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                ProgressAnimation animation = new ProgressAnimation(pbMic);
                animation.setDuration(300);
                // The animation is stored in the bar's tag, and updateAudioLevel reuses it for
                // each new level instead of creating one per report.
                pbMic.setTag(animation);
                pbMic.setMax(100);
                pbMic.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
                pbMic.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(muteSize, muteSize);
                params1.leftMargin = core.getScaledSize(10);
                flMic.addView(pbMic, params1);
                il.addView(flMic, new FrameLayout.LayoutParams(core.getScaledSize(36), core.getScaledSize(22), Gravity.LEFT | Gravity.BOTTOM));

                ti.hd = il;
                // x goes one screen width per page plus one cell per column, and y goes one cell
                // per row within the page. With glWidth 1080 and width 540: i=5 (j=1) gives
                // x=1*1080+540=1620, y=(1/2)*540=0; i=6 (j=0) gives x=1080, y=(2/2)*540=540.
                ti.xp = (i / gridCount * glWidth + j * width);
                ti.yp = (((i % gridCount) / cols) * width);
                ti.wp = (width);
                ti.hp = (width);
                Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
                }
                // On API 24 the avatar is shown plainly. Elsewhere the background gets a blurred
                // copy and a dimmed avatar a third of the cell wide is centred on top.
                if (Build.VERSION.SDK_INT != 24) {
                    ImageView ivSmall = new ImageView(main);
                    ivSmall.setAlpha(0.2f);
                    ivSmall.setImageBitmap(bm);
                    il.addView(ivSmall, new FrameLayout.LayoutParams(width / 3, width / 3, Gravity.CENTER));
                    iv.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
                } else {
                    iv.setImageBitmap(bm);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                lr.addView(il, lp);
            }
            // A row is attached to the vertical container only the first time it is filled; later
            // passes append to the same row object held in lra.
            if (lra[lri % 2] == null) {
                lra[lri % 2] = lr;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.addView(lr, lp);
            }
            lri++;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        JsonModal slData = new JsonModal(false);
        // Page count is the ceiling of talks over four: 5 talks give (5+3)/4 = 2 pages.
        int totalCount = (talkInfos.size() + gridCount - 1) / gridCount;
        slData.put("count", totalCount);
        slData.put("normalColor", Color.WHITE);
        slData.put("alpha", 1f);
        int slHeight = core.getScaledSize(5);
        View slView = new AuxiSlideView().onLoad(core, glWidth, slHeight, slData);
        FrameLayout.LayoutParams slLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slHeight);
        // Places the page indicator just below the square grid, three indicator heights lower.
        slLp.topMargin = (slHeight * 3 + glWidth);

        FrameLayout llWrap = new FrameLayout(main);
        // The gesture helper gets the column count of row 0, which equals the total columns across
        // all pages, so it knows how far the grid can slide.
        gridAuxi = new GridSlideAuxi(ll, this, width, 2);
        gridAuxi.setColCount(lra[0].getChildCount());
        gridAuxi.setPageWidth(Math.min(core.getWidth(), core.getHeight()));
        gridAuxi.setPageHeight(Math.max(core.getWidth(), core.getHeight()));
        gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());
        gridAuxi.setPointer(slView);
        llWrap.setClickable(true);
        llWrap.setOnTouchListener(gridAuxi);
        llWrap.addView(ll, lp);
        llWrap.addView(slView, slLp);
        gridAuxi.updateLayout();
        if (gridAuxi.isPageLandscape()) {
            // Landscape needs an explicit clip update after the first layout; portrait does not
            // call it here.
            gridAuxi.updateClip();
        }
        // Inserted at child index 2 of the core view, so it sits between the first two children
        // and any later ones.
        core.addView(llWrap, 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (hasRender) {
            core.setBackgroundColor(Color.BLACK);
        }
        if (isSyn) {
            // Puts the invitation tip below the grid rows: core height minus the rows' total
            // height minus 40 scaled pixels.
            showInvitedTip(core.getHeight() - ll.getChildCount() * width - core.getScaledSize(40));
        }
    }

    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid) { // draw add roster
        TalkInfo ti = new TalkInfo();
        ti.name = (name);
        ti.uid = (uid);
        ti.subsid = (subsid);

        int gl_width = Math.min(core.getWidth(), core.getHeight());
        if (gl_width == 0) {
            gl_width = Math.min(main.getFitsWidth(), main.getFitsHeight());
        }

        int size = talkInfos.size();
        TalkInfo lc = getLocalTalk();
        // cols is how many cells fit across (2 when the local tile is half the grid width). lri
        // uses integer division, so Math.ceil has no effect: size 5 with cols 2 gives lri 2,
        // meaning row 0.
        int width = lc.wp, cols = gl_width / width;
        int j = size % cols, i = size, lri = (int) Math.ceil(size / cols);
        talkInfos.add(ti);
        size++;

        // Container id 100 and its rows come from showTalkUsers, which must have run first.
        LinearLayout ll = (LinearLayout) core.findViewById(100), lr = (LinearLayout) ll.getChildAt(lri % 2);
        // A new pair starts when j is 0. If that row does not exist yet (the first tile of row 1),
        // it is created and attached.
        if (j == 0) {
            if (lr == null) {
                lr = new LinearLayout(main);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.addView(lr, lp);
            }
        } else {
            j = 1;
        }
        FrameLayout il = new FrameLayout(main);
        il.setBackgroundColor(Color.BLACK);
        // Tile id equals the new size, the same index + 1 rule showTalkUsers uses.
        il.setId(size);

        ImageView iv = new ImageView(main);
        iv.setId(101);
        il.addView(iv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addUserName(il, ti);

        ImageView iv_status = new ImageView(main);
        iv_status.setId(102);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.rightMargin = core.getScaledSize(10);
        layoutParams.bottomMargin = core.getScaledSize(10);
        il.addView(iv_status, layoutParams);

        // A new remote tile starts dimmed with the status icon hidden, as in showTalkUsers.
        iv.setAlpha(0.2f);
        iv_status.setVisibility(View.INVISIBLE);
        boolean mute;
        FrameLayout flMic = new FrameLayout(il.getContext());
        flMic.setId(104);
        ImageView ivMic = new ImageView(flMic.getContext());
        if (muteMap.containsKey(ti.uid)) {
            boolean value = muteMap.remove(ti.uid);
            mute = value;
        } else {
            mute = false;
        }
        if (mute) {
            ivMic.setImageResource(R.drawable.live_mic_mute);
            ivMic.setColorFilter(Color.RED);
        } else {
            ivMic.setImageResource(R.drawable.live_mic);
            ivMic.setColorFilter(Color.WHITE);
        }
        int muteSize = core.getScaledSize(16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(muteSize, muteSize);
        params.leftMargin = core.getScaledSize(10);
        params.bottomMargin = core.getScaledSize(8);
        flMic.addView(ivMic, params);
        ProgressBar pbMic = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        ProgressAnimation animation = new ProgressAnimation(pbMic);
        animation.setDuration(200);
        pbMic.setTag(animation);
        pbMic.setMax(100);
        pbMic.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
        pbMic.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(muteSize, muteSize);
        params1.leftMargin = core.getScaledSize(10);
        flMic.addView(pbMic, params1);
        il.addView(flMic, new FrameLayout.LayoutParams(core.getScaledSize(36), core.getScaledSize(22), Gravity.LEFT | Gravity.BOTTOM));

        ti.hd = il;
        // Same position formula as showTalkUsers, using the old size as the index: with gl_width
        // 1080 and width 540, old size 4 (j 0) gives x 1080, y 0.
        ti.xp = (i / gridCount * gl_width + j * width);
        ti.yp = (((i % gridCount) / cols) * width);
        ti.wp = (width);
        ti.hp = (width);
        Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
        }
        if (Build.VERSION.SDK_INT != 24) {
            ImageView ivSmall = new ImageView(main);
            ivSmall.setAlpha(0.2f);
            ivSmall.setImageBitmap(bm);
            il.addView(ivSmall, new FrameLayout.LayoutParams(width / 3, width / 3, Gravity.CENTER));
            iv.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
        } else {
            iv.setImageBitmap(bm);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lr.addView(il, lp);

        // shared screens keep their place in the stream order
        if (ti.uid != null && ti.uid.startsWith("share_")) {
            String stream = streams.get(ti.subsid);
            if (!TextUtils.isEmpty(stream)) {
                String[] layoutRaw;
                List<String> list = new ArrayList<>();
                // With a known raw order, only URLs still announced or equal to the local URL are
                // kept. Without one, the order is built as shares first, then the local stream,
                // then each remote stream in roster order.
                if (userRawStreamOrders != null) {
                    for (String rawStream : userRawStreamOrders) {
                        if (streams.containsValue(rawStream) || TextUtils.equals(rawStream, localStreamUrl)) {
                            list.add(rawStream);
                        }
                    }
                } else {
                    list.addAll(subStreams);
                    if (localStreamUrl != null) {
                        list.add(localStreamUrl);
                    }
                    for (int k = 1; k < talkInfos.size(); k++) {
                        TalkInfo talkInfo = talkInfos.get(k);
                        String mStream = streams.get(talkInfo.subsid);
                        if (!list.contains(mStream)) {
                            list.add(mStream);
                        }
                    }
                }
                // Inserts the share at its index in subStreams when it was not already listed.
                if (!list.contains(stream)) {
                    list.add(subStreams.indexOf(stream), stream);
                }
                layoutRaw = list.toArray(new String[list.size()]);
                // Forgets the stored raw order when the new one equals it; otherwise reorderRoster
                // would see the same array and skip the reorder.
                if (Arrays.equals(layoutRaw, userRawStreamOrders)) {
                    userRawStreamOrders = null;
                }
                reorderRoster(layoutRaw);
            }
        }

        // Row 0 holds the grid's column count, which grows by one when this tile starts a new
        // pair.
        gridAuxi.setColCount(((LinearLayout) ll.getChildAt(0)).getChildCount());
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();
        return ti;
    }

    /**
     * Levels arrive off the UI thread, so the update is posted. Muted talks and tiles without the
     * mic frame are skipped; the bar is child 1 of view 104 and animates from its current value to
     * the new one.
     */
    private void updateAudioLevel(TalkInfo ti, int progress) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (ti == null || ti.hd == null || ti.mute) {
                    return;
                }
                FrameLayout flMic = ti.hd.findViewById(104);
                if (flMic == null) {
                    return;
                }
                ProgressBar pbMic = (ProgressBar) flMic.getChildAt(1);
                if (pbMic == null) {
                    return;
                }
                if (pbMic.getTag() != null) {
                    ProgressAnimation animation = (ProgressAnimation) pbMic.getTag();
                    animation.setProgress(progress);
                    pbMic.startAnimation(animation);
                } else {
                    pbMic.setProgress(progress);
                }
            }
        });
    }

    @Override
    protected void onStatusOfReport(String payload) {
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<>(Arrays.asList(payload.split("\t")));
                // Fewer than 7 fields means no complete record, so nothing is updated.
                int itemCount = list.size() / 7;
                if (itemCount == 0) {
                    return;
                }
                // The bound is re-read each pass because annotation inserts a field. Two records
                // give 14 items; annotating the first makes 15, and the loop then moves to index
                // 8, which still satisfies 8 <= 15-7.
                for (int i = 0; i <= list.size() - 7; i += 7) {
                    boolean sent = Boolean.parseBoolean(list.get(i + 1));
                    TalkInfo ti;
                    // A sent record belongs to the local talk. Otherwise the talk comes from the
                    // subsid after the last "@" in field 0.
                    if (sent) {
                        ti = getLocalTalk();
                    } else {
                        ti = getRemoteTalk(getSubSid(list.get(i), true));
                    }
                    String mediaType = list.get(i + 2);
                    if (TextUtils.equals(mediaType, "audio")) {
                        updateAudioLevel(ti, Integer.parseInt(list.get(i + 6))); // level
                    }
                    // statsTimerCount -1 means the panel is closed. When open, field 0 becomes the
                    // uid and the name is inserted after it, or a fixed placeholder when the talk
                    // is unknown; the extra i++ steps over the inserted field.
                    if (statsTimerCount != -1) {
                        if (ti != null) {
                            list.set(i, ti.uid);
                            list.add(i + 1, ti.name);
                        } else {
                            list.add(i + 1, "匿名");
                        }
                        i++;
                    }
                }
                // Posts at most once per timer tick, by recording the tick that was posted.
                if (statsTimerCount != -1 && statsTimerCount < timeCount) {
                    statsTimerCount = timeCount;
                    main.baseLayout.post(TextUtils.join("\t", list), "$t:-1.talk_report");
                }
            }
        }, 5000);
    }

    private void toggleScaleView() {
        // Audio-only calls have no video to scale, so any existing button is removed. Otherwise
        // the button goes in the second slot after the shrink button: margin*2 + width, so margin
        // 20 and width 60 give 100.
        if (isAudio) {
            ImageView ivScale = core.findViewById(R.id.iv_scale);
            if (ivScale != null) {
                core.removeView(ivScale);
            }
            return;
        }
        ImageView ivShrink = core.findViewById(R.id.iv_shrink);
        ImageView ivScale = new ImageView(main);
        FrameLayout.LayoutParams lp = AssistUtil.copyLayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
        lp.leftMargin *= 2;
        lp.leftMargin += lp.width;
        ivScale.setId(R.id.iv_scale);
        ivScale.setImageResource(R.drawable.talk_scale_fit);
        ivScale.setOnClickListener(this);
        ((ViewGroup) ivShrink.getParent()).addView(ivScale, lp);
        // Ends in the fit icon state with tag TRUE; scaleFullTalk and switchCamera read this tag
        // to choose between fit and fill.
        ivScale.setImageResource(R.drawable.talk_scale_full);
        ivScale.setTag(Boolean.TRUE);
    }

    private void toggleShareView() {
        // On a video call, adds the whiteboard/share button in the third slot (margin*3 + width*2;
        // margin 20 and width 60 give 180); its clicks go straight to the camera combiner.
        if (isAudio) {
            ImageView ivShare = core.findViewById(R.id.iv_share);
            if (ivShare != null) {
                core.removeView(ivShare);
            }
            return;
        }
        // Creates the combiner on a fresh page. If the combiner came back from the shrink window
        // still sharing (mode 2) with the camera on, the camera buttons show the enabled state
        // again.
        if (cameraCombiner == null) {
            cameraCombiner = new CameraCombiner(this);
            cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(rtcThird));
        } else if (cameraCombiner.getMode() == 2 && mCamStatus) {
            ImageView ivSwitchCamera = core.findViewById(R.id.iv_switch_camera);
            ImageView ivEnableCamera = core.findViewById(R.id.iv_enable_camera);
            ivEnableCamera.setImageResource(R.drawable.talk_camera_enable);
            ivSwitchCamera.setVisibility(View.VISIBLE);
        }
        ImageView ivShrink = core.findViewById(R.id.iv_shrink);
        ImageView ivShare = new ImageView(main);
        // The LayoutParams copy constructor leaves the shrink button's own margins unchanged.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
        lp.leftMargin *= 3;
        lp.leftMargin += lp.width * 2;
        ivShare.setId(R.id.iv_share);
        ivShare.setImageResource(R.drawable.talk_whiteboard);
        ivShare.setOnClickListener(cameraCombiner);
        ((ViewGroup) ivShrink.getParent()).addView(ivShare, lp);
    }

    /**
     * Stats collector given to OneRtc.startStats. startStats creates it lazily, and
     * onPause/onResume switch its gathering off and on.
     */
    private RtcStats mStats;
    private TextView mTvStats;
    /**
     * -1 while the stats panel is closed. Otherwise it holds the timer tick of the last posted
     * report, which limits onStatusOfReport to one post per tick.
     */
    private long statsTimerCount = -1;

    /**
     * With event true it only hooks clicks on the time label. Otherwise the first call adds a
     * white stats overlay 40 scaled pixels from the top and starts gathering, and each later call
     * toggles gathering and the overlay's visibility together.
     */
    private void toggleDebugView(boolean event) {
        if (mTvTime != null) {
            if (event) {
                mTvTime.setOnClickListener(this);
            } else {
                if (mTvStats == null) {
                    mTvStats = new TextView(main);
                    mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
                    mTvStats.setTextColor(Color.WHITE);
                    mTvStats.setText("...");
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = core.getScaledSize(40);
                    core.addView(mTvStats, lp);
                    if (mStats == null) {
                        mStats = new RtcStats(0);
                    }
                    mStats.setGatherInfo(true);
                } else {
                    mStats.setGatherInfo(!mStats.isGatherInfo());
                    mTvStats.setVisibility(mStats.isGatherInfo() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    @Override
    protected void onInitTalkView() {
        toggleScaleView();
        toggleShareView();
    }

    @Override
    protected void createRender() {
        super.createRender();
        isMirror = RtcUtil.RTC_FRONT;
    }

    @Override
    public void onCreate() {
        this.doCreate();
    }

    @Override
    public void onPause() {
        this.doPause();
        stopStats();
    }

    @Override
    public void onResume() {
        this.doResume();
        startStats();
    }

    @Override
    public void onDestroy() {
        this.doDestroy();
    }

    /**
     * Camera buttons are refused with a toast while the combiner is screen sharing (mode 2).
     * Turning the camera on while the local tile is locked full screen first restores the layout
     * and resets any zoom. All other ids, and the camera ids that pass, go to handleClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scale:
                scaleFullTalk(v);
                break;
            case R.id.tv_time:
                break;
            case R.id.iv_speaker:
                OneRtc.selectDevice(rtcThird, main, (ImageView) v, R.drawable.talk_speaker_active, R.drawable.talk_speaker, true);
                break;
            default:
                if (v.getId() == R.id.iv_switch_camera || v.getId() == R.id.iv_enable_camera) {
                    if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
                        CommonUtil.toast("屏幕共享中");
                        break;
                    }
                    if (v.getId() == R.id.iv_enable_camera) {
                        int grid = gridAuxi.getLockGrid();
                        // Compares by identity: the locked cell must be the local talk object
                        // itself.
                        if (grid != -1 && talkInfos.get(grid) == getLocalTalk()) {
                            View view = (View) getLocalTalk().cb;
                            restoreLayoutIfFull(view, null);
                            if (view.getScaleX() > 1.0f || view.getScaleY() > 1.0f) {
                                view.setScaleX(1.0f);
                                view.setScaleY(1.0f);
                                view.setTranslationX(0f);
                                view.setTranslationY(0f);
                                gridAuxi.setVideoSize(0, 0);
                            }
                        }
                    }
                }
                handleClick(v);
                break;
        }
    }

    @Override
    protected boolean isTalkEmpty(String from) {
        if (talkInits != null && from != null) {
            talkInits.remove(getSubSid(from));
        }
        if (getTalkCount() > 0) {
            return false;
        }
        return talkInits != null ? talkInits.isEmpty() : true;
    }

    @Override
    protected void makeMeeting() {
        if (session != null) {
            session.ofModal("extras");
            meetingNum = session.optString("otAccessCode");
            meetingPassword = session.optString("otPinCode");
            session.pop();
            core.log.d("join call (" + meetingNum + ")", Logger.LEVEL_INFO);
        }
        // Stats start before any peer exists, then the push peer is created, then one audio peer
        // per known stream until MAX_AUDIO are open.
        OneRtc.startStats(rtcThird, getSid(), mStats);
        createPeer(getPeerId(TYPE_PUSH, getSid(), null));
        for (Map.Entry<String, String> entry : streams.entrySet()) {
            if (audioPeers.size() < MAX_AUDIO) {
                audioPeers.put(entry.getKey(), entry.getValue());
                createPeer(getPeerId(TYPE_AUDIO, entry.getValue(), entry.getKey()));
            }
        }
    }

    /**
     * The RtcLayout renderer hooks are left empty; renderers are created in onLocalStream and
     * updateRoster instead.
     */
    @Override
    public void onClickVideo(View v) {

    }

    @Override
    public void onCreateLocalVideo(ViewGroup wrap, View view, String id) {

    }

    @Override
    public void onCreateRemoteVideo(ViewGroup wrap, View view, String id) {

    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup wrap, View view, String id) {

    }

    /**
     * Stretches a renderer to full page size on the UI thread. It acts only when the view carries
     * its saved grid LayoutParams in its tag, which marks it as the full-screen one, and when the
     * renderer GUI exists. Width is the page height in landscape, otherwise the page width; height
     * wraps, the view is vertically centred and shifted by the page offset, scaled aspect-fit, and
     * mirrored only for the local renderer.
     */
    protected void updateFullTalk(View view) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (view.getTag() == null || VideoRendererGui.getInstance() == null) {
                    return;
                }
                int pw;
                if (gridAuxi.isPageLandscape()) {
                    pw = gridAuxi.getPageHeight();
                } else {
                    pw = gridAuxi.getPageWidth();
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                lp.leftMargin = (gridAuxi.getPageOffset());
                VideoRendererGui.update((VideoRenderer.Callbacks) view, lp,
                        ScalingType.SCALE_ASPECT_FIT, getLocalTalk().cb == view && isMirror);
            }
        });
    }

    /**
     * "0" means portrait and any other value landscape. After relayout, a locked video cell is
     * stretched again to the new page size.
     */
    private void updateDirection(String data) {
        gridAuxi.setPageLandscape(!"0".equals(data));
        gridAuxi.updateLayout();
        gridAuxi.updateClip();
        if (gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            if (grid < talkInfos.size()) {
                TalkInfo ti = talkInfos.get(grid);
                if (ti != null && !ti.audio && ti.cb instanceof View) {
                    View view = (View) ti.cb;
                    updateFullTalk(view);
                }
            }
        }
    }

    /**
     * Prepares the picker data shared under "select_user": mode 2, a "members" array of excluded
     * uids plus every pending invite, and a chat id when appsid names a chat. It then opens the
     * picker page in a modal.
     */
    @Override
    protected void openSelectNewTalk() {
        JsonModal cvData = new JsonModal(false);
        cvData.put("mode", 2);
        cvData.put("entry", "select_user");
        cvData.push("members", true);
        for (int i = 0; i < talkInfos.size(); i++) {
            TalkInfo ti = talkInfos.get(i);
            if (excludeNewTalk(ti)) {
                cvData.put(talkInfos.get(i).uid);
            }
        }
        if (talkInits != null) {
            for (Map.Entry<String, Boolean> entry : talkInits.entrySet()) {
                if (entry.getValue()) {
                    cvData.put(entry.getKey());
                }
            }
        }
        cvData.pop();
        // chat_id is the part after "@" when the prefix is "chat", or the whole appsid when it has
        // no "@": "chat@123" gives "123", "group@5" gives no chat_id.
        if (appsid != null) {
            String chatId = null;
            int idx = appsid.indexOf('@');
            if (idx != -1) {
                if (appsid.substring(0, idx).equals("chat")) {
                    chatId = appsid.substring(idx + 1);
                }
            } else {
                chatId = appsid;
            }
            if (chatId != null) {
                cvData.put("chat_id", chatId);
            }
        }
        main.setShared("select_user", cvData);
        CoreInfo info = (CoreInfo) main.getSetting();
        String pageUrl = info.getAbsUrlWithHome("select-user-d.html");
        AuxiModal modal = new AuxiModal(main.baseLayout);

        FixUtil.openWebPage(modal.getParent(), pageUrl, "选择好友", null);
    }

    @Override
    protected void onInviteAddTalk(String name, String uid, String subsid) { // accept or call
        if (talkInits == null) {
            talkInits = new HashMap<>();
        }
        talkInits.put(uid, true);
    }

    /**
     * Opening the drawpad shows dimmed heads on the local tile and on every remote tile of the
     * current page, and closes their video peers. The flag set first keeps video from coming back
     * until close_drawpad.
     */
    private void removeAllVideoStreams() {
        isOpeningDrawpad = true;
        getLocalTalk().head(true, 0.2f);
        toggleHead(getLocalTalk().hd, true);
        if (talkGrid != null) {
            for (String subsid : talkGrid) {
                if (subsid != null) {
                    TalkInfo ti = getRemoteTalk(subsid);
                    if (ti != null && ti != getLocalTalk()) {
                        ti.head(true, 0.2f);
                        toggleHead(ti.hd, true);
                        videoPeers.remove(subsid);
                        removePeer(getPeerId(TYPE_VIDEO, subsid, subsid));
                    }
                }
            }
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            initRender();
        } else if (TextUtils.equals(target, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(target, "select_user")) {
            inviteNewTalkOnNext(data);
        } else if (TextUtils.equals(target, "direction")) {
            updateDirection(data);
        } else if (TextUtils.equals(target, "close_drawpad")) {
            isOpeningDrawpad = false;
            if (!getLocalTalk().audio) {
                getLocalTalk().head(false, 1);
                toggleHead(getLocalTalk().hd, false);
                onSwitchVideoTrack(0);
            } else {
                getLocalTalk().head(true, 1);
            }
            onMoveColumn(gridAuxi.getColIndex());
        } else if (TextUtils.equals(target, "open_drawpad")) {
            removeAllVideoStreams();
        } else if (TextUtils.equals(target, "share_screen")) {
            if (TextUtils.equals(data, "1")) {
                mCamStatus = !getLocalTalk().audio;
                if (mCamStatus) {
                    getLocalTalk().audio = true;
                    getLocalTalk().head(true, 1);
                    toggleHead(getLocalTalk().hd, true);
                } else {
                    onSwitchVideoTrack(0);
                }
            } else {
                if (mCamStatus) {
                    getLocalTalk().audio = false;
                    toggleHead(getLocalTalk().hd, false);
                } else {
                    onSwitchVideoTrack(1);
                }
            }
        } else if (TextUtils.equals(target, "rtc_statistics")) {
            if (TextUtils.equals(data, "open")) {
                mStats.setRange(0);
                statsTimerCount = timeCount;
            } else if (TextUtils.equals(data, "close")) {
                mStats.setRange(1);
                statsTimerCount = -1;
                View v = main.baseLayout.getTopView(0, false);
                if (v != null) {
                    v.requestFocus();
                }
            }
        } else if (TextUtils.equals(target, "speaker")) {
            ImageView v = (ImageView) core.findViewById(R.id.iv_speaker);
            if (v != null) {
                v.setImageResource("1".equals(data) ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
            }
            RtcUtil.switchAudioGain("1".equals(data));
        }
    }

    @Override
    public void run() {
        handleMsg();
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
        if (isAudio) {
            return;
        }
        if (isSubsid(from)) {
            return;
        }
        updateAudioTalk(getSubSid(from), mode);
        TalkInfo ti = getRemoteTalk(getSubSid(from));
        if (ti == null) {
            return;
        }
        boolean flag = (mode == 1);
        if (flag == ti.audio) {
            return;
        }
        // The flags differ here, so shown equals flag: true means the participant has just gone
        // audio-only.
        boolean shown = !ti.audio;
        // While the drawpad is open only the flag changes; the view update happens later when
        // close_drawpad refreshes.
        if (isOpeningDrawpad) {
            ti.audio = shown;
            return;
        }
        // Going audio-only shows the head at once; returning to video hides it after 500 ms, the
        // same delay as the renderer change below.
        if (shown) {
            ti.head(true, 1);
            toggleHead(ti.hd, true);
        } else {
            toggleHead(ti.hd, false, 500);
        }
        if (ti.cb != null) {
            final boolean z = shown;
            // A renderer that was full screen is restored to its cell before it is hidden, and any
            // zoom is reset so the next full-screen view starts at scale 1.
            if (shown) {
                restoreLayoutIfFull((View) ti.cb, null);
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    View view = (View) ti.cb;
                    if (view != null) {
                        view.setVisibility(z ? View.INVISIBLE : View.VISIBLE);
                        if (view.getScaleX() > 1.0f || view.getScaleY() > 1.0f) {
                            view.setScaleX(1.0f);
                            view.setScaleY(1.0f);
                            view.setTranslationX(0f);
                            view.setTranslationY(0f);
                            gridAuxi.setVideoSize(0, 0);
                        }
                    }
                }
            }, 500);
        }
        ti.audio = shown;
    }

    @Override
    protected void doCallSyn(String from, ArrayList<String> ackList) {

    }

    @Override
    public boolean onCallSyn(String from, String name, int mode) {
        return this.doCallSyn(from, name, false);
    }

    @Override
    public boolean onCallAck(String from, String user, String payload) {
        if (payload == null || !isSubsid(from)) {
            if (from.endsWith(getLocalTalk().uid)) {
                from = getSid(from);
                if (TextUtils.equals(payload, "21")) {
                    payload = "";
                } else if (TextUtils.equals(payload, "22")) {
                    payload = "14";
                }
            }
            return this.doCallAck(from, user, payload, false);
        }
        return false;
    }

    @Override
    public void onCallOut(String from, String payload) {
        if (isSubsid(from)) {
            return;
        }
        if (from.endsWith(getLocalTalk().uid)) {
            from = getSid(from);
        }
        this.doCallOut(from, payload);
        if (main.isFinishing()) { // for close drawpad
            FixUtil.closeDrawpad();
        }
    }

    @Override
    protected void onStatusOfConnecting() {
        // do nothing
    }

    @Override
    protected void onStatusOfConnected() {
        // do nothing
    }

    @Override
    protected void onRemoveOldTalkEmpty(String from, boolean out) {
        if (session != null) {
            rtcThird.callOut(payload, null);
        }
    }

    @Override
    protected void onRemoveOldTalkNotEmpty(String from, boolean out) {
        TalkInfo ti = getRemoteTalk(getSubSid(from));
        if (ti == null) {
            return;
        }
        if (out) {
            ti.head(true, -0.2f);
        }
        if (audioPeers.containsKey(ti.subsid)) {
            audioPeers.remove(ti.subsid);
            removePeer(getPeerId(TYPE_AUDIO, ti.subsid, ti.subsid));
        }
        if (videoPeers.containsKey(ti.subsid)) {
            videoPeers.remove(ti.subsid);
            removePeer(getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid));
        }
        if (streams.containsKey(ti.subsid)) {
            streams.remove(ti.subsid);
        }
        removeRosterOnUi(ti);
    }

    /**
     * Removes a tile by moving it to the end of the list, then deleting it. It is skipped if the
     * page is finishing or the stream was announced again during the delay. Example: [L,A,B,C]
     * removing A (idx 1, i 3) swaps to [L,C,B,A] and drops A; a lock on cell 3 moves to 1, a lock
     * on 1 moves to 3.
     */
    private void removeRoster(TalkInfo ti) {
        if (main.isFinishing() || streams.containsKey(getSubSid(ti.subsid))) {
            return;
        }
        removeAudioTalk(ti.uid);
        if (mOnlyAudioList != null) {
            mOnlyAudioList.remove(ti.uid);
        }
        int idx = talkInfos.lastIndexOf(ti);
        if (idx != -1) {
            // move the removed talk to the last position
            int i = talkInfos.size() - 1;
            if (idx < i) {
                TalkInfo newP = talkInfos.get(i);
                talkInfos.set(i, ti);
                talkInfos.set(idx, newP);
                if (i == gridAuxi.getLockGrid()) {
                    gridAuxi.setLockGrid(idx);
                } else if (idx == gridAuxi.getLockGrid()) {
                    gridAuxi.setLockGrid(i);
                }
                reorderLayout(ti, newP);
            }
            // If the tile being removed is the locked one, full screen is closed first so no
            // renderer stays stretched for a tile that no longer exists.
            if (gridAuxi.getLockGrid() == i) {
                hideFullView(ti);
                unlockGrid();
            }
            talkInfos.remove(i);
            ViewGroup oldPar = (ViewGroup) ti.hd.getParent();
            oldPar.removeView(ti.hd);
            LinearLayout ll = core.findViewById(100);
            LinearLayout ll1 = (LinearLayout) ll.getChildAt(0);
            // Row 0's child count is the grid's column count, which can shrink after removal; the
            // page indicator and visible video peers are refreshed to match.
            int count = ll1.getChildCount();
            gridAuxi.setColCount(count);
            gridAuxi.updateLayout();
            gridAuxi.updatePointerCount();
            onMoveColumn(gridAuxi.getColIndex());
            reorderRoster(null);
        }
    }

    private void removeRosterOnUi(final TalkInfo ti) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                removeRoster(ti);
            }
        }, 2000);
    }

    private void reorderLayout(TalkInfo oldP, TalkInfo newP) {
        // swap grid positions
        int x = oldP.xp, y = oldP.yp, w = oldP.wp, h = oldP.hp;
        oldP.xp = newP.xp;
        oldP.yp = newP.yp;
        oldP.wp = newP.wp;
        oldP.hp = newP.hp;
        newP.xp = x;
        newP.yp = y;
        newP.wp = w;
        newP.hp = h;
        // apply to the renderers
        View v;
        if (oldP.cb != null) {
            v = (View) oldP.cb;
            Object obj = v.getTag();
            // A tagged renderer is full screen, and its tag holds its grid LayoutParams. The tag
            // is updated instead of the live params, so restoring later lands in the new cell.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) (obj != null ? obj : v.getLayoutParams());
            lp.leftMargin = oldP.xp;
            lp.topMargin = oldP.yp;
            lp.width = oldP.wp;
            lp.height = oldP.hp;
            if (obj == null) {
                v.setLayoutParams(lp);
            }
        }
        if (newP.cb != null) {
            v = (View) newP.cb;
            Object obj = v.getTag();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) (obj != null ? obj : v.getLayoutParams());
            lp.leftMargin = newP.xp;
            lp.topMargin = newP.yp;
            lp.width = newP.wp;
            lp.height = newP.hp;
            if (obj == null) {
                v.setLayoutParams(lp);
            }
        }
        // swap head views
        ViewGroup oldPar = (ViewGroup) oldP.hd.getParent();
        ViewGroup newPar = (ViewGroup) newP.hd.getParent();
        int oldI = oldPar.indexOfChild(oldP.hd);
        int newI = newPar.indexOfChild(newP.hd);
        // In one parent, the higher index is removed first so the lower index stays valid.
        // Example: old at 1, new at 3 removes 3 then 1, inserts new at 1 and old at 3.
        if (oldPar == newPar) {
            if (newI < oldI) {
                oldPar.removeViewAt(oldI);
                newPar.removeViewAt(newI);
                newPar.addView(oldP.hd, newI);
                oldPar.addView(newP.hd, oldI);
            } else {
                newPar.removeViewAt(newI);
                oldPar.removeViewAt(oldI);
                oldPar.addView(newP.hd, oldI);
                newPar.addView(oldP.hd, newI);
            }
        } else {
            oldPar.removeViewAt(oldI);
            newPar.removeViewAt(newI);
            newPar.addView(oldP.hd, newI);
            oldPar.addView(newP.hd, oldI);
        }
    }

    @Override
    public void onCallStatus(int status, String payload) {
        // Status 1 names a peer in the payload, which is removed through OneRtc after the shared
        // handling.
        this.doCallStatus(status, payload);
        if (status == 1) {
            OneRtc.removePeer(rtcThird, payload, false);
        }
    }

    @Override
    public void onLocalStream(org.webrtc.MediaStream localStream) {
        // The local renderer covers the local tile's cell, aspect-fill, mirrored according to
        // isMirror. If the camera starts off, the head is shown, the video track is switched off
        // unless a screen share is running, and initAudio is set.
        if (hasRender) {
            TalkInfo ti = getLocalTalk();
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
            lp.leftMargin = ti.xp;
            lp.topMargin = ti.yp;
            VideoRenderer.Callbacks cb = VideoRendererGui.create(lp, ScalingType.SCALE_ASPECT_FILL, isMirror);
            VideoRenderer vr = RtcClient.createVideoRenderer(localStream, cb);
            ti.reset(cb, vr);
            if (ti.audio) {
                ti.head(ti.audio, 0f);
                toggleHead(ti.hd, true);
                if (cameraCombiner == null || cameraCombiner.getMode() != 2) {
                    RtcUtil.switchVideoTrack(false);
                }
                initAudio = true;
            } else {
                toggleHead(ti.hd, false);
            }
        }
        // The first child of the video container is given to the gesture helper as its extra view,
        // which onScale reads when mapping the pinch centre.
        gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
        gridAuxi.updateLayout();
        if (gridAuxi.isPageLandscape()) {
            gridAuxi.updateClip();
        }
        this.doLocalStream();
    }

    @Override
    protected void hideDelayIfFull(View view) {
        final View ll = core.findViewById(100);
        if (ll != null && ll.getVisibility() == View.INVISIBLE) {
            final View cv = view;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (main.isFinishing()) {
                        return;
                    }
                    if (ll.getVisibility() == View.INVISIBLE) {
                        cv.setVisibility(View.INVISIBLE);
                    }
                }
            }, 300);
        }
    }

    private void updateRosterOnUi(final MediaStream remoteStream, final TalkInfo ti) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateRoster(remoteStream, ti);
            }
        });
    }

    private void updateRoster(final MediaStream remoteStream, final TalkInfo ti) {
        // If a different cell is locked full screen, this video peer is not needed and is closed
        // instead of rendered.
        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            if (grid < talkInfos.size() && talkInfos.get(grid) != ti) {
                removePeer(getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid));
                return;
            }
        }
        if (VideoRendererGui.getInstance() == null) {
            return;
        }
        // Remote renderers are never mirrored; they cover the talk's cell with aspect-fill.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
        lp.leftMargin = ti.xp;
        lp.topMargin = ti.yp;
        VideoRenderer.Callbacks cb = VideoRendererGui.create(lp, ScalingType.SCALE_ASPECT_FILL, false);
        VideoRenderer vr = RtcClient.createVideoRenderer(remoteStream, cb);
        ti.reset(cb, vr);
        if (!ti.audio) {
            toggleHead(ti.hd, false);
            // If this tile is the locked cell, its grid params are saved in the tag and it is
            // stretched at once; otherwise it may become the first automatic full-screen view.
            if (gridAuxi.getLockGrid() == talkInfos.indexOf(ti)) {
                View view = (View) ti.cb;
                view.setTag(view.getLayoutParams());
                updateFullTalk(view);
            } else {
                autoFullTalk(ti);
            }
        } else {
            ti.head(true, 1);
            toggleHead(ti.hd, true);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String payload) {
        // After a push-peer reconnect, the first remote stream re-sends the local audio mode and
        // mute state.
        if (isReconnecting) {
            RtcUtil.switchAudio(getSid(), getLocalTalk().audio ? 1 : 0);
            RtcUtil.switchMute(getSid(), !RtcUtil.enableAudioTrack());
        }
        isReconnecting = false;
        // Gain is applied to every remote audio track only when it is at least 0.01 and the
        // speaker is on.
        if (RtcUtil.RTC_GAIN >= 0.01) {
            if (remoteStream.audioTracks.size() > 0) {
                if (rtcThird.enableSpeakOn()) {
                    for (AudioTrack t : remoteStream.audioTracks) {
                        t.setVolume(RtcUtil.RTC_GAIN);
                    }
                }
            }
        }
        String streamUrl = getStreamUrl(payload);
        // A peer is kept only while its stream is still announced and an audio or video peer entry
        // still holds its URL; otherwise it is closed here.
        if (!streams.containsValue(streamUrl) || (!audioPeers.containsValue(streamUrl) && !videoPeers.containsValue(streamUrl))) {
            removePeer(payload);
            return;
        }
        TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
        if (ti == null) {
            return;
        }
        if (hasRender) {
            String type = getPeerType(payload);
            if (TextUtils.equals(type, TYPE_VIDEO)) {
                // While the drawpad is open, an arriving video peer is closed and forgotten so no
                // video shows over the drawpad.
                if (isOpeningDrawpad) {
                    videoPeers.remove(ti.subsid);
                    removePeer(payload);
                    return;
                }
                updateRosterOnUi(remoteStream, ti);
            } else if (TextUtils.equals(type, TYPE_AUDIO)) {
                ti.head(true, 1);
                // The last child of the tile is the small avatar on most API levels; audio arrival
                // brings it to full opacity.
                ViewGroup par = (ViewGroup) ti.hd;
                if (par != null) {
                    int count = par.getChildCount();
                    final View avatarView = par.getChildAt(count - 1);
                    avatarView.post(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setAlpha(1.0f);
                        }
                    });
                }
            }
        } else {
            ti.head(true, 1);
            toggleHead(ti.hd, true);
        }
        doAddRemoteStream(payload);
    }

    @Override
    protected void autoFullTalk(TalkInfo ti) {
        // At most once per page (isFirstAnswer), and only when nothing is locked and automatic
        // full screen is enabled.
        if (gridAuxi.getLockGrid() == -1 && isAutoFullTalk() && isFirstAnswer) {
            isFirstAnswer = false;
            int grid = talkInfos.indexOf(ti);
            showFullView(ti, grid);
        }
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
        if (main.isFinishing()) {
            return;
        }

        // For pull peers the renderer is detached and the tile dimmed. The peer is reconnected
        // only if the stream was not closed, is still announced, and a peer of that type is still
        // wanted. Push-peer loss always schedules a reconnect.
        if (!TextUtils.equals(TYPE_PUSH, getPeerType(payload))) {
            TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
            if (ti == null) {
                return;
            }
            if (hasRender) {
                // Detaching is done only when the stream had video, so audio-peer loss leaves the
                // renderer of the same talk alone.
                if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
                    if (ti.vr != null) {
                        MediaStream ms = RtcUtil.getRemoteMediaStream(payload);
                        if (ms != null && ms.videoTracks.size() > 0) {
                            RtcClient.removeVideoRenderer(ms, ti.vr);
                        }
                    }
                    if (ti.cb instanceof View) {
                        RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
                    }
                    ti.reset(null, null);
                    if (!ti.audio) {
                        ti.head(true, -0.2f);
                    }
                }
            } else {
                ti.head(true, 0.2f);
            }

            if (remoteStream != null && !ti.close && streams.containsKey(ti.subsid)
                    && !(TextUtils.equals(TYPE_AUDIO, getPeerType(payload)) && !audioPeers.containsKey(ti.subsid))
                    && !(TextUtils.equals(TYPE_VIDEO, getPeerType(payload)) && !videoPeers.containsKey(ti.subsid))) {
                // still wanted: reconnect below
            } else {
                // A video peer torn down on purpose (changeResolution, showFullView, hideFullView)
                // is recreated at once with its new profile, once its recorded id matches.
                if (TextUtils.equals(TYPE_VIDEO, getPeerType(payload))) {
                    String peerId = mReCreateMap.remove(ti.subsid);
                    if (!TextUtils.isEmpty(peerId) && TextUtils.equals(payload, peerId)) {
                        videoPeers.put(ti.subsid, streams.get(getSubSid(payload, true)));
                        createPeer(payload);
                        return;
                    }
                }
                return;
            }
        } else {
            isReconnecting = true;
        }

        // Reconnect runs after 2 s through onReconnectPeer by reflection. The task is passed to
        // itself so a failed ping can re-post the same object.
        TaskReflex delay = new TaskReflex(this, "onReconnectPeer");
        delay.types(new Class[]{Runnable.class, String.class});
        delay.datas(new Object[]{delay, payload});
        TaskDispatcher.post(delay, 2000);
    }

    public void onReconnectPeer(Runnable task, String peer) {
        // When finishing, pinging is switched off and no retry is scheduled.
        if (main.isFinishing()) {
            RtcUtil.tryPing(false);
            return;
        }
        // For the push peer a poor-network toast is shown at most once per 8 s while reconnecting.
        // Pull peers are dropped if their stream or peer entry disappeared during the delay.
        if (TextUtils.equals(peer, getPeerId(TYPE_PUSH, getSid()))) {
            if (isReconnecting) {
                Long currentTime = System.currentTimeMillis();
                if (currentTime - reconnectTimestamps > 8000) {
                    CommonUtil.toast("当前网络状态不佳");
                    reconnectTimestamps = currentTime;
                }
            }
        } else {
            String streamUrl = getStreamUrl(peer);
            if (!streams.containsValue(streamUrl)
                    || (TextUtils.equals(TYPE_AUDIO, getPeerType(peer)) && !audioPeers.containsValue(streamUrl))
                    || (TextUtils.equals(TYPE_VIDEO, getPeerType(peer)) && !videoPeers.containsValue(streamUrl))) {
                removePeer(peer);
                return;
            }
        }

        // If the ping succeeds, the peer is created unless it already exists. Otherwise the
        // connection is checked and the same task retries in 5 s, repeating until it succeeds, the
        // peer is no longer wanted, or the page finishes.
        if (RtcUtil.tryPing(true)) {
            if (!RtcUtil.containsPeer(peer)) {
                createPeer(peer);
            }
        } else {
            RtcUtil.check();
            TaskDispatcher.post(task, 5000);
        }
    }

    @Override
    protected void onInitSynView() {
        showInvitedTip(-1);
    }

    @Override
    protected void onInitVideoBottom() {
        // On first answer with five or more streams, a toast is shown and the local audio track is
        // toggled before the normal bottom bar setup.
        if (isFirstAnswer && streams.size() >= 5) {
            CommonUtil.toast("当前参会人数过多，已自动帮您把麦克风关闭");
            rtcThird.switchAudioTrack();
        }
        super.onInitVideoBottom();
    }

    @Override
    protected void onStartTimer() {
        if (hasRender) {
            if (RtcUtil.RTC_ROTATE) {
                main.startOrientation();
                main.setRotateScreen(true);
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // The add-participant button hidden in onLoad for outgoing calls reappears
                    // once the timer starts.
                    if (isSyn) {
                        core.findViewById(R.id.iv_add).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onTalkTimerLoop() {
        if (gridAuxi != null && gridAuxi.getLockGrid() == -1) {
            long currentMs = System.currentTimeMillis();
            if (currentMs - lastLayoutMS > 8000) {
                reorderRoster(adjustLayout);
                lastLayoutMS = currentMs;
            }
        }
    }


    /**
     * Detaches every renderer from its stream: the local one from the local stream, remote ones
     * from the stream of their video peer id. Each talk is then reset.
     */
    private void removeFrames() {
        if (talkInfos == null || talkInfos.size() <= 0) {
            return;
        }
        TalkInfo ti;
        int size = talkInfos.size();
        for (int i = 0; i < size; i++) {
            ti = talkInfos.get(i);
            if (ti.subsid == null) { // for local
                if (ti.vr != null) {
                    MediaStream ms = RtcUtil.getLocalMediaStream();
                    if (ms != null && ms.videoTracks.size() > 0) {
                        RtcClient.removeVideoRenderer(ms, ti.vr);
                    }
                }
            } else if (ti.vr != null) {
                MediaStream ms = RtcUtil.getRemoteMediaStream(getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid));
                if (ms != null && ms.videoTracks.size() > 0) {
                    RtcClient.removeVideoRenderer(ms, ti.vr);
                }
            }
            ti.reset();
        }
    }

    @Override
    protected void disposeRender() {
        super.disposeRender();
        removeFrames();
        RtcClient.disposeVideoRendererGui();
    }

    @Override
    protected void onRemoveOthers() {
        super.onRemoveOthers();
        OneRtc.abandonAudioFocus(rtcThird);
        FixUtil.closeDrawpad();
        if (cameraCombiner != null) {
            // When shrinking during a screen share, the combiner and camera state are parked for
            // onLoad to pick up. Otherwise the combiner is destroyed.
            if (isShrink && cameraCombiner.getMode() == 2) {
                OneRtc.setCameraCombiner(rtcThird, cameraCombiner); // handle shared drawpad on closing
                main.setShared("camera_status", mCamStatus);
            } else {
                cameraCombiner.onDestroy();
                cameraCombiner = null;
            }
        }
    }

    @Override
    protected void delayCalling() {
        // A null base layout means the page is gone, so the delayed call does nothing.
        if (main.baseLayout == null) { // if it is destroyed
            return;
        }
        // Still unconnected after the delay: the alert stops, the failure is toasted and sent to
        // the chat, and the page closes.
        if (!rtcThird.isConnected()) {
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            sendToChat(2);
            main.finish();
            return;
        }
        if (session != null) {
            waitMeet = true;
            if (meeting == 2) {
                RtcUtil.join(session);
            }
        }
        onBindCallback();
        startDelayAlert();
    }

    @Override
    protected void bindCallback() {
        showTalkUsers();
        rtcThird.onCreateLocal();
        rtcThird.bind(this, !getLocalTalk().audio);
        // The "hd" option maps 0 to profile 0, 1 to 3, and anything else to 4; without it
        // RTC_VIDEO is used. Profiles 2, 3 and 4 capture 320x240@5, 640x480@15 and 1280x720@15,
        // and any other value 320x240@15.
        int videoHd = 0;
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
                videoWidth = 1280;
                videoHeight = 720;
                videoFps = 15;
                break;
            default:
                videoWidth = 320;
                videoHeight = 240;
                videoFps = 15;
                break;
        }
        // The SFU flag follows RTC_SFU only for profiles above 2; lower profiles always pass
        // false.
        RtcUtil.bind(new RtcWrapper(rtcThird), !isAudio, videoWidth, videoHeight, videoFps, true, videoHd > 2 ? RtcUtil.RTC_SFU : false);
        // A play layer of 0 is raised to 2, which makes createPeer pick 240p for grid cells and
        // 480p for a locked cell.
        if (OneRtc.getPlayLayer(rtcThird) == 0) {
            OneRtc.setPlayLayer(rtcThird, 2);
        }
        startWaitAnswer();
        // Outgoing calls ring at once. Otherwise a connected client joins the meeting (when
        // meeting is 2) and binds immediately, and an unconnected one waits through delayCalling.
        if (isSyn) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        } else {
            if (rtcThird.isConnected()) {
                if (session != null) {
                    waitMeet = true;
                    if (meeting == 2) {
                        RtcUtil.join(session);
                    }
                }
                onBindCallback();
                startDelayAlert();
            } else {
                OneRtc.requestAudioFocus(rtcThird);
                startDelayCalling();
            }
        }
    }

    @Override
    protected void restoreFromShrink() {
        // Rebinds the existing connection to this page instead of creating a new one, then
        // re-attaches the local renderer. isFirstAnswer is cleared so no automatic full screen
        // happens after the restore.
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrinks(null);
        rtcThird.bind(this);
        isShrink = false;
        isFirstAnswer = false;
        if (!isAudio) {
            MediaStream ms;
            if ((ms = RtcUtil.getLocalMediaStream()) != null) {
                RtcUtil.onResume();
                onLocalStream(ms);
            }
        }
        // Unanswered calls start ringing again; answered calls re-sync remote streams and refresh
        // the visible video peers.
        if (!isAnswered) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        } else {
            doAddRemoteStream(getSid());
            onMoveColumn(gridAuxi.getColIndex()); //refresh
        }
    }

    @Override
    protected void onStatusOfStream(String payload) {
        final String[] data = {payload};
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                if (VideoRendererGui.getInstance() == null) {
                    return;
                }
                String payload = data[0];
                String uid = getLocalTalk().uid;
                HashMap<String, Boolean> allStreams = null;
                if (payload.startsWith("@")) {
                    allStreams = new HashMap<>();
                    payload = payload.substring(1);
                    if (subStreams != null) {
                        subStreams.clear();
                    }
                }
                String[] na = payload.split("\t");
                int len = na.length;
                HashMap<String, String> streamUrls = new HashMap<>();
                // Starting at 4 and stepping by 5 reads whole records only. Fields
                // "2\tfalse\tu1\tn1\turl0" give layer count 2, open, eid u1, name n1, URL url0; a
                // trailing partial record is skipped.
                for (int i = 4; i < len; i += 5) {
                    int layerCount = Integer.parseInt(na[i - 4]);
                    boolean closed = Boolean.parseBoolean(na[i - 3]);
                    String eid = na[i - 2], name = na[i - 1], streamUrl = na[i];

                    // The layer count is recorded for every stream; createPeer later refuses video
                    // for streams without one.
                    OneRtc.setLayerCount(rtcThird, streamUrl, layerCount);
                    // The local record only updates the published URL and, when open, re-syncs
                    // remote streams.
                    if (TextUtils.equals(uid, eid)) {
                        localStreamUrl = closed ? null : streamUrl;
                        if (!closed) {
                            doAddRemoteStream(null);
                        }
                    } else {
                        String subsid = genSub(eid, uid);
                        // A URL ending in "1" is a screen share: eid and subsid get a "share_"
                        // prefix so it becomes a separate tile, the name gets a suffix, and
                        // subStreams tracks whether it is open.
                        if (streamUrl.endsWith("1")) {
                            eid = String.format("share_%s", eid);
                            subsid = String.format("share_%s", subsid);
                            name = name + "的屏幕";
                            if (subStreams == null) {
                                subStreams = new ArrayList<>();
                            }
                            if (closed) {
                                subStreams.remove(streamUrl);
                            } else if (!subStreams.contains(streamUrl)) {
                                subStreams.add(streamUrl);
                            }
                        }
                        if (allStreams != null) {
                            allStreams.put(subsid, true);
                        }
                        TalkInfo ti = getRemoteTalkByUid(eid);
                        // A closed stream closes both peers and clears every map entry that still
                        // holds this same URL. Entries already moved to a newer URL are kept.
                        if (closed) {
                            removePeer(getPeerId(TYPE_AUDIO, streamUrl, subsid));
                            removePeer(getPeerId(TYPE_VIDEO, streamUrl, subsid));
                            if (streams.containsKey(subsid) && TextUtils.equals(streamUrl, streams.get(subsid))) {
                                streams.remove(subsid);
                                if (ti != null) {
                                    removeRosterOnUi(ti);
                                }
                            }
                            if (audioPeers.containsKey(subsid) && TextUtils.equals(streamUrl, audioPeers.get(subsid))) {
                                audioPeers.remove(subsid);
                            }
                            if (videoPeers.containsKey(subsid) && TextUtils.equals(streamUrl, videoPeers.get(subsid))) {
                                videoPeers.remove(subsid);
                            }
                            if (mReCreateMap.containsKey(subsid) && TextUtils.equals(streamUrl, mReCreateMap.get(subsid))) {
                                mReCreateMap.remove(subsid);
                            }
                        } else {
                            // An unchanged URL is skipped, so it gets no new audio peer below. A
                            // changed URL first closes the peers and entries of the old one.
                            if (streams.containsKey(subsid)) {
                                String oldStreamUrl = getStreamUrl(subsid);
                                if (TextUtils.equals(streamUrl, oldStreamUrl)) {
                                    continue;
                                }
                                removePeer(getPeerId(TYPE_AUDIO, oldStreamUrl, subsid));
                                removePeer(getPeerId(TYPE_VIDEO, oldStreamUrl, subsid));
                                if (audioPeers.containsKey(subsid) && TextUtils.equals(oldStreamUrl, audioPeers.get(subsid))) {
                                    audioPeers.remove(subsid);
                                }
                                if (videoPeers.containsKey(subsid) && TextUtils.equals(oldStreamUrl, videoPeers.get(subsid))) {
                                    videoPeers.remove(subsid);
                                }
                                if (mReCreateMap.containsKey(subsid) && TextUtils.equals(streamUrl, mReCreateMap.get(subsid))) {
                                    mReCreateMap.remove(subsid);
                                }
                            }
                            streams.put(subsid, streamUrl);
                            streamUrls.put(subsid, streamUrl);
                            // New participants get a tile. It starts as an audio head when they
                            // are recorded as audio-only or publish no video layers (layer count
                            // 0).
                            if (ti == null) {
                                ti = addTalkUserOnUi(name, eid, subsid);
                                if (ti != null && (isAudioTalk(ti.uid) || layerCount == 0)) {
                                    ti.head(true, 1);
                                    toggleHead(ti.hd, true);
                                    ti.audio = true;
                                }
                            }
                        }
                    }
                }
                // Uses the iterator to remove entries while walking the map. A participant with a
                // live video peer is cleaned up when that peer's removal arrives; otherwise the
                // tile is removed directly.
                if (allStreams != null) {
                    Iterator<String> it = streams.keySet().iterator();
                    while (it.hasNext()) {
                        String subsid = it.next();
                        if (!allStreams.containsKey(subsid)) {
                            it.remove();
                            audioPeers.remove(subsid);
                            videoPeers.remove(subsid);
                            mReCreateMap.remove(subsid);
                            removePeer(getPeerId(TYPE_AUDIO, subsid, subsid));
                            if (rtcThird.containsPeer(getPeerId(TYPE_VIDEO, subsid, subsid))) {
                                removePeer(getPeerId(TYPE_VIDEO, subsid, subsid));
                            } else {
                                removeRosterOnUi(getRemoteTalk(subsid));
                            }
                        }
                    }
                }
                reorderRoster(null);
                // Once answered, visible video peers are refreshed and audio peers are opened for
                // streams new in this message, stopping as soon as MAX_AUDIO is reached.
                if (isAnswered) {
                    onMoveColumn(gridAuxi.getColIndex()); //refresh
                    for (Map.Entry<String, String> entry : streamUrls.entrySet()) {
                        String subsid = entry.getKey(), streamUrl = entry.getValue();
                        if (audioPeers.size() < MAX_AUDIO) {
                            if (!audioPeers.containsKey(subsid) || !audioPeers.containsValue(streamUrl)) {
                                audioPeers.put(subsid, streamUrl);
                                createPeer(getPeerId(TYPE_AUDIO, streamUrl, subsid));
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }, 5000);
    }

    /**
     * For a known subsid, a peer whose URL no longer matches the announced one is ignored. Video
     * is refused for audio-only participants, for streams without layers (the entry is also
     * forgotten), and for any cell other than the locked one.
     */
    protected void createPeer(String peerId) {
        String subsid = getSubSid(peerId, true);
        if (streams.containsKey(subsid)) {
            String streamUrl = getStreamUrl(peerId);
            if (!TextUtils.equals(streamUrl, streams.get(subsid))) {
                return;
            }
            if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
                TalkInfo talkInfo = getRemoteTalk(subsid);
                if (mOnlyAudioList != null && mOnlyAudioList.contains(talkInfo.uid)) {
                    return;
                }
                if (!OneRtc.hasLayerCount(rtcThird, streamUrl)) {
                    videoPeers.remove(subsid);
                    main.log.d("needn't pull video stream: " + streamUrl, Logger.LEVEL_INFO);
                    return;
                }
                if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
                    int grid = gridAuxi.getLockGrid();
                    if (grid < talkInfos.size()) {
                        TalkInfo ti = talkInfos.get(grid);
                        if (ti != null && !TextUtils.equals(ti.subsid, subsid)) {
                            return;
                        }
                    }
                }
            }
        }
        // The init message names the peer itself, including its type prefix.
        JsonModal w = new JsonModal(false);
        w.put("from", peerId); //peerId must startsWith <p/v/a>:
        w.put("type", "init");
        OneRtc.createPeer(rtcThird, peerId, w);
        // Video profile depends on the play layer and whether a cell is locked: layer 1 gives 480p
        // in the grid and 720p when locked; other layers give 240p and 480p.
        if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
            String profile = "240p";
            int playLayer = OneRtc.getPlayLayer(rtcThird);
            int grid = gridAuxi.getLockGrid();
            if (playLayer == 1) {
                if (grid == -1) {
                    profile = "480p";
                } else {
                    profile = "720p";
                }
            } else {
                if (grid == -1) {
                    profile = "240p";
                } else {
                    profile = "480p";
                }
            }
            OneRtc.setProfile(rtcThird, peerId, profile);
        }
    }

    /**
     * Removing a video peer also clears its profile, so a later peer with the same id starts
     * without a stale one.
     */
    private void removePeer(String peerId) {
        OneRtc.removePeer(rtcThird, peerId, true);
        if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
            OneRtc.setProfile(rtcThird, peerId, null);
        }
    }

    public void switchCamera() {
        // Mirroring flips with each switch. The local renderer is redrawn with fit when the scale
        // button's tag is TRUE, and fill otherwise.
        isMirror = !isMirror;
        TalkInfo localTalk = getLocalTalk();
        if (localTalk != null && localTalk.cb != null) {
            Boolean isFit = core.findViewById(R.id.iv_scale).getTag() == Boolean.TRUE;
            ScalingType type = isFit ? ScalingType.SCALE_ASPECT_FIT : ScalingType.SCALE_ASPECT_FILL;
            VideoRendererGui.update((VideoRenderer.Callbacks) localTalk.cb,
                    (FrameLayout.LayoutParams) ((View) localTalk.cb).getLayoutParams(), type, isMirror);
        }
    }

    @Override
    protected void onStatusOfOthers(int status, String payload) {
        // Status 1008 closes the page's video peers when the combiner needs the drawpad. The
        // combiner then sees every status first and can consume it.
        if (status == 1008) {
            if (cameraCombiner != null && cameraCombiner.isNeedDrawpad()) {
                removeAllVideoStreams();
            }
        }
        if (cameraCombiner != null && cameraCombiner.onStatusOfOthers(status, payload)) {
            return;
        }
        switch (status) {
            case -10: {
                // The payload object plus the session id is shared, then the remote SDP is
                // requested through a command ack.
                JsonModal data = new JsonModal(payload);
                data.put("sid", getSid());
                main.setShared("payload", data);
                rtcThird.callAck("cmd", "reqRemoteSdp");
                break;
            }
            case -11:
                // Value 1 while publishing emits a SoundReport for the local stream at most once
                // every 3000 ms; other values are ignored.
                int result = Integer.parseInt(payload);
                if (result == 1 && localStreamUrl != null) {
                    long currentMs = System.currentTimeMillis();
                    if (currentMs - soundReportMs > 3000) {
                        JsonModal SoundReport = new JsonModal(false);
                        SoundReport.put("sid", getSid());
                        SoundReport.put("event", "SoundReport");
                        SoundReport.push("extras", false);
                        SoundReport.put("streamId", "0");
                        SoundReport.put("level", result);
                        SoundReport.put("streamUrl", localStreamUrl);
                        SoundReport.pop();
                        RtcUtil.emit("moduleevent", SoundReport);
                        soundReportMs = currentMs;
                    }
                }
                break;
            case 1023: {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        // Payload has the form uid, an unused field, and a mute flag, separated by
                        // tabs. A known tile updates its mic icon and level bar on the UI thread;
                        // otherwise the state waits in muteMap.
                        String[] muteArr = payload.split("\t");
                        String uid = muteArr[0];
                        String s = muteArr[1];
                        boolean mute;
                        mute = Boolean.parseBoolean(muteArr[2]);
                        TalkInfo ti = getRemoteTalkByUid(uid);
                        if (ti != null) {
                            FrameLayout flMic = ti.hd.findViewById(104);
                            ImageView ivMute = (ImageView) flMic.getChildAt(0);
                            ivMute.setImageResource(mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                            ivMute.setColorFilter(mute ? Color.RED : Color.WHITE);
                            flMic.getChildAt(1).setVisibility(mute ? View.INVISIBLE : View.VISIBLE);
                        } else {
                            muteMap.put(uid, mute);
                        }
                    }
                });
                break;
            }
            case 1026: {
                JsonModal updateExtra = new JsonModal(payload);
                String from = updateExtra.optString("sid");
                int reason = updateExtra.optInt("reason");
                // Reason 19 closes the sender's video peer without a recreate mark, so it stays
                // closed until some other path opens it again.
                if (reason == 19) {
                    if (mOnlyAudioList == null) {
                        mOnlyAudioList = new ArrayList<>();
                    }
                    String sid = getSubSid(from);
                    mOnlyAudioList.add(sid);
                    TalkInfo ti = getRemoteTalk(sid);
                    if (ti != null) {
                        String subsid = ti.subsid;
                        if (subsid != null) {
                            mOnlyAudioList.remove(subsid);
                        }
                        if (videoPeers.containsKey(subsid)) {
                            String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                            videoPeers.remove(subsid);
                            removePeer(peerId);
                        }
                    }
                }
                break;
            }
            case 2000:
                // Layout message: tab-separated stream URLs. Each is mapped to its subsid,
                // skipping the local stream and stopping at MAX_AUDIO entries.
                String[] la = payload.split("\t");
                int len = la.length;
                if (userLayouts == null) {
                    userLayouts = new ArrayList<>();
                } else {
                    userLayouts.clear();
                }
                for (int i = 0; i < len; i++) {
                    if (la[i].equals(localStreamUrl)) {
                        continue;
                    }
                    for (String subsid : streams.keySet()) {
                        if (userLayouts.size() < MAX_AUDIO && streams.get(subsid).equals(la[i])) {
                            userLayouts.add(subsid);
                            break;
                        }
                    }
                }
                // Only when MAX_AUDIO or more streams exist are audio peers narrowed: those
                // outside the layout close, and listed ones open until the cap is reached. The
                // layout is then kept for onTalkTimerLoop.
                if (streams.size() >= MAX_AUDIO) {
                    Iterator<Map.Entry<String, String>> iterator = audioPeers.entrySet().iterator();
                    while (iterator.hasNext()) {
                        String subsid = iterator.next().getKey();
                        if (!userLayouts.contains(subsid)) {
                            removePeer(getPeerId(TYPE_AUDIO, subsid, subsid));
                            iterator.remove();
                        }
                    }
                    for (String subsid : userLayouts) {
                        if (audioPeers.size() < MAX_AUDIO && !audioPeers.containsKey(subsid)) {
                            createPeer(getPeerId(TYPE_AUDIO, subsid, subsid));
                            audioPeers.put(subsid, streams.get(subsid));
                        }
                    }
                }
                adjustLayout = la;
                break;
            case 2001:
                // "1" selects play layer 1, anything else layer 2.
                changeResolution(TextUtils.equals(payload, "1") ? 1 : 2);
                break;
        }
    }

    /**
     * Last raw stream-URL order that was fully applied; a new request equal to it is skipped.
     */
    private String[] userRawStreamOrders;
    /**
     * Subsids of remote talks in the order last applied; re-applied when reorderRoster is called
     * with null.
     */
    private String[] userNowSubsidOrders;

    /**
     * Moves remote talks into a requested order, keeping local at 0. With null it re-applies the
     * last order. It returns early when the shares-first order equals the last applied one, or
     * when both are null.
     */
    private void reorderRoster(String[] raw) {
        String[] ss = orderRaw(raw);
        if (ss != null && userRawStreamOrders != null && Arrays.equals(ss, userRawStreamOrders)) {
            return;
        } else if (ss == null && userNowSubsidOrders == null) {
            return;
        }
        final String[] finalRaw = ss;
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                int i;
                String[] raw = finalRaw;
                ArrayList<TalkInfo> newOrders = new ArrayList<>();
                // Each URL except the local one and nulls is resolved to its remote talk; URLs
                // with no talk are dropped.
                if (raw != null) {
                    for (i = 0; i < raw.length; i++) {
                        String streamUrl = raw[i];
                        if (streamUrl == null || streamUrl.equalsIgnoreCase(localStreamUrl)) {
                            continue;
                        }
                        for (String subsid : streams.keySet()) {
                            if (streams.get(subsid).equals(streamUrl)) {
                                TalkInfo ti = getRemoteTalk(subsid);
                                if (ti != null) {
                                    newOrders.add(ti);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    for (i = 0; i < userNowSubsidOrders.length; i++) {
                        TalkInfo ti = getRemoteTalk(userNowSubsidOrders[i]);
                        if (ti != null) {
                            newOrders.add(ti);
                        }
                    }
                }
                String[] newSubs = new String[newOrders.size()];
                for (i = 0; i < newOrders.size(); i++) {
                    newSubs[i] = newOrders.get(i).subsid;
                }
                if (userNowSubsidOrders == null) {
                    ;
                } else if (Arrays.equals(newSubs, userNowSubsidOrders)) {
                    return;
                }

                // Swaps each talk into position i+1 and keeps the locked index in step. [L,A,B,C]
                // with new order C,A,B: C from 3 to 1 gives [L,C,B,A], then A from 3 to 2 gives
                // [L,C,A,B], and B is already at 3.
                for (i = 0; i < newOrders.size(); i++) {
                    int idx = talkInfos.indexOf(newOrders.get(i));
                    if (idx != -1) { // newOrders don't contain local, which stays at 0
                        int pos = i + 1;
                        if (pos == idx) {
                            continue;
                        }
                        core.log.d("roster reorder: " + idx + " -> " + pos, Logger.LEVEL_INFO);
                        TalkInfo oldP = talkInfos.get(idx), newP = talkInfos.get(pos);
                        talkInfos.set(pos, oldP);
                        talkInfos.set(idx, newP);
                        if (pos == gridAuxi.getLockGrid()) {
                            gridAuxi.setLockGrid(idx);
                        } else if (idx == gridAuxi.getLockGrid()) {
                            gridAuxi.setLockGrid(pos);
                        }
                        reorderLayout(oldP, newP);
                    }
                }
                userNowSubsidOrders = newSubs;
                // userRawStreamOrders with new order
                if (raw != null) {
                    userRawStreamOrders = raw;
                    if (isAnswered) {
                        onMoveColumn(gridAuxi.getColIndex()); //refresh
                    }
                }
            }
        }, 5000);
    }

    /**
     * Moves each screen-share URL to the front, in subStreams order, inserting any that are
     * missing. raw [x,s1,y] with subStreams [s1] becomes [s1,x,y].
     */
    private String[] orderRaw(String[] raw) {
        if (raw == null) {
            return null;
        }
        if (subStreams != null && subStreams.size() > 0) {
            int position = 0;
            List<String> rawList = new ArrayList<>(Arrays.asList(raw));
            for (int i = 0; i < subStreams.size(); i++) {
                position++;
                String stream = subStreams.get(i);
                // When raw is shorter than the share list, the share is appended at position i.
                if (i >= rawList.size() || !TextUtils.equals(rawList.get(i), stream)) {
                    int index = rawList.indexOf(stream);
                    if (index < 0) {
                        rawList.add(i, stream);
                    } else {
                        rawList.add(i, rawList.remove(index));
                    }
                }
            }
            raw = rawList.toArray(new String[rawList.size()]);
        }
        return raw;
    }

    /**
     * Sets the play layer, then closes the current page's video peers after marking each for
     * recreation. onRemoveRemoteStream reopens them, and createPeer picks the profile for the new
     * layer.
     */
    private void changeResolution(int layer) {
        OneRtc.setPlayLayer(rtcThird, layer);
        if (talkGrid != null) {
            for (String subsid : talkGrid) {
                if (subsid != null) {
                    String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                    mReCreateMap.put(subsid, peerId);
                    videoPeers.remove(subsid);
                    removePeer(peerId);
                }
            }
        }
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data) {
        return RtcUtil.shrinksOR(rtcThird, data);
    }

    /**
     * A locked cell is first released by a simulated grid tap, and shrinking is retried on the
     * next post, once the full-screen state is gone.
     */
    @Override
    protected void openShrink() {
        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            onClickGrid(0, 0, 0);
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    openShrink();
                }
            });
        } else {
            super.openShrink();
        }
    }

    @Override
    protected void onWithShrink(JsonModal data) {
        super.onWithShrink(data);
        if (data.exist("localStreamUrl")) {
            localStreamUrl = data.optString("localStreamUrl");
        }
        if (data.asModal("streams") != null) {
            streams = (HashMap) data.toMap(String.class);
            data.pop();
        }
        if (data.asModal("audioPeers") != null) {
            audioPeers = (HashMap) data.toMap(String.class);
            data.pop();
        }
        if (data.asModal("subStreams") != null) {
            subStreams = (List<String>) (List) data.toList(String.class);
            data.pop();
        }
        startStats();
    }

    @Override
    protected void onOpenShrink(JsonModal data) {
        if (localStreamUrl != null) {
            data.put("localStreamUrl", localStreamUrl);
        }
        data.put("streams", streams);
        data.put("audioPeers", audioPeers);
        data.put("subStreams", subStreams);
        stopStats();
        super.onOpenShrink(data);
    }

    /**
     * Releases full screen in the gesture helper: sliding resumes, no cell is locked, and the page
     * indicator shows again.
     */
    private void unlockGrid() {
        gridAuxi.setLockSlide(false);
        gridAuxi.setLockGrid(-1);
        gridAuxi.setPointerVisible(true);
        gridAuxi.updateClip();
    }

    @Override
    protected void onRestoreLayoutIfFull() {
        if (gridAuxi.getLockGrid() != -1) {
            unlockGrid();
        }
    }

    /**
     * Switches the full-screen view between fill (tag FALSE) and fit (tag TRUE). A toast asks the
     * user to pick a window first when none is full screen.
     */
    private void scaleFullTalk(View v) {
        View remoteView = findFullTalk();
        if (remoteView == null) {
            CommonUtil.toast("请先选择放大的窗口");
            return;
        }
        VideoRenderer.Callbacks remoteRender = (VideoRenderer.Callbacks) remoteView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) remoteView.getLayoutParams();
        if (v.getTag() == Boolean.TRUE) {
            v.setTag(Boolean.FALSE);
            ((ImageView) v).setImageResource(R.drawable.talk_scale_fit);
            VideoRendererGui.update(remoteRender, lp, ScalingType.SCALE_ASPECT_FILL, v == getLocalTalk().cb && isMirror);
        } else {
            v.setTag(Boolean.TRUE);
            ((ImageView) v).setImageResource(R.drawable.talk_scale_full);
            updateFullTalk(remoteView);
        }
    }

    /**
     * The full-screen renderer is the sibling of the local renderer whose tag holds saved
     * LayoutParams.
     */
    private View findFullTalk() {
        TalkInfo ti = getLocalTalk();
        View view = (View) ti.cb;
        ViewGroup par = (ViewGroup) view.getParent();
        int c = par.getChildCount();
        for (int i = 0; i < c; i++) {
            View childAt = par.getChildAt(i);
            if (childAt.getTag() != null) {
                return childAt;
            }
        }
        return null;
    }

    @Override
    protected void showFullTalk(ViewGroup par, View view, boolean local) {
        Object obj = view.getTag();
        if (obj == null) {
            view.setTag(view.getLayoutParams());
            updateFullTalk(view);
            int c = par.getChildCount();
            for (int i = 0; i < c; i++) {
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
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) obj;
            view.setTag(null);
            VideoRendererGui.update((VideoRenderer.Callbacks) view, lp, ScalingType.SCALE_ASPECT_FILL, local && isMirror);
            int c = par.getChildCount();
            for (int i = 0; i < c; i++) {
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
     * Locks a cell full screen. A local cell is stretched now. For a remote cell, its video peer
     * is marked for recreation and the local renderer is hidden. All video peers then close, and
     * the marked one reopens with the locked-cell profile.
     */
    protected void showFullView(TalkInfo ti, int grid) {
        if (ti == getLocalTalk()) {
            View view = (View) ti.cb;
            view.setTag(view.getLayoutParams());
            updateFullTalk(view);
        } else {
            mReCreateMap.put(ti.subsid, getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid));
            View view = (View) getLocalTalk().cb;
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        Iterator<String> iterator = videoPeers.keySet().iterator();
        while (iterator.hasNext()) {
            String subsid = iterator.next();
            TalkInfo talkInfo = getRemoteTalk(subsid);
            if (talkInfo != null && talkInfo.cb != null) {
                ((View) talkInfo.cb).setVisibility(View.INVISIBLE);
            }
            iterator.remove();
            removePeer(getPeerId(TYPE_VIDEO, subsid, subsid));
        }
        View ll = core.findViewById(100);
        if (ll != null) {
            ll.setVisibility(View.INVISIBLE);
        }
        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(grid);
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
    }

    /**
     * Leaves full screen. A local cell returns to its saved params. A remote video peer is closed
     * and marked so it reopens with the grid profile, and the local renderer shows again.
     */
    private void hideFullView(TalkInfo ti) {
        View view;
        if (ti == getLocalTalk()) {
            view = (View) ti.cb;
            if (view != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getTag();
                view.setTag(null);
                VideoRendererGui.update((VideoRenderer.Callbacks) view, lp, ScalingType.SCALE_ASPECT_FILL, isMirror);
            }
        } else {
            String subsid = ti.subsid;
            if (videoPeers.containsKey(subsid)) {
                String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                mReCreateMap.put(subsid, peerId);
                videoPeers.remove(subsid);
                removePeer(peerId);
            }
            view = (View) getLocalTalk().cb;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        View ll = core.findViewById(100);
        if (ll != null) {
            ll.setVisibility(View.VISIBLE);
        }
        onMoveColumn(gridAuxi.getColIndex());
    }

    @Override
    public void onClickGrid(int index, int xCol, int yCol) {
        if (gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            if (grid >= talkInfos.size()) {
                unlockGrid();
                return;
            }
            TalkInfo ti = talkInfos.get(grid);
            if (ti == null || ti.audio) {
                unlockGrid();
                return;
            }
            if (ti.cb instanceof View) {
                View view = (View) ti.cb;
                if (view.getScaleX() > 1.0f || view.getScaleY() > 1.0f) {
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    view.setTranslationX(0f);
                    view.setTranslationY(0f);
                    gridAuxi.setVideoSize(0, 0);
                    return;
                }
            }
            hideFullView(ti);
            unlockGrid();
        } else {
            if (xCol >= 2 || yCol >= 2) {
                return;
            }
            int grid;
            // Even indexes are whole pages: page index/2, grid = page*4 + xCol + yCol*2, so index
            // 2, xCol 1, yCol 1 gives 7. Odd indexes straddle two pages, showing column 1 of one
            // page and column 0 of the next, so index 1 maps cells to 1, 4, 3, 6.
            if (index % 2 == 0) {
                grid = index / 2 * gridCount + xCol + yCol * 2;
            } else {
                int start = ((index - 1) / 2) * gridCount;
                int[] ia = {start + 1, start + 4, start + 3, start + 6};
                grid = ia[yCol * 2 + xCol]; // 0|1, 2|3
            }
            if (grid < talkInfos.size()) {
                TalkInfo ti = talkInfos.get(grid);
                if (ti != null && !ti.audio) {
                    showFullView(ti, grid);
                }
            }
        }
    }

    /**
     * Recomputes the subsids visible for a column position, using the same even/odd page mapping
     * as onClickGrid. It then opens video for newcomers and closes peers that scrolled away.
     * Nothing changes while a cell is locked.
     */
    public void onSwitchVideo(int column) {
        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            return;
        }
        if (talkGrid == null) {
            talkGrid = new String[gridCount];
        }
        String[] ssa = new String[gridCount];
        int g = 0, size = 0;
        // Column 0 starts at index 1 because the local tile has no pull peer, so the first page
        // lists at most three remote cells.
        if (column == 0) {
            int min = Math.min(gridCount, talkInfos.size());
            for (int i = 1; i < min; i++, g++) {
                TalkInfo ti = talkInfos.get(i);
                ssa[g] = ti.subsid;
                size++;
            }
        } else if (column % 2 == 0) {
            int start = (column / 2) * gridCount;
            int min = Math.min(gridCount, talkInfos.size() - start);
            for (int i = 0; i < min; i++, start++) {
                TalkInfo ti = talkInfos.get(start);
                ssa[g++] = ti.subsid;
                size++;
            }
        } else {
            int start = ((column - 1) / 2) * gridCount;
            int[] ia = {start + 1, start + 4, start + 3, start + 6};
            for (int i = 0; i < ia.length; i++, g++) {
                if (ia[i] < talkInfos.size()) {
                    TalkInfo ti = talkInfos.get(ia[i]);
                    ssa[g] = ti.subsid;
                    size++;
                }
            }
        }
        // Skipped when the same cells are visible and the open video count matches, so a refresh
        // after a lost peer still reopens it.
        if (size == videoPeers.size() && Arrays.equals(ssa, talkGrid)) {
            return;
        }
        ArrayList<String> removeList = new ArrayList<>(Arrays.asList(talkGrid));
        for (String subsid : ssa) {
            if (subsid != null) {
                if (!videoPeers.containsKey(subsid) && streams.containsKey(subsid)) {
                    videoPeers.put(subsid, streams.get(subsid));
                    String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                    // If a stream for this peer id is still alive it is rendered directly;
                    // otherwise a new peer is created.
                    MediaStream ms = RtcUtil.getRemoteMediaStream(peerId);
                    if (ms != null) {
                        onAddRemoteStream(ms, peerId);
                    } else {
                        createPeer(peerId);
                    }
                }
                if (removeList.contains(subsid)) {
                    removeList.remove(subsid);
                }
            }
        }
        for (String subsid : removeList) {
            if (subsid != null) {
                videoPeers.remove(subsid);
                removePeer(getPeerId(TYPE_VIDEO, subsid, subsid));
            }
        }
        talkGrid = ssa;
    }

    @Override
    public void onMoveColumn(final int column) {
        if (isOpeningDrawpad) {
            return;
        }
        TaskDispatcher.removeCallbacks(delaySlideTask);
        delaySlideTask = new TaskReflex(this, "onSwitchVideo", new Class[]{int.class}, new Object[]{column});
        TaskDispatcher.post(delaySlideTask, 300);
    }

    @Override
    public void onTap(MotionEvent e) {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onScale(float scale, float centerX, float centerY) {
        if (gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            TalkInfo ti = talkInfos.get(grid);
            if (ti == null || ti.cb == null) {
                return;
            }
            final View view = (View) ti.cb;
            if (scale == 0) {
                if (gridAuxi.getVideoWidth() == 0 || gridAuxi.getVideoHeight() == 0) {
                    gridAuxi.setVideoSize(view.getMeasuredWidth(), view.getMeasuredHeight());
                }
            } else if (scale == -1) {
                if (view.getScaleX() <= 1.0f || view.getScaleY() <= 1.0f) {
                    view.setScaleX(1.0f);
                    view.setScaleY(1);
                    view.setTranslationX(0f);
                    view.setTranslationY(0f);
                    gridAuxi.setVideoSize(0, 0);
                    return;
                } else if (view.getScaleX() > 3.0f || view.getScaleY() > 3.0f) {
                    view.setScaleX(3.0f);
                    view.setScaleY(3.0f);
                    return;
                }
                float viewWidth = gridAuxi.getVideoWidth() * view.getScaleX(), viewHeight = gridAuxi.getVideoHeight() * view.getScaleY();

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int left = location[0], top = location[1], right = left + (int) viewWidth, bottom = top + (int) viewHeight;
                // When zoomed content is wider than the screen, a gap on either side is closed.
                // Width 2160 on a 1080 screen with left at 100 shifts the view 100 pixels left.
                if (viewWidth > main.getScreenWidth()) {
                    if (left > 0) {
                        view.setTranslationX(view.getTranslationX() - left);
                    }
                    if (right < main.getScreenWidth()) {
                        view.setTranslationX(view.getTranslationX() + (main.getScreenWidth() - right));
                    }
                }
                if (viewHeight > main.getScreenHeight()) {
                    if (top > 0) {
                        view.setTranslationY(view.getTranslationY() - top);
                    }
                    if (bottom < main.getScreenHeight()) {
                        view.setTranslationY(view.getTranslationY() + (main.getScreenHeight() - bottom));
                    }
                }
            } else {
                // In landscape with a portrait video, the x centre is rescaled from page to video
                // width and shifted by half the extra view's width. In portrait with a landscape
                // video, the y centre is rescaled to the video height.
                if (gridAuxi.isPageLandscape()) {
                    if (gridAuxi.getVideoWidth() < gridAuxi.getVideoHeight() && gridAuxi.getViewEx() != null) {
                        centerX = gridAuxi.getVideoWidth() * centerX / gridAuxi.getPageWidth() - gridAuxi.getViewEx().getMeasuredWidth() / 2;
                    }
                } else {
                    if (gridAuxi.getVideoWidth() > gridAuxi.getVideoHeight()) {
                        centerY = gridAuxi.getVideoHeight() * centerY / gridAuxi.getPageHeight();
                    }
                }
                view.setPivotX(centerX);
                view.setPivotY(centerY);
                view.setScaleX(view.getScaleX() * scale);
                // The Y scale is multiplied by the same factor as the X scale.
                view.setScaleY(view.getScaleY() * scale);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onScroll(float distanceX, float distanceY) {
        if (gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            TalkInfo ti = talkInfos.get(grid);
            if (ti == null || ti.cb == null) {
                return;
            }
            final View view = (View) ti.cb;
            // An unzoomed view does not pan.
            if (view.getScaleX() <= 1.0f && view.getScaleY() <= 1.0f) {
                return;
            }
            float viewWidth = gridAuxi.getVideoWidth() * view.getScaleX(), viewHeight = gridAuxi.getVideoHeight() * view.getScaleY();

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int left = location[0], top = location[1], right = left + (int) viewWidth, bottom = top + (int) viewHeight;

            float maxTranslationLeft, maxTranslationRight, maxTranslationTop, maxTranslationBottom, maxDistance;
            if (viewWidth < main.getScreenWidth()) {
                maxTranslationLeft = left;
                maxTranslationRight = main.getScreenWidth() - right;
                if (distanceX > 0) {
                    maxDistance = Math.abs(maxTranslationLeft);
                    if (maxTranslationLeft < 0) {
                        distanceX -= maxDistance;
                    }
                    if (Math.abs(distanceX) > maxDistance) {
                        distanceX = maxDistance;
                    }
                } else {
                    maxDistance = Math.abs(maxTranslationRight);
                    if (maxTranslationRight < 0) {
                        distanceX -= maxDistance;
                    }
                    if (Math.abs(distanceX) > maxDistance) {
                        distanceX = -maxDistance;
                    }
                }
            } else {
                maxTranslationLeft = -left;
                maxTranslationRight = right - main.getScreenWidth();
                if (distanceX < 0) {
                    maxDistance = Math.abs(maxTranslationLeft);
                    if (maxTranslationLeft < 0) {
                        distanceX -= maxDistance;
                    }
                    if (Math.abs(distanceX) > maxDistance) {
                        distanceX = -maxDistance;
                    }
                } else {
                    maxDistance = Math.abs(maxTranslationRight);
                    if (maxTranslationRight < 0) {
                        distanceX -= maxDistance;
                    }
                    if (Math.abs(distanceX) > maxDistance) {
                        distanceX = maxDistance;
                    }
                }
            }

            if (viewHeight < main.getScreenHeight()) {
                maxTranslationTop = top;
                maxTranslationBottom = main.getScreenHeight() - bottom;
                if (distanceY > 0) {
                    maxDistance = Math.abs(maxTranslationTop);
                    if (maxTranslationTop < 0) {
                        distanceY -= maxDistance;
                    }
                    if (Math.abs(distanceY) > maxDistance) {
                        distanceY = maxDistance;
                    }
                } else {
                    maxDistance = Math.abs(maxTranslationBottom);
                    if (maxTranslationBottom < 0) {
                        distanceY -= maxDistance;
                    }
                    if (Math.abs(distanceY) > maxDistance) {
                        distanceY = -maxDistance;
                    }
                }
            } else {
                maxTranslationTop = -top;
                maxTranslationBottom = bottom - main.getScreenHeight();
                if (distanceY < 0) {
                    maxDistance = Math.abs(maxTranslationTop);
                    if (maxTranslationTop < 0) {
                        distanceY -= maxDistance;
                    }
                    if (Math.abs(distanceY) > maxDistance) {
                        distanceY = -maxDistance;
                    }
                } else {
                    maxDistance = Math.abs(maxTranslationBottom);
                    if (maxTranslationBottom < 0) {
                        distanceY -= maxDistance;
                    }
                    if (Math.abs(distanceY) > maxDistance) {
                        distanceY = maxDistance;
                    }
                }
            }
            view.setTranslationX(view.getTranslationX() - distanceX);
            view.setTranslationY(view.getTranslationY() - distanceY);
        }
    }

    private String getPeerId(String type, String payload) {
        return getPeerId(type, payload, null);
    }

    protected String getPeerId(String type, String payload, String subsid) {
        StringBuilder peerId = new StringBuilder();
        peerId.append(type).append(getStreamUrl(payload));
        if (!TextUtils.isEmpty(subsid)) {
            peerId.append("@").append(subsid);
        }
        return peerId.toString();
    }

    /**
     * The text after the last "@" counts as a subsid only if it names a known talk; otherwise the
     * whole string is resolved as a key or taken as a URL.
     */
    private String getStreamUrl(String peer) { // payload or peerId
        String subsid = null;
        int idx = peer.lastIndexOf('@');
        if (idx != -1) {
            subsid = peer.substring(idx + 1);
            if (getRemoteTalk(subsid) == null) {
                subsid = null;
            }
        }
        return getStreamUrl(peer, subsid);
    }

    private String getStreamUrl(String payload, String subsid) {
        int index = -1;
        if (!TextUtils.isEmpty(subsid)) {
            index = payload.indexOf("@" + subsid);
        }
        return index != -1 ? payload.substring(2, index) : (streams.containsKey(payload) ? streams.get(payload) : payload);
    }

    /**
     * Returns null for ids without one of the three prefixes, so such ids match no type test.
     */
    private String getPeerType(String peerId) {
        return peerId.startsWith("p:") ? TYPE_PUSH : (
                peerId.startsWith("a:") ? TYPE_AUDIO : (
                        peerId.startsWith("v:") ? TYPE_VIDEO : null));
    }

    @Override
    protected TalkInfo getRemoteTalk(String subsid) {
        // Falls back to a uid lookup, since some callers pass an eid or uid where a subsid is
        // expected.
        TalkInfo ti = super.getRemoteTalk(subsid);
        if (ti == null) {
            ti = getRemoteTalkByUid(subsid);
        }
        return ti;
    }

    @Override
    protected String getSubName(String peer, boolean close) {
        int size = talkInfos.size();
        for (int i = 1; i < size; i++) {
            TalkInfo ti = talkInfos.get(i);
            if (ti.subsid == null || !(peer.endsWith(ti.subsid) || peer.endsWith(ti.uid))) {
                continue;
            }
            ti.close = close;
            return ti.name;
        }
        return "成员";
    }

    /**
     * For a peer id, the subsid is the text after the last "@", or the whole string when there is
     * none; other strings go through the inherited conversion.
     */
    private String getSubSid(String peer, boolean isPeerId) {
        if (isPeerId) {
            int idx = peer.lastIndexOf('@');
            if (idx != -1) {
                peer = peer.substring(idx + 1);
            }
        } else {
            peer = getSubSid(peer);
        }
        return peer;
    }

    /**
     * Strings without "@" are never subsid-form. Once answered, subsid-form means the base lookup
     * finds a talk; before that, it means the subsid is not a pending invite.
     */
    private boolean isSubsid(String from) {
        boolean hasSeparator = from.indexOf('@') != -1;
        if (!hasSeparator) {
            return false;
        }
        boolean result;
        if (isAnswered) {
            result = super.getRemoteTalk(getSubSid(from)) != null;
        } else {
            result = !talkInits.keySet().contains(getSubSid(from));
        }
        return result;
    }

    private void updateAudioTalk(String subsid, int mode) {
        if (talkAudios == null) {
            talkAudios = new HashMap<>();
        }
        // Records mode 1 as audio-only and any other mode as video, per subsid.
        talkAudios.put(subsid, mode == 1 ? true : false);
    }

    private void removeAudioTalk(String subsid) {
        if (talkAudios != null) {
            talkAudios.remove(subsid);
        }
    }

    @Override
    protected boolean isAudioTalk(String subsid) {
        if (talkAudios != null) {
            Boolean AV = talkAudios.get(subsid);
            if (AV != null) {
                return Boolean.TRUE.equals(AV);
            }
        }
        return initAudio;
    }

    protected void toggleHead(final View head, final boolean visible) {
        toggleHead(head, visible, 0);
    }

    /**
     * Runs on the UI thread after delay. Showing the head paints the tile black and shows image
     * 101; hiding makes the tile transparent so the renderer behind shows through, and first
     * reveals a tile hidden as INVISIBLE. The small avatar, the last child except on API 24,
     * follows image 101's visibility and alpha.
     */
    protected void toggleHead(final View head, final boolean visible, long delay) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (head != null) {
                    if (!visible && head.getVisibility() == View.INVISIBLE) {
                        head.setVisibility(View.VISIBLE);
                    }
                    head.setBackgroundColor(visible ? Color.BLACK : Color.TRANSPARENT);
                    head.findViewById(101).setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (Build.VERSION.SDK_INT != 24) {
                        ViewGroup par = (ViewGroup) head;
                        View view = par.getChildAt(par.getChildCount() - 1);
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                        view.setAlpha(head.findViewById(101).getAlpha());
                    }
                }
            }
        }, delay);
    }

    @Override
    protected void clickEnableCamera() {
        // A true result means the camera was turned off: the local tile shows its head, becomes
        // audio-only, and the switch-camera button hides. A false result reverses all three.
        boolean flag = onEnableVideoTrack();
        TalkInfo talk = getLocalTalk();
        if (talk != null) {
            ImageView ivEnableCamera = (ImageView) core.findViewById(R.id.iv_enable_camera);
            ImageView ivSwitchCamera = (ImageView) core.findViewById(R.id.iv_switch_camera);
            ivEnableCamera.setImageResource(!flag ? R.drawable.talk_camera_enable : R.drawable.talk_camera_disable);
            ivSwitchCamera.setVisibility(!flag ? View.VISIBLE : View.GONE);
            if (flag) {
                talk.head(true, 0);
                toggleHead(talk.hd, true);
                talk.audio = true;
                onSwitchVideoTrack(1);
            } else {
                toggleHead(talk.hd, false);
                talk.audio = false;
                onSwitchVideoTrack(0);
            }
        }
    }

    @Override
    protected void onUpdateMute(final boolean isMuted) {
        TalkInfo ti = getLocalTalk();
        if (ti != null) {
            FrameLayout flMic = ti.hd.findViewById(104);
            ImageView ivMute = (ImageView) flMic.getChildAt(0);
            ivMute.setImageResource(isMuted ? R.drawable.live_mic_mute : R.drawable.live_mic);
            ivMute.setColorFilter(isMuted ? Color.RED : Color.WHITE);
            flMic.getChildAt(1).setVisibility(isMuted ? View.INVISIBLE : View.VISIBLE);
        }
        RtcUtil.switchMute(getSid(), isMuted);
    }

    /**
     * Returns a blurred mutable copy of the source, leaving the source untouched.
     * ScriptIntrinsicBlur accepts radii up to 25; the RenderScript context is destroyed before
     * returning.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap rsBlur(Context context, Bitmap source, int radius) {
        Bitmap inputBmp = source.copy(source.getConfig(), true);
        new Canvas(inputBmp).drawBitmap(source, 0, 0, null);
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, inputBmp);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(inputBmp);
        renderScript.destroy();
        return inputBmp;
    }

    private void stopStats() {
        // Only switches gathering off; the collector is kept for startStats.
        if (mStats != null && mStats.isGatherInfo()) {
            mStats.setGatherInfo(false);
        }
    }

    /**
     * Lazily takes the connection's collector, or creates one with mode 2 and range 1. Gathering
     * is switched on 2 s later if it is off at the time of the call.
     */
    private void startStats() {
        if (mStats == null) {
            mStats = OneRtc.getStats(rtcThird);
            if (mStats == null) {
                mStats = new RtcStats(0);
                mStats.setMode(2);
                mStats.setRange(1);
            }
        }
        if (!mStats.isGatherInfo()) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mStats.setGatherInfo(true);
                }
            }, 2000);
        }
    }
}
