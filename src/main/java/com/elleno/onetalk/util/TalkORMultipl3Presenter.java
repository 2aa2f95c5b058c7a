/*
 * Presents a multi-party WebRTC talk as a paged grid of square tiles: each TalkInfo gets a tile
 * view plus grid coordinates, and remote streams are tracked per subsid in maps of stream URLs.
 * Stream status payloads enter through onStatusOfStream, which updates those maps, adds or removes
 * roster entries, re-applies the roster order and then schedules onSwitchVideo through the
 * debounced onMoveColumn. onSwitchVideo works out which subsids sit on the visible grid column,
 * opens video peers for newly shown tiles and closes those scrolled away, while audio peers are
 * capped at MAX_AUDIO. Peer ids are built as a type prefix, the stream URL, "@" and the subsid,
 * and getSubSid, getStreamUrl and createPeer parse them back. Shrink hooks write localStreamUrl,
 * streams, audioPeers and subStreams into a JsonModal and read them back on return.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiSlideView;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Abstract presenter that takes the page lifecycle, grid touch callbacks (onClickGrid,
 * onMoveColumn) and Runnable dispatch together; run() simply forwards to handleMsg, and most UI
 * work is posted through TaskDispatcher so it runs later rather than inline with RTC status
 * callbacks.
 */
