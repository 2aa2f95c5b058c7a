package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.webrtc.VideoRendererGui;

public class AuxiLivePage extends TalkORMultipl3Presenter
        implements AuxiPort, OnShowEvent,
        View.OnClickListener, AuxiLiveInputView.OnInputListener, LiveUtil.LiveEvent,
        BaseQuickAdapter.OnItemChildClickListener,
        View.OnTouchListener
{
    private boolean isOpenDrawpad;
    private PressImageView ivClose;
    private ImageView ivMicrophone;
    private CoreInfo mCoreInfo;
    private View mLiteAppView;
    /**直播助手*/
    protected LiveUtil mLive;
    private TextView tvTips;

    @Override
    protected void removeRoster(final TalkInfo ti){
        if (main.isFinishing()) return;
        removeTalkUser(ti);
        // A user who is still listed after removal keeps the current layout, so none of the mode
        // switching, link list or online status updates below run.
        if (talkInfos.contains(ti)) return;  // 仍在成员列表中，不切换模式
        if (mOnlyAudioList != null) mOnlyAudioList.remove(ti.uid);
        // When the local talk leaves while the renderer exists, audio is turned back on if the
        // audio track is not enabled.
        if (VideoRendererGui.getInstance() != null && ti == getLocalTalk()) {
            if (!rtcThird.enableAudioTrack()) {
                rtcThird.setAudio(true);
            }
        }
        // In a meeting, or a live session flagged as a meeting, the big view is rearranged;
        // otherwise only the moderator-only layout is handled.
        if (mLive.isMeeting() || mLive.getSession().optBoolean("liveMeeting")) {
            // With one talk left, that talk takes the full view unless it is the one being
            // removed.
            if(talkInfos.size() == 1){
                TalkInfo local = talkInfos.get(0);
                if(local == ti) return;

                int grid = gridAuxi.getLockGrid();
                if(grid == -1){
                    showFullView(local, talkInfos.indexOf(local));
                }else{
                    final View view = (View)local.cb;
                    if(view != null) {
                        // The current layout params are saved in the tag so the view can later be
                        // restored from full size.
                        view.setTag(view.getLayoutParams());
                        // The full-size switch runs after a one second delay while the lock grid
                        // moves at once.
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
                // Camera combiner mode 2 forces audio mode on regardless of the talk's own audio
                // flag.
                if (cameraCombiner != null && cameraCombiner.getMode() == 2)
                    setAudioMode(true);
                else setAudioMode(local.audio);
            }
            else if (isDoubleLayout()) {
                // 切换到分享画面
                int grid = gridAuxi.getLockGrid();
                // Without a locked grid, the first talk whose uid starts with share_ gets the full
                // view.
                if(grid == -1){
                    for(TalkInfo item : talkInfos){
                        if(item.uid.startsWith("share_")){
                            showFullView(item, talkInfos.indexOf(item));
                            break;
                        }
                    }
                }else{
                    // With a locked grid, the share view takes over only if the locked talk is not
                    // already a share; the old talk's saved params are cleared.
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
                // The moderator sees itself full size; other users look up the moderator's remote
                // talk by uid.
                TalkInfo local = null;
                if(mLive.isModerator()){
                    local = getLocalTalk();
                }else{
                    local = getRemoteTalkByUid(mLive.getUid());
                }
                if (local != null) {
                    // The full view is shown only for a different, still rendered talk, but audio
                    // mode is set either way.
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
            // The tip view is created once and reused; it is added each time the list empties
            // while living in a meeting session.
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

        // The link list and online state are updated only when the user is really gone from the
        // list.
        if (!talkInfos.contains(ti)) {
            // 更新连麦列表和用户在线状态
            mLive.setLinkList(ti.uid, false);
            main.baseLayout.post(String.format("%s\t%b", ti.uid, false), "$t.update-online");
        }

        // Outside a meeting, the mic mute flag is reset and pushCtrl is set to -1.
        if (!mLive.isMeeting()) {
            mLive.setSession("muteMic", false);
            pushCtrl = -1;
        }
    }

    private boolean isLock;
    @Override
    protected void onStatusOfConnected(){
        // isLock ensures only one start task is pushed by a non-meeting moderator that is not yet
        // living; onLiveEnd receives the failure callback.
        if (!mLive.isMeeting() && mLive.isModerator() && !mLive.isLiving() && !isLock) {
            isLock = true;
            TaskDispatcher.push(new TaskSafeRef(this, "onLiveStart", new Class[]{String.class}, new Object[]{"start"}
                    , "onLiveEnd", new Class[]{int.class, String.class}));
        }
    }

    @Override
    protected void onStatusOfOthers(int status, final String payload){
        JsonModal m;
        List<String> appList;
        switch (status) {
            case 1008: // 打开白板
                toggleDrawpad(true);
                // When the top activity is not the talk activity, only the drawpad need is
                // remembered and the super handler is skipped; otherwise all video streams are
                // removed.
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
                        // The payload holds uid, an unused field and the mute flag separated by
                        // tabs; fewer than three fields throw.
                        String[] muteArr = payload.split("\t");
                        String uid = muteArr[0];
                        String s = muteArr[1];
                        boolean mute = Boolean.parseBoolean(muteArr[2]);
                        TalkInfo ti;
                        // For the own uid the mic icon updates, or the state is kept in the
                        // session until the button exists.
                        if (TextUtils.equals(uid, mLive.getUid())) {
                            if (ivMicrophone != null) {
                                ivMicrophone.setImageResource(mute? R.drawable.live_mic_mute : R.drawable.live_mic);
                            } else {
                                // 麦克风按钮未创建时先保存静音状态
                                mLive.setSession("live_mute", mute);
                            }
                        }
                        ti = getRemoteTalkByUid(uid);
                        // A remote talk with a header view gets its icons updated; otherwise the
                        // state waits in muteMap.
                        if (ti != null && ti.hd != null) {
                            ti.mute = mute;
                            // View id 104 holds the mic frame; child 0 is the mute icon and child
                            // 1 is hidden while muted.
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
                // The shared app list is deduplicated by uri, so a repeated payload is not stored
                // twice but is still posted and shown.
                if (mLive.getSession().exist("liteApps")) {
                    appList = (List) mLive.getSession().optModal("liteApps").toList(String.class);
                } else {
                    appList = null;
                }
                if (appList == null) appList = new ArrayList<>();
                boolean exist = false;
                m = new JsonModal(payload);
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
                    if (appList != null && !appList.isEmpty()) {
                        String uri = new JsonModal(payload).optString("uri");
                        for (String temp : appList) {
                            JsonModal jsonModal = new JsonModal(temp);
                            if (TextUtils.equals(uri, jsonModal.optString("uri"))) {
                                // Only the first entry with a matching uri is removed, and the
                                // loop stops at once, so removing during iteration is safe from
                                // concurrent modification.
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
                // Reason 19 means only audio is received; the sub sid is recorded and its video
                // peer is dropped.
                if (m.optInt("reason") == 19) {  // 只接收音频，断开视频流
                    if (mOnlyAudioList == null) mOnlyAudioList = new ArrayList<>();
                    String sid = getSubSid(from);
                    mOnlyAudioList.add(sid);
                    TalkInfo ti = getRemoteTalk(sid);
                    if (ti != null) {
                        String subsid = ti.subsid;
                        // The talk's own subsid is taken out of the audio-only list before its
                        // video peer is removed.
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
        final JsonModal data = new JsonModal(payload);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The first four characters of the uri are dropped to form the id, so a uri
                // shorter than four characters throws here; the id is also the view tag and the
                // logo file name.
                String id = data.optString("uri").substring(4);  // 去掉uri前缀
                if (open) {  // 显示视图
                    if (mLiteAppView != null) {
                        // An existing card blocks a new one when it has no tag or already shows
                        // this id; only a card for a different id is removed and rebuilt.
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
                                // Closing only detaches the card; the field keeps the reference,
                                // so a later show for the same id returns early without a new
                                // card.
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
                        // The logo is loaded from the CDN by id, falling back to the default icon
                        // while loading or on error.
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
                        // Title and description are read only while the extras modal is entered,
                        // and pop returns to the outer level so later reads see the payload root
                        // again.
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
                                // The extras check and pop bracket the reads of url and title,
                                // matching the same pattern used when the card was built; without
                                // extras the button only hides the card.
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
                        // Height depends on the child count: the logo plus both title and
                        // description gives 3 children and 160, fewer children give 140, both in
                        // scaled units.
                        int height = core.getScaledSize(linear.getChildCount() == 3? 160 : 140);  // 有标题和描述时子视图为3个
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ABOVE, R.id.live_func);
                        lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical) * 2;
                        lp.bottomMargin = core.getScaledSize(48);
                        main.baseLayout.putView(mLiteAppView, lp);
                    }
                } else {  // 隐藏视图
                    // A hide request closes the card only when its tag matches this id, so closing
                    // one app never removes the card of another; a card already detached is simply
                    // forgotten.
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
}
