package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.HardwareInfoUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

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

public class AuxiLiveGridLayoutPage extends AuxiLivePage {

    /**
     * View ids assigned in createSpeakerView: the outer background layer inserted into core, the
     * collapse button placed as child 4 of the small speaker view, the small speaker view itself,
     * and the inner layer that holds flSpeaker and the dark backdrop of each cell. findViewById
     * returns the first match in the tree, so these values must not collide with other ids under
     * core.
     */
    private static final int ID_SPEAKER_BG = 773;
    private static final int ID_SPEAKER_SCALE = 771;
    private static final int ID_SUB_VIEW = 769;
    private static final int ID_VIDEO_BG = 772;

    /**
     * Backdrop for the main speaker on page 0. It lives in the background layer, not in the grid
     * container. Child 0 is the large avatar image (id 101); child 1, when added, is the small
     * centred avatar; a trailing LinearLayout is the screen-share notice from setShareTip. It is
     * created only together with the background layer, so a later createSpeakerView that finds
     * that layer keeps using this instance.
     */
    private FrameLayout flSpeaker;

    /**
     * Talkers currently listed as speaking while the small speaker view is collapsed. Each is
     * mapped to the timeCount value at the moment they first reported a positive audio level. An
     * entry is dropped only when a silent report arrives after timeCount has moved past that
     * value, or when the talker mutes or is removed.
     */
    private HashMap<TalkInfo, Long> speakingMap = new HashMap<>();

    /**
     * Besides the parent's teardown, a video peer ("v:" type) loses its recorded profile, both
     * here and on rtcThird. isNeedAdjust then sees no profile for it, and a later createPeer
     * starts from a fresh selection.
     */
    @Override
    protected void removePeer(String pid) {
        super.removePeer(pid);
        if (TextUtils.equals(getPeerType(pid), "v:")) {
            mProfileMap.remove(pid);
            OneRtc.setProfile(rtcThird, pid, null);
        }
    }

    /**
     * Resolution profile for a page-0 slot. The main view gets "720p" when rtcThird's play layer
     * is 1 and "480p" otherwise. The small view gets "240p" whatever the layer.
     */
    protected String selectProfile4Speaker(boolean isSpeaker) {
        return isSpeaker ? OneRtc.getPlayLayer(rtcThird) == 1 ? "720p" : "480p" : "240p";
    }

    /**
     * Profile for the video peer of subsid. The slot only matters on page 0: the talker tagged on
     * the main view (child 0 of view 100) or on the small view (child 1) gets
     * selectProfile4Speaker. Every other stream, and every stream while a grid page is shown, gets
     * "480p" at play layer 1 and "240p" otherwise. Example: at layer 1 on page 0 the main talker
     * gets "720p", the small one "240p" and any other "480p".
     */
    protected String selectProfile(String subsid) {
        if (gridAuxi.getPageIndex() == 0) {
            FrameLayout fl = (FrameLayout) core.findViewById(100);
            if (fl != null) {
                TalkInfo ti = getRemoteTalkByUid(String.valueOf(fl.getChildAt(0).getTag()));
                if (TextUtils.equals(ti.subsid, subsid)) return selectProfile4Speaker(true);
                ti = getRemoteTalkByUid(String.valueOf(fl.getChildAt(1).getTag()));
                if (TextUtils.equals(ti.subsid, subsid)) return selectProfile4Speaker(false);
            }
        }
        return OneRtc.getPlayLayer(rtcThird) == 1 ? "480p" : "240p";
    }

    /**
     * After the parent creates the peer, a video peer ("v:") gets a profile from selectProfile for
     * its subsid. The profile is pushed to rtcThird and remembered in mProfileMap, and that record
     * is what isNeedAdjust later compares against when the slot or the play layer changes.
     */
    @Override
    protected void createPeer(String pid) {
        super.createPeer(pid);
        if (TextUtils.equals(getPeerType(pid), "v:")) {
            String subsid = getSubSid(pid, true);
            String profile = selectProfile(subsid);
            OneRtc.setProfile(rtcThird, pid, profile);
            mProfileMap.put(pid, profile);
        }
    }

    /**
     * When the page returns from the shrunk state while cameraCombiner is in mode 2, the share
     * notice is built and added to flSpeaker.
     */
    @Override
    protected void restoreFromShrink() {
        super.restoreFromShrink();
        if (cameraCombiner != null && cameraCombiner.getMode() == 2) setShareTip(false);
    }

    /**
     * A local stop outside a meeting also ends an active screen share and removes its notice. In
     * meetings, or when the stop is not local, the share is left running.
     */
    @Override
    protected void stopLink(boolean local) {
        super.stopLink(local);
        if (local && !mLive.isMeeting() && isScreenCasting()) {
            cameraCombiner.stopSharing();
            setShareTip(true);
        }
    }

    /**
     * True while cameraCombiner exists and reports mode 2; every screen-sharing branch in this
     * class goes through this value.
     */
    private boolean isScreenCasting() {
        return cameraCombiner != null && cameraCombiner.getMode() == 2;
    }

    /**
     * Refreshes the label of the small speaker view (child 1 of view 100) from speakingMap. Its
     * caller in removeTalkUser first checks that the view is tagged.
     */
    private void updateSpeaking() {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        FrameLayout talkView = (FrameLayout) fl.getChildAt(1);
        updateSpeaking(talkView);
    }

    /**
     * Writes the names in speakingMap into the label at child 1 after a fixed prefix, joined by
     * ";". Names are de-duplicated, so two talkers named "A" and one named "B" give "A;B" or
     * "B;A". HashMap keys have no fixed order, so the order can differ between calls. An empty map
     * leaves only the prefix.
     */
    private void updateSpeaking(FrameLayout talkView) {
        if (talkView != null) {
            List<String> list = new ArrayList<>(speakingMap.size());
            for (TalkInfo ti : speakingMap.keySet()) {
                if (!list.contains(ti.name)) list.add(ti.name);
            }
            TextView tv = (TextView) talkView.getChildAt(1);
            tv.setText(String.format("正在讲话：%s", TextUtils.join(";", list)));
        }
    }