public abstract class TalkORMultipl3Presenter extends TalkMultipl3Presenter implements AuxiPost,
        PageLifecycle, Runnable, RtcEvent.Callback, RtcLayout, GridSlideAuxi.Callback {

    /** Maximum audio talks */
    private final static int MAX_AUDIO = 20;

    /**
     * Tag set on the wrapper FrameLayout that showTalkUsers inserts at child index 2 of core; a
     * later call finds it by this tag and removes it before adding a new one.
     */
    protected final static String TAG_WRAP = "ll_wrap";

    /**
     * Peer id prefixes; getPeerType tests which one a peer id starts with, and getStreamUrl drops
     * the first two characters to strip them, so each prefix must stay exactly two characters
     * long.
     */
    protected final static String TYPE_VIDEO = "v:";
    protected final static String TYPE_PUSH = "p:";
    protected final static String TYPE_AUDIO = "a:";

    /**
     * Default answer of isAudioTalk for any uid that has no entry in talkAudios.
     */
    protected boolean initAudio;

    protected TalkInfo me;

    /**
     * Given first refusal on onStatusOfOthers codes; it is destroyed in disposeRender only while
     * the presenter is not shrunk.
     */
    protected CameraCombiner cameraCombiner;

    /** User's local stream Url */
    protected String localStreamUrl;
    /** User's rest stream urls, key: subsid, value: stream Url */
    protected HashMap<String, String> streams = new HashMap<String, String>();
    /** User's audio talk urls, key: subsid, value: stream Url */
    protected HashMap<String, String> audioPeers = new HashMap<String, String>();
    /** User's rest stream (screen share) urls, value: stream Url  */
    protected List<String> subStreams;

    /**
     * Subsid to stream URL for remotes whose video is currently pulled; onSwitchVideo fills it for
     * tiles on the visible column and empties it for tiles that leave it.
     */
    protected HashMap<String, String> videoPeers = new HashMap<String, String>();
    /**
     * Keyed by subsid and cleared together with the other peer maps whenever a stream for that
     * subsid closes, changes URL or drops out of a full snapshot.
     */
    protected HashMap<String, String> mReCreateMap = new HashMap<String, String>();

    /**
     * Stats source fetched lazily by startStats; gathering is switched off on pause and when
     * opening a shrink window, and back on after a delay.
     */
    protected RtcStats mStats;

    /**
     * Created by showTalkUsers; click handling, roster removal, reordering and full-view code
     * dereference it, so they expect the grid to have been built first.
     */
    protected GridSlideAuxi gridAuxi = null;

    /**
     * Tiles per page; with two columns this gives 2x2 pages, and the index arithmetic in
     * onClickGrid and onSwitchVideo assumes that shape.
     */
    protected int gridCount = 4;
    /**
     * Subsids shown on the visible column as of the last onSwitchVideo, in row-major cell order,
     * with null for empty cells or the local talk; changeResolution recreates video peers from it.
     */
    protected String[] talkGrid;

    protected int resolution = -1;

    /**
     * Uids for which createPeer declines to open a video peer.
     */
    protected List<String> mOnlyAudioList;
    /**
     * Pending mute state per uid; it is removed from the map the moment that uid's tile is built,
     * so it only affects the next tile created.
     */
    protected Map<String, Boolean> muteMap = new HashMap<String, Boolean>();

    protected boolean isReconnecting;
    protected long reconnectTimestamps;

    /**
     * Last tab-split stream URL list received with status code 2000.
     */
    protected String[] adjustLayout;
    protected long lastLayoutMS;

    /**
     * Raw stream URL order last applied by reorderRoster, used to skip an identical request.
     */
    protected String[] userRawStreamOrders;

    /**
     * Mirror flag for the local renderer: seeded from RtcUtil.RTC_FRONT when rendering is created
     * and flipped by switchCamera.
     */
    protected boolean isMirror;

    /**
     * Subsid order last applied by reorderRoster; a null entry stands for the local talk, whose
     * subsid is null, and reorderRoster(null) replays this order.
     */
    protected String[] userNowSubsidOrders;

    /**
     * Uid to {width, height}; updateFullTalk prefers these numbers over the view's measured size
     * when choosing a scaling type, and {-1, -1} selects aspect fit.
     */
    protected Map<String, int[]> recordScale = new HashMap<String, int[]>();

    protected HashMap<String,String> mProfileMap = new HashMap<String, String>();

    /**
     * Returns the fully qualified name of OneRtc, the class whose static helpers this presenter
     * uses for peers, layers, stats and audio focus.
     */
    @Override
    protected String getThirdClass() {
        return "com.elleno.onetalk.util.OneRtc";
    }

    @Override
    public void onCreate() {
        doCreate();
    }

    @Override
    public void onPause() {
        // Stats gathering follows visibility: it stops after the base pause and restarts (with a
        // two-second delay inside startStats) after the base resume.
        doPause();
        stopStats();
    }

    @Override
    public void onResume() {
        doResume();
        startStats();
    }

    @Override
    public void onDestroy() {
        doDestroy();
    }

    @Override
    public void run() {
        handleMsg();
    }

    /**
     * "0" means portrait and any other value landscape. After relaying out and re-clipping the
     * grid, a tile locked full screen is resized again 500 ms later through updateFullTalk, but
     * only when it is a video tile with a View renderer.
     */
    protected void updateDirection(String data) {
        if (gridAuxi != null) {
            gridAuxi.setPageLandscape(!"0".equals(data));
            gridAuxi.updateLayout();
            gridAuxi.updateClip();
            if (gridAuxi.getLockGrid() != -1) {
                int grid = gridAuxi.getLockGrid();
                // The locked index can be stale once talks have left, so it is checked against the
                // roster size first.
                if (grid < talkInfos.size()) {
                    final TalkInfo ti = talkInfos.get(grid);
                    if (ti != null && !ti.audio && ti.cb instanceof View) {
                        final View view = (View) ti.cb;
                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                updateFullTalk(view);
                            }
                        }, 500);
                    }
                }
            }
        }
    }

    /**
     * "loaded" starts rendering and "direction" passes the orientation value on; any other target
     * is ignored.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            this.initRender();
        } else if (TextUtils.equals(target, "direction")) {
            updateDirection(data);
        }
    }

    /**
     * Builds the whole tile grid. Tiles go two at a time into two horizontal rows that alternate,
     * so row 0 holds tiles 0,1,4,5,8,9 and row 1 holds 2,3,6,7; each page of gridCount tiles is
     * therefore one 2x2 block and pages lie side by side horizontally.
     */
    @Override
    @TargetApi(11)
    protected void showTalkUsers() {
        // Nothing is built for an empty roster; otherwise a fresh BitmapCache is created for the
        // avatars of this build.
        if (talkInfos == null || talkInfos.size() <= 0) return;
        bitmapCache = new BitmapCache();

        int size = talkInfos.size();
        int cols = 2;
        LinearLayout[] lra = new LinearLayout[2];
        int lri = 0;

        // Uses the shorter side of core so tiles stay square in either orientation, falling back
        // to the activity's fit size while core is still unmeasured and reports 0.
        int glWidth = Math.min(core.getWidth(), core.getHeight());
        if (glWidth == 0) glWidth = Math.min(main.getFitsWidth(), main.getFitsHeight());

        int width = glWidth / cols;

        LinearLayout ll = new LinearLayout(main);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setId(100);

        // The outer loop advances one column pair per pass; i is advanced by the inner loop, which
        // places at most cols tiles per pass.
        for (int i = 0; i < size; lri++) {

            // Only two rows exist, so lri % 2 picks row 0 or row 1 and reuses it once created.
            LinearLayout lr = lra[lri % 2];
            if (lr == null) lr = new LinearLayout(main);

            for (int j = 0; i < size && j < cols; j++, i++) {

                TalkInfo ti = talkInfos.get(i);

                FrameLayout il = new FrameLayout(main);
                il.setBackgroundColor(0xff000000);
                // Tile ids run 1..n in roster order; children get fixed ids (101 avatar
                // background, 102 status icon, 104 mic block) that later lookups rely on.
                il.setId(i + 1);

                ImageView iv = new ImageView(main);
                iv.setId(101);
                il.addView(iv, -1, -1);

                this.addUserName(il, ti);

                ImageView iv_status = new ImageView(main);
                iv_status.setId(102);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.rightMargin = core.getScaledSize(10);
                layoutParams.bottomMargin = core.getScaledSize(10);
                il.addView(iv_status, layoutParams);

                // Only the first tile keeps full avatar opacity and its status icon; every later
                // tile starts dimmed to 0.2 with the status icon hidden.
                if (i > 0) {
                    iv.setAlpha(0.2F);
                    iv_status.setVisibility(View.INVISIBLE);
                }

                // mute status
                FrameLayout flMic = new FrameLayout(il.getContext());
                flMic.setId(104);

                ImageView ivMic = new ImageView(flMic.getContext());
                boolean mute = false;
                // A stored mute flag is consumed here, so it applies to this tile only.
                if (muteMap.containsKey(ti.uid)) {
                    mute = muteMap.remove(ti.uid);
                }
                if (mute) {
                    ivMic.setImageResource(R.drawable.live_mic_mute);
                    ivMic.setColorFilter(0xffff0000);
                } else {
                    ivMic.setImageResource(R.drawable.live_mic);
                    ivMic.setColorFilter(0xffffffff);
                }
                int muteSize = core.getScaledSize(16);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(muteSize, muteSize);
                params.leftMargin = core.getScaledSize(10);
                params.bottomMargin = core.getScaledSize(8);
                flMic.addView(ivMic, params);

                // Horizontal progress bar layered over the mic icon as a level meter on a 0..100
                // scale; hidden when the talk is muted.
                ProgressBar pbMic = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                pbMic.setMax(100);
                pbMic.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
                pbMic.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);

                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(muteSize, muteSize);
                params1.leftMargin = core.getScaledSize(10);
                flMic.addView(pbMic, params1);

                il.addView(flMic, new FrameLayout.LayoutParams(core.getScaledSize(36), core.getScaledSize(22), Gravity.BOTTOM|Gravity.LEFT));

                // Tiles start invisible; toggleHead with visible false makes an invisible tile
                // visible once its video renderer is attached.
                il.setVisibility(View.INVISIBLE);

                // set rect
                ti.hd = il;
                ti.xp = (i / gridCount) * glWidth + (j * width);
                ti.yp = ((i % gridCount) / cols) * width;
                ti.wp = width;
                ti.hp = width;

                // Cached avatar when available, otherwise the bundled default avatar.
                Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
                }

                // Outside API 24 the tile shows a blurred avatar as background plus a sharp copy
                // one third of the tile wide in the centre; that copy is the last child added,
                // which toggleHead relies on. On API 24 the plain avatar is used instead.
                if (Build.VERSION.SDK_INT != 24) {
                    ImageView ivSmall = new ImageView(main);
                    ivSmall.setImageBitmap(bm);
                    il.addView(ivSmall, new FrameLayout.LayoutParams(width / 3, width / 3, Gravity.CENTER));
                    iv.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
                } else {
                    iv.setImageBitmap(bm);
                }
                
                // Layout
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                lr.addView(il, lp);
            }

            // A row is added to the vertical container only the first time it is created, so later
            // passes append to the same two rows.
            if (lra[lri % 2] == null) {
                lra[lri % 2] = lr;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.addView(lr, lp);
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // grid slide data
        JsonModal slData = new JsonModal(false);
        // Page count rounds up: 5 talks with gridCount 4 gives (5 + 3) / 4 = 2.
        slData.put("count", (talkInfos.size() + gridCount - 1) / gridCount);
        slData.put("normalColor", 0xffffffff);
        slData.put("alpha", 1.0f);

        int slHeight = core.getScaledSize(5);
        View slView = new AuxiSlideView().onLoad(core, glWidth, slHeight, slData);
        FrameLayout.LayoutParams slLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slHeight);
        // Places the page pointer below the grid: glWidth plus three pointer heights from the top.
        slLp.topMargin = slHeight * 3 + glWidth;

        // Removes a wrapper left by an earlier call, found by TAG_WRAP at child index 2, so
        // rebuilding does not stack a second grid.
        if (TextUtils.equals(String.valueOf(core.getChildAt(2).getTag()), TAG_WRAP)) {
            ((FrameLayout) core.getChildAt(2)).removeAllViews();
            core.removeViewAt(2);
        }

        FrameLayout llWrap = new FrameLayout(main);
        llWrap.setTag(TAG_WRAP);

        // Column count comes from row 0, i.e. tile columns across all pages; page width is the
        // short side and page height the long side, with landscape meaning core is wider than
        // tall.
        gridAuxi = new GridSlideAuxi(ll, this, width, cols);
        gridAuxi.setColCount(lra[0].getChildCount());
        gridAuxi.setPageWidth(Math.min(core.getWidth(), core.getHeight()));
        gridAuxi.setPageHeight(Math.max(core.getWidth(), core.getHeight()));
        gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());
        gridAuxi.setPointer(slView);
        slView.setVisibility(View.INVISIBLE);

        llWrap.setClickable(true);
        // gridAuxi receives the wrapper's touches; its Callback methods onClickGrid and
        // onMoveColumn are implemented in this class.
        llWrap.setOnTouchListener(gridAuxi);
        llWrap.addView(ll, lp);
        llWrap.addView(slView, slLp);

        gridAuxi.updateLayout();
        if (gridAuxi.isPageLandscape()) gridAuxi.updateClip();

        // Inserted at index 2 of core, the same slot the TAG_WRAP check inspects.
        core.addView(llWrap, 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void createRender() {
        super.createRender();
        isMirror = RtcUtil.RTC_FRONT;
    }

    /**
     * These renderer callbacks do nothing here; tiles get their renderers through updateRoster.
     */
    @Override
    public void onClickVideo(View view) {}

    @Override
    public void onCreateLocalVideo(ViewGroup rlBackground, View tv, String streamUrl) {}

    @Override
    public void onCreateRemoteVideo(ViewGroup rlBackground, View tv, String streamUrl) {}

    @Override
    public void onRemoveRemoteVideo(ViewGroup rlBackground, View tv, String streamUrl) {}

    /**
     * While a tile is locked full screen, any click leaves full view and unlocks. Otherwise the
     * clicked cell is mapped to a roster index: an even index is a whole page, an odd index is the
     * view straddling two pages, showing the right column of one page and the left column of the
     * next.
     */
    @Override
    public void onClickGrid(int index, int xCol, int yCol) {
        if (gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            if (grid >= talkInfos.size()) {
                this.unlockGrid();
                return;
            }

            TalkInfo ti = talkInfos.get(grid);
            if (ti == null || ti.audio) {
                this.unlockGrid();
                return;
            }

            if (ti.cb instanceof View) {
                this.hideFullView(ti);
            }
            this.unlockGrid();

        } else if (xCol < 2 && yCol < 2){
            int grid;
            // Even index, e.g. index 2, xCol 1, yCol 1: 2/2*4 + 1 + 2 = 7. Odd index 1 (start 0):
            // cells map to tiles 1, 4, 3, 6, the right column of page 0 beside the left column of
            // page 1.
            if (index % 2 == 0) {
                grid = index / 2 * gridCount + xCol + yCol * 2;
            } else {
                int start = (index - 1) / 2 * gridCount;
                int[] ia = {start + 1, start + 4, start + 3, start + 6};
                grid = ia[xCol + yCol * 2];
            }
            // Clicks on empty cells are ignored, and only video talks whose renderer is a View go
            // full screen.
            if (grid >= talkInfos.size()) return;
            TalkInfo ti = talkInfos.get(grid);
            if (ti != null && !ti.audio && ti.cb instanceof View)
                this.showFullView(ti, grid);
        }
    }

    /**
     * Pending debounced onSwitchVideo call, kept so the next column move can cancel it.
     */
    private Runnable delaySlideTask;

    /**
     * Debounces sliding: each move cancels the pending task and schedules a new one 300 ms later,
     * so rapid slides end in one switch for the last column. The task calls onSwitchVideo by name
     * with an int argument, so that method's name and signature must stay in step with this call.
     */
    @Override
    public void onMoveColumn(int column) {
        TaskDispatcher.removeCallbacks(delaySlideTask);
        delaySlideTask = new TaskReflex(this, "onSwitchVideo",
                new Class<?>[]{Integer.TYPE},
                new Object[]{column});
        TaskDispatcher.post(delaySlideTask, 300);
    }

    /**
     * Video renderers are detached from their streams before the renderer GUI is disposed; the
     * camera combiner is kept while isShrink is set.
     */
    @Override
    protected void disposeRender() {
        super.disposeRender();

        removeFrames();
        RtcClient.disposeVideoRendererGui();

        if (!this.isShrink && cameraCombiner != null) {
            cameraCombiner.onDestroy();
            cameraCombiner = null;
        }
    }

    @Override
    protected void onRemoveOthers() {
        super.onRemoveOthers();

        // Leaving the talk releases audio focus and closes the drawpad.
        OneRtc.abandonAudioFocus(rtcThird);
        FixUtil.closeDrawpad();
    }

    @Override
    protected void doCallStatus(int code, String cause) {
        super.doCallStatus(code, cause);

        // Status code 1 removes the peer named by cause, passing false as the last argument where
        // removePeer passes true.
        if (code == 1) {
            OneRtc.removePeer(rtcThird, cause, false);
        }
    }

    @Override
    protected void onStatusOfConnecting() {
    }

    /**
     * Time of the last SoundReport emitted, used to send at most one every 3000 ms.
     */
    private long soundReportMs;

    @Override
    protected void onStatusOfOthers(int code, String cause) {

        // The camera combiner sees each code first and swallows it when it returns true.
        if (cameraCombiner != null && cameraCombiner.onStatusOfOthers(code, cause)) return;

        switch (code) {
            // Stores the cause payload with this sid under the shared key "payload", then
            // acknowledges with the command "reqRemoteSdp".
            case -10:
                JsonModal data = new JsonModal(cause);
                data.put("sid",this.getSid());
                main.setShared("payload", data);
                rtcThird.callAck("cmd", "reqRemoteSdp");
                break;

            // Audio level report: only level 1 while a local stream exists is emitted, throttled
            // to one per 3000 ms; e.g. a report at 0 ms, a level at 2500 ms is dropped and one at
            // 3100 ms is sent. A non-numeric cause makes parseInt throw.
            case -11:
                int level = Integer.parseInt(cause);
                if (level == 1 && localStreamUrl != null) {
                    long currentMs = System.currentTimeMillis();
                    if (currentMs - soundReportMs > 3000) {
                        JsonModal modal = new JsonModal(false);
                        modal.put("sid", this.getSid());
                        modal.put("event", "SoundReport");
                        modal.push("extras", false);
                        modal.put("streamId", "0");
                        modal.put("level", level);
                        modal.put("streamUrl", localStreamUrl);
                        modal.pop();
                        RtcUtil.emit("moduleevent", modal);

                        soundReportMs = currentMs;
                    }
                }
                break;

            // Cause "1" selects play layer 1; any other value selects layer 2.
            case 2001:
                changeResolution("1".equals(cause) ? 1 : 2);
                break;

            // Layout update: cause is a tab-separated list of stream URLs. Each non-local URL is
            // mapped to its subsid through streams, keeping at most MAX_AUDIO. Once streams
            // reaches MAX_AUDIO, audio peers outside that list are closed and missing ones inside
            // it opened, e.g. 25 streams with 20 listed closes the audio of the other 5. Below the
            // cap audio peers are left alone here.
            case 2000:
                String[] la = cause.split("\t");
                int len = la.length;
                if (userLayouts == null) userLayouts = new ArrayList<String>();
                else userLayouts.clear();

                for (int i = 0; i < len; i++) {
                    if (la[i].equals(localStreamUrl)) continue;

                    // Linear scan of streams; the first subsid whose URL equals the listed one
                    // wins.
                    for (String subsid : streams.keySet()) {
                        if (userLayouts.size() >= MAX_AUDIO) break;
                        if (streams.get(subsid).equals(la[i])) {
                            userLayouts.add(subsid);
                            break;
                        }
                    }
                }

                if (streams.size() >= MAX_AUDIO) {
                    // Removes through the iterator so entries can be dropped while iterating the
                    // map.
                    Iterator<Map.Entry<String, String>> iterator = audioPeers.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String subsid = entry.getKey();
                        if (!userLayouts.contains(subsid)) {
                            // Passing the subsid as payload lets getStreamUrl resolve it through
                            // streams, giving an id such as "a:" + URL + "@" + subsid.
                            removePeer(this.getPeerId(TYPE_AUDIO, subsid, subsid));
                            iterator.remove();
                        }
                    }

                    for (String subsid : userLayouts) {
                        if (streams.containsKey(subsid) && audioPeers.size() < MAX_AUDIO && !audioPeers.containsKey(subsid)) {
                            // Screen-share entries never get their own audio peer.
                            if (subsid != null && subsid.startsWith("share_")) continue;
                            createPeer(this.getPeerId(TYPE_AUDIO, subsid, subsid));
                            audioPeers.put(subsid, streams.get(subsid));
                        }
                    }
                }

                adjustLayout = la;
                break;
        }
    }

    /**
     * Applies a stream status payload on a TaskDispatcher latch task. A leading "@" marks a full
     * snapshot: every subsid it mentions is recorded, and streams missing from it are torn down
     * afterwards; subStreams is also cleared so it is rebuilt from the snapshot.
     */
    @Override
    protected void onStatusOfStream(String payload) {
        final String[] data = new String[]{payload};
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                // Nothing is applied once the renderer GUI has been disposed.
                if (VideoRendererGui.getInstance() == null) return;
                String payload = data[0];
                // The local uid comes from the local talk, or from the stored settings when that
                // is null.
                String uid = getLocalTalk().uid;
                if (uid == null) uid = ((CoreInfo)main.getSetting()).getUid();
                HashMap<String, Boolean> oldStreams = null;
                String subsid;

                if (payload.startsWith("@")) {
                    oldStreams = new HashMap<String, Boolean>();
                    payload = payload.substring(1);
                    if (subStreams != null) subStreams.clear();
                }
                // Records are five tab-separated fields: layer count, closed flag, eid, name,
                // stream URL. Stepping i from 4 by 5 makes na[i-4..i] one record, so 10 fields
                // give records at i = 4 and 9, and a trailing partial record is skipped.
                String[] na  = payload.split("\t");
                int nc, i, len = na.length;

                HashMap<String, String> tempStreams;

                tempStreams = new HashMap<String, String>();
                for (i = 4; i < len; i += 5) {
                    nc = Integer.parseInt(na[i - 4]);
                    boolean close = Boolean.parseBoolean(na[i - 3]);
                    String eid = na[i - 2];
                    String name = na[i - 1];
                    String streamUrl = na[i];
                    // The layer count is recorded for every URL; createPeer later refuses video
                    // for URLs without a count.
                    OneRtc.setLayerCount(rtcThird, streamUrl, nc);
					
					// The user's own streams only set or clear localStreamUrl; URLs ending in "1"
					// are skipped for the local user. Opening one also re-syncs the audio and mute
					// switches with the current local state.
					if (TextUtils.equals(uid, eid)) {
						if (!streamUrl.endsWith("1")) {
							if (close) {
								if (TextUtils.equals(streamUrl, localStreamUrl)) {
									localStreamUrl = null;
								}
							} else {
								localStreamUrl = streamUrl;
								RtcUtil.switchAudio(getSid(), getLocalTalk().audio ? 1 : 0);
                            	RtcUtil.switchMute(getSid(), !RtcUtil.enableAudioTrack());
							}
						}
					} else {
						// Remote stream: derives the subsid for this eid and the local uid.
						subsid = genSub(eid, uid);

						// A URL ending in "1" is treated as a screen share: eid and subsid get a
						// "share_" prefix, the name gets a fixed suffix, and subStreams gains or
						// loses the URL, giving the share its own tile apart from the sender's.
						if (streamUrl.endsWith("1")) {
							eid = String.format("share_%s", eid);
							subsid = String.format("share_%s", subsid);
							name += "的屏幕";
							if (subStreams == null) subStreams = new ArrayList<String>();
							if (close) subStreams.remove(streamUrl);
							else if (!subStreams.contains(streamUrl)) subStreams.add(streamUrl);
						}
						if (oldStreams != null) oldStreams.put(subsid, true);

						// Closing tears down both peers, then removes map entries only while they
						// still hold this URL, so a newer stream already recorded for the same
						// subsid survives. Roster removal is deferred two seconds.
						if (close) {
							removePeer(getPeerId(TYPE_AUDIO, streamUrl, subsid));
							removePeer(getPeerId(TYPE_VIDEO, streamUrl, subsid));
							TalkInfo ti = getRemoteTalkByUid(eid);
							if (streams.containsKey(subsid)
									&& TextUtils.equals(streamUrl, streams.get(subsid))) {
								streams.remove(subsid);
								if (ti != null) removeRosterOnUi(ti);
							}
							if (audioPeers.containsKey(subsid)
									&& TextUtils.equals(streamUrl, audioPeers.get(subsid))) {
								audioPeers.remove(subsid);
							}
							if (videoPeers.containsKey(subsid)
									&& TextUtils.equals(streamUrl, videoPeers.get(subsid))) {
								videoPeers.remove(subsid);
							}
							if (mReCreateMap.containsKey(subsid)
									&& TextUtils.equals(streamUrl, mReCreateMap.get(subsid))) {
								mReCreateMap.remove(subsid);
							}
						} else {
							// Same URL as already recorded means nothing changed and the record is
							// skipped; a different URL tears down the old peers and map entries
							// before the new URL is stored.
							if (streams.containsKey(subsid)) {
								String oldStreamUrl = getStreamUrl(subsid);
								if (TextUtils.equals(streamUrl, oldStreamUrl)) continue;
								removePeer(getPeerId(TYPE_AUDIO, oldStreamUrl, subsid));
								removePeer(getPeerId(TYPE_VIDEO, oldStreamUrl, subsid));
								if (audioPeers.containsKey(subsid)
										&& TextUtils.equals(oldStreamUrl, audioPeers.get(subsid))) {
									audioPeers.remove(subsid);
								}
								if (videoPeers.containsKey(subsid)
										&& TextUtils.equals(oldStreamUrl, videoPeers.get(subsid))) {
									videoPeers.remove(subsid);
								}
								if (mReCreateMap.containsKey(subsid)
										&& TextUtils.equals(oldStreamUrl, mReCreateMap.get(subsid))) {
									mReCreateMap.remove(subsid);
								}
							}
							streams.put(subsid, streamUrl);
							tempStreams.put(subsid, streamUrl);
                            // Unknown remotes get a new tile; they are marked audio-only when
                            // isAudioTalk says so or the stream reports zero layers.
                            TalkInfo ti = getRemoteTalkByUid(eid);
                            if (ti == null) {
                                ti = addTalkUserOnUi(name, eid, subsid);
                                if (ti != null && (isAudioTalk(ti.uid) || nc == 0)) {
                                    if (talkInfos != null && talkInfos.size() > 1) ti.head(true, 1f);
                                    ti.audio = true;
                                }
                            }
						}
					}
                }

                // Snapshot pruning: any recorded stream absent from the snapshot is removed from
                // all maps and its audio peer closed; its video peer is closed when one exists,
                // otherwise its roster tile is removed directly.
                if (oldStreams != null) {
                    Iterator<Map.Entry<String, String>> iterator = streams.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        subsid = entry.getKey();
                        if (!oldStreams.containsKey(subsid)) {
                            audioPeers.remove(subsid);
                            videoPeers.remove(subsid);
                            mReCreateMap.remove(subsid);
                            removePeer(getPeerId(TYPE_AUDIO, subsid, subsid));
                            if (rtcThird.containsPeer(getPeerId(TYPE_VIDEO, subsid, subsid))) {
                                removePeer(getPeerId(TYPE_VIDEO, subsid, subsid));
                            } else {
                                removeRosterOnUi(getRemoteTalk(subsid));
                            }
                            iterator.remove();
                        }
                    }
                }

                // Replays the last applied subsid order so new or moved tiles keep their places.
                reorderRoster(null);

                // Once the call is answered, refreshes video for the current column and opens
                // audio peers for newly announced non-share streams until audioPeers reaches
                // MAX_AUDIO, then stops.
                if (isAnswered) {
                    onMoveColumn(gridAuxi == null ? 0 : gridAuxi.getColIndex());

                    for (Map.Entry<String, String> entry : tempStreams.entrySet()) {
                        subsid = entry.getKey();
                        if (subsid != null && subsid.startsWith("share_")) continue;
                        String streamUrl = entry.getValue();
                        if (audioPeers.size() < MAX_AUDIO) {
                            if (audioPeers.containsKey(subsid) && audioPeers.containsValue(streamUrl)) {
                                continue;
                            }
                            audioPeers.put(subsid, streamUrl);
                            createPeer(getPeerId(TYPE_AUDIO, streamUrl, subsid));
                        } else {
                            break;
                        }
                    }
                }
            }
        }, 5000);
    }

    /**
     * Appends one tile to the grid built by showTalkUsers, which must already exist (container id
     * 100 and gridAuxi). A null subsid reuses the local TalkInfo instead of creating one. Tile
     * width copies the local tile, so cols is glWidth / width, normally 2.
     */
    @Override
    protected TalkInfo addTalkUser(String name, String eid, String subsid) {
        TalkInfo ti = null;
        if (subsid == null) ti = getLocalTalk();
        if (ti == null) {
            ti = new TalkInfo();
            ti.name = name;
            ti.uid = eid;
            ti.subsid = subsid;
        }

        int glWidth = Math.min(core.getWidth(), core.getHeight());
        if (glWidth == 0) glWidth = Math.min(main.getFitsWidth(), main.getFitsHeight());

        int count = talkInfos.size();
        TalkInfo lc = getLocalTalk();
        int width = lc.wp;
        // Placement: count 5 with cols 2 gives j = 1, lri = 2, row 0, x = 1*1080 + 540, y = 0;
        // count 6 gives j = 0, lri = 3, row 1, x = 1080, y = 540 (glWidth 1080).
        int cols = glWidth / width;
        int j = count % cols;
        int i = count;
        int lri = (int) Math.ceil(count / cols);

        talkInfos.add(ti);
        // count is incremented so the tile id equals the new roster size, matching the 1..n ids
        // showTalkUsers assigns.
        count++;

        LinearLayout ll = (LinearLayout) core.findViewById(100);
        LinearLayout lr = (LinearLayout) ll.getChildAt(lri % 2);

        // Starting a new column pair creates its row when missing; any other position is forced to
        // the second column.
        if (j == 0) {
            if (lr == null) {
                lr = new LinearLayout(main);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.addView(lr, lp);
            }
        } else j = 1;

        FrameLayout il = new FrameLayout(main);
        il.setBackgroundColor(0xff000000);
        il.setId(count);

        ImageView iv = new ImageView(main);
        iv.setId(101);
        il.addView(iv, -1, -1);

        this.addUserName(il, ti);
        ImageView iv_status = new ImageView(main);
        iv_status.setId(102);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
        layoutParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
        layoutParams.rightMargin = core.getScaledSize(10);
        layoutParams.bottomMargin = core.getScaledSize(10);
        il.addView(iv_status, layoutParams);
        // Added tiles always start dimmed with the status icon hidden, like every tile after the
        // first in showTalkUsers.
        iv.setAlpha(0.2F);
        iv_status.setVisibility(View.INVISIBLE);

        FrameLayout flMic = new FrameLayout(il.getContext());
        flMic.setId(104);

        ImageView ivMic = new ImageView(flMic.getContext());
        boolean mute = false;
        if (muteMap.containsKey(ti.uid)) {
            mute = muteMap.remove(ti.uid);
        }
        if (mute) {
            ivMic.setImageResource(R.drawable.live_mic_mute);
            ivMic.setColorFilter(0xffff0000);
        } else {
            ivMic.setImageResource(R.drawable.live_mic);
            ivMic.setColorFilter(0xffffffff);
        }
        int muteSize = core.getScaledSize(16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(muteSize, muteSize);
        params.leftMargin = core.getScaledSize(10);
        params.bottomMargin = core.getScaledSize(8);
        flMic.addView(ivMic, params);

        ProgressBar pbMic = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pbMic.setMax(100);
        pbMic.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
        pbMic.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(muteSize, muteSize);
        params1.leftMargin = core.getScaledSize(10);
        flMic.addView(pbMic, params1);

        il.addView(flMic, new FrameLayout.LayoutParams(core.getScaledSize(36), core.getScaledSize(22), Gravity.BOTTOM|Gravity.LEFT));

        ti.hd = il;
        ti.xp = (i / gridCount) * glWidth + (j * width);
        ti.yp = ((i % gridCount) / cols) * width;
        ti.wp = width;
        ti.hp = width;

        Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
        }

        if (Build.VERSION.SDK_INT != 24) {
            ImageView ivSmall = new ImageView(main);
            ivSmall.setImageBitmap(bm);
            il.addView(ivSmall, new FrameLayout.LayoutParams(width / 3, width / 3, Gravity.CENTER));
            iv.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
        } else {
            iv.setImageBitmap(bm);
        }

        // Layout
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lr.addView(il, lp);

        // Column count is taken again from row 0, then layout and pointer page count are refreshed
        // for the larger roster.
        gridAuxi.setColCount(((LinearLayout)ll.getChildAt(0)).getChildCount());
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();

        return ti;
    }


    /**
     * Computes the subsids visible at a grid column in row-major cell order, using the same
     * even/odd column mapping as onClickGrid, then opens video for newly visible remotes and
     * closes video for those no longer shown. E.g. moving from column 0 to 2 with 8 talks shows
     * tiles 4..7 and closes video for 0..3.
     */
    protected void onSwitchVideo(int column) {
        if (talkGrid == null) talkGrid = new String[gridCount];
        String[] ssa = new String[gridCount];

        TalkInfo ti;
        int i, min, start, size = 0;

        // Column 0 is the even case with start 0.
        if (column == 0) {
            min = Math.min(gridCount, talkInfos.size());
            for (i = 0; i < min; i++) {
                ti = talkInfos.get(i);
                ssa[i] = ti.subsid;
                size++;
            }
        } else if (column % 2 == 0) {
            start = column / 2 * gridCount;
            min = Math.min(gridCount, talkInfos.size() - start);
            for (i = 0; i < min; i++) {
                ti = talkInfos.get(start + i);
                ssa[i] = ti.subsid;
                size++;
            }
        } else {
            start = (column - 1) / 2 * gridCount;
            int[] ia = {start + 1, start + 4, start + 3, start + 6};
            for (i = 0; i < ia.length; i++) {
                if (ia[i] < talkInfos.size()) {
                    ti = talkInfos.get(ia[i]);
                    ssa[i] = ti.subsid;
                    size++;
                }
            }
        }

        // No change when the same subsids are shown and the count of filled cells equals the
        // number of video peers.
        if (size == videoPeers.size() && Arrays.equals(ssa, talkGrid)) {
            return;
        }

        // Starts from the previously shown subsids; each one still visible is struck off, leaving
        // only those to close.
        ArrayList<String> removeList = new ArrayList<String>(Arrays.asList(talkGrid));
        for (String subsid : ssa) {
            if (subsid != null) {
                // Only remotes with a known stream and no video peer yet are opened; an existing
                // remote MediaStream is reused through onAddRemoteStream instead of creating a new
                // peer.
                if (!videoPeers.containsKey(subsid) && streams.containsKey(subsid)) {
                    videoPeers.put(subsid, streams.get(subsid));
                    String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                    MediaStream ms = RtcUtil.getRemoteMediaStream(peerId);
                    if (ms != null) {
                        onAddRemoteStream(ms, peerId);
                    } else createPeer(peerId);
                }
                if (removeList.contains(subsid)) removeList.remove(subsid);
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

    /**
     * Detaches every tile's renderer from its stream (the local stream for a null subsid,
     * otherwise the remote video peer's stream) when that stream has video tracks, then resets
     * each TalkInfo.
     */
    protected void removeFrames() {
        if (talkInfos == null || talkInfos.size() <= 0) return;
        int i, count = talkInfos.size();
        for (i = 0; i < count; i++) {
            TalkInfo ti = talkInfos.get(i);
            if (ti.subsid == null) {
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

    /**
     * Removal runs two seconds later and only if the talk is still in the roster, giving a
     * replacement stream time to arrive.
     */
    protected void removeRosterOnUi(final TalkInfo ti) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (ti != null && talkInfos.contains(ti)) {
                    removeRoster(ti);
                }
            }
        }, 2000);
    }

    /**
     * Does nothing while the activity finishes, or while streams again holds this talk's subsid.
     * Otherwise removal swaps the talk with the last one, moving rectangles, tile views and the
     * lock index, then drops the last slot. E.g. with 5 talks, removing index 1 moves talk 4 into
     * slot 1's place.
     */
    protected void removeRoster(TalkInfo ti) {
        if (main.isFinishing()) return;
        if (ti.subsid != null && streams.containsKey(this.getSubSid(ti.subsid))) return;

        removeAudioTalk(ti.uid);

        int idx = talkInfos.lastIndexOf(ti);
        if (idx != -1) {
            int i = talkInfos.size() - 1;
            if (idx < i) {
                TalkInfo newP = talkInfos.get(i);
                talkInfos.set(i, ti);
                talkInfos.set(idx, newP);
                if (i == gridAuxi.getLockGrid()) gridAuxi.setLockGrid(idx);
                else if (idx == gridAuxi.getLockGrid()) gridAuxi.setLockGrid(i);
                this.reorderLayout(ti, newP);
            }
            talkInfos.remove(i);

            // After the tile view is detached, column count, layout and pointer count are
            // refreshed, video is re-switched for the current column and the roster order
            // replayed.
            if (ti.hd != null) {
                ViewGroup oldPar = (ViewGroup) ti.hd.getParent();
                oldPar.removeView(ti.hd);
                int count = ((LinearLayout) ((LinearLayout) core.findViewById(100)).getChildAt(0))
                        .getChildCount();
                gridAuxi.setColCount(count);
                gridAuxi.updateLayout();
                if (!talkInfos.isEmpty()) gridAuxi.updatePointerCount();
                onMoveColumn(gridAuxi.getColIndex());
                reorderRoster(null);
            }
        }
    }

    private void removeAudioTalk(String uid) {
        if (talkAudios != null) {
            talkAudios.remove(uid);
        }
    }

    /**
     * Sets the play layer, then recreates each visible video peer so the layer applies to it.
     */
    protected void changeResolution(int layer) {
        OneRtc.setPlayLayer(rtcThird, layer);

        if (talkGrid != null) {
            for (String subsid : talkGrid) {
                if (subsid != null) {
                    final String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                    removePeer(peerId);
                    createPeer(peerId);
                }
            }
        }
    }

    /**
     * Orders the roster either by raw stream URLs or, with null, by replaying userNowSubsidOrders.
     * Nothing happens for a single talk, for a raw order equal to the last one, or for null when
     * no order has been applied yet. The work runs on a latch task.
     */
    protected void reorderRoster(final String[] raw) {
        if (talkInfos.size() == 1) return;
        if ((raw != null && userRawStreamOrders != null && Arrays.equals(raw, userRawStreamOrders))
                || (raw == null && userNowSubsidOrders == null)) {
        } else {
            TaskDispatcher.postLatch(new Runnable() {
                @Override
                public void run() {
                    TalkInfo ti;
                    ArrayList<TalkInfo> newOrders = new ArrayList<TalkInfo>();
                    int i;
                    // Raw mode: the local URL maps to the local talk, any other URL to the remote
                    // whose stream matches; URLs with no talk are skipped.
                    if (raw != null) {
                        for (int rawIdx = 0; rawIdx < raw.length; rawIdx++) {
                            if (raw[rawIdx].equals(localStreamUrl)) {
                                ti = getLocalTalk();
                                if (ti != null) {
                                    newOrders.add(ti);
                                    continue;
                                }
                            }
                            for (String subsid : streams.keySet()) {
                                if (streams.get(subsid).equals(raw[rawIdx])) {
                                    ti = getRemoteTalk(subsid);
                                    if (ti != null) newOrders.add(ti);
                                    break;
                                }
                            }
                        }

                    } else {
                        for (i = 0; i < userNowSubsidOrders.length; i++) {
                            if (userNowSubsidOrders[i] == null) {
                                ti = getLocalTalk();
                                if (talkInfos.contains(ti)) newOrders.add(ti);
                            } else {
                                ti = getRemoteTalk(userNowSubsidOrders[i]);
                                if (ti != null) newOrders.add(ti);
                            }
                        }
                    }

                    String[] newSubs = new String[newOrders.size()];
                    for (i = 0; i < newOrders.size(); i++) {
                        newSubs[i] = newOrders.get(i).subsid;
                    }

                    // Places each wanted talk by swapping it into position. E.g. roster [L, A, B]
                    // with wanted [L, B, A]: at position 1, B (index 2) swaps with A, giving [L,
                    // B, A], and position 2 already matches. Rectangles, views and the lock index
                    // move with each swap.
                    if (userNowSubsidOrders == null || !Arrays.equals(newSubs, userNowSubsidOrders)) {
                        TalkInfo oldP, newP;
                        int idx;
                        for (i = 0; i < newOrders.size(); i++) {
                            idx = talkInfos.indexOf(newOrders.get(i));
                            if (idx == -1 || i == idx) continue;
                            core.log.d("roster reorder: " + idx + " -> " + i , Logger.LEVEL_INFO);
                            oldP = talkInfos.get(idx);
                            newP = talkInfos.get(i);
                            talkInfos.set(i, oldP);
                            talkInfos.set(idx, newP);
                            if (i == gridAuxi.getLockGrid())
                                gridAuxi.setLockGrid(idx);
                            else if (idx == gridAuxi.getLockGrid())
                                gridAuxi.setLockGrid(i);
                            reorderLayout(oldP, newP);
                        }

                        // The subsid order is always saved; the raw order only in raw mode, which
                        // also refreshes video for the current column once answered.
                        userNowSubsidOrders = newSubs;
                        if (raw != null) {
                            userRawStreamOrders = raw;
                            if (isAnswered && gridAuxi != null) {
                                onMoveColumn(gridAuxi.getColIndex());
                            }
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Swaps two talks' grid rectangles and applies them to their renderer views and tile views.
     */
    protected void reorderLayout(TalkInfo oldP, TalkInfo newP) {
        int x = oldP.xp;
        int y = oldP.yp;
        int w = oldP.wp;
        int h = oldP.hp;
        oldP.xp = newP.xp;
        oldP.yp = newP.yp;
        oldP.wp = newP.wp;
        oldP.hp = newP.hp;
        newP.xp = x;
        newP.yp = y;
        newP.wp = w;
        newP.hp = h;

        View v;
        if (oldP.cb != null) {
            v = (View) oldP.cb;
            // A renderer in full view keeps its grid LayoutParams in its tag; those saved params
            // are updated instead, so leaving full view lands it in its new slot.
            Object obj = v.getTag();
            FrameLayout.LayoutParams lp =
                    obj != null ? (FrameLayout.LayoutParams) obj : (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.leftMargin = oldP.xp;
            lp.topMargin = oldP.yp;
            lp.width = oldP.wp;
            lp.height = oldP.hp;
            if (obj == null) v.setLayoutParams(lp);
        }

        if (newP.cb != null) {
            v = (View) newP.cb;
            Object obj = v.getTag();
            FrameLayout.LayoutParams lp =
                    obj != null ? (FrameLayout.LayoutParams) obj : (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.leftMargin = newP.xp;
            lp.topMargin = newP.yp;
            lp.width = newP.wp;
            lp.height = newP.hp;
            if (obj == null) v.setLayoutParams(lp);
        }

        // Tile views are swapped in their parents. In the same parent the higher index is removed
        // first so the lower index stays valid: oldI 3, newI 1 removes 3 then 1, then adds at 1
        // and at 3.
        if (newP.hd != null) {
            ViewGroup oldPar = (ViewGroup) oldP.hd.getParent();
            ViewGroup newPar = (ViewGroup) newP.hd.getParent();
            if (newPar != null) {
                int oldI = oldPar.indexOfChild(oldP.hd);
                int newI = newPar.indexOfChild(newP.hd);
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
        }
    }

    /**
     * Returns to normal sliding: slide unlocked, no locked tile (-1), pointer shown, clip
     * recomputed.
     */
    protected void unlockGrid() {
        gridAuxi.setLockSlide(false);
        gridAuxi.setLockGrid(-1);
        gridAuxi.setPointerVisible(true);
        gridAuxi.updateClip();
    }

    /**
     * Resizes a full-view renderer on the UI thread; a null tag means the view is not in full
     * view, so it is left alone. Remote video in landscape spans the page height and fills wide
     * frames; in portrait it spans the page width and fits wide frames, e.g. 640x360 fits. Unknown
     * size (-1, -1) always fits.
     */
    protected void updateFullTalk(final View view) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (view.getTag() == null || VideoRendererGui.getInstance() == null) return;

                if (getLocalTalk().cb != view) {
                    int width = view.getMeasuredWidth();
                    int height = view.getMeasuredHeight();
                    RendererCommon.ScalingType scalingType;

                    for (TalkInfo ti : talkInfos) {
                        if (ti.cb != view) continue;
                        if (recordScale.containsKey(ti.uid)) {
                            int[] size = recordScale.get(ti.uid);
                            width = size[0];
                            height = size[1];
                        }
                        break;
                    }

                    FrameLayout.LayoutParams lp;
                    if (gridAuxi.isPageLandscape()) {
                        lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, gridAuxi.getPageWidth(), Gravity.CENTER_HORIZONTAL);
                        // Centres against the screen by shifting left by half of how much the grid
                        // view is wider than the screen.
                        lp.leftMargin -= (gridAuxi.getView().getMeasuredWidth() - main.getScreenWidth()) / 2;

                        if (width == -1 && height == -1) {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        } else {
                            if (width >= height) scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                            else scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        }

                    } else {
                        lp = new FrameLayout.LayoutParams(
                                gridAuxi.getPageWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);

                        if (width == -1 && height == -1) {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        } else {
                            if (width >= height) scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                            else scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                        }
                    }

                    lp.leftMargin += gridAuxi.getPageOffset();
                    VideoRendererGui.update((VideoRenderer.Callbacks) view, lp, scalingType, false);
                    if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
                } else {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            gridAuxi.isPageLandscape() ? gridAuxi.getPageHeight() : gridAuxi.getPageWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                    lp.leftMargin = gridAuxi.getPageOffset();
                    VideoRendererGui.update((VideoRenderer.Callbacks) view, lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
                }
                gridAuxi.setVideoSize(0, 0);
            }
        });
    }

    /**
     * Toggles full view using the view's tag: the first call saves the grid LayoutParams in the
     * tag, enlarges the view and hides its siblings and the tile grid; the next call restores the
     * saved params, clears the tag and shows everything again. showFullView and hideFullView
     * therefore depend on this tag state for direction.
     */
    @Override
    protected void showFullTalk(ViewGroup par, View view, boolean local) {
        FrameLayout.LayoutParams lp;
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
            if (ll != null) ll.setVisibility(View.INVISIBLE);

        } else {
            lp = (FrameLayout.LayoutParams) obj;
            view.setTag(null);
            VideoRendererGui.update((VideoRenderer.Callbacks) view, lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

            int c = par.getChildCount();
            for (int i = 0; i < c; i++) {
                View cv = par.getChildAt(i);
                if (cv != view) {
                    cv.setVisibility(View.VISIBLE);
                }
            }

            View ll = core.findViewById(100);
            if (ll != null) ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enlarges the talk, moves its name label (id 103) to the top, locks sliding and the grid
     * index, and hides the pointer.
     */
    protected void showFullView(TalkInfo ti, int grid) {
        View view = (View) ti.cb;
        if (view == null) return;

        ViewGroup par = (ViewGroup) view.getParent();
        showFullTalk(par, view, ti.subsid == null);

        FrameLayout.LayoutParams lp;
        View tvName = par.findViewById(103);
        if (tvName != null) {
            lp = (FrameLayout.LayoutParams) tvName.getLayoutParams();
            lp.gravity = Gravity.TOP;
            tvName.setLayoutParams(lp);
        }

        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(grid);
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
    }

    /**
     * While the tile grid is hidden for full view, a newly created renderer is hidden 300 ms later
     * if full view is still active, keeping the enlarged view the only one visible.
     */
    @Override
    protected void hideDelayIfFull(View view) {
        final View ll = core.findViewById(100);
        if (ll != null && ll.getVisibility() == View.INVISIBLE) {
            final View cv = view;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (!main.isFinishing() && ll.getVisibility() == View.INVISIBLE) {
                        cv.setVisibility(View.INVISIBLE);
                    }
                }
            }, 300);
        }
    }

    /**
     * Leaves full view through the same toggle and moves the name label back to the bottom; the
     * caller is expected to call unlockGrid.
     */
    protected void hideFullView(TalkInfo ti) {
        View view = (View) ti.cb;
        if (view == null) return;

        ViewGroup par = (ViewGroup) view.getParent();
        showFullTalk(par, view, ti.subsid == null);

        FrameLayout.LayoutParams lp;
        View tvName = par.findViewById(103);
        if (tvName != null) {
            lp = (FrameLayout.LayoutParams) tvName.getLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            tvName.setLayoutParams(lp);
        }
    }

    /**
     * When auto full view is enabled and the grid is showing, waits one second, checks again, then
     * enlarges the video talk at its current roster index.
     */
    @Override
    protected void autoFullTalk(final TalkInfo ti) {
        if (this.isAutoFullTalk()) {
            final View ll = core.findViewById(100);
            if (ll != null && ll.getVisibility() != View.INVISIBLE) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!main.isFinishing() && ll.getVisibility() != View.INVISIBLE && !ti.audio && ti.cb instanceof View) {
                            int grid = talkInfos.indexOf(ti);
                            showFullView(ti, grid);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Creates a renderer at the tile's rectangle, attaches it to the remote stream and stores both
     * on the TalkInfo. Video talks hide the avatar and may go full view automatically; audio talks
     * keep the avatar. The renderer is then hidden if full view is active.
     */
    protected void updateRoster(MediaStream remoteStream, TalkInfo ti) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
        lp.leftMargin = ti.xp;
        lp.topMargin = ti.yp;
        VideoRenderer.Callbacks cb = VideoRendererGui.create(lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        VideoRenderer vr = RtcClient.createVideoRenderer(remoteStream, cb);
        ti.reset(cb, vr);

        if (!ti.audio) {
            this.toggleHead(ti.hd, false);
            this.autoFullTalk(ti);
        } else {
            ti.head(true, 1);
            this.toggleHead(ti.hd, true);
        }

        this.hideDelayIfFull((View) cb);
    }

    protected void updateRosterOnUi(final MediaStream remoteStream, final TalkInfo ti) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateRoster(remoteStream, ti);
            }
        });
    }

    /**
     * Subsids from the last code-2000 layout, at most MAX_AUDIO of them.
     */
    private List<String> userLayouts;

    /**
     * Takes the text after the last '@' (char 64) as subsid only when it names a known remote
     * talk; e.g. "v:abc@s1" with s1 known yields "abc".
     */
    protected String getStreamUrl(String peer) {
        String subsid = null;
        int idx = peer.lastIndexOf(64);
        if (idx != -1) {
            subsid = peer.substring(idx + 1);
            if (this.getRemoteTalk(subsid) == null) subsid = null;
        }
        return this.getStreamUrl(peer, subsid);
    }

    protected String getStreamUrl(String payload, String subsid) {
        int index = -1;
        if (!TextUtils.isEmpty(subsid)) {
            index = payload.indexOf("@" + subsid);
        }
        return index != -1 ? payload.substring(2, index):
                (streams.containsKey(payload) ? streams.get(payload) : payload);
    }

    protected String getPeerId(String type, String payload) {
        return this.getPeerId(type, payload, null);
    }

    /**
     * Builds type + resolved URL + optional "@" + subsid; e.g. type "a:", payload "s1", subsid
     * "s1", with streams mapping s1 to "abc", gives "a:abc@s1".
     */
    protected String getPeerId(String type, String payload, String subsid) {
        StringBuilder peerId = new StringBuilder();
        peerId.append(type);
        peerId.append(this.getStreamUrl(payload));
        if (!TextUtils.isEmpty(subsid)) {
            peerId.append("@");
            peerId.append(subsid);
        }
        return peerId.toString();
    }

    /**
     * Returns the matching prefix constant, or null for an id with none of the three prefixes.
     */
    protected String getPeerType(String peerId) {
        return (peerId.startsWith(TYPE_PUSH)) ? TYPE_PUSH :
                (peerId.startsWith(TYPE_AUDIO) ? TYPE_AUDIO :
                (peerId.startsWith(TYPE_VIDEO) ? TYPE_VIDEO : null));
    }

    /**
     * For a known subsid the request is dropped when the peer's URL is no longer the current one.
     * Video is also dropped for audio-only uids, and for URLs without a recorded layer count,
     * which are removed from videoPeers. Unknown subsids go straight to creation with an "init"
     * message.
     */
    protected void createPeer(String peerId) {
        String subsid = this.getSubSid(peerId, true);
        if (streams.containsKey(subsid)) {
            String streamUrl = this.getStreamUrl(peerId);
            if (!TextUtils.equals(streamUrl, streams.get(subsid))) return;

            if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
                TalkInfo talkInfo = getRemoteTalk(subsid);
                if (mOnlyAudioList != null && mOnlyAudioList.contains(talkInfo.uid)) return;

                if (!OneRtc.hasLayerCount(rtcThird, streamUrl)) {
                    if (videoPeers.containsKey(subsid)) {
                        videoPeers.remove(subsid);
                    }
                    main.log.d("needn't pull video stream: " + streamUrl, Logger.LEVEL_INFO);
                    return;
                }
            }
        }

        JsonModal w = new JsonModal(false);
        w.put("from", peerId);
        w.put("type", "init");
        OneRtc.createPeer(rtcThird, peerId, w);
    }

    protected void removePeer(String peerId) {
        OneRtc.removePeer(rtcThird, peerId, true);
    }

    /**
     * A per-uid entry in talkAudios overrides initAudio.
     */
    @Override
    protected boolean isAudioTalk(String uid) {
        if (talkAudios != null) {
            Boolean mode = talkAudios.get(uid);
            if (mode != null) return Boolean.TRUE.equals(mode);
        }
        return initAudio;
    }

    protected boolean isSubsid(String from) {
        return super.getRemoteTalk(this.getSubSid(from)) != null;
    }

    /**
     * Falls back to matching by uid, so callers can pass either a subsid or an eid such as a
     * "share_" one.
     */
    @Override
    protected TalkInfo getRemoteTalk(String subsid) {
        TalkInfo ti = super.getRemoteTalk(subsid);
        if (ti == null) {
            ti = getRemoteTalkByUid(subsid);
        }
        return ti;
    }

    /**
     * Searches remote talks (skipping index 0 and null subsids) for one whose subsid or uid ends
     * the peer string, marks its close flag and returns its name; otherwise a fixed default label.
     */
    @Override
    protected String getSubName(String peer, boolean close) {
        int size = talkInfos.size();
        for (int i = 1; i < size; i++) {
            TalkInfo ti = talkInfos.get(i);
            if (ti.subsid == null) continue;
            if (peer.endsWith(ti.subsid) || peer.endsWith(ti.uid)) {
                ti.close = close;
                return ti.name;
            }
        }
        return "成员";
    }

    /**
     * For a peer id the subsid is the text after the last '@'; other strings go through the base
     * getSubSid.
     */
    protected String getSubSid(String peer, boolean isPeerId) {
        if (isPeerId) {
            int idx = peer.lastIndexOf(64);
            if (idx != -1) peer = peer.substring(idx + 1);
        } else peer = this.getSubSid(peer);
        return peer;
    }

    /**
     * Needs overlay permission, else the user is alerted. If a tile is locked full screen, full
     * view is left and the grid unlocked first, and shrinking is retried on a later post. The tile
     * grid is set GONE before the base shrink runs.
     */
    @Override
    protected void openShrink() {
        if (!AssistUtil.checkOverlay(main)) {
            alertOverlay();
            return;
        }

        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            if (gridAuxi.getLockGrid() < talkInfos.size()) {
                TalkInfo talkInfo = talkInfos.get(gridAuxi.getLockGrid());
                this.hideFullView(talkInfo);
            }
            this.unlockGrid();

            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    openShrink();
                }
            });
            return;
        }

        View ll =core.findViewById(100);
        if (ll != null) ll.setVisibility(View.GONE);

        super.openShrink();
    }

    /**
     * Restores each field written by onOpenShrink only when present, then restarts stats.
     */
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
            subStreams = (List) data.toList(String.class);
            data.pop();
        }

        this.startStats();
    }

    /**
     * Saves stream state before the base writes the rest, and stops stats while shrunk.
     */
    @Override
    protected void onOpenShrink(JsonModal data) {
        if (localStreamUrl != null) {
            data.put("localStreamUrl", localStreamUrl);
        }
        data.put("streams", streams);
        data.put("audioPeers", audioPeers);
        data.put("subStreams", subStreams);
        this.stopStats();

        super.onOpenShrink(data);
    }

    /**
     * Rebinds the RTC wrapper to this presenter. A video call resumes and re-attaches the local
     * stream; an unanswered call regains audio focus and restarts the call alert; an answered one
     * refreshes video for the current column.
     */
    @Override
    protected void restoreFromShrink() {
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrinks(null);
        rtcThird.bind(this);

        isShrink = false;
        if (!this.isAudio) {
            MediaStream ms = RtcUtil.getLocalMediaStream();
            if (ms != null) {
                RtcUtil.onResume();
                onLocalStream(ms);
            }
        }

        if (!isAnswered) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        } else {
            onMoveColumn(gridAuxi.getColIndex());
        }
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data) {
        return RtcUtil.shrinksLive(rtcThird, data);
    }

    /**
     * When shrunk, restores answered state (default true) and elapsed seconds; e.g. millis 90 000
     * ms ago gives timeCount 90. Returns whether the presenter was shrunk.
     */
    @Override
    protected boolean withShrink(JsonModal data) {
        if (isShrink) {
            this.msgId = 4;
            isAnswered = data.optBoolean("isAnswered", true);
            if (isAnswered) {
                long millis = data.optLong("millis");
                timeCount = (System.currentTimeMillis() - millis) / 1000L;
            }
            this.onWithShrink(data);
        }

        return isShrink;
    }

    protected void toggleHead(View head, boolean visible) {
        toggleHead(head, visible, 0);
    }

    /**
     * visible true shows the avatar (black background, avatar views shown); false makes the tile
     * transparent so the renderer shows through, and reveals a tile that is still invisible. The
     * last child is the sharp avatar added by the tile builders, and outside API 24 it follows the
     * same visibility.
     */
    protected void toggleHead(final View head, final boolean visible, long delay) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (head != null) {
                    if (!visible && head.getVisibility() == View.INVISIBLE) {
                        head.setVisibility(View.VISIBLE);
                    }

                    head.setBackgroundColor(visible ? 0xff000000 : 0x00000000);

                    View avatar = head.findViewById(101);
                    avatar.setVisibility(visible ? View.VISIBLE : View.GONE);

                    if (Build.VERSION.SDK_INT != 24) {
                        ViewGroup par = (ViewGroup) head;
                        View view = par.getChildAt(par.getChildCount() - 1);
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                        // The sharp avatar copies the background's alpha, so dimmed tiles stay
                        // dimmed.
                        if (visible) view.setAlpha(avatar.getAlpha());
                    }
                }
            }
        }, delay);
    }

    /**
     * Flips mirroring and re-applies it to the local renderer with its current LayoutParams.
     */
    public void switchCamera() {
        isMirror = !isMirror;
        TalkInfo localTalk = this.getLocalTalk();
        if (localTalk != null && localTalk.cb != null) {
            VideoRendererGui.update((VideoRenderer.Callbacks) localTalk.cb,
                    ((FrameLayout.LayoutParams) ((View) localTalk.cb).getLayoutParams()),
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror);
        }
    }

    /**
     * Returns a blurred mutable copy of the source using RenderScript's intrinsic blur with the
     * given radius; the RenderScript context is destroyed before returning.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected Bitmap rsBlur(Context context, Bitmap source, int radius) {

        Bitmap inputBmp = source.copy(source.getConfig(), true);
        Canvas canvas = new Canvas(inputBmp);
        canvas.drawBitmap(source, 0, 0, null);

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

    protected void stopStats() {
        if (mStats != null && mStats.isGatherInfo()) {
            mStats.setGatherInfo(false);
        }
    }

    /**
     * Stats come from OneRtc when available, otherwise a default RtcStats with mode 2 and range 1.
     * Gathering is switched on two seconds later when it is off.
     */
    protected void startStats() {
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