    /**
     * Handles one audio-level report in three independent steps. While the small view is
     * collapsed, the speaking list is kept current. The mic meter of whichever speaker view shows
     * this talker is moved, on page 0 only. For the local talker, the meter of the grid cell its
     * renderer currently sits in is moved as well. Nothing happens before view 100 exists.
     */
    @Override
    protected void onUpdateAudioLevel(TalkInfo ti, int audioLevel) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        if (fl != null) {
            if (isHideSmallSpeaker((FrameLayout) fl.getChildAt(1))) {
                boolean changed = false;
                // A talker joins the list on their first positive level and is stamped with the
                // current timeCount; repeated positive reports leave the stamp alone.
                if (audioLevel > 0) {
                    if (!speakingMap.containsKey(ti)) {
                        changed = true;
                        speakingMap.put(ti, timeCount);
                    }
                } else if (speakingMap.containsKey(ti) && timeCount > speakingMap.get(ti)) {
                    changed = true;
                    speakingMap.remove(ti);
                }
                if (changed) updateSpeaking((FrameLayout) fl.getChildAt(1));
            }
            // Only the first of the two speaker views whose tag equals ti.uid is updated. Its
            // meter is child 1 of the mic frame (id 104).
            if (gridAuxi.getPageIndex() == 0) {
                for (int i = 0; i < 2; i++) {
                    FrameLayout talkView = (FrameLayout) fl.getChildAt(i);
                    if (talkView != null && TextUtils.equals(String.valueOf(talkView.getTag()), ti.uid)) {
                        FrameLayout flMic = (FrameLayout) talkView.findViewById(104);
                        if (flMic != null) {
                            ProgressBar pbMic = (ProgressBar) flMic.getChildAt(1);
                            if (pbMic != null) {
                                // Meters built by createTalkView carry a ProgressAnimation in
                                // their tag and are eased to the new level; a bar without one is
                                // set directly.
                                if (pbMic.getTag() != null) {
                                    ProgressAnimation animation = (ProgressAnimation) pbMic.getTag();
                                    animation.setProgress(audioLevel);
                                    pbMic.startAnimation(animation);
                                } else pbMic.setProgress(audioLevel);
                            }
                        }
                        break;
                    }
                }
            }
            // For the local talker, the renderer's tag is the talk view it is bound to. When that
            // differs from ti.hd and sits beyond child 2 of view 100, that cell's meter is driven
            // too, because the loop above only covers the two speaker views.
            if (ti == getLocalTalk() && ti.cb != null && ti.hd != null) {
                View view = (View) ti.cb;
                if (view.getTag() != null && view.getTag() != ti.hd) {
                    FrameLayout talkView = (FrameLayout) view.getTag();
                    if (talkView != null && getTalkViewPosition(talkView) > 2) {
                        FrameLayout flMic = (FrameLayout) talkView.findViewById(104);
                        if (flMic != null) {
                            ProgressBar pbMic = (ProgressBar) flMic.getChildAt(1);
                            if (pbMic != null) {
                                if (pbMic.getTag() != null) {
                                    ProgressAnimation animation = (ProgressAnimation) pbMic.getTag();
                                    animation.setProgress(audioLevel);
                                    pbMic.startAnimation(animation);
                                } else pbMic.setProgress(audioLevel);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for the small speaker view (child 1 of view 100) while it is collapsed. The
     * collapse button at child 4 then holds the pre-collapse [width, height] array in its tag, and
     * expanding clears that tag again. Any view that is not child 1 fails the position check.
     */
    private boolean isHideSmallSpeaker(FrameLayout talkView) {
        return getTalkViewPosition(talkView) == 1 && talkView.getChildAt(4) != null && talkView.getChildAt(4).getTag() != null;
    }

    /**
     * Switches rtcThird to a new play layer, then walks every active video peer. Where the profile
     * now chosen by selectProfile differs from the recorded one, the subsid is put in mReCreateMap
     * with its peer id, the peer is removed, and the entry is dropped from videoPeers. Peers
     * without a recorded profile are left as they are.
     */
    @Override
    protected void changeResolution(int position) {
        OneRtc.setPlayLayer(rtcThird, position);
        Iterator<String> iterator = videoPeers.keySet().iterator();
        while (iterator.hasNext()) {
            String subsid = iterator.next();
            String profile = selectProfile(subsid);
            if (isNeedAdjust(subsid, profile)) {
                String pid = getPeerId("v:", subsid, subsid);
                mReCreateMap.put(subsid, pid);
                removePeer(pid);
                // Removal goes through the iterator so that the walk over videoPeers stays valid.
                iterator.remove();
            }
        }
    }

    /**
     * Turns every video off. It raises isOpeningDrawpad, dismisses both link dialogs, and stops
     * the local camera when the local talker is in the roster. Each remote video peer with a known
     * talker is removed and its head shown, and on page 0 the main backdrop images are dimmed to
     * 0.2. The "close_lite_app" and "close_drawpad" messages in onMessage bring those two alphas
     * back to 1.
     */
    @Override
    protected void removeAllVideoStreams(boolean needClose) {
        isOpeningDrawpad = true;
        if (needClose) {
            // The count is read once, so exactly as many "$t.liveBack" posts go out as the top
            // list held when the loop began.
            int count = main.baseLayout.getTopList().size();
            for (int i = 0; i < count; i++) {
                main.baseLayout.post(null, "$t.liveBack");
            }
        }
        if (autoLinkDialog != null && autoLinkDialog.isShowing()) autoLinkDialog.dismiss();
        if (positiveLinkDialog != null && positiveLinkDialog.isShowing()) positiveLinkDialog.dismiss();
        if (talkInfos.contains(getLocalTalk())) {
            rtcThird.setVideo(false);
            getLocalTalk().head(true, 0.2f);
            toggleHead(getLocalTalk().hd, true);
        }
        // Only entries whose subsid resolves to a remote talker are removed; any other entry stays
        // in videoPeers with its peer.
        Iterator<Map.Entry<String, String>> iterator = videoPeers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String subsid = entry.getKey();
            TalkInfo ti = getRemoteTalk(subsid);
            if (ti != null) {
                ti.head(true, 0.2f);
                toggleHead(ti.hd, true);
                iterator.remove();
                String pid = getPeerId("v:", subsid, subsid);
                removePeer(pid);
            }
        }
        // flSpeaker's child 0 is its avatar image; child 1, when present, is dimmed with it.
        if (gridAuxi.getPageIndex() == 0) {
            flSpeaker.getChildAt(0).setAlpha(0.2f);
            if (flSpeaker.getChildCount() > 1) flSpeaker.getChildAt(1).setAlpha(0.2f);
        }
    }

    /**
     * Shows the lock toggle only while the roster is non-empty and vis is set. Any other call
     * makes it INVISIBLE, which keeps its space in the main view.
     */
    @Override
    protected void onToggleView(boolean vis) {
        if (mLiveLock != null) {
            if (talkInfos.size() > 0 && vis) mLiveLock.setVisibility(View.VISIBLE);
            else mLiveLock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pans the zoomed main-view renderer by a scroll delta, clamping the delta against the
     * renderer's on-screen rectangle so it cannot be dragged away from the screen edges. It acts
     * only on page 0, when the main view shows a known talker whose renderer is scaled above 1 on
     * either axis. The unscaled size comes from gridAuxi, stored there by onScaleSpeaker when it
     * is called with scale 0.
     */
    @Override
    @TargetApi(11)
    protected void onScrollSpeaker(float distanceX, float distanceY) {
        if (gridAuxi.getPageIndex() == 0) {
            FrameLayout fl = (FrameLayout) core.findViewById(100);
            if (fl != null) {
                FrameLayout talkView = (FrameLayout) fl.getChildAt(0);
                if (talkView != null) {
                    String uid = String.valueOf(talkView.getTag());
                    if (!TextUtils.isEmpty(uid)) {
                        TalkInfo ti = getRemoteTalkByUid(uid);
                        if (ti != null) {
                            View view = (View) ti.cb;
                            if (view.getScaleX() > 1 || view.getScaleY() > 1) {
                                // Scaled extent of the renderer is the unscaled size times the
                                // current scale. Its top-left comes from getLocationOnScreen,
                                // which already reflects translation and scale.
                                float spanX = gridAuxi.getVideoWidth() * view.getScaleX();
                                float spanY = gridAuxi.getVideoHeight() * view.getScaleY();
                                int[] location = new int[2];
                                view.getLocationOnScreen(location);
                                int curLeft = location[0];
                                int curTop = location[1];
                                int curRight = curLeft + (int) spanX;
                                int curBottom = curTop + (int) spanY;
                                // A renderer narrower than the screen must stay fully on it. A
                                // positive delta (the picture moves left) is limited by t1, the
                                // gap between its left edge and the screen's left edge; a negative
                                // one by t2, the gap on the right.
                                if (spanX < main.getScreenWidth()) {
                                    float t1 = curLeft, t2 = main.getScreenWidth() - curRight;
                                    if (distanceX > 0) {
                                        float abs = Math.abs(t1);
                                        if (t1 < 0) distanceX = distanceX - abs;
                                        if (Math.abs(distanceX) > abs) distanceX = abs;
                                    } else {
                                        float abs = Math.abs(t2);
                                        if (t2 < 0) distanceX = distanceX - abs;
                                        if (Math.abs(distanceX) > abs) distanceX = -abs;
                                    }
                                } else {
                                    // A renderer wider than the screen must keep covering it: t1
                                    // is how far the left edge hangs off the left side, t2 how far
                                    // the right edge hangs off the right. Example: screen 1080,
                                    // span 2160, left at -300 gives right 1860 and t2 780. A delta
                                    // of 500 passes unchanged, while 900 is clipped to 780, so the
                                    // right edge lands exactly at 1080.
                                    float t1 = -curLeft, t2 = curRight - main.getScreenWidth();
                                    if (distanceX < 0) {
                                        float abs = Math.abs(t1);
                                        if (t1 < 0) distanceX = distanceX - abs;
                                        if (Math.abs(distanceX) > abs) distanceX = -abs;
                                    } else {
                                        float abs = Math.abs(t2);
                                        if (t2 < 0) distanceX = distanceX - abs;
                                        if (Math.abs(distanceX) > abs) distanceX = abs;
                                    }
                                }
                                // The vertical axis repeats the same two cases with top, bottom
                                // and the screen height.
                                if (spanY < main.getScreenHeight()) {
                                    float t1 = curTop, t2 = main.getScreenHeight() - curBottom;
                                    if (distanceY > 0) {
                                        float abs = Math.abs(t1);
                                        if (t1 < 0) distanceY = distanceY - abs;
                                        if (Math.abs(distanceY) > abs) distanceY = abs;
                                    } else {
                                        float abs = Math.abs(t2);
                                        if (t2 < 0) distanceY = distanceY - abs;
                                        if (Math.abs(distanceY) > abs) distanceY = -abs;
                                    }
                                } else {
                                    float t1 = -curTop, t2 = curBottom - main.getScreenHeight();
                                    if (distanceY < 0) {
                                        float abs = Math.abs(t1);
                                        if (t1 < 0) distanceY = distanceY - abs;
                                        if (Math.abs(distanceY) > abs) distanceY = -abs;
                                    } else {
                                        float abs = Math.abs(t2);
                                        if (t2 < 0) distanceY = distanceY - abs;
                                        if (Math.abs(distanceY) > abs) distanceY = abs;
                                    }
                                }
                                // Translation moves opposite to the scroll delta, so a positive
                                // distanceX shifts the picture left.
                                view.setTranslationX(view.getTranslationX() - distanceX);
                                view.setTranslationY(view.getTranslationY() - distanceY);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pinch zoom for the main-view renderer on page 0, driven by sentinel scale values. A scale of
     * 0 records the unscaled renderer size if none is stored yet. A scale of -1 settles the zoom.
     * Any other value multiplies the current scale around the given focus point. Nothing happens
     * unless the main view shows a known talker with a renderer.
     */
    @Override
    @TargetApi(11)
    protected void onScaleSpeaker(float scale, float x, float y) {
        if (gridAuxi.getPageIndex() == 0) {
            FrameLayout fl = (FrameLayout) core.findViewById(100);
            if (fl != null) {
                FrameLayout talkView = (FrameLayout) fl.getChildAt(0);
                if (talkView != null) {
                    String uid = String.valueOf(talkView.getTag());
                    if (!TextUtils.isEmpty(uid)) {
                        TalkInfo ti = getRemoteTalkByUid(uid);
                        if (ti != null && ti.cb != null) {
                            View view = (View) ti.cb;
                            if (scale == 0) {
                                if (gridAuxi.getVideoWidth() == 0 || gridAuxi.getVideoHeight() == 0) {
                                    gridAuxi.setVideoSize(view.getMeasuredWidth(), view.getMeasuredHeight());
                                }
                            } else if (scale == -1) {
                                if (view.getScaleX() > 1 && view.getScaleY() > 1) {
                                    if (view.getScaleX() > 3 || view.getScaleY() > 3) {
                                        view.setScaleX(3);
                                        view.setScaleY(3);
                                    } else {
                                        float spanX = gridAuxi.getVideoWidth() * view.getScaleX();
                                        float spanY = gridAuxi.getVideoHeight() * view.getScaleY();
                                        int[] location = new int[2];
                                        view.getLocationOnScreen(location);
                                        int curLeft = location[0];
                                        int curTop = location[1];
                                        int curRight = curLeft + (int) spanX;
                                        int curBottom = curTop + (int) spanY;
                                        // Example on a 1080-wide screen with a 2160 span: a left
                                        // edge at 120 is moved 120 to the left, while a left edge
                                        // at -1160 (right edge 1000) is moved 80 to the right.
                                        // Axes no longer than the screen are not nudged.
                                        if (spanX > main.getScreenWidth()) {
                                            if (curLeft > 0) view.setTranslationX(view.getTranslationX() - curLeft);
                                            if (curRight < main.getScreenWidth()) view.setTranslationX(view.getTranslationX() + (main.getScreenWidth() - curRight));
                                        }
                                        if (spanY > main.getScreenHeight()) {
                                            if (curTop > 0) view.setTranslationY(view.getTranslationY() - curTop);
                                            if (curBottom < main.getScreenHeight()) view.setTranslationY(view.getTranslationY() + (main.getScreenHeight() - curBottom));
                                        }
                                    }
                                } else {
                                    view.setScaleX(1.0f);
                                    view.setScaleY(1.0f);
                                    view.setTranslationX(0);
                                    view.setTranslationY(0);
                                    gridAuxi.setVideoSize(0, 0);
                                }
                            } else {
                                // The focus point is remapped before it becomes the pivot when
                                // page and video orientation differ. On a landscape page with a
                                // taller-than-wide renderer, x is scaled from page width to video
                                // width and shifted by half of getViewEx's width. On a portrait
                                // page with a wider-than-tall renderer, y is scaled from page
                                // height to video height.
                                if (gridAuxi.isPageLandscape()) {
                                    if (gridAuxi.getVideoWidth() < gridAuxi.getVideoHeight() && gridAuxi.getViewEx() != null) {
                                        x = gridAuxi.getVideoWidth() * x / gridAuxi.getPageWidth() - gridAuxi.getViewEx().getMeasuredWidth() / 2;
                                    }
                                } else {
                                    if (gridAuxi.getVideoWidth() > gridAuxi.getVideoHeight()) {
                                        y = gridAuxi.getVideoHeight() * y / gridAuxi.getPageHeight();
                                    }
                                }
                                view.setPivotX(x);
                                view.setPivotY(y);
                                // Scale accumulates by multiplication, so steps of 1.5 and then
                                // 1.2 give 1.8; the cap of 3 is applied only when scale -1
                                // arrives.
                                view.setScaleX(view.getScaleX() * scale);
                                view.setScaleY(view.getScaleY() * scale);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Id of the stop-sharing button inside the share notice. onClick stops the share for this id,
     * and onTouch forwards page-0 touches to the view found by it.
     */
    private static final int ID_STOP_SCREEN = 770;

    /**
     * Adds or removes the screen-share notice on flSpeaker. With true, only the last child is
     * removed, and only when it is a LinearLayout, since the notice is appended last. With false,
     * a black panel holding a message and a stop button (ID_STOP_SCREEN) is appended above the
     * avatar images.
     */
    private void setShareTip(boolean disable) {
        if (disable) {
            View v = flSpeaker.getChildAt(flSpeaker.getChildCount() - 1);
            if (v instanceof LinearLayout) flSpeaker.removeView(v);
        } else {
            LinearLayout linear = new LinearLayout(flSpeaker.getContext());
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.setGravity(Gravity.CENTER);
            linear.setBackgroundColor(Color.BLACK);

            TextView tv = new TextView(linear.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setTextColor(Color.WHITE);
            tv.setText("您正在共享屏幕");
            linear.addView(tv);

            LinearLayout ll = new LinearLayout(linear.getContext());
            ll.setId(ID_STOP_SCREEN);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            // Clicks on the stop button reach onClick, which calls cameraCombiner.stopSharing
            // while screen casting.
            ll.setOnClickListener(this);

            ImageView iv = new ImageView(ll.getContext());
            iv.setImageResource(R.drawable.live_screen_share_big);
            int padding = core.getScaledSize(10);
            iv.setPadding(padding, padding, padding, padding);
            int size = core.getScaledSize(96);
            ll.addView(iv, new LinearLayout.LayoutParams(size, size));

            tv = new TextView(ll.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setTextColor(Color.WHITE);
            tv.setText("结束共享");
            ll.addView(tv);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = core.getScaledSize(24);
            linear.addView(ll, lp);
            flSpeaker.addView(linear);
        }
    }

    /**
     * Mirrors a talker's mute state onto whichever speaker view (child 0 or 1 of view 100) is
     * tagged with their uid: a red mute icon and hidden meter when muted, a white mic icon and
     * visible meter otherwise. A talker who mutes while the small view is collapsed is dropped
     * from the speaking label at once.
     */
    @Override
    protected void setSpeakerMic(TalkInfo ti) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        for (int i = 0; i < 2; i++) {
            FrameLayout talkView = (FrameLayout) fl.getChildAt(i);
            if (TextUtils.equals(String.valueOf(talkView.getTag()), ti.uid)) {
                FrameLayout flMic = (FrameLayout) talkView.findViewById(104);
                ImageView ivMute = (ImageView) flMic.getChildAt(0);
                ivMute.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                ivMute.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                flMic.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
                break;
            }
        }
        if (isHideSmallSpeaker((FrameLayout) fl.getChildAt(1)) && ti.mute) {
            speakingMap.remove(ti);
            updateSpeaking((FrameLayout) fl.getChildAt(1));
        }
    }

    /**
     * Lock toggle placed on the main speaker view; its tag is null while unlocked and 1 while
     * locked. adjustSpeaker and onDoubleClick lock it through performClick after choosing
     * speakers, and removeTalkUser unlocks it when the main talker leaves.
     */
    private FrameLayout mLiveLock;

    /**
     * Builds the lock toggle once, the first time the roster has a talker, and places it at the
     * bottom-right of the main speaker view (child 0 of view 100). Later calls do nothing while
     * mLiveLock exists.
     */
    protected void initComponent() {
        if (talkInfos.size() >= 1 && mLiveLock == null) {
            mLiveLock = new FrameLayout(main);
            mLiveLock.setBackgroundResource(R.drawable.bg_live_input);
            mLiveLock.setVisibility(talkInfos.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            mLiveLock.setOnClickListener(this);

            ImageView ivLiveLock = new ImageView(mLiveLock.getContext());
            ivLiveLock.setImageResource(R.drawable.live_unlock);
            int padding = core.getScaledSize(5);
            ivLiveLock.setPadding(padding, padding, padding, padding);
            mLiveLock.addView(ivLiveLock);
            int size = core.getScaledSize(36);
            FrameLayout fl = (FrameLayout) core.findViewById(100);
            FrameLayout talkView = (FrameLayout) fl.getChildAt(0);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.BOTTOM);
            int dimension = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
            lp.rightMargin = dimension * 2;
            lp.bottomMargin = core.getScaledSize(8);
            talkView.addView(mLiveLock, lp);
        }
    }

    /**
     * Swaps two talkers' places in the grid. Their stored geometry (xp, yp, wp, hp) is exchanged,
     * both talk views are resized to it, renderers bound to grid cells are laid out again, and the
     * two talk views trade child positions in their parents. Trading positions matters because
     * page and roster mapping elsewhere is derived from a view's index in view 100. Skipped unless
     * grid cells exist (more than two children).
     */
    @Override
    protected void reorderLayout(TalkInfo pOld, TalkInfo pNew) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        if (fl.getChildCount() > 2) {
            int tempX = pOld.xp;
            int tempY = pOld.yp;
            int tempW = pOld.wp;
            int tempH = pOld.hp;
            pOld.xp = pNew.xp;
            pOld.yp = pNew.yp;
            pOld.wp = pNew.wp;
            pOld.hp = pNew.hp;
            pNew.xp = tempX;
            pNew.yp = tempY;
            pNew.wp = tempW;
            pNew.hp = tempH;
            if (pNew.hd != null) {
                if (pOld.hd != null && pNew.hd != null) {
                    FrameLayout.LayoutParams oldLP = (FrameLayout.LayoutParams) pOld.hd.getLayoutParams();
                    FrameLayout.LayoutParams newLP = (FrameLayout.LayoutParams) pNew.hd.getLayoutParams();
                    // Cells are one scaled pixel smaller than their slot in both directions, the
                    // same inset adjustGridLayout gives new cells.
                    oldLP.width = pOld.wp - core.getScaledSize(1);
                    oldLP.height = pOld.hp - core.getScaledSize(1);
                    oldLP.leftMargin = pOld.xp;
                    oldLP.topMargin = pOld.yp;
                    newLP.width = pNew.wp - core.getScaledSize(1);
                    newLP.height = pNew.hp - core.getScaledSize(1);
                    newLP.leftMargin = pNew.xp;
                    newLP.topMargin = pNew.yp;
                    pOld.hd.setLayoutParams(oldLP);
                    pNew.hd.setLayoutParams(newLP);
                }
                // Only renderers currently bound to a grid cell (index above 1) are laid out
                // again; a renderer shown in a speaker view keeps that view's layout.
                if (pOld.cb != null) {
                    View view = (View) pOld.cb;
                    if (getTalkViewPosition((FrameLayout) view.getTag()) > 1) updateVideoView(pOld);
                }
                if (pNew.cb != null) {
                    View view = (View) pNew.cb;
                    if (getTalkViewPosition((FrameLayout) view.getTag()) > 1) updateVideoView(pNew);
                }
                ViewGroup parent1 = pOld.hd != null ? (ViewGroup) pOld.hd.getParent() : null;
                ViewGroup parent2 = (ViewGroup) pNew.hd.getParent();
                if (parent1 != null && parent2 != null) {
                    int index1 = parent1.indexOfChild(pOld.hd);
                    int index2 = parent2.indexOfChild(pNew.hd);
                    // Removing the higher index first keeps the lower index valid, and re-adding
                    // at the lower index first restores the count. Example: pOld at 5 and pNew at
                    // 3 are removed as 5 then 3; then pOld goes in at 3 and pNew at 5, so the two
                    // views trade places.
                    if (parent1 == parent2) {
                        if (index2 < index1) {
                            parent1.removeViewAt(index1);
                            parent2.removeViewAt(index2);
                            parent2.addView(pOld.hd, index2);
                            parent1.addView(pNew.hd, index1);
                        } else {
                            parent2.removeViewAt(index2);
                            parent1.removeViewAt(index1);
                            parent1.addView(pNew.hd, index1);
                            parent2.addView(pOld.hd, index2);
                        }
                    } else {
                        parent1.removeViewAt(index1);
                        parent2.removeViewAt(index2);
                        parent2.addView(pOld.hd, index2);
                        parent1.addView(pNew.hd, index1);
                    }
                }
            }
        }
    }

    /**
     * Chooses who fills the main and small speaker views. index is the local stream's position in
     * the latest stream order, or -1 when the local talker has no renderer outside meetings.
     * Together with the lock state and any shared streams it decides the choice, which is applied
     * through setSpeakerInfo or switchSpeaker only where it differs from what is shown. Example,
     * meeting, unlocked, no shared streams: index 0 puts the local talker in the main view and
     * talkInfos[1] in the small one; index 1 reverses them.
     */
    private void adjustSpeaker(int index) {
        // Runs only with more than two talkers in a meeting. Outside meetings the bar is more than
        // two when the local talker has a renderer and more than one when it does not.
        if (mLive.isMeeting() && talkInfos.size() > 2 || !mLive.isMeeting() && talkInfos.size() > (getLocalTalk().cb == null ? 1 : 2)) {
            FrameLayout fl = (FrameLayout) core.findViewById(100);
            FrameLayout mainTalkView = (FrameLayout) fl.getChildAt(0);
            FrameLayout subTalkView = (FrameLayout) fl.getChildAt(1);
            String mainUid = String.valueOf(mainTalkView.getTag());
            String subUid = String.valueOf(subTalkView.getTag());
            int n = 0;
            TalkInfo info = getLocalTalk();
            // In a meeting the first choice is the local talker when its stream leads (index 0)
            // and talkInfos[1] otherwise. Outside meetings it is talkInfos[0], and a local talker
            // without a renderer forces index to -1.
            if (mLive.isMeeting()) {
                if (index > n) info = talkInfos.get(++n);
            } else {
                if (info.cb == null) index = -1;
                info = talkInfos.get(n);
            }
            // While screen casting the main view is left as it is (share_screen puts the local
            // talker there), and only the small view is refilled, moving on to the next talker
            // when the first choice is local.
            if (isScreenCasting()) {
                if (info == getLocalTalk()) info = talkInfos.get(n + 1);
                setSpeakerInfo(info, false);
            } else if (subStreams != null && subStreams.size() > 0) {
                boolean exchange = false;
                if (mainUid.startsWith("share_") || subUid.startsWith("share_")) exchange = true;
                if (!exchange && info == getLocalTalk()) info = talkInfos.get(++n);
                // Shared stream in the main view: only the small view is filled. The first choice
                // is used, or, when that is the shared stream itself, the local talker (index 1)
                // or the next talker. A pick equal to the main talker swaps the two views instead.
                if (mainUid != null && mainUid.startsWith("share_")) {
                    if (subUid == null || !subUid.startsWith("share_")) {
                        if (TextUtils.equals(info.uid, mainUid)) info = index == 1 ? getLocalTalk() : talkInfos.get(n + 1);
                        if (!TextUtils.equals(info.uid, subUid)) {
                            if (TextUtils.equals(info.uid, mainUid)) switchSpeaker(fl);
                            else setSpeakerInfo(info, false);
                        }
                    }
                } else if (mLiveLock.getTag() == null) {
                    if (TextUtils.equals(info.uid, subUid)) {
                        if (index == n) info = getLocalTalk();
                        else if (index != -1) info = talkInfos.get(n + 1);
                    }
                    if (!TextUtils.equals(info.uid, mainUid)) {
                        if (TextUtils.equals(info.uid, subUid)) switchSpeaker(fl);
                        else setSpeakerInfo(info, true);
                    }
                } else if (!exchange) {
                    setSpeakerInfo(info, true);
                    mainUid = info.uid;
                    info = index == 1 ? getLocalTalk() : talkInfos.get(++n);
                    if (TextUtils.equals(info.uid, mainUid) && index != -1) info = talkInfos.get(n + 1);
                    if (!TextUtils.equals(info.uid, subUid)) setSpeakerInfo(info, false);
                }
                // A fresh assignment jumps to page 0 and locks the choice; when a shared stream
                // was already showing, neither happens.
                if (!exchange) {
                    gridAuxi.moveToIndex(0);
                    if (mLiveLock.getTag() == null) mLiveLock.performClick();
                }
            } else {
                // No shared streams. While unlocked, the first choice takes the main view. The
                // candidate for the small view is then the local talker when its stream is second
                // (index 1), or the next roster entry.
                if (mLiveLock.getTag() == null) {
                    if (!TextUtils.equals(info.uid, mainUid)) {
                        setSpeakerInfo(info, true);
                        mainUid = info.uid;
                    }
                    info = index == 1 ? getLocalTalk() : talkInfos.get(++n);
                }
                // A candidate equal to the main talker is replaced by the next roster entry. It is
                // replaced by the local talker instead when the candidate is remote and the local
                // stream's position is not beyond n.
                if (TextUtils.equals(info.uid, mainUid)) {
                    if (n < index || info == getLocalTalk()) info = talkInfos.get(n + 1);
                    else info = getLocalTalk();
                }
                if (!TextUtils.equals(info.uid, subUid)) {
                    setSpeakerInfo(info, false);
                    // Renderer stacking is refreshed when the local talker enters the small view,
                    // or when both views were already tagged with the same uid.
                    if (TextUtils.equals(info.uid, mainUid) && TextUtils.equals(mainUid, subUid) || info == getLocalTalk()) {
                        refreshRenderer();
                    }
                }
            }
        }
    }

    /**
     * Moves each shared-content stream to the front of the order, in subStreams order, inserting
     * any that are missing. With no shared streams the input comes back unchanged, and null gives
     * null. Example: [a, b, s1] with subStreams [s1, s2] becomes [s1, s2, a, b].
     */
    private String[] orderRaw(String[] streamIds) {
        String[] newOrders;
        if (streamIds == null) return null;
        List<String> rawList = null;

        int mOffset = 0;
        if (subStreams != null && subStreams.size() > 0) {
            if (mOffset == 0) rawList = new ArrayList<>(Arrays.asList(streamIds));
            // Every pass leaves at least j + 1 entries in the list, so the insertion index never
            // exceeds the list size.
            for (int j = 0; j < subStreams.size(); j++) {
                int index = mOffset + j;
                String sub = subStreams.get(j);
                // An index past the end of the list means the stream still has to be placed
                // there.
                if (index >= rawList.size() || !TextUtils.equals(rawList.get(index), sub)) {
                    int i1 = rawList.indexOf(sub);
                    if (i1 < 0) rawList.add(index, sub);
                    else rawList.add(index, rawList.remove(i1));
                }
            }
        }
        if (rawList != null) newOrders = rawList.toArray(new String[rawList.size()]);
        else newOrders = streamIds;
        return newOrders;
    }

    /**
     * Applies a new stream order (a list of stream URLs) to the roster. The order is normalised by
     * orderRaw first. An order equal to the last applied one is ignored, as is a null order when
     * no subsid order has been applied yet. The work runs in a task posted through
     * TaskDispatcher.postLatch: it rebuilds the talker order, swaps talkInfos entries and their
     * grid cells to match, and then lets adjustSpeaker pick the speaker views once the call is
     * answered.
     */
    @Override
    protected void adjustUserTalkLayout(String[] rawList) {
        String[] newOrders = orderRaw(rawList);
        if (newOrders != null) rawList = newOrders;

        if (rawList != null && userRawStreamOrders != null && Arrays.equals(rawList, userRawStreamOrders)) return;
        if (rawList == null && userNowSubsidOrders == null) return;

        final String[] finalRaw = rawList;
        // 延时5秒执行
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                String[] raw = finalRaw;
                int index = 0;
                ArrayList<TalkInfo> newOrders = new ArrayList<>();
                // From a stream order, the local uid adds the local talker, the local stream URL
                // only records its position, and any other URL adds the remote talker whose entry
                // in streams carries that URL; unmatched entries are skipped. The order is saved
                // as userRawStreamOrders straight away.
                if (raw != null) {
                    A:
                    for (int i = 0; i < raw.length; i++) {
                        if (raw[i].equals(getLocalTalk().uid)) {
                            newOrders.add(getLocalTalk());
                        } else if (raw[i].equals(localStreamUrl)) {
                            // index starts at 0. The local stream URL sets it to its own position,
                            // and a remote match seen while it is 0 sets it to 1. Example:
                            // [remote, local, remote] gives 1, and [remote, remote, local] gives
                            // 2.
                            index = i;
                        } else {
                            for (Map.Entry<String, String> entry : streams.entrySet()) {
                                if (entry.getValue().equals(raw[i])) {
                                    TalkInfo ti = getRemoteTalk(entry.getKey());
                                    if (ti != null) {
                                        newOrders.add(ti);
                                        if (index == 0) index = 1;
                                    }
                                    continue A;
                                }
                            }
                        }
                    }
                    userRawStreamOrders = raw;
                } else {
                    // Without a stream order, the last applied subsid order is replayed. A null
                    // entry stands for the local talker, who is included only while in the roster.
                    for (int j = 0; j < userNowSubsidOrders.length; j++) {
                        if (userNowSubsidOrders[j] == null) {
                            TalkInfo ti = getLocalTalk();
                            if (talkInfos.contains(ti)) newOrders.add(ti);
                        } else {
                            TalkInfo ti = getRemoteTalk(userNowSubsidOrders[j]);
                            if (ti != null) newOrders.add(ti);
                        }
                    }
                }

                // The new order is expressed as subsids so that it can be compared with the last
                // one applied.
                String[] newSubs = new String[newOrders.size()];
                for (int i = 0; i < newOrders.size(); i++) {
                    newSubs[i] = newOrders.get(i).subsid;
                }
                // Same talker order as before: nothing is swapped. The local position is re-read
                // from the saved stream order (its last occurrence), and the speakers and current
                // page are refreshed if the call is answered.
                if (userNowSubsidOrders != null && Arrays.equals(newSubs, userNowSubsidOrders)) {
                    for (int i = 0; i < userRawStreamOrders.length; i++) {
                        if (TextUtils.equals(userRawStreamOrders[i], localStreamUrl)) index = i;
                    }
                    if (isAnswered) {
                        adjustSpeaker(index);
                        onMoveColumn(gridAuxi.getPageIndex());
                    }
                } else {
                    // Each talker is moved to its new slot by swapping with whoever holds it, and
                    // reorderLayout swaps their grid cells too.
                    for (int i = 0; i < newOrders.size(); i++) {
                        int oldIndex = talkInfos.indexOf(newOrders.get(i));
                        int newIndex;
                        if (oldIndex != -1) {
                            newIndex = i;
                            // When the local talker is in the roster but absent from the new
                            // order, every target slot shifts up by one and slot 0 is left alone.
                            // Example: roster [local, A, B] with new order [B, A] takes one swap,
                            // moving B to 1 and A to 2.
                            if (talkInfos.contains(getLocalTalk()) && talkInfos.size() > newOrders.size()) newIndex++;
                            if (newIndex != oldIndex) {
                                core.log.d("roster reorder: " + oldIndex + " -> " + newIndex, Logger.LEVEL_INFO);
                                TalkInfo oldP = talkInfos.get(oldIndex);
                                TalkInfo newP = talkInfos.get(newIndex);
                                talkInfos.set(newIndex, oldP);
                                talkInfos.set(oldIndex, newP);
                                reorderLayout(oldP, newP);
                            }
                        }
                    }
                    // The new subsid order is saved even when some talkers were not found.
                    // Speakers are re-chosen only for a stream-order update, not for a replay.
                    userNowSubsidOrders = newSubs;
                    if (raw != null && isAnswered) {
                        adjustSpeaker(index);
                        onMoveColumn(gridAuxi.getPageIndex());
                    }
                }
            }
        }, 5000);
    }

    /**
     * Double-tap handler; index is the page. On a grid page, the tapped cell's talker becomes the
     * main speaker (the small one while screen casting), and the page jumps to 0. On page 0, a
     * double tap moves to page 1 when no zoom is active and sliding is allowed; otherwise it
     * resets the zoomed main renderer.
     */
    @Override
    @TargetApi(11)
    protected void onDoubleClick(int index, int x, int y) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        if (index != 0) {
            // Cells of grid page p start at child (p - 1) * gridCount + 2 of view 100. The tap is
            // shifted by p page widths because later pages are laid out further right. Example
            // with 9-cell pages: page 2 starts at child 11, and a tap at x 100 is tested at 100 +
            // 2 * pageWidth.
            int start = (index - 1) * gridAuxi.getGridCount() + 2;
            int touchX = x + gridAuxi.getPageWidth() * index;
            for (int i = start; i < gridAuxi.getGridCount() + start && i < fl.getChildCount(); i++) {
                FrameLayout mTalkView = (FrameLayout) fl.getChildAt(i);
                if (mTalkView != null && touchX > mTalkView.getLeft() && touchX < mTalkView.getRight()) {
                    if (y > mTalkView.getTop() && y < mTalkView.getBottom()) {
                        // The page's first cell is the local talker. Cell i maps to roster entry i
                        // - page - 1, skipping one repeated local cell per earlier grid page.
                        // Example with 9-cell pages: child 12 on page 2 maps to talkInfos[9].
                        TalkInfo ti = i == start ? getLocalTalk() : talkInfos.get(i - index - 1);
                        if (ti != null) {
                            FrameLayout mainTalkView = (FrameLayout) fl.getChildAt(0);
                            FrameLayout subTalkView = (FrameLayout) fl.getChildAt(1);
                            String mainUid = String.valueOf(mainTalkView.getTag());
                            String subUid = String.valueOf(subTalkView.getTag());
                            // While casting, only a remote talker may take the small view, and not
                            // while the small view shows a shared stream.
                            if (isScreenCasting()) {
                                if (ti != getLocalTalk() && !subUid.startsWith("share_")) setSpeakerInfo(ti, false);
                            } else {
                                // Tapping the talker already in the small view promotes them to
                                // the main view. The small view then gets the first other talker
                                // in the saved stream order, with the local stream URL counting as
                                // the local talker, or the first other roster entry when no order
                                // was saved.
                                if (TextUtils.equals(ti.uid, subUid)) {
                                    TalkInfo mti = null;
                                    if (userRawStreamOrders != null) {
                                        for (String raw : userRawStreamOrders) {
                                            if (TextUtils.equals(raw, localStreamUrl)) mti = getLocalTalk();
                                            else {
                                                for (Map.Entry<String, String> entry : streams.entrySet()) {
                                                    if (TextUtils.equals(raw, entry.getValue())) {
                                                        mti = getRemoteTalk(entry.getKey());
                                                        break;
                                                    }
                                                }
                                            }
                                            if (mti != null && mti != ti) break;
                                        }
                                    } else {
                                        for (TalkInfo ti1 : talkInfos) {
                                            if (ti1 != ti) {
                                                mti = ti1;
                                                break;
                                            }
                                        }
                                    }
                                    setSpeakerInfo(mti, false);
                                    setSpeakerInfo(ti, true);
                                } else {
                                    // A shared stream in the main view is moved to the small view
                                    // when someone else is tapped.
                                    if (mainUid.startsWith("share_")) {
                                        if (!TextUtils.equals(ti.uid, mainUid)) {
                                            setSpeakerInfo(getRemoteTalkByUid(mainUid), false);
                                            setSpeakerInfo(ti, true);
                                        }
                                    } else {
                                        if (!TextUtils.equals(ti.uid, mainUid)) setSpeakerInfo(ti, true);
                                    }
                                }
                                // A manual choice from the grid sets the lock, which adjustSpeaker
                                // reads before reassigning the views.
                                if (mLiveLock.getTag() == null) {
                                    gridAuxi.moveToIndex(0);
                                    mLiveLock.performClick();
                                }
                            }
                            gridAuxi.moveToIndex(0);
                            refreshRenderer();
                        }
                        break;
                    }
                }
            }
        } else {
            // No stored video size means no zoom is active; every zoom reset clears the size.
            if (gridAuxi.getVideoWidth() <= 0 && gridAuxi.getVideoHeight() <= 0) {
                if (!gridAuxi.isLockSlide()) gridAuxi.moveToIndex(1);
            } else {
                FrameLayout talkView = (FrameLayout) fl.getChildAt(0);
                if (talkView != null) {
                    String uid = String.valueOf(talkView.getTag());
                    if (!TextUtils.isEmpty(uid)) {
                        TalkInfo ti = getRemoteTalkByUid(uid);
                        if (ti != null) {
                            View view = (View) ti.cb;
                            if (view.getScaleX() > 1 || view.getScaleY() > 1) {
                                view.setScaleX(1.0f);
                                view.setScaleY(1.0f);
                                view.setTranslationX(0);
                                view.setTranslationY(0);
                                gridAuxi.setVideoSize(0, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows or hides a talker's head (avatar) in place of their video after delay milliseconds.
     * head is either the avatar ImageView, whose grandparent is the talk view, or a talk view
     * itself. On page 0, a head belonging to a talker shown in an earlier speaker view is
     * redirected to that view. For the main view, vis hides the renderer and shows flSpeaker, or
     * the reverse. For other views it switches the avatar frame and a black or transparent
     * background.
     */
    @Override
    protected void toggleHead(final View head, final boolean vis, long delay) {
        TaskDispatcher.post(new Runnable() {
            @TargetApi(11)
            @Override
            public void run() {
                if (head != null) {
                    FrameLayout talkView = null;
                    if (head instanceof ImageView) {
                        ViewGroup view = (ViewGroup) head.getParent();
                        if (view != null) talkView = (FrameLayout) view.getParent();
                    } else talkView = (FrameLayout) head;
                    FrameLayout fl = (FrameLayout) talkView.getParent();
                    if (fl != null) {
                        int index = fl.indexOfChild(talkView);
                        // A head that resolves directly to the collapsed small view is ignored.
                        if (!isHideSmallSpeaker(talkView)) {
                            // Only speaker views before the head's own view are checked, since the
                            // loop stops on reaching it. The matching view inherits the cell's
                            // avatar alpha.
                            if (index != 0 && gridAuxi.getPageIndex() == 0) {
                                for (int i = 0; i < 2; i++) {
                                    FrameLayout mTalkView = (FrameLayout) fl.getChildAt(i);
                                    if (talkView != mTalkView) {
                                        TalkInfo ti = getRemoteTalkByUid(String.valueOf(mTalkView.getTag()));
                                        if (ti != null && ti.hd == head) {
                                            float alpha = talkView.findViewById(101).getAlpha();
                                            if (i == 0) {
                                                flSpeaker.findViewById(101).setAlpha(alpha);
                                                index = 0;
                                            } else mTalkView.findViewById(101).setAlpha(alpha);
                                            talkView = mTalkView;
                                            ti.head(true, 0.2f);
                                            break;
                                        }
                                    } else break;
                                }
                            }
                            // Main view: the renderer is hidden while the head shows, and showing
                            // video again resets any zoom so the picture starts unscaled.
                            if (index == 0) {
                                TalkInfo ti = getRemoteTalkByUid(String.valueOf(talkView.getTag()));
                                if (gridAuxi.getPageIndex() == 0 && ti != null && ti.cb != null) {
                                    View view = (View) ti.cb;
                                    view.setVisibility(vis ? View.GONE : View.VISIBLE);
                                    if (!vis && (view.getScaleX() > 1 || view.getScaleY() > 1)) {
                                        view.setScaleX(1.0f);
                                        view.setScaleY(1.0f);
                                        view.setTranslationX(0);
                                        view.setTranslationY(0);
                                        gridAuxi.setVideoSize(0, 0);
                                    }
                                }
                                // flSpeaker is in the background layer behind the grid container,
                                // so toggling it is how the main view's avatar appears or
                                // disappears. Its child 1 copies the alpha of the avatar image (id
                                // 101).
                                flSpeaker.setVisibility(vis ? View.VISIBLE : View.GONE);
                                if (flSpeaker.getChildCount() > 1 && vis) {
                                    View view = flSpeaker.getChildAt(1);
                                    if (view != null && Build.VERSION.SDK_INT >= 11) {
                                        view.setAlpha(flSpeaker.findViewById(101).getAlpha());
                                    }
                                }
                            } else {
                                // Other views: a collapsed small view always gets a transparent
                                // background and a hidden avatar, whatever vis says.
                                boolean visible = vis;
                                if (visible) visible = !isHideSmallSpeaker(talkView);
                                talkView.setBackgroundColor(visible ? Color.BLACK : Color.TRANSPARENT);
                                FrameLayout flAvatar = (FrameLayout) talkView.getChildAt(0);
                                flAvatar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                if (flAvatar.getChildCount() > 1 && visible) {
                                    View view = flAvatar.getChildAt(1);
                                    if (view != null && Build.VERSION.SDK_INT >= 11) {
                                        view.setAlpha(talkView.findViewById(101).getAlpha());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Shows the avatar in oldTalkView (a view the renderer is leaving) with no condition. In
     * talkView it is shown or hidden by vis, and a collapsed small view stays hidden. Either
     * argument may be null to skip that side. Small avatars copy the alpha of the large one (id
     * 101).
     */
    private void updateHead(FrameLayout oldTalkView, FrameLayout talkView, boolean vis) {
        if (oldTalkView != null) {
            oldTalkView.setBackgroundColor(Color.BLACK);
            FrameLayout flAvatar = (FrameLayout) oldTalkView.getChildAt(0);
            flAvatar.setVisibility(View.VISIBLE);
            if (flAvatar.getChildCount() > 1) {
                View view = flAvatar.getChildAt(1);
                if (view != null && Build.VERSION.SDK_INT >= 11) {
                    view.setAlpha(oldTalkView.findViewById(101).getAlpha());
                }
            }
        }
        if (talkView != null) {
            boolean visible = vis;
            if (visible) visible = !isHideSmallSpeaker(talkView);
            talkView.setBackgroundColor(visible ? Color.BLACK : Color.TRANSPARENT);
            FrameLayout flAvatar = (FrameLayout) talkView.getChildAt(0);
            flAvatar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (flAvatar.getChildCount() > 1 && visible) {
                View view = flAvatar.getChildAt(1);
                if (view != null && Build.VERSION.SDK_INT >= 11) {
                    view.setAlpha(talkView.findViewById(101).getAlpha());
                }
            }
        }
    }

    /**
     * Looks up the talker tagged on talkView and lays out their renderer there again; untagged
     * views are ignored.
     */
    private void updateVideoView(FrameLayout talkView) {
        if (talkView != null && talkView.getTag() != null) {
            TalkInfo info = getRemoteTalkByUid(String.valueOf(talkView.getTag()));
            updateVideoView(talkView, info);
        }
    }

    /**
     * Lays out the talker's renderer against their own cell (ti.hd) when both exist; the
     * three-argument form still checks that the renderer is bound to that cell.
     */
    private void updateVideoView(TalkInfo ti) {
        if (ti != null) {
            if (ti.hd != null && ti.cb != null) updateVideoView((FrameLayout) ti.hd, ti);
        }
    }

    /**
     * Fits a talker's renderer to the talk view it is bound to. Unless the renderer's tag is
     * talkView, nothing is done beyond resetting zoom. The small speaker view turns its box to
     * match the video's orientation, taken from the frame size setRendererEvents records per uid
     * in recordScale. Grid cells keep their box, and a remote video with the other orientation is
     * centred with aspect-fit along one axis. The renderer's layout is pushed through
     * VideoRendererGui.update.
     */
    private void updateVideoView(FrameLayout talkView, TalkInfo info) {
        if (talkView != null && info != null && info.cb != null) {
            View view = (View) info.cb;
            // Any layout pass cancels pinch zoom on this renderer and clears the stored size
            // shared with the scroll and scale handlers.
            if (view.getScaleX() > 1 || view.getScaleY() > 1) {
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                view.setTranslationX(0);
                view.setTranslationY(0);
                gridAuxi.setVideoSize(0, 0);
            }
            if (view.getTag() == talkView) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) talkView.getLayoutParams();
                FrameLayout.LayoutParams subLP = new FrameLayout.LayoutParams(lp.width, lp.height);
                subLP.leftMargin = lp.leftMargin;
                subLP.topMargin = lp.topMargin;
                RendererCommon.ScalingType type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                int videoWidth = 0, videoHeight = 0;
                // Without a recorded frame size both values are 0, and the comparisons below then
                // make the small view wide on a landscape page and tall on a portrait one.
                int[] scaleInfo = recordScale.get(info.uid);
                if (scaleInfo != null) {
                    videoWidth = scaleInfo[0];
                    videoHeight = scaleInfo[1];
                }
                int position = getTalkViewPosition(talkView);
                if (position == 1) {
                    int[] isChanged = null;
                    // A collapsed small view works on its saved full size (the array in the
                    // collapse button's tag), since its current params describe the thin bar.
                    if (isHideSmallSpeaker(talkView)) {
                        FrameLayout flScale = (FrameLayout) talkView.getChildAt(4);
                        isChanged = (int[]) flScale.getTag();
                        lp.width = isChanged[0];
                        lp.height = isChanged[1];
                    }
                    boolean changed = false;
                    // changed means the box and the video disagree on orientation. A square video
                    // counts as landscape on a landscape page and as portrait on a portrait page.
                    if (gridAuxi.isPageLandscape()) {
                        if (lp.width > lp.height) {
                            if (videoWidth < videoHeight) changed = true;
                        } else {
                            if (videoWidth >= videoHeight) changed = true;
                        }
                    } else {
                        if (lp.width > lp.height) {
                            if (videoWidth <= videoHeight) changed = true;
                        } else {
                            if (videoWidth > videoHeight) changed = true;
                        }
                    }
                    // Width and height are swapped in place by three XOR steps. For an expanded
                    // view, adding (new height - new width) to leftMargin keeps the right edge
                    // fixed: 360 by 480 at left 695 becomes 480 by 360 at left 575. The margin is
                    // clamped at 0, and the top is pulled up so the box stays within the page
                    // height.
                    if (changed) {
                        lp.width ^= lp.height;
                        lp.height ^= lp.width;
                        lp.width ^= lp.height;
                        if (isChanged == null) {
                            lp.leftMargin += (lp.height - lp.width);
                            if (lp.leftMargin < 0) lp.leftMargin = 0;
                            if (lp.topMargin + lp.height > gridAuxi.getPageHeight()) {
                                lp.topMargin = gridAuxi.getPageHeight() - lp.height;
                            }
                        }
                    }
                    // For a collapsed view, the swapped size is written back into the saved array
                    // and the bar size (160 by 28, scaled) is put back. view is cleared, so the
                    // branch below stops the remote video instead of drawing it.
                    if (isChanged != null) {
                        isChanged[0] = lp.width;
                        isChanged[1] = lp.height;
                        lp.width = core.getScaledSize(160);
                        lp.height = core.getScaledSize(28);
                        talkView.setLayoutParams(lp);
                        view = null;
                    }
                    final FrameLayout mTalkView = talkView;
                    final FrameLayout.LayoutParams tvLP = lp;
                    // The view's params are applied from a task posted through TaskDispatcher,
                    // while the renderer uses the same box straight away.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            mTalkView.setLayoutParams(tvLP);
                        }
                    });
                    subLP = lp;
                } else {
                    // Grid cells: a remote video whose orientation differs from the page's wraps
                    // its content along that axis and is centred. The offset from
                    // calHorizontalOffset or calVerticalOffset is subtracted from its margin, and
                    // it switches to aspect-fit. The local talker keeps aspect-fill.
                    if (info != getLocalTalk()) {
                        boolean changed = false;
                        if (gridAuxi.isPageLandscape()) {
                            if (videoWidth < videoHeight) changed = true;
                        } else {
                            if (videoWidth > videoHeight) changed = true;
                        }
                        if (changed) {
                            if (gridAuxi.isPageLandscape()) {
                                subLP.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                                subLP.leftMargin -= calHorizontalOffset(position);
                                subLP.gravity = Gravity.CENTER_HORIZONTAL;
                            } else {
                                subLP.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                                subLP.topMargin -= calVerticalOffset(position);
                                subLP.gravity = Gravity.CENTER_VERTICAL;
                            }
                            type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        }
                    }
                }
                // No renderer to draw: a talker with a subsid loses their video peer, and a talker
                // without one keeps the renderer laid out but hidden.
                if (view == null) {
                    if (info.subsid != null) {
                        videoPeers.remove(info.subsid);
                        String pid = getPeerId("v:", info.subsid, info.subsid);
                        removePeer(pid);
                    } else {
                        view = (View) info.cb;
                        VideoRendererGui.update((VideoRenderer.Callbacks) view, subLP, type, isMirror(info));
                        view.setVisibility(View.GONE);
                    }
                } else VideoRendererGui.update((VideoRenderer.Callbacks) view, subLP, type, isMirror(info));
            }
        }
    }

    /**
     * Binds a talker's renderer to talkView and records the binding in the renderer view's tag.
     * When the renderer changes page, the old place's avatar is dimmed to 0.2 and the new one
     * follows ti.audio. Speaker views count as page -1 here, and grid child n as page (n - 2) /
     * gridCount. Heads are then swapped so the old place shows its avatar. A move to another view
     * always ends in updateVideoView; re-binding to the same view only refreshes the local
     * talker's head.
     */
    @TargetApi(11)
    private void updateTalkView(FrameLayout talkView, TalkInfo info) {
        if (talkView != null && info != null && info.cb != null) {
            View view = (View) info.cb;
            if (view.getTag() != null) {
                FrameLayout fl = (FrameLayout) talkView.getParent();
                FrameLayout oldTalkView = (FrameLayout) view.getTag();
                if (oldTalkView != talkView) {
                    int nPage = -1, oPage = -1;
                    int nIndex = fl.indexOfChild(talkView);
                    int oIndex = fl.indexOfChild(oldTalkView);
                    // Example with 9-cell pages: child 12 is on page (12 - 2) / 9 = 1, counting
                    // from zero, child 5 on page 0, and children 0 and 1 keep -1.
                    if (nIndex > 1) nPage = (nIndex - 2) / gridAuxi.getGridCount();
                    if (oIndex > 1) oPage = (oIndex - 2) / gridAuxi.getGridCount();
                    if (nPage != oPage) {
                        ImageView iv;
                        if (oIndex == 0) iv = (ImageView) flSpeaker.getChildAt(0);
                        else {
                            FrameLayout flAvatar = (FrameLayout) oldTalkView.getChildAt(0);
                            iv = (ImageView) flAvatar.findViewById(101);
                        }
                        if (iv != null) iv.setAlpha(0.2f);
                        if (nIndex == 0) iv = (ImageView) flSpeaker.getChildAt(0);
                        else {
                            FrameLayout flAvatar = (FrameLayout) talkView.getChildAt(0);
                            iv = (ImageView) flAvatar.findViewById(101);
                        }
                        if (iv != null) iv.setAlpha(info.audio ? 1.0f : 0.2f);
                        FrameLayout oldHead = oldTalkView, newHead = talkView;
                        // Leaving the main view restores its head and leaves nothing for
                        // updateHead to do there. Leaving a collapsed small view needs nothing.
                        // Entering the main view shows head or video by ti.audio instead of going
                        // through updateHead.
                        if (oIndex == 0) {
                            toggleHead(oldTalkView, true);
                            oldHead = null;
                        } else if (oIndex == 1 && isHideSmallSpeaker(oldTalkView)) oldHead = null;
                        else if (nIndex == 0) {
                            toggleHead(talkView, info.audio);
                            view.setVisibility(info.audio ? View.GONE : View.VISIBLE);
                            newHead = null;
                        }
                        // Moving from a speaker view onto a grid page makes the renderer visible,
                        // since toggleHead and the collapse button can hide it in speaker views.
                        if (oPage == -1 && nPage != -1) view.setVisibility(View.VISIBLE);
                        updateHead(oldHead, newHead, info.audio);
                    }
                    view.setTag(talkView);
                    updateVideoView(talkView, info);
                } else if (info == getLocalTalk()) toggleHead(talkView, getLocalTalk().audio);
            } else {
                // First binding: there is no earlier view to clean up.
                view.setTag(talkView);
                updateVideoView(talkView, info);
            }
        }
    }

    /**
     * Keeps the small speaker's video drawn over the main one. Both renderers are SurfaceViews,
     * and their media-overlay flag only takes effect while the surface is not attached. So each is
     * removed, flagged (off for the main, on for the small) and added back to its own parent.
     * Nothing happens unless both speaker views show different talkers with renderers.
     */
    private void refreshRenderer() {
        SurfaceView mainRenderer = null, subRenderer = null;
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        TalkInfo ti = getRemoteTalkByUid(String.valueOf(fl.getChildAt(0).getTag()));
        if (ti != null && ti.cb != null) mainRenderer = (SurfaceView) ti.cb;
        ti = getRemoteTalkByUid(String.valueOf(fl.getChildAt(1).getTag()));
        if (ti != null && ti.cb != null) subRenderer = (SurfaceView) ti.cb;
        if (mainRenderer != null && subRenderer != null) {
            if (mainRenderer != subRenderer) {
                ViewGroup mainPar = (ViewGroup) mainRenderer.getParent();
                ViewGroup subPar = (ViewGroup) subRenderer.getParent();
                mainPar.removeView(mainRenderer);
                subPar.removeView(subRenderer);
                mainRenderer.setZOrderMediaOverlay(false);
                subRenderer.setZOrderMediaOverlay(true);
                mainPar.addView(mainRenderer);
                subPar.addView(subRenderer);
            }
        }
    }

    /**
     * Renderer callbacks for one talker. Each change of frame resolution records [width, height]
     * in recordScale under ti.uid and lays out the renderer in its bound view again, so
     * updateVideoView can match the box orientation to the frames.
     */
    @Override
    protected RendererCommon.RendererEvents setRendererEvents(final TalkInfo ti) {
        return new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                recordScale.put(ti.uid, new int[] {videoWidth, videoHeight});
                if (ti.cb != null) {
                    FrameLayout talkView = (FrameLayout) ((View) ti.cb).getTag();
                    if (talkView != null) updateVideoView(talkView, ti);
                }
            }
        };
    }

    /**
     * Attaches a received stream to a view. On page 0 it is drawn in whichever speaker view shows
     * the talker, with that view's params and aspect-fill; if that view is the collapsed small
     * one, the peer is dropped at once instead. On other pages the parent draws it, and the
     * renderer is tagged with the talker's grid cell.
     */
    @Override
    protected void showNormalView(MediaStream stream, TalkInfo ti) {
        if (gridAuxi.getPageIndex() == 0) {
            FrameLayout fl = (FrameLayout) core.findViewById(100);
            FrameLayout talkView = null;
            for (int i = 0; i < 2; i++) {
                FrameLayout mTalkView = (FrameLayout) fl.getChildAt(i);
                if (TextUtils.equals(String.valueOf(mTalkView.getTag()), ti.uid)) {
                    talkView = mTalkView;
                    if (isHideSmallSpeaker(talkView)) {
                        videoPeers.remove(ti.subsid);
                        String pid = getPeerId("v:", ti.subsid, ti.subsid);
                        removePeer(pid);
                        return;
                    }
                    break;
                }
            }
            if (talkView != null) {
                // The renderer view is tagged with the speaker view; this is the binding
                // updateTalkView and updateVideoView read.
                VideoRenderer.Callbacks renderer = VideoRendererGui.create((FrameLayout.LayoutParams) talkView.getLayoutParams(), RendererCommon.ScalingType.SCALE_ASPECT_FILL, false, setRendererEvents(ti));
                VideoRenderer videoRenderer = RtcClient.createVideoRenderer(stream, renderer);
                ti.reset(renderer, videoRenderer);
                ((View) renderer).setTag(talkView);
                toggleHead(ti.hd, ti.audio);
                toggleHead(talkView, ti.audio);
                // The page pointer shows only with more than two cells.
                gridAuxi.setPointerVisible(gridAuxi.getGridTotal() > 2);
                setAudioMode(false);
                // Stacking is refreshed when the main view or the local talker gets a renderer,
                // except during screen casting.
                if (getTalkViewPosition(fl, talkView) == 0 || ti == getLocalTalk()) {
                    if (!isScreenCasting()) refreshRenderer();
                }
            }
        } else {
            // On grid pages only renderers whose cell (ti.hd) lies past the two speaker views get
            // the tag.
            super.showNormalView(stream, ti);
            if (ti.hd != null && ti.cb != null) {
                FrameLayout talkView = (FrameLayout) ti.hd;
                if (getTalkViewPosition(talkView) > 1) ((View) ti.cb).setTag(talkView);
            }
        }
    }

    /**
     * Horizontal offset subtracted from a centred grid renderer's left margin in updateVideoView.
     * totalWidth is half of pageWidth times the number of grid pages. A cell adds half a column
     * width on 2x2 layouts and a whole column width on 3x3. On the last page, a remainder below
     * four uses the 2x2 figure. Example: pageWidth 1080, 9-cell pages, 3 cells, index 3: one page,
     * totalWidth 540, remainder 2, so 540 + 540 / 2 = 810. Indices 0 and 1 get totalWidth alone.
     */
    private int calHorizontalOffset(int index) {
        int offset = 0;
        if (index - 2 >= 0) {
            int count = gridAuxi.getGridTotal();
            int gridCount = gridAuxi.getGridCount();
            int column = (int) Math.sqrt(gridCount);
            int pageCount = (count - 1) / gridCount + 1;
            int totalWidth = gridAuxi.getPageWidth() * pageCount / 2;
            index -= 2;
            int page = index / gridCount + 1;
            if (page == pageCount) {
                // The first check switches to the 2x2 figures when the remainder is below four,
                // and the second check then always agrees, so the 3x3 branch on the last page runs
                // only for a remainder of four or more.
                if ((count - 1) % gridCount < 4) {
                    gridCount = 4;
                    column = (int) Math.sqrt(gridCount);
                }
                if ((count - 1) % gridCount < 4) {
                    offset = totalWidth + (gridAuxi.getPageWidth() / 2) / column;
                } else {
                    offset = totalWidth + gridAuxi.getPageWidth() / column;
                }
            } else {
                if (gridCount == 4) {
                    offset = totalWidth + (gridAuxi.getPageWidth() / 2) / column;
                } else {
                    offset = totalWidth + gridAuxi.getPageWidth() / column;
                }
            }
        } else {
            int count = gridAuxi.getGridTotal();
            if (count > 0) {
                int gridCount = gridAuxi.getGridCount();
                int pageCount = (count - 1) / gridCount + 1;
                int totalWidth = gridAuxi.getPageWidth() * pageCount / 2;
                offset = totalWidth;
            }
        }
        return offset;
    }

    /**
     * Vertical counterpart for portrait pages: a quarter of pageHeight on 2x2 layouts, a third on
     * 3x3, with the same last-page rule. Pages are counted from zero here, so page equals
     * pageCount on the last page; the two speaker views get 0. Example: pageHeight 1920, 9-cell
     * pages, 5 cells, index 4: remainder 4 keeps 3x3, giving 640.
     */
    private int calVerticalOffset(int index) {
        int offset = 0;
        if (index - 2 >= 0) {
            int count = gridAuxi.getGridTotal();
            int gridCount = gridAuxi.getGridCount();
            int row = (int) Math.sqrt(gridCount);
            int pageCount = (count - 1) / gridCount;
            int page = (index - 2) / gridCount;
            if (page == pageCount) {
                if ((count - 1) % gridCount < 4) {
                    gridCount = 4;
                    row = (int) Math.sqrt(gridCount);
                }
                if ((count - 1) % gridCount < 4) {
                    offset = (gridAuxi.getPageHeight() / 2) / row;
                } else {
                    offset = gridAuxi.getPageHeight() / row;
                }
            } else {
                if (gridCount == 4) {
                    offset = (gridAuxi.getPageHeight() / 2) / row;
                } else {
                    offset = gridAuxi.getPageHeight() / row;
                }
            }
        }
        return offset;
    }

    /**
     * Index of talkView among the children of view 100, or -1 when either is missing. Index 0 is
     * the main view, 1 the small view, and 2 and up are grid cells.
     */
    private int getTalkViewPosition(FrameLayout talkView) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        return getTalkViewPosition(fl, talkView);
    }

    /**
     * Against a given container; indexOfChild also yields -1 when talkView is not its child.
     */
    private int getTalkViewPosition(FrameLayout fl, FrameLayout talkView) {
        if (fl != null && talkView != null) return fl.indexOfChild(talkView);
        return -1;
    }

    /**
     * True only when a profile was recorded for this subsid's video peer and it differs from
     * profile. A null subsid, or a peer never given a profile, needs no adjustment.
     */
    private boolean isNeedAdjust(String subsid, String profile) {
        boolean isNeed = false;
        if (subsid != null) {
            String pid = getPeerId("v:", subsid, subsid);
            isNeed = mProfileMap.containsKey(pid) && !TextUtils.equals(mProfileMap.get(pid), profile);
        }
        return isNeed;
    }

    /**
     * Helper for onShowVideo on page 0. For a remote talker in a speaker view, it adds the subsid
     * to tempList when a stream is needed and to list when the peer should stay. A peer with the
     * wrong profile is not kept: it is requested afresh through tempList, or marked in
     * mReCreateMap while it still exists, and binding is skipped. The local talker skips the peer
     * logic and is only bound.
     */
    private void updateSpeaker(FrameLayout talkView, String uid, List<String> list, List<String> tempList, boolean isMain) {
        if (talkView != null && uid != null) {
            TalkInfo ti = getRemoteTalkByUid(uid);
            if (ti != null) {
                if (ti != getLocalTalk()) {
                    String subsid = ti.subsid;
                    // A collapsed small view never adds to tempList here.
                    if (!videoPeers.containsKey(subsid)) {
                        if (!isHideSmallSpeaker(talkView)) tempList.add(subsid);
                    }
                    if (isNeedAdjust(subsid, selectProfile4Speaker(isMain)) && !isHideSmallSpeaker(talkView)) {
                        String pid = getPeerId("v:", subsid, subsid);
                        if (!RtcUtil.containsPeer(pid)) tempList.add(subsid);
                        else mReCreateMap.put(subsid, pid);
                        return;
                    }
                    list.add(subsid);
                }
                updateTalkView(talkView, ti);
                talkView.requestLayout();
            }
        }
    }

    /**
     * Reconciles video peers with the page just shown; index 0 is the speaker page. list collects
     * subsids whose peers stay, tempList those that need a stream. Afterwards every peer in
     * videoPeers missing from list is removed, and a speaker view that showed it gets its head
     * back. Each tempList subsid with a known stream is then handed its existing MediaStream
     * again, or given a new peer unless it waits in mReCreateMap.
     */
    @Override
    protected void onShowVideo(int index) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        List<String> list = new ArrayList<>();
        List<String> tempList = new ArrayList<>();

        FrameLayout mainTalkView = (FrameLayout) fl.getChildAt(0);
        String mainUid = String.valueOf(mainTalkView.getTag());
        FrameLayout subTalkView = (FrameLayout) fl.getChildAt(1);
        String subUid = String.valueOf(subTalkView.getTag());

        if (index == 0) {
            updateSpeaker(mainTalkView, mainUid, list, tempList, true);
            updateSpeaker(subTalkView, subUid, list, tempList, false);
            // delayRefresh, set when setSpeakerInfo changes the main talker, postpones the
            // renderer restacking to this point.
            if (delayRefresh) {
                delayRefresh = false;
                refreshRenderer();
            }
        } else {
            // Roster slice for grid page p. It starts at (p - 1) * gridCount - (p - 1), one less
            // per earlier page for the repeated local cell, and spans gridCount entries. Its first
            // entry is skipped when the local talker fills the page's first cell (in a meeting or
            // with a local stream). Example with 9-cell pages: page 1 covers talkInfos[1..8] and
            // page 2 talkInfos[9..16].
            int start = (index - 1) * gridAuxi.getGridCount() - (index - 1);
            // The local talker is bound to the page's first cell, child (p - 1) * gridCount + 2.
            if (mLive.isMeeting() || localStreamUrl != null) {
                FrameLayout talkView = (FrameLayout) fl.getChildAt((index - 1) * gridAuxi.getGridCount() + 2);
                TalkInfo ti = getLocalTalk();
                ((View) ti.cb).setVisibility(View.VISIBLE);
                updateTalkView(talkView, ti);
            }
            int len = start + gridAuxi.getGridCount();
            if (mLive.isMeeting()) start++;
            else if (localStreamUrl != null) start++;
            for (int i = start; i < len && i < talkInfos.size(); i++) {
                TalkInfo ti = talkInfos.get(i);
                if (ti != null) {
                    String subsid = ti.subsid;
                    // An entry without a subsid is skipped in a meeting; outside one it is shown
                    // and bound before the peer checks below.
                    if (TextUtils.isEmpty(subsid)) {
                        if (mLive.isMeeting()) continue;
                        ((View) ti.cb).setVisibility(View.VISIBLE);
                        updateTalkView((FrameLayout) ti.hd, ti);
                    }
                    // A peer is marked for rebuilding instead of being kept only when its talker
                    // also occupies a speaker view and that slot's profile has changed.
                    boolean isNeed = TextUtils.equals(ti.uid, mainUid) && isNeedAdjust(subsid, selectProfile(subsid)) || TextUtils.equals(ti.uid, subUid) && isNeedAdjust(subsid, selectProfile(subsid));
                    String pid = getPeerId("v:", subsid, subsid);
                    if (RtcUtil.containsPeer(pid) && isNeed) mReCreateMap.put(subsid, pid);
                    else {
                        list.add(subsid);
                        if (!videoPeers.containsKey(subsid) || ti.cb == null) tempList.add(subsid);
                        else updateTalkView((FrameLayout) ti.hd, ti);
                    }
                }
            }
        }

        // Peers of subsids not collected in list are removed; an empty subsid is never touched.
        Iterator<String> iterator = videoPeers.keySet().iterator();
        while (iterator.hasNext()) {
            String subsid = iterator.next();
            if (!TextUtils.isEmpty(subsid) && !list.contains(subsid)) {
                iterator.remove();
                TalkInfo ti = getRemoteTalk(subsid);
                if (ti != null && ti.cb != null) {
                    FrameLayout talkView = (FrameLayout) ((View) ti.cb).getTag();
                    if (talkView != null) {
                        int i = getTalkViewPosition(fl, talkView);
                        // For a talker still in a speaker view, the avatar alpha is reset by
                        // ti.audio and the head is shown in place of the video.
                        if (i < 2) {
                            String uid = String.valueOf(talkView.getTag());
                            if (TextUtils.equals(ti.uid, uid) && !TextUtils.equals(uid, getLocalTalk().uid)) {
                                ImageView iv;
                                if (i == 0) iv = (ImageView) flSpeaker.getChildAt(0);
                                else {
                                    FrameLayout flAvatar = (FrameLayout) talkView.getChildAt(0);
                                    iv = (ImageView) flAvatar.findViewById(101);
                                }
                                if (iv != null) iv.setAlpha(ti.audio ? 1.0f : 0.2f);
                                toggleHead(talkView, true);
                            }
                        }
                    }
                }
                String pid = getPeerId("v:", subsid, subsid);
                removePeer(pid);
            }
        }
        // Only subsids with a stream URL in streams are requested. A subsid already in videoPeers
        // has its existing MediaStream handed to onAddRemoteStream again instead of getting a new
        // peer.
        for (String subsid : tempList) {
            if (streams.containsKey(subsid)) {
                String pid = getPeerId("v:", subsid, subsid);
                if (videoPeers.containsKey(subsid)) {
                    MediaStream ms = RtcUtil.getRemoteMediaStream(pid);
                    if (ms != null) onAddRemoteStream(ms, pid);
                } else {
                    if (!mReCreateMap.containsKey(subsid)) {
                        videoPeers.put(subsid, streams.get(subsid));
                        createPeer(pid);
                    }
                }
            }
        }
    }

    /**
     * Removes a departed talker while the activity is not finishing and their stream is gone, or
     * they had no subsid. The talker is first swapped to the end of talkInfos, with reorderLayout
     * moving the cells, so removal always takes the last roster slot. Then the speaker views are
     * refilled, the grid is trimmed or re-centred, the talker's cell and backdrop are removed, and
     * gridAuxi's totals, pointer, slide lock and page are updated.
     */
    @Override
    protected void removeTalkUser(TalkInfo ti) {
        if (!main.isFinishing()) {
            if (ti.subsid == null || !streams.containsKey(getSubSid(ti.subsid))) {
                if (talkAudios != null) talkAudios.remove(ti.subsid);
                int index = talkInfos.lastIndexOf(ti);
                if (index != -1) {
                    int last = talkInfos.size() - 1;
                    if (index < last) {
                        TalkInfo pNew = talkInfos.get(last);
                        talkInfos.set(last, ti);
                        talkInfos.set(index, pNew);
                        reorderLayout(ti, pNew);
                    }
                    talkInfos.remove(last);

                    int size = talkInfos.size();
                    // count is the number of grid cells left once this talker's cell is gone.
                    int count = gridAuxi.getGridTotal() - 1;
                    FrameLayout fl = (FrameLayout) core.findViewById(100);
                    FrameLayout subTalkView = (FrameLayout) fl.getChildAt(1);
                    // The speaking label is refreshed only while the small view is tagged.
                    if (speakingMap != null && speakingMap.containsKey(ti)) {
                        speakingMap.remove(ti);
                        if (subTalkView.getTag() != null) updateSpeaking();
                    }
                    // One talker left: they move to the main view, with hd cleared first so that
                    // setSpeakerInfo records the main view as their cell. The small view is
                    // untagged and hidden, and the lock is released if the leaver was the main
                    // talker.
                    if (size == 1) {
                        FrameLayout mainTv = (FrameLayout) fl.getChildAt(0);
                        String mainUid = String.valueOf(mainTv.getTag());
                        if (TextUtils.equals(mainUid, ti.uid) && mLiveLock.getTag() != null) mLiveLock.performClick();
                        TalkInfo ti1 = talkInfos.get(0);
                        ti1.hd = null;
                        setSpeakerInfo(ti1, true);
                        View view = fl.getChildAt(1);
                        view.setTag(null);
                        view.setVisibility(View.GONE);
                    } else {
                        FrameLayout mainTv = (FrameLayout) fl.getChildAt(0);
                        String mainUid = String.valueOf(mainTv.getTag());
                        FrameLayout subTv = (FrameLayout) fl.getChildAt(1);
                        String subUid = String.valueOf(subTv.getTag());
                        if (TextUtils.equals(mainUid, ti.uid)) {
                            // Refill candidates start at roster index 1 when more than two talkers
                            // remain and at 0 otherwise, skipping whoever holds the other speaker
                            // view.
                            int pos = size > 2 ? 1 : 0;
                            for (int i = pos; i < size; i++) {
                                TalkInfo ti1 = talkInfos.get(i);
                                if (!TextUtils.equals(ti1.uid, subUid)) {
                                    setSpeakerInfo(ti1, true);
                                    break;
                                }
                            }
                            if (mLiveLock.getTag() != null) mLiveLock.performClick();
                        } else if (TextUtils.equals(subUid, ti.uid)) {
                            int pos = size > 2 ? 1 : 0;
                            for (int i = pos; i < size; i++) {
                                TalkInfo ti1 = talkInfos.get(i);
                                if (!TextUtils.equals(ti1.uid, mainUid)) {
                                    setSpeakerInfo(ti1, false);
                                    break;
                                }
                            }
                        }
                        // In a meeting, a last page reduced to one cell holds only the repeated
                        // local cell, so that cell is removed as well, and the page index is
                        // pulled back if it points past the last page. Example with 9-cell pages:
                        // 11 cells drop to 10, 10 % 9 == 1, the cell at child 11 goes, and page 2
                        // becomes page 1.
                        if (mLive.isMeeting() && count % gridAuxi.getGridCount() == 1) {
                            count --;
                            if (count > 0) fl.removeViewAt(count + 2);
                            int pageIndex = gridAuxi.getPageIndex();
                            if (pageIndex >= (count / gridAuxi.getGridCount() + 1)) gridAuxi.setPageIndex(pageIndex - 1);
                        } else {
                            // A last page emptied exactly needs only the page index pulled back.
                            // Otherwise the last page is re-centred, as 2x2 while four or fewer
                            // cells remain on it and at full grid size above that.
                            if (count % gridAuxi.getGridCount() == 0) {
                                int pageIndex = gridAuxi.getPageIndex();
                                if (pageIndex >= (count / gridAuxi.getGridCount() + 1)) gridAuxi.setPageIndex(pageIndex - 1);
                            } else {
                                int grid = count % gridAuxi.getGridCount() > 4 ? gridAuxi.getGridCount() : 4;
                                int column = (int) Math.sqrt(grid);
                                int width = gridAuxi.getPageWidth() / column;
                                int height = gridAuxi.getPageHeight() / column;
                                adjustGridLayout(fl, count, width, height, column, null);
                            }
                        }
                    }
                    // Grid cells (index above 1) are removed along with the backdrop frame in the
                    // ID_VIDEO_BG layer that adjustGridLayout tagged with the cell.
                    if (ti.hd != null) {
                        ViewGroup itemPar = (ViewGroup) ti.hd.getParent();
                        if (itemPar.indexOfChild(ti.hd) > 1) {
                            FrameLayout flBg = (FrameLayout) core.findViewById(ID_VIDEO_BG);
                            FrameLayout flVideoBg = (FrameLayout) flBg.findViewWithTag(ti.hd);
                            if (flVideoBg != null) flBg.removeView(flVideoBg);
                            itemPar.removeView(ti.hd);
                        }
                        // With two cells or fewer only page 0 is reachable, so the page is reset,
                        // the pointer hidden and sliding locked.
                        if (count <= 2) {
                            gridAuxi.setPageIndex(0);
                            gridAuxi.updatePointerSelect();
                        }
                        gridAuxi.setGridTotal(count);
                        gridAuxi.setPointerVisible(count > 2);
                        gridAuxi.setLockSlide(count <= 2);
                        gridAuxi.updateLayout();
                        if (!talkInfos.isEmpty()) gridAuxi.updatePointerCount();
                        onMoveColumn(gridAuxi.getPageIndex());
                        reorderRoster(null);
                        adjustVideoIfWidthChange();
                        adjustVideoIfUserChange();
                    }
                }
            }
        }
    }

    /**
     * On a landscape page, after the cell count reaches a full page (total % gridCount == 0) or
     * two past one (== 2, except a total of exactly 2), renderers with WRAP_CONTENT width are laid
     * out again. On page 0 that is the main view's renderer. On a grid page it is each talker
     * after the first cell, and only for pages below total / gridCount.
     */
    private void adjustVideoIfWidthChange() {
        if (gridAuxi.isPageLandscape()) {
            int total = gridAuxi.getGridTotal();
            if (total != 2 && total % gridAuxi.getGridCount() == 2 || total % gridAuxi.getGridCount() == 0) {
                int change = gridAuxi.getPageIndex();
                if (change == 0) {
                    FrameLayout fl = (FrameLayout) core.findViewById(100);
                    FrameLayout mTalkView = (FrameLayout) fl.getChildAt(0);
                    TalkInfo info = getRemoteTalkByUid(String.valueOf(mTalkView.getTag()));
                    if (info != null && info.cb != null) {
                        View view = (View) info.cb;
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        if (lp.width == FrameLayout.LayoutParams.WRAP_CONTENT) {
                            updateVideoView(mTalkView, info);
                        }
                    }
                } else {
                    change = change - 1;
                    int count = total / gridAuxi.getGridCount();
                    if (change < count) {
                        int start = change * gridAuxi.getGridCount();
                        int end = Math.min(gridAuxi.getGridCount(), gridAuxi.getGridTotal());
                        for (int i = 1; i < end; i++) {
                            // Roster index for cell i of the page is start - page + i, skipping
                            // one repeated local cell per earlier page.
                            int index = start - change + i;
                            TalkInfo info = talkInfos.get(index);
                            if (info != null && info.cb != null) {
                                View view = (View) info.cb;
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                                if (lp.width == FrameLayout.LayoutParams.WRAP_CONTENT) {
                                    updateVideoView(info);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When the current grid page is the last one (page equals total / gridCount rounded up), the
     * local cell and every talker on that page are laid out again, stopping at the end of the
     * roster. Example with 9-cell pages and 11 cells: on page 2, child 11 is laid out for the
     * local talker, then talkInfos[9] onward.
     */
    private void adjustVideoIfUserChange() {
        int change = gridAuxi.getPageIndex();
        if (change != 0) {
            int count = gridAuxi.getGridCount();
            int total = gridAuxi.getGridTotal();
            if (change == (total + count - 1) / count) {
                change = change - 1;
                int start = change * count;
                FrameLayout fl = (FrameLayout) core.findViewById(100);
                FrameLayout mTalkView = (FrameLayout) fl.getChildAt(start + 2);
                updateVideoView(mTalkView, getLocalTalk());
                int end = Math.min(count, total);
                for (int i = 1; i < end; i++) {
                    int index = start - change + i;
                    if (index >= talkInfos.size()) return;
                    TalkInfo info = talkInfos.get(index);
                    updateVideoView(info);
                }
            }
        }
    }

    /**
     * Adds a talker to the roster and the grid. A null subsid reuses the local TalkInfo when there
     * is one. The new cell goes after the last. When the page it lands on holds fewer than four
     * cells so far, 2x2 cell sizes are used, and in a meeting a fresh page first gets the repeated
     * local cell. A talker whose uid starts with "share_" also triggers a roster reorder that puts
     * its stream at its index in subStreams.
     */
    @Override
    protected TalkInfo addNewTalkUser(String name, String uid, String subsid) {
        TalkInfo ti = null;
        if (subsid == null) ti = getLocalTalk();
        if (ti == null) {
            ti = new TalkInfo();
            ti.name = name;
            ti.uid = uid;
            ti.subsid = subsid;
        }
        talkInfos.add(ti);
        int count = gridAuxi.getGridTotal(), offset = 0;
        int grid = gridAuxi.getGridCount();
        int column = (int) Math.sqrt(grid);
        int unitWidth = gridAuxi.getPageWidth() / column;
        int unitHeight = gridAuxi.getPageHeight() / column;
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        int unit = count % gridAuxi.getGridCount();
        if (unit < 4) {
            grid = 4;
            column = (int) Math.sqrt(grid);
            unitWidth = gridAuxi.getPageWidth() / column;
            unitHeight = gridAuxi.getPageHeight() / column;
            // Example with 9-cell pages in a meeting: at 9 cells, unit is 0, so the local talker
            // takes cell 9 as a 2x2 cell and the new talker takes cell 10.
            if (mLive.isMeeting() && unit == 0 && count >= gridAuxi.getGridCount()) {
                addTalkUser(fl, getLocalTalk(), count + offset, unitWidth, unitHeight, column);
                offset = 1;
            }
        }
        addTalkUser(fl, ti, count + offset, unitWidth, unitHeight, column);
        // The order used for the reorder is the saved stream order filtered to known streams.
        // Without a saved order, it is the shared streams first, then the local stream, then the
        // streams of the other talkers from talkInfos[1] on.
        if (ti.uid.startsWith("share_")) {
            String value = streams.get(ti.subsid);
            if (!TextUtils.isEmpty(value)) {
                List<String> list = new ArrayList<>();
                if (userRawStreamOrders != null) {
                    for (String raw : userRawStreamOrders) {
                        if (streams.containsValue(raw) || TextUtils.equals(raw, localStreamUrl)) list.add(raw);
                    }
                } else {
                    list.addAll(subStreams);
                    if (localStreamUrl != null) list.add(localStreamUrl);
                    for (int i = 1; i < talkInfos.size(); i++) {
                        TalkInfo info = talkInfos.get(i);
                        String stream = streams.get(info.subsid);
                        if (!list.contains(stream)) list.add(stream);
                    }
                }
                // A shared stream missing from the order is inserted at its index in subStreams.
                if (!list.contains(value)) list.add(subStreams.indexOf(value), value);
                reorderRoster(list.toArray(new String[list.size()]));
            }
        }
        // Pointer visibility and the slide lock follow the new cell count: more than two cells
        // allow paging.
        gridAuxi.setPointerVisible(count + offset + 1 > 2);
        gridAuxi.setLockSlide(count + offset + 1 <= 2);
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();
        adjustVideoIfWidthChange();
        adjustVideoIfUserChange();
        return ti;
    }

    /**
     * Decides between 9-cell and 4-cell pages. Memory, core count and maximum CPU frequency are
     * read from the shared store when cached there, and otherwise measured through
     * HardwareInfoUtil and cached. Memory is divided by 1024 twice and frequency once before the
     * comparison. The result is true only when all three reach their fixed thresholds.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isSupport() {
        long totalMem;
        if (main.getShared().containsKey("total_memory")) {
            totalMem = ((Number) main.getShared("total_memory", false)).longValue();
        } else {
            totalMem = HardwareInfoUtil.getTotalMemory(main) / 1024 / 1024;
            main.setShared("total_memory", totalMem);
        }
        int cpuCore;
        if (main.getShared().containsKey("cpu_num")) {
            cpuCore = ((Number) main.getShared("cpu_num", false)).intValue();
        } else {
            cpuCore = HardwareInfoUtil.getNumCores();
            main.setShared("cpu_num", cpuCore);
        }
        int freq;
        if (main.getShared().containsKey("max_cpu_freq")) freq = ((Number) main.getShared("max_cpu_freq", false)).intValue();
        else {
            freq = HardwareInfoUtil.getMaxCpuFreq() / 1024;
            main.setShared("max_cpu_freq", freq);
        }
        return totalMem >= 3891.2 && cpuCore >= 8 && freq >= 1638.4;
    }

    /**
     * Builds the whole grid UI from the current roster. It picks the page size through isSupport,
     * sets up GridSlideAuxi with page dimensions and orientation, and builds the page pointer, the
     * two speaker views and one cell per talker. The grid and pointer are then wrapped in a
     * touch-handling FrameLayout placed at index 3 of core. An empty roster does nothing.
     */
    @Override
    protected void initTalkUsers() {
        if (talkInfos != null && talkInfos.size() > 0) {
            bitmapCache = new BitmapCache();

            int size = talkInfos.size();
            FrameLayout fl = new FrameLayout(main);
            fl.setId(100);

            gridCount = isSupport() ? 9 : 4;
            gridAuxi = new GridSlideAuxi(fl, this, gridCount);
            gridAuxi.setPageWidth(gridAuxi.isPageLandscape() ? core.getHeight() : core.getWidth());
            gridAuxi.setPageHeight(gridAuxi.isPageLandscape() ? core.getWidth() : core.getHeight());
            gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());

            JsonModal slData = new JsonModal(false);
            // The pointer count is the number of grid pages, rounded up, plus two.
            slData.put("count", (gridAuxi.getGridTotal() + gridAuxi.getGridCount() - 1) / gridAuxi.getGridCount() + 2);
            slData.put("normalColor", Color.WHITE);
            slData.put("alpha", 1f);
            int slPointerHeight = core.getScaledSize(5);
            View slView = new AuxiSlideView().onLoad(core, gridAuxi.getPageWidth(), slPointerHeight, slData);

            int column = (int) Math.sqrt(gridAuxi.getGridCount());
            int unitWidth = gridAuxi.getPageWidth() / column;
            int unitHeight = gridAuxi.getPageHeight() / column;

            int subOff = 0;
            gridAuxi.setPointer(slView);
            createSpeakerView(fl);
            // Cells are added in roster order, with the local talker inserted again whenever a
            // later grid page starts; subOff counts these inserts so that position stays the cell
            // index. Example with 9-cell pages and 12 talkers: talkers 0 to 8 fill cells 0 to 8,
            // cell 9 is the local copy, and talkers 9 to 11 fill cells 10 to 12.
            for (int i = 0; i < size; i++) {
                int position = i + subOff;
                int unit = position % gridAuxi.getGridCount();
                int threshold = 3;
                if (gridAuxi.getGridTotal() >= gridAuxi.getGridCount()) threshold = 3;
                else threshold = 4;
                // On 9-cell grids, a page that starts with at most threshold talkers left switches
                // to 2x2 cell sizes for the rest of the loop. Example: 3 talkers use 2x2 from the
                // start (threshold 4 while fewer than gridCount cells exist); with 12 talkers, the
                // second page starts at position 9 with 3 left and becomes 2x2.
                if (unit == 0 && size - position <= threshold && gridAuxi.getGridCount() == 9) {
                    int grid = 4;
                    column = (int) Math.sqrt(grid);
                    unitWidth = gridAuxi.getPageWidth() / column;
                    unitHeight = gridAuxi.getPageHeight() / column;
                }
                if (i != 0 && unit == 0) {
                    addTalkUser(fl, getLocalTalk(), position++, unitWidth, unitHeight, column);
                    subOff++;
                }
                TalkInfo ti = talkInfos.get(i);
                addTalkUser(fl, ti, position, unitWidth, unitHeight, column);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams slLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slPointerHeight, Gravity.BOTTOM);
            slLp.bottomMargin = slPointerHeight * 3;
            // Any wrapper left by an earlier build is removed first, so running this again does
            // not stack grids.
            FrameLayout llWrap = (FrameLayout) core.findViewWithTag("ll_wrap");
            if (llWrap != null) {
                llWrap.removeAllViews();
                core.removeView(llWrap);
            }
            llWrap = new FrameLayout(main);
            llWrap.setTag("ll_wrap");
            llWrap.setClickable(true);
            llWrap.setOnTouchListener(gridAuxi);
            llWrap.addView(fl, lp);
            llWrap.addView(slView, slLp);

            gridAuxi.setPointerVisible(size > 2);
            gridAuxi.setLockSlide(size <= 2);
            gridAuxi.updateLayout();

            // Inserted at index 3 of core, above the background layer that createSpeakerView put
            // at index 0.
            core.addView(llWrap, 3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            initComponent();
        }
    }

    /**
     * Creates the two speaker views as the first two children of fl and, once, the background
     * layer inserted at index 0 of core. The main view spans the page with a bottom margin of 50
     * scaled pixels, matched by the background layer. The small view carries its collapse button
     * as child 4 and a drag-and-tap touch listener. It is a quarter by a third of the page in
     * landscape and a third by a quarter in portrait, 25 scaled pixels from the right and 48 from
     * the top. Example: a 1080 by 1920 portrait page gives 360 by 480.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createSpeakerView(FrameLayout fl) {
        FrameLayout talkView = createTalkView();
        talkView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(), gridAuxi.getPageHeight());
        lp.bottomMargin = core.getScaledSize(50);
        fl.addView(talkView, lp);

        FrameLayout flBg = (FrameLayout) core.findViewById(ID_SPEAKER_BG);
        FrameLayout bgLayout;
        // The background layer is built only once; a rebuild reuses its inner layer and the
        // existing flSpeaker.
        if (flBg == null) {
            flBg = new FrameLayout(core.getContext());
            flBg.setId(ID_SPEAKER_BG);
            bgLayout = new FrameLayout(flBg.getContext());
            bgLayout.setId(ID_VIDEO_BG);
            flBg.addView(bgLayout);

            flSpeaker = new FrameLayout(bgLayout.getContext());
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(), gridAuxi.getPageHeight());
            bgLayout.addView(flSpeaker, lParams);

            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.bottomMargin = ((FrameLayout.LayoutParams) talkView.getLayoutParams()).bottomMargin;
            core.addView(flBg, 0, lp);
        } else bgLayout = (FrameLayout) flBg.getChildAt(0);

        gridAuxi.setViewBg(bgLayout);
        gridAuxi.updateLayout();

        talkView = createTalkView();
        talkView.setId(ID_SUB_VIEW);
        talkView.setVisibility(View.GONE);
        talkView.setOnTouchListener(this);
        TextView tv = (TextView) talkView.getChildAt(1);
        tv.setPadding(tv.getPaddingLeft(), 0, core.getScaledSize(20), 0);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
        lParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        tv.setLayoutParams(lParams);

        // The collapse button must end up as child 4, since isHideSmallSpeaker, updateVideoView
        // and adjustAllLayout find it by that index.
        FrameLayout flScale = new FrameLayout(talkView.getContext());
        flScale.setId(ID_SPEAKER_SCALE);
        ImageView ivScale = new ImageView(flScale.getContext());
        ivScale.setImageResource(R.drawable.arrow_down);
        int halfWidth = core.getScaledSize(10);
        flScale.addView(ivScale, new FrameLayout.LayoutParams(halfWidth, halfWidth, Gravity.CENTER));
        flScale.setOnClickListener(this);
        int size = core.getScaledSize(28);
        talkView.addView(flScale, new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.BOTTOM));

        int width = gridAuxi.getPageWidth() / (gridAuxi.isPageLandscape() ? 4 : 3);
        int height = gridAuxi.getPageHeight() / (gridAuxi.isPageLandscape() ? 3 : 4);
        int dimension = core.getScaledSize(25);
        lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = gridAuxi.getPageWidth() - width - dimension;
        lp.topMargin = core.getScaledSize(48);
        fl.addView(talkView, lp);
    }

    /**
     * Puts a talker's avatar into an avatar frame, using the cached avatar or the default image.
     * Outside API level 24, a centred small copy is added once and reused, and the large image
     * gets a blurred version from rsBlur as its background; on API 24 the large image shows the
     * plain bitmap. When ti.audio is set the images are made fully opaque. Visibility follows
     * ti.audio on page 0 and goes through toggleHead on other pages.
     */
    private void setSpeakerAvatar(TalkInfo ti, FrameLayout flAvatar, ImageView iv, int size) {
        Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
        if (bm == null) bm = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
        if (Build.VERSION.SDK_INT != 24) {
            ImageView ivSmall;
            if (flAvatar.getChildCount() > 1) ivSmall = (ImageView) flAvatar.getChildAt(1);
            else {
                ivSmall = new ImageView(main);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                int width = flAvatar.getLayoutParams().width;
                // With a known frame width, the small avatar is centred horizontally through its
                // left margin and vertically through gravity; otherwise gravity centres it both
                // ways.
                if (width > 0) {
                    params.leftMargin = (width - size) / 2;
                    params.gravity = Gravity.CENTER_VERTICAL;
                } else params.gravity = Gravity.CENTER;
                flAvatar.addView(ivSmall, params);
            }
            ivSmall.setImageBitmap(bm);
            iv.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
        } else iv.setImageBitmap(bm);
        if (ti.audio) {
            iv.setAlpha(1f);
            if (flAvatar.getChildCount() > 1) flAvatar.getChildAt(1).setAlpha(1f);
        }
        if (gridAuxi.getPageIndex() == 0) flAvatar.setVisibility(ti.audio ? View.VISIBLE : View.GONE);
        else toggleHead(flAvatar, ti.audio);
    }

    /**
     * Shows a talker in the main view (isMain) or the small one, provided view 100 exists.
     */
    private void setSpeakerInfo(TalkInfo ti, boolean isMain) {
        FrameLayout fl = (FrameLayout) core.findViewById(100);
        if (fl != null) {
            FrameLayout talkView = (FrameLayout) fl.getChildAt(isMain ? 0 : 1);
            if (talkView != null) setSpeakerInfo(talkView, ti, isMain);
        }
    }

    /**
     * Fills a speaker view with a talker: stored geometry, avatar, name, mic state and renderer
     * binding, after which the view is tagged with ti.uid and shown. The avatar and video steps
     * run only when the view was showing someone else. A talker already shown only gets name and
     * mic refreshed, and the renderer re-bound on page 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setSpeakerInfo(FrameLayout talkView, TalkInfo ti, boolean isMain) {
        if (ti != null && talkView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) talkView.getLayoutParams();
            // A talker whose home is a grid cell keeps it. Only a talker without a home, or whose
            // home is a speaker view, gets this view's geometry recorded as theirs.
            if (ti.hd == null || getTalkViewPosition((FrameLayout) ti.hd) < 2) {
                ti.hd = talkView;
                ti.wp = lp.width;
                ti.hp = lp.height;
                ti.xp = lp.leftMargin;
                ti.yp = lp.topMargin;
            }
            if (isMain) {
                if (!TextUtils.equals(String.valueOf(talkView.getTag()), ti.uid)) {
                    // A new main talker postpones renderer restacking to the next onShowVideo for
                    // page 0.
                    delayRefresh = true;
                    ImageView iv = (ImageView) flSpeaker.findViewById(101);
                    if (iv == null) {
                        iv = new ImageView(flSpeaker.getContext());
                        iv.setId(101);
                        flSpeaker.addView(iv);
                    }
                    setSpeakerAvatar(ti, flSpeaker, iv, Math.min(gridAuxi.getPageWidth(), gridAuxi.getPageHeight()) / 2);
                    View view = (View) ti.cb;
                    if (view != null) {
                        // During screen casting the local talker's renderer is hidden in the main
                        // view; otherwise a renderer is hidden while ti.audio is set, and the head
                        // shows instead.
                        if (isScreenCasting()) view.setVisibility(ti == getLocalTalk() ? View.GONE : View.VISIBLE);
                        else if (ti.cb != null) view.setVisibility(ti.audio ? View.GONE : View.VISIBLE);
                    }
                }
            } else {
                ImageView iv = (ImageView) talkView.findViewById(101);
                if (!TextUtils.equals(String.valueOf(talkView.getTag()), ti.uid)) {
                    FrameLayout flAvatar = (FrameLayout) talkView.getChildAt(0);
                    setSpeakerAvatar(ti, flAvatar, iv, Math.min(lp.width, lp.height) / 2);
                    if (isHideSmallSpeaker(talkView)) flAvatar.setVisibility(View.GONE);
                    talkView.setBackgroundColor(ti.audio && !isHideSmallSpeaker(talkView) ? Color.BLACK : Color.TRANSPARENT);
                    View view = (View) ti.cb;
                    // If the talker's renderer is bound here, a collapsed small view drops the
                    // remote video peer, and during screen casting a hidden renderer is made
                    // visible again.
                    if (view != null && view.getTag() == talkView) {
                        if (isHideSmallSpeaker(talkView)) {
                            if (ti.subsid != null) {
                                videoPeers.remove(ti.subsid);
                                String pid = getPeerId("v:", ti.subsid, ti.subsid);
                                removePeer(pid);
                            }
                        } else if (isScreenCasting() && view.getVisibility() == View.GONE) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (isScreenCasting() && view != null && view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!isHideSmallSpeaker(talkView)) {
                TextView tv = (TextView) talkView.findViewById(103);
                // Shared-content talkers get less left padding (8 against 22 scaled pixels), the
                // same padding createTalkView gives them.
                tv.setPadding(core.getScaledSize(ti.uid.startsWith("share_") ? 8 : 22), 0, tv.getPaddingRight(), 0);
                tv.setText(ti.name);
            }
            FrameLayout flMic = (FrameLayout) talkView.getChildAt(2);
            ImageView ivMic = (ImageView) flMic.getChildAt(0);
            ProgressBar pbMic = (ProgressBar) flMic.getChildAt(1);
            // Shared-content talkers hide both the mic icon and the meter. Others show the icon
            // coloured by mute state, and the meter only while unmuted.
            if (ti.uid.startsWith("share_")) {
                if (ivMic.getVisibility() == View.VISIBLE) ivMic.setVisibility(View.GONE);
                pbMic.setVisibility(View.INVISIBLE);
            } else {
                if (ivMic.getVisibility() == View.GONE) ivMic.setVisibility(View.VISIBLE);
                ivMic.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                ivMic.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                pbMic.setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
            }
            flMic.invalidate();
            // When this view stops showing the local talker on page 0 and the other speaker view
            // does not show them either, the local renderer is re-bound to the local talker's own
            // cell (ti.hd) and laid out there.
            if (gridAuxi.getPageIndex() == 0 && TextUtils.equals(String.valueOf(talkView.getTag()), getLocalTalk().uid) && ti != getLocalTalk()) {
                FrameLayout fl = (FrameLayout) talkView.getParent();
                FrameLayout mTalkView = (FrameLayout) fl.getChildAt(isMain ? 1 : 0);
                if (!TextUtils.equals(String.valueOf(mTalkView.getTag()), getLocalTalk().uid)) {
                    if (getLocalTalk().cb != null && getLocalTalk().hd != null) {
                        ((View) getLocalTalk().cb).setTag(getLocalTalk().hd);
                    }
                    updateVideoView(getLocalTalk());
                }
            }
            // The uid tag is what every other method reads to learn who a speaker view shows.
            talkView.setTag(ti.uid);
            talkView.setVisibility(View.VISIBLE);
            if (gridAuxi.getPageIndex() == 0) updateTalkView(talkView, ti);
        }
    }

    /**
     * Swaps the talkers of the main and small speaker views. For each talker in videoPeers, a live
     * peer is marked in mReCreateMap and removed, because the profile depends on the slot; without
     * a live peer, createPeer is called instead. Each view is switched to its head unless the
     * local talker is about to move into it, and then two setSpeakerInfo calls exchange the views.
     */
    private void switchSpeaker(FrameLayout fl) {
        if (fl.getChildCount() >= 2 && talkInfos.size() >= 2) {
            FrameLayout mainTalkView = (FrameLayout) fl.getChildAt(0);
            FrameLayout subTalkView = (FrameLayout) fl.getChildAt(1);
            String mainUid = String.valueOf(mainTalkView.getTag());
            String subUid = String.valueOf(subTalkView.getTag());
            if (mainUid != null && subUid != null) {
                TalkInfo mainTalk = getRemoteTalkByUid(mainUid);
                TalkInfo subTalk = getRemoteTalkByUid(subUid);
                String subsid = mainTalk.subsid;
                String pid;
                if (videoPeers.containsKey(subsid)) {
                    pid = getPeerId("v:", subsid, subsid);
                    if (RtcUtil.containsPeer(pid)) {
                        mReCreateMap.put(subsid, pid);
                        videoPeers.remove(subsid);
                        removePeer(pid);
                    } else createPeer(pid);
                }
                subsid = subTalk.subsid;
                if (videoPeers.containsKey(subsid)) {
                    pid = getPeerId("v:", subsid, subsid);
                    if (RtcUtil.containsPeer(pid)) {
                        mReCreateMap.put(subsid, pid);
                        videoPeers.remove(subsid);
                        removePeer(pid);
                    } else createPeer(pid);
                }
                if (mainTalk == getLocalTalk() || subTalk != getLocalTalk()) {
                    ImageView iv;
                    iv = (ImageView) flSpeaker.getChildAt(0);
                    if (iv != null) iv.setAlpha(mainTalk.audio ? 1.0f : 0.2f);
                    toggleHead(mainTalkView, true);
                }
                if (subTalk == getLocalTalk() || mainTalk != getLocalTalk()) {
                    FrameLayout flAvatar = (FrameLayout) subTalkView.getChildAt(0);
                    ImageView iv = (ImageView) flAvatar.findViewById(101);
                    if (iv != null) iv.setAlpha(subTalk.audio ? 1.0f : 0.2f);
                    toggleHead(subTalkView, true);
                }
                setSpeakerInfo(subTalk, true);
                setSpeakerInfo(mainTalk, false);
            }
        }
    }

    /**
     * Empty talk view, used for the two speaker views.
     */
    private FrameLayout createTalkView() {
        return createTalkView(null, 0);
    }

    /**
     * Builds a talk view whose children sit at fixed indices the rest of the class relies on.
     * Child 0 is the avatar frame (image id 101 at alpha 0.2, plus a small centred avatar outside
     * API 24). Child 1 is the name label (id 103). Child 2 is the mic frame (id 104), holding an
     * icon and a meter unless the uid starts with "share_". Child 3 is a status image (id 102).
     * Without a talker the background is transparent and the avatar frame hidden; with one it is
     * black and filled in.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private FrameLayout createTalkView(TalkInfo ti, int avatarSize) {
        boolean isContent = ti != null && ti.uid.startsWith("share_");
        FrameLayout talkView = new FrameLayout(main);
        talkView.setBackgroundColor(ti == null ? Color.TRANSPARENT : Color.BLACK);

        FrameLayout flAvatar = new FrameLayout(talkView.getContext());
        ImageView iv = new ImageView(flAvatar.getContext());
        iv.setId(101);
        iv.setAlpha(0.2f);
        flAvatar.addView(iv);
        talkView.addView(flAvatar);
        if (ti != null) {
            Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
            if (bm == null) bm = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
            if (Build.VERSION.SDK_INT != 24) {
                ImageView ivSmall = new ImageView(main);
                ivSmall.setAlpha(0.2f);
                ivSmall.setImageBitmap(bm);
                flAvatar.addView(ivSmall, new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.CENTER));
                iv.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
            } else iv.setImageBitmap(bm);
        } else flAvatar.setVisibility(View.GONE);

        TextView tv = new TextView(talkView.getContext());
        tv.setId(103);
        // Semi-transparent black label, 28 scaled pixels tall at the bottom. Shared-content
        // talkers get less left padding, as no mic icon is created for them.
        tv.setBackgroundColor(0x80000000);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(core.getScaledSize(isContent ? 8 : 22), 0, core.getScaledSize(12), 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, core.getScaledSize(12));
        tv.setTextColor(Color.WHITE);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, core.getScaledSize(28), Gravity.BOTTOM);
        talkView.addView(tv, lp);

        FrameLayout flMic = new FrameLayout(talkView.getContext());
        flMic.setId(104);
        if (!isContent) {
            ImageView ivMic = new ImageView(flMic.getContext());
            if (ti != null && ti.mute) {
                ivMic.setImageResource(R.drawable.live_mic_mute);
                ivMic.setColorFilter(Color.RED);
            } else {
                ivMic.setImageResource(R.drawable.live_mic);
                ivMic.setColorFilter(Color.WHITE);
            }
            int size = core.getScaledSize(16);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.leftMargin = core.getScaledSize(4);
            params.rightMargin = core.getScaledSize(8);
            params.bottomMargin = core.getScaledSize(6);
            flMic.addView(ivMic, params);

            ProgressBar pbMic = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            // The meter eases toward each new level over 300 ms through the ProgressAnimation kept
            // in its tag, which onUpdateAudioLevel uses when present; the bar's maximum is 100.
            ProgressAnimation animation = new ProgressAnimation(pbMic);
            animation.setDuration(300);
            pbMic.setTag(animation);
            pbMic.setMax(100);
            pbMic.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
            pbMic.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);
            params = new FrameLayout.LayoutParams(size, size);
            params.leftMargin = core.getScaledSize(4);
            flMic.addView(pbMic, params);
        }

        int bSize = core.getScaledSize(22);
        talkView.addView(flMic, new FrameLayout.LayoutParams(bSize, bSize, Gravity.BOTTOM));

        ImageView iv_status = new ImageView(talkView.getContext());
        iv_status.setId(102);
        talkView.addView(iv_status);

        if (ti != null) tv.setText(ti.name);

        return talkView;
    }

    /**
     * Places one grid cell and re-centres the cells before it on the same page. With ti set, a new
     * cell is created at index together with its dark backdrop in the ID_VIDEO_BG layer. With ti
     * null, the existing cell at index - 1 is placed again, as after a removal. Cells of a partly
     * filled page are centred: every row shifts down half a row per missing row, and the newest
     * row shifts right half a cell per missing cell.
     */
    private void adjustGridLayout(FrameLayout fl, int index, final int width, final int height, final int column, TalkInfo ti) {
        int startIndex = ti == null ? index - 1 : index;
        int position = startIndex % gridAuxi.getGridCount();
        final int curX = position % column;
        final int curY = position / column;

        final int curWidth = width;
        final int curHeight = height;
        // Grid page p, counted from zero, lies at x = (p + 1) * pageWidth, since page 0 of the
        // slider is the speaker page.
        final int subLeft = (startIndex / gridAuxi.getGridCount() + 1) * gridAuxi.getPageWidth();
        // Example, 3x3 with w by h cells, new cell at position 4 (row 1, column 1). Cells 0 to 2
        // move down h / 2. Cell 3 moves down h / 2 and right w / 2. The new cell goes at column
        // 1.5, row 1.5, so the two rows sit centred on the page.
        if (position != 0) {
            index = startIndex - position;
            for (int i = index; i < startIndex; i++) {
                FrameLayout mTalkView = (FrameLayout) fl.getChildAt(i + 2);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTalkView.getLayoutParams();
                int subPos = i % gridAuxi.getGridCount();
                // 与新格子同一行的格子需要居中偏移
                int startLeftIndex = subPos / column < curY ? 0 : column - curX - 1;
                lp.width = curWidth - core.getScaledSize(1);
                lp.height = curHeight - core.getScaledSize(1);
                lp.leftMargin = subLeft + (subPos % column) * curWidth + startLeftIndex * curWidth / 2;
                lp.topMargin = subPos / column * curHeight + (column - curY - 1) * curHeight / 2;
                mTalkView.setLayoutParams(lp);

                // Roster index for cell i: the page's first cell maps to talkInfos[0], and the
                // others subtract the page number, skipping one repeated local cell per earlier
                // page.
                TalkInfo info = talkInfos.get(i == index ? 0 : i - index / gridAuxi.getGridCount());
                if (info != null && info.cb != null && info.hd != null) {
                    View view = (View) info.cb;
                    if (view.getTag() == info.hd) updateVideoView(info);
                }
                // Stored geometry is updated only for a talker whose home cell this is. The local
                // talker's home is on the first page, so its repeated cells elsewhere leave it
                // unchanged.
                if (info != getLocalTalk() || index == 0) {
                    if (info.hd == mTalkView) {
                        info.wp = curWidth;
                        info.hp = curHeight;
                        info.xp = lp.leftMargin;
                        info.yp = lp.topMargin;
                    }
                }

                FrameLayout flAvatar = (FrameLayout) mTalkView.getChildAt(0);
                if (flAvatar.getChildCount() > 1) {
                    ImageView ivSmall = (ImageView) flAvatar.getChildAt(1);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivSmall.getLayoutParams();
                    params.width = curWidth / 2;
                    params.height = curHeight / 2;
                    ivSmall.setLayoutParams(params);
                }
            }
        }

        FrameLayout talkView;
        int left = subLeft + curX * curWidth + (column - 1 - curX) * curWidth / 2;
        int top = curY * curHeight + (column - 1 - curY) * curHeight / 2;
        if (ti != null) {
            talkView = createTalkView(ti, Math.min(curWidth, curHeight) / 2);
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(curWidth - core.getScaledSize(1), curHeight - core.getScaledSize(1));
            lParams.leftMargin = left;
            lParams.topMargin = top;
            fl.addView(talkView, lParams);

            FrameLayout flBg = (FrameLayout) core.findViewById(ID_VIDEO_BG);
            FrameLayout flVideoBg = new FrameLayout(flBg.getContext());
            flVideoBg.setTag(talkView);
            flVideoBg.setBackgroundColor(0xFF383838);
            flBg.addView(flVideoBg, lParams);
        } else {
            // Placing an existing cell again uses the full unit size, without the one-scaled-pixel
            // inset new cells get, and treats the last roster entry as its talker.
            talkView = (FrameLayout) fl.getChildAt(startIndex + 2);
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) talkView.getLayoutParams();
            lParams.width = curWidth;
            lParams.height = curHeight;
            lParams.leftMargin = left;
            lParams.topMargin = top;
            talkView.setLayoutParams(lParams);
            ti = talkInfos.get(talkInfos.size() - 1);

            FrameLayout flAvatar = (FrameLayout) talkView.getChildAt(0);
            if (flAvatar.getChildCount() > 1) {
                ImageView ivSmall = (ImageView) flAvatar.getChildAt(1);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivSmall.getLayoutParams();
                params.width = curWidth / 2;
                params.height = curHeight / 2;
                ivSmall.setLayoutParams(params);
            }
        }
        // In a meeting the local talker's home cell is set only on the first page (startIndex 0);
        // later repeated local cells do not take it over.
        if (ti != null) {
            boolean assign = false;
            if (mLive.isMeeting()) {
                if (ti != getLocalTalk() || startIndex == 0) assign = true;
            } else assign = true;
            if (assign) {
                ti.hd = talkView;
                ti.wp = curWidth;
                ti.hp = curHeight;
                ti.xp = left;
                ti.yp = top;
            }
        }
    }

    /**
     * Adds talker ti at cell index. Indices 0 and 1 fill the main and small speaker views, and a
     * talker placed in the small view starts collapsed. From index 2 on, a grid cell is placed;
     * the first time, the grid first fills cells 0 and 1 with the first two talkers, who until
     * then appeared only in the speaker views. gridTotal becomes index + 1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addTalkUser(FrameLayout fl, TalkInfo ti, int index, int width, int height, int column) {
        if (index < 2) {
            boolean isSpeaker = index == 0;
            FrameLayout speakLayout = (FrameLayout) fl.getChildAt(index);
            FrameLayout mainSpeaker = speakLayout;
            if (index == 1) {
                View v = fl.getChildAt(0);
                // When the main view shows the local talker and no screen share runs, the local
                // talker moves to the small view, which is collapsed, and ti takes the main view.
                if (v.getTag() != null && !isScreenCasting() && TextUtils.equals(String.valueOf(v.getTag()), getLocalTalk().uid)) {
                    TalkInfo info = getLocalTalk();
                    info.hd = null;
                    View view = (View) info.cb;
                    if (view != null && view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
                    setSpeakerInfo(mainSpeaker, getLocalTalk(), false);
                    FrameLayout flScale = (FrameLayout) speakLayout.getChildAt(4);
                    if (flScale != null && !isHideSmallSpeaker(speakLayout)) flScale.performClick();
                    speakLayout = (FrameLayout) v;
                    isSpeaker = true;
                }
            }
            setSpeakerInfo(speakLayout, ti, isSpeaker);
            if (!isSpeaker) {
                FrameLayout flScale = (FrameLayout) speakLayout.getChildAt(4);
                if (flScale != null && !isHideSmallSpeaker(speakLayout)) flScale.performClick();
            }
        } else {
            if (index == 2) {
                while (fl.getChildCount() < index * 2) {
                    int length = Math.max(fl.getChildCount() - 2, 0);
                    TalkInfo info = talkInfos.get(length);
                    adjustGridLayout(fl, length, width, height, column, info);
                }
            }
            adjustGridLayout(fl, index, width, height, column, ti);
        }
        gridAuxi.setGridTotal(index + 1);
    }

    /**
     * Drag state for the small speaker view, captured on ACTION_DOWN: the touch position within
     * the view and on screen, and the view's bounds at that moment. Each move is measured from
     * these values, not from the previous move.
     */
    private int touchDownX;
    private int touchDownY;
    private int touchRawX;
    private int touchRawY;
    private int viewLeft;
    private int viewTop;
    private int viewRight;
    private int viewBottom;
    /**
     * Turns true once the finger passes the 24-pixel slop; until then an ACTION_UP counts as a
     * tap.
     */
    private boolean moving;
    /**
     * Renderer of the talker shown in the small view when the drag started; it is moved along with
     * the view.
     */
    private VideoRenderer.Callbacks moveCb;

    /**
     * Set when setSpeakerInfo puts a new talker in the main view; onShowVideo for page 0 clears it
     * and restacks the renderers.
     */
    private boolean delayRefresh;

    /**
     * Touches on the small speaker view either drag it within the page or, as a tap, swap it with
     * the main view; that view consumes every event. Other touches go to the parent, after page-0
     * DOWN and UP events inside the stop-sharing button are handed to it directly, since that
     * button sits in the background layer under the grid wrapper.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == ID_SUB_VIEW) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                    touchRawX = (int) event.getRawX();
                    touchRawY = (int) event.getRawY();
                    viewLeft = view.getLeft();
                    viewTop = view.getTop();
                    viewRight = view.getRight();
                    viewBottom = view.getBottom();
                    moving = false;
                    TalkInfo ti = getRemoteTalkByUid(String.valueOf(view.getTag()));
                    moveCb = (VideoRenderer.Callbacks) ti.cb;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (moving) {
                        int dX = (int) (event.getRawX() - touchRawX);
                        int dY = (int) (event.getRawY() - touchRawY);
                        // Each axis is clamped so the view stays inside the page. Example: page
                        // width 1080 and a view from 700 to 1060 dragged 100 right would reach
                        // 1160, so dX becomes 20 and the view ends flush with the edge.
                        if (viewLeft + dX < 0) dX = -viewLeft;
                        else if (viewRight + dX > gridAuxi.getPageWidth()) dX = gridAuxi.getPageWidth() - viewRight;
                        if (viewTop + dY < 0) dY = -viewTop;
                        else if (viewBottom + dY > gridAuxi.getPageHeight()) dY = gridAuxi.getPageHeight() - viewBottom;
                        // layout() moves the view at once. The params are updated as well so the
                        // next layout pass keeps the position, and the renderer follows with
                        // aspect-fit.
                        view.layout(viewLeft + dX, viewTop + dY, viewRight + dX, viewBottom + dY);

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.leftMargin = view.getLeft();
                        lp.topMargin = view.getTop();
                        ti = getRemoteTalkByUid(String.valueOf(view.getTag()));
                        VideoRendererGui.update(moveCb, lp, RendererCommon.ScalingType.SCALE_ASPECT_FIT, isMirror(ti));
                    } else {
                        // Movement of at most 24 pixels on both axes still counts as a possible
                        // tap.
                        if (Math.abs(event.getX() - touchDownX) > 24 || Math.abs(event.getY() - touchDownY) > 24) moving = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!moving) {
                        FrameLayout fl = (FrameLayout) view.getParent();
                        // A tap on the collapsed bar does nothing. Otherwise the main renderer's
                        // zoom is reset and the two views swap.
                        if (isHideSmallSpeaker((FrameLayout) fl.getChildAt(1))) return true;
                        FrameLayout talkView = (FrameLayout) fl.getChildAt(0);
                        ti = getRemoteTalkByUid(String.valueOf(talkView.getTag()));
                        if (ti != null && ti.cb != null) {
                            View v = (View) ti.cb;
                            if (v.getScaleX() > 1 || v.getScaleY() > 1) {
                                v.setScaleX(1.0f);
                                v.setScaleY(1.0f);
                                v.setTranslationX(0);
                                v.setTranslationY(0);
                                gridAuxi.setVideoSize(0, 0);
                            }
                        }
                        switchSpeaker(fl);
                    }
                    break;
            }
            return true;
        } else {
            int action = event.getAction();
            // Only DOWN and UP are forwarded, and only after gridAuxi exists.
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && gridAuxi != null) {
                if (gridAuxi.getPageIndex() == 0) {
                    View v = flSpeaker.findViewById(ID_STOP_SCREEN);
                    float touchX = event.getX();
                    float touchY = event.getY();
                    if (containView(v, touchX, touchY)) v.dispatchTouchEvent(event);
                }
            }
            return super.onTouch(view, event);
        }
    }

    /**
     * Handles the lock toggle, the stop-sharing button and the small view's collapse button; any
     * other view goes to the parent. The lock toggles on any page but shows its toast only on page
     * 0.
     */
    @Override
    public void onClick(View view) {
        if (view == mLiveLock) {
            ViewGroup vsGroup = (ViewGroup) view;
            ImageView iv = (ImageView) vsGroup.getChildAt(0);
            if (view.getTag() == null) {
                iv.setImageResource(R.drawable.live_lock);
                if (gridAuxi != null && gridAuxi.getPageIndex() == 0) CommonUtil.toast("画面已锁定");
                view.setTag(1);
            } else {
                iv.setImageResource(R.drawable.live_unlock);
                if (gridAuxi != null && gridAuxi.getPageIndex() == 0) CommonUtil.toast("画面已解锁");
                view.setTag(null);
            }
        } else if (view.getId() == ID_STOP_SCREEN) {
            if (isScreenCasting()) cameraCombiner.stopSharing();
        } else if (view.getId() == ID_SPEAKER_SCALE) {
            FrameLayout talkView = (FrameLayout) view.getParent();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) talkView.getLayoutParams();
            TalkInfo ti = getRemoteTalkByUid(String.valueOf(talkView.getTag()));
            if (ti != null) {
                ImageView iv = (ImageView) ((ViewGroup) view).getChildAt(0);
                // Collapse: the expanded size is saved in the button's tag as [width, height],
                // which is what isHideSmallSpeaker tests. The view shrinks to a bar of 160 by 28
                // scaled pixels that keeps its bottom-right corner, unless the button has not been
                // measured yet, in which case the bar goes two bar heights from the top. Avatar,
                // renderer and mic frame are hidden, the label gets the speaking prefix, and the
                // video peer is removed. Example at scale 1: 360 by 480 at (695, 48) becomes 160
                // by 28 at (895, 500).
                if (view.getTag() == null) {
                    int[] isChanged = new int[2];
                    isChanged[0] = lp.width;
                    isChanged[1] = lp.height;
                    view.setTag(isChanged);
                    int w = core.getScaledSize(160);
                    int h = core.getScaledSize(28);
                    if (view.getMeasuredHeight() == 0) lp.topMargin = h * 2;
                    else lp.topMargin += lp.height - h;
                    lp.leftMargin += lp.width - w;
                    if (lp.leftMargin < 0) lp.leftMargin = 0;
                    lp.width = w;
                    lp.height = h;
                    iv.setImageResource(R.drawable.arrow_up);
                    if (ti.audio) {
                        talkView.getChildAt(0).setVisibility(View.GONE);
                        talkView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (ti.cb != null) ((View) ti.cb).setVisibility(View.GONE);
                    TextView tv = (TextView) talkView.getChildAt(1);
                    tv.setPadding(core.getScaledSize(8), 0, tv.getPaddingRight(), 0);
                    tv.setText("正在讲话：");
                    View v = talkView.getChildAt(2);
                    v.setVisibility(View.GONE);
                    if (ti.subsid != null) {
                        String subsid = ti.subsid;
                        String pid = getPeerId("v:", subsid, subsid);
                        if (videoPeers.containsKey(subsid) || RtcUtil.containsPeer(pid)) {
                            videoPeers.remove(subsid);
                            pid = getPeerId("v:", ti.subsid, ti.subsid);
                            removePeer(pid);
                            talkView.getChildAt(0).setVisibility(View.GONE);
                            talkView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                } else {
                    // Expand: the saved size comes back, and the margins move back by the size
                    // difference, clamped at 0, which turns the example above back into 360 by 480
                    // at (695, 48). The avatar returns when ti.audio is set or there is no
                    // renderer, and a video peer is created when the talker's stream is known.
                    int[] isChanged = (int[]) view.getTag();
                    lp.width = isChanged[0];
                    lp.height = isChanged[1];
                    lp.leftMargin -= lp.width - core.getScaledSize(160);
                    if (lp.leftMargin < 0) lp.leftMargin = 0;
                    lp.topMargin -= lp.height - core.getScaledSize(28);
                    if (lp.topMargin < 0) lp.topMargin = 0;
                    view.setTag(null);
                    iv.setImageResource(R.drawable.arrow_down);
                    if (ti.audio || ti.cb == null) {
                        talkView.getChildAt(0).setVisibility(View.VISIBLE);
                        talkView.setBackgroundColor(Color.BLACK);
                    }
                    if (ti.cb != null) ((View) ti.cb).setVisibility(View.VISIBLE);
                    TextView tv = (TextView) talkView.getChildAt(1);
                    tv.setPadding(core.getScaledSize(ti.uid.startsWith("share_") ? 8 : 22), 0, tv.getPaddingRight(), 0);
                    tv.setText(ti.name);
                    View v = talkView.getChildAt(2);
                    v.setVisibility(View.VISIBLE);
                    if (ti.subsid != null) {
                        if (streams.containsKey(ti.subsid)) {
                            String pid = getPeerId("v:", ti.subsid, ti.subsid);
                            createPeer(pid);
                            videoPeers.put(ti.subsid, streams.get(ti.subsid));
                        }
                    }
                }
                talkView.setLayoutParams(lp);
            }
        } else super.onClick(view);
    }

    /**
     * Lays everything out again after an orientation change has swapped the page size: flSpeaker
     * and its children, and the main and small speaker views; a collapsed small view stores its
     * new expanded size and stays a bar at the top right. Every grid cell follows the same paging,
     * last-page 2x2 and centring rules as adjustGridLayout, after which each cell's renderer and
     * its talker's stored geometry are refreshed.
     */
    private void adjustAllLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) flSpeaker.getLayoutParams();
        lp.width = gridAuxi.getPageWidth();
        lp.height = gridAuxi.getPageHeight();
        flSpeaker.setLayoutParams(lp);

        ImageView iv = (ImageView) flSpeaker.getChildAt(0);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) iv.getLayoutParams();
        lParams.width = gridAuxi.getPageWidth();
        iv.setLayoutParams(lParams);

        if (flSpeaker.getChildCount() > 1) {
            iv = (ImageView) flSpeaker.getChildAt(1);
            lParams = (FrameLayout.LayoutParams) iv.getLayoutParams();
            lParams.leftMargin = (gridAuxi.getPageWidth() - lParams.width) / 2;
            iv.setLayoutParams(lParams);
        }

        // The share notice, when present, is flSpeaker's last child and is widened to the page.
        View v = flSpeaker.getChildAt(flSpeaker.getChildCount() - 1);
        if (v instanceof LinearLayout) {
            lParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            lParams.width = gridAuxi.getPageWidth();
            v.setLayoutParams(lParams);
        }

        FrameLayout fl = (FrameLayout) core.findViewById(100);
        FrameLayout talkView = (FrameLayout) fl.getChildAt(0);
        lParams = (FrameLayout.LayoutParams) talkView.getLayoutParams();
        lParams.width = gridAuxi.getPageWidth();
        lParams.height = gridAuxi.getPageHeight();
        talkView.setLayoutParams(lParams);
        updateVideoView(talkView);

        FrameLayout talkView1 = (FrameLayout) fl.getChildAt(1);
        lParams = (FrameLayout.LayoutParams) talkView1.getLayoutParams();
        lParams.width = gridAuxi.getPageWidth() / (gridAuxi.isPageLandscape() ? 4 : 3);
        lParams.height = gridAuxi.getPageHeight() / (gridAuxi.isPageLandscape() ? 3 : 4);
        int dimension = core.getScaledSize(25);
        lParams.leftMargin = gridAuxi.getPageWidth() - lParams.width - dimension;
        lParams.topMargin = dimension;
        FrameLayout flScale = (FrameLayout) talkView1.getChildAt(4);
        if (flScale.getTag() != null) {
            int[] isChanged = (int[]) flScale.getTag();
            isChanged[0] = lParams.width;
            isChanged[1] = lParams.height;
            lParams.width = core.getScaledSize(160);
            lParams.height = core.getScaledSize(28);
            lParams.leftMargin = gridAuxi.getPageWidth() - lParams.width - core.getScaledSize(25);
            lParams.topMargin = core.getScaledSize(48);
            talkView1.setLayoutParams(lParams);
        } else {
            talkView1.setLayoutParams(lParams);
            updateVideoView(talkView1);
        }

        int count = fl.getChildCount() - 2;
        if (count >= 0) {
            for (int i = 0; i < count; i++) {
                FrameLayout mTalkView = (FrameLayout) fl.getChildAt(i + 2);
                // Example with 9-cell pages and 5 cells: one page, and a unit of 5 keeps 3x3. The
                // last cell sits at row 1, column 1, so row 1 shifts right by w / 2 and both rows
                // shift down by h / 2.
                int pageCount = (count + gridAuxi.getGridCount() - 1) / gridAuxi.getGridCount();
                int page = i / gridAuxi.getGridCount() + 1;
                boolean isLastPage = page == pageCount;
                int grid = gridAuxi.getGridCount();
                int unit = (gridAuxi.getGridTotal() - 1) % grid + 1;
                if (isLastPage && unit <= 4) grid = 4;
                int column = (int) Math.sqrt(grid);
                int cur = i % gridAuxi.getGridCount();
                int curX = cur % column;
                int curY = cur / column;
                int width = gridAuxi.getPageWidth() / column;
                int height = gridAuxi.getPageHeight() / column;
                int left = gridAuxi.getPageWidth() * page + curX * width;
                int top = curY * height;
                if (isLastPage) {
                    int posY = (gridAuxi.getGridTotal() - 1) % gridAuxi.getGridCount() / column;
                    if (curY == posY) {
                        int posX = (gridAuxi.getGridTotal() - 1) % gridAuxi.getGridCount() % column;
                        left = left + (column - posX - 1) * width / 2;
                    }
                    top = top + (column - posY - 1) * height / 2;
                }
                lParams = (FrameLayout.LayoutParams) mTalkView.getLayoutParams();
                lParams.width = width - core.getScaledSize(1);
                lParams.height = height - core.getScaledSize(1);
                lParams.leftMargin = left;
                lParams.topMargin = top;
                mTalkView.setLayoutParams(lParams);

                int i1 = i % gridAuxi.getGridCount();
                int i2 = i / gridAuxi.getGridCount();
                // Cell i's talker is talkInfos[0] for the first cell of each page, and talkInfos[i
                // - page] otherwise, skipping one repeated cell per earlier page. Stored geometry
                // is updated for every cell except where the local talker appears away from a
                // page's first cell.
                TalkInfo info = talkInfos.get(i1 == 0 ? 0 : i - i2);
                updateVideoView(mTalkView, info);
                if (info != getLocalTalk() || i1 == 0) {
                    info.wp = width;
                    info.hp = height;
                    info.xp = left;
                    info.yp = top;
                }
            }
        }
    }

    /**
     * Reacts to page messages. "content_stream" creates the content peer for the current event id,
     * and "direction" lays the page out for a new orientation; both end here. "share_screen",
     * "init-link" and the two close messages are handled and then passed to the parent, as is
     * every other target.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if ("content_stream".equals(target)) {
            String pid = String.format("%s%s%s", "p:", "content:", LiveUtil.getEid());
            createPeer(pid);
        } else if (TextUtils.equals(target, "direction")) {
            // Only a real change is handled: data "0" means portrait and anything else landscape,
            // so the branch runs when the current orientation differs.
            if (gridAuxi != null && (gridAuxi.isPageLandscape() ? "0".equals(data) : !"0".equals(data))) {
                main.baseLayout.post(null, "$t.liveBack");
                mInputView.hideExtOrKeyboard();
                gridAuxi.setPageLandscape(!"0".equals(data));
                int w = gridAuxi.getPageWidth();
                int h = gridAuxi.getPageHeight();
                // Width and height swap, with 50 scaled pixels moved between them, the same amount
                // as the main view's bottom margin. Example: a 1080 by 1870 portrait page becomes
                // 1920 by 1030.
                int sapce = core.getScaledSize(50);
                gridAuxi.setPageWidth(h + sapce);
                gridAuxi.setPageHeight(w - sapce);
                gridAuxi.updateLayout();
                adjustAllLayout();
                if (isScreenCasting()) cameraCombiner.changeCapture();
            }
        } else {
            if (TextUtils.equals(target, "share_screen")) {
                if (main.isFinishing() || isShrink) return;
                // "0" ends sharing: the content peer is removed, the notice cleared and the local
                // renderer shown again. Any other value starts it: the local talker takes the main
                // view, the previous main talker the small one, and the notice appears on page 0.
                if (TextUtils.equals(data, "0")) {
                    String pid = String.format("%s%s%s", "p:", "content:", LiveUtil.getEid());
                    removePeer(pid);
                    setShareTip(true);
                    View v = (View) getLocalTalk().cb;
                    if (v != null) v.setVisibility(View.VISIBLE);
                } else {
                    FrameLayout fl = (FrameLayout) core.findViewById(100);
                    FrameLayout mainTalkView = (FrameLayout) fl.getChildAt(0);
                    String mainUid = String.valueOf(mainTalkView.getTag());
                    if (!TextUtils.equals(mainUid, getLocalTalk().uid)) {
                        setSpeakerInfo(getLocalTalk(), true);
                        setSpeakerInfo(getRemoteTalkByUid(mainUid), false);
                        refreshRenderer();
                    }
                    gridAuxi.moveToIndex(0);
                    setShareTip(false);
                }
            } else if (TextUtils.equals(target, "init-link")) {
                // Moderators and admins get the input view opened when the link data carries an
                // "audience" object and the input is hidden.
                if ((mLive.isModerator() || mLive.isAdmin()) && new JsonModal(data).asModal("audience") != null && !mInputView.isShown()) {
                    mInputView.toggleView();
                    toggleView(true);
                }
            } else if (TextUtils.equals(target, "close_lite_app") || TextUtils.equals(target, "close_drawpad")) {
                // Brings back the avatar alphas that removeAllVideoStreams dimmed.
                flSpeaker.getChildAt(0).setAlpha(1.0f);
                if (flSpeaker.getChildCount() > 1) flSpeaker.getChildAt(1).setAlpha(1.0f);
            }
            super.onMessage(view, data, target);
        }
    }

    /**
     * Each override from here to the end of the class only forwards to AuxiLivePage with the same
     * arguments, so their behaviour is entirely the parent's; the grid-specific work lives in the
     * hooks above.
     */
    @Override
    public void onShow(View view) {
        super.onShow(view);
    }

    @Override
    public void onSwitchVideo(int column) {
        super.onSwitchVideo(column);
    }

    @Override
    public String onSession() {
        return super.onSession();
    }

    @Override
    public boolean onVerify(String from) {
        return super.onVerify(from);
    }

    @Override
    public void onUpdate(String from, int mode, boolean force) {
        super.onUpdate(from, mode, force);
    }

    @Override
    public boolean onCallSyn(String from, String name, int mode) {
        return super.onCallSyn(from, name, mode);
    }

    @Override
    public boolean onCallAck(String from, String user, String payload) {
        return super.onCallAck(from, user, payload);
    }

    @Override
    public void onCallOut(String from, String payload) {
        super.onCallOut(from, payload);
    }

    @Override
    public void onCallStatus(int status, String payload) {
        super.onCallStatus(status, payload);
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
        super.onLocalStream(localStream);
    }

    /**
     * onShowVideo calls this to hand an already received stream to the page again when its talker
     * comes back into view.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String payload) {
        super.onAddRemoteStream(remoteStream, payload);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
        super.onRemoveRemoteStream(remoteStream, payload);
    }

    @Override
    public void send(String text, JsonModal extra) {
        super.send(text, extra);
    }

    @Override
    public void onTalk() {
        super.onTalk();
    }

    @Override
    public void onTalkSetting() {
        super.onTalkSetting();
    }

    @Override
    public void onAudiences() {
        super.onAudiences();
    }

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onKeyboard(boolean keyBoardVisible, int keyBoardHeight) {
        super.onKeyboard(keyBoardVisible, keyBoardHeight);
    }

    @Override
    public void receiveData(String data, String target) {
        super.receiveData(data, target);
    }

    @Override
    public void receiveMsg(JsonModal data) {
        super.receiveMsg(data);
    }

    @Override
    public void onClickGrid(int index, int xCol, int yCol) {
        super.onClickGrid(index, xCol, yCol);
    }

    @Override
    public void onTap(MotionEvent event) {
        super.onTap(event);
    }

    @Override
    public void onScale(float scale, float centerX, float centerY) {
        super.onScale(scale, centerX, centerY);
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        super.onScroll(distanceX, distanceY);
    }

    @Override
    public void onReconnectPeer(Runnable task, String peer) {
        super.onReconnectPeer(task, peer);
    }

    @Override
    public void reconnected() {
        super.reconnected();
    }

    @Override
    public Object onLiveStart(String action) {
        return super.onLiveStart(action);
    }

    @Override
    public void onLiveEnd(int code, String action) {
        super.onLiveEnd(code, action);
    }

    @Override
    public Object onStopLinkStart() {
        return super.onStopLinkStart();
    }

    @Override
    public void onStopLinkEnd(int code) {
        super.onStopLinkEnd(code);
    }

    @Override
    public Object onAdviceStart(String report) {
        return super.onAdviceStart(report);
    }

    @Override
    public void onAdviceEnd(int code) {
        super.onAdviceEnd(code);
    }

    @Override
    public Object onCreateLinkStart(String eid, boolean isMeeting) {
        return super.onCreateLinkStart(eid, isMeeting);
    }

    @Override
    public void onCreateLinkEnd(int code, JsonModal result, boolean isMeeting) {
        super.onCreateLinkEnd(code, result, isMeeting);
    }

    @Override
    public Object onCutLinkStart(String audienceId) {
        return super.onCutLinkStart(audienceId);
    }

    @Override
    public void onCutLinkEnd(int code) {
        super.onCutLinkEnd(code);
    }

    @Override
    public void onModifyEvent(Object o) {
        super.onModifyEvent(o);
    }

    @Override
    public void onMeeting(Object o) {
        super.onMeeting(o);
    }

    @Override
    public void switchCamera() {
        super.switchCamera();
    }
}
