/*
 * Builds the "more" panel of a live or meeting screen as a four-column grid of action items, and
 * handles taps and state updates on it. onLoad copies flags from the load data, takes the shared
 * LiveUtil from the fixed core view's tag, and fills the adapter from initMenu, whose item list
 * depends on meeting mode and the user's moderator or admin role. Every tap first posts the item's
 * type to the "entry" target, then onItemChildClick closes the panel or toggles local state and
 * icons. onMessage reacts to live, online and mute broadcasts by editing adapter items or mic
 * icons in place.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuxiLiveMoreView implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemChildClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;
    /**
     * Shared live session helper taken from the core view's tag in onLoad; role checks and session
     * values all go through it.
     */
    private LiveUtil mLive;
    private LiveMoreAdapter mAdapter;

    private boolean enableCam;//摄像头
    /**
     * These flags are copied once from the load data; clicks and messages then change them locally
     * to keep icons and titles consistent.
     */
    private boolean isMute;
    private boolean speakOn;
    private int layer;
    private boolean isShareScreen;
    private boolean isCamOnly;
    private boolean isRecording;
    private boolean isLinking;

    /**
     * Target that receives each tapped item's type as a string.
     */
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        core = modal.getFix();
        // The core view's tag must already hold a LiveUtil; initMenu and every handler below rely
        // on it.
        mLive = (LiveUtil) core.getTag();

        enableCam = data.optBoolean("enableCam");
        isMute = data.optBoolean("self_mute");
        speakOn = data.optBoolean("speakOn");
        layer = data.optInt("layer");
        isShareScreen = data.optBoolean("shareScreen");
        isCamOnly = data.optBoolean("camOnly");
        isRecording = data.optBoolean("isRecording");
        isLinking = data.optBoolean("isLinking");
        entry = data.optString("entry");

        AuxiLayout view = new AuxiLayout(main);
        RecyclerView rv = new RecyclerView(main);
        // The spacing decoration gets the same column count of 4 so gaps line up with the grid,
        // and its 16 is scaled to the screen.
        rv.setLayoutManager(new GridLayoutManager(main, 4));
        rv.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(16), 4, true));
        mAdapter = new LiveMoreAdapter(R.layout.item_live_more, initMenu());
        mAdapter.setOnItemChildClickListener(this);
        rv.setAdapter(mAdapter);
        view.addView(rv);

        view.setAgency(this);
        return view;
    }

    /**
     * Returns the grid items in display order; each item's type is the action code that
     * onItemChildClick switches on and that onMessage and the adapter look up. For example,
     * outside meeting mode, a moderator who is living, not linking and not camera-only gets types
     * 0, 1, 2, 4, 3, 7, 5, 9 and 10.
     */
    private List<LiveMoreInfo> initMenu() {
        List<LiveMoreInfo> data = new ArrayList<>();
        if (mLive.isMeeting()) {
            data.add(new LiveMoreInfo(4, R.drawable.live_share, "分享")); // 分享
            data.add(new LiveMoreInfo(14, R.drawable.live_screen_share, isShareScreen ? "结束共享" : "共享屏幕")); // 屏幕共享
            data.add(new LiveMoreInfo(3, R.drawable.live_whiteboard, "打开白板")); // 白板
            data.add(new LiveMoreInfo(17, R.drawable.live_app, "应用")); // 应用
            data.add(new LiveMoreInfo(7, R.drawable.live_attch, "附件")); // 附件
            // Live-stream and recording controls are only for moderators and admins; the live item
            // also needs liveFlag 2 in the session.
            if (mLive.isModerator() || mLive.isAdmin()) {
                if (mLive.getSession().optInt("liveFlag") == 2) { //允许在线直播
                    data.add(new LiveMoreInfo(11, R.drawable.live_live, mLive.isLiving() ? "停止直播" : "开始直播")); // 开始/停止直播
                }
                data.add(new LiveMoreInfo(15, isRecording ? R.drawable.live_record_off : R.drawable.live_record_on, isRecording ? "停止录制" : "会议录制")); // 开始/停止会议录制
            }
            data.add(new LiveMoreInfo(5, R.drawable.live_clean, "清屏")); // 清屏
            if (!mLive.isModerator() && !mLive.isAdmin()) {
                data.add(new LiveMoreInfo(6, R.drawable.live_report, "举报")); // 举报主播
            }
            data.add(new LiveMoreInfo(9, R.drawable.live_setup, "设置")); // 设置
        } else {
            // Camera, flip and mute come first for moderators and camera-only users; the flip item
            // starts disabled while sharing the screen or with the camera off.
            if (mLive.isModerator() || isCamOnly) {
                data.add(new LiveMoreInfo(0, enableCam ? R.drawable.live_camera_enable : R.drawable.live_camera_disable, "摄像头")); // 摄像头
                data.add(new LiveMoreInfo(1, R.drawable.live_switch_camere, "镜头反转", !isShareScreen && enableCam)); // 镜头反转
                data.add(new LiveMoreInfo(2, isMute ? R.drawable.live_mic_off : R.drawable.live_mic_on, "静音")); // 静音
                // Camera-only users stop here with exactly four items, ending with hang-up.
                if (isCamOnly) {
                    data.add(new LiveMoreInfo(10, R.drawable.live_hangup, "挂断")); // 挂断
                    return data;
                }
            }

            data.add(new LiveMoreInfo(4, R.drawable.live_share, "分享")); // 分享
            if (isLinking) {
                data.add(new LiveMoreInfo(14, R.drawable.live_screen_share, isShareScreen ? "结束共享" : "共享屏幕")); // 屏幕共享
            }
            // Outside meetings the whiteboard is shown only to a moderator who is currently
            // living.
            if (mLive.isLiving()) {
                if (mLive.isModerator()) {
                    data.add(new LiveMoreInfo(3, R.drawable.live_whiteboard, "打开白板")); // 白板
                }
            }
            data.add(new LiveMoreInfo(7, R.drawable.live_attch, "附件")); // 附件
            if (!mLive.isModerator()) {
                data.add(new LiveMoreInfo(8, R.drawable.live_definition, "清晰度")); //  清晰度
            }
            data.add(new LiveMoreInfo(5, R.drawable.live_clean, "清屏")); // 清屏
            if (!mLive.isModerator() && !mLive.isAdmin()) {
                data.add(new LiveMoreInfo(6, R.drawable.live_report, "举报")); // 举报主播
            }
            if (mLive.isModerator() || mLive.isAdmin()) {
                data.add(new LiveMoreInfo(9, R.drawable.live_setup, "设置")); // 设置
            }
            if (mLive.isModerator() && mLive.isLiving()) {
                data.add(new LiveMoreInfo(10, R.drawable.live_end, "结束直播")); // 结束
            }
        }
        return data;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The type is posted to entry before any local handling, so the receiver sees every tap,
        // including types with no case below such as 11.
        LiveMoreInfo info = (LiveMoreInfo) adapter.getItem(position);
        modal.post(String.valueOf(info.getType()), entry);
        switch (info.getType()) {
            case 0: // 摄像头
                // Camera toggling is ignored while the screen is shared, though the type was
                // already posted above.
                if (isShareScreen) break;
                enableCam = !enableCam;
                // The clicked view is the item's ll_live_more layout, whose first child is the
                // icon, so the icon is swapped directly and the flip item is enabled or disabled
                // to match the camera.
                ViewGroup parent = (ViewGroup) view;
                ImageView ivCam = (ImageView) parent.getChildAt(0);
                ivCam.setImageResource(enableCam ? R.drawable.live_camera_enable : R.drawable.live_camera_disable);
                ((LiveMoreAdapter)adapter).enableItem(1, enableCam);
                break;
            case 1: // 镜头反转
                break;
            case 2: // 麦克风状态
                // A user who is neither moderator nor admin cannot toggle the mic while all-mute
                // (muteFlag 1) or a personal muteMic is set; the tap is then only posted.
                if (!mLive.isModerator() && !mLive.isAdmin() && (mLive.getSession().optInt("muteFlag") == 1 || mLive.getSession().optBoolean("muteMic")))
                    break;
                isMute = !isMute;
                ImageView ivMic = (ImageView) ((ViewGroup) view).getChildAt(0);
                ivMic.setImageResource(isMute ? R.drawable.live_mic_off : R.drawable.live_mic_on);
                break;
            case 3: // 白板
                modal.post(null, "liveBack");
                break;
            case 4: // 分享
                modal.post(null, "liveBack");
                // The event lookup is an HTTP request, so it runs on TaskDispatcher after the
                // panel is closed; its results go into the session before select_share is posted.
                TaskDispatcher.push(new Runnable() {
                    @Override
                    public void run() {
                        JsonModal respond = main.getMainHttp().reqModal("notice.findEvent", new String[]{LiveUtil.getEid()}, null);
                        if (respond != null && respond.length() > 0) {
                            // Only meetings refresh liveFlag from the event.
                            if (mLive.isMeeting())
                                mLive.setSession("liveFlag", respond.optInt("liveFlag"));

                            // begin is parsed as yyyyMMddHHmmss into epoch milliseconds; on a
                            // parse error the failure is logged and sharing still goes on.
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                            try {
                                Date date = format.parse(respond.optString("begin"));
                                mLive.setSession("scheduleBegin", date.getTime());
                            } catch (Exception e) {
                                main.log.d("date parse error", Logger.LEVEL_ERROR);
                            }
                            // select_share gets "0" for meetings and "2" for live streams.
                            if (mLive.isMeeting())
                                modal.post("0", "select_share");
                            else modal.post("2", "select_share");
                        } else {
                            // An empty or missing response only shows a toast; select_share is not
                            // posted.
                            CommonUtil.toast("获取状态失败，请稍后再试!");
                        }
                    }
                });
                break;
            case 5: // 清屏
                modal.post(null, "liveBack");
                break;
            case 6: // 举报
                modal.post(null, "liveBack");
                JsonModal reportHead = new JsonModal(false);
                reportHead.put("text", "选择举报原因");
                mLive.openMenu(core, AuxiLiveReportView.class.getSimpleName(), reportHead, true);
                break;
            case 7: // 附件
                modal.post(null, "liveBack");
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("text", "附件");
                // For moderators a "right" entry is pushed and the second "text" put gives it the
                // add label before pop, so the attachment header also carries that label.
                if (mLive.isModerator()) {
                    jsonModal.push("right", false);
                    jsonModal.put("text", "添加");
                }
                jsonModal.pop();

                mLive.openMenu(core, AuxiLiveAttachView.class.getSimpleName(), jsonModal, true);
                break;
            case 8: // 清晰度
                modal.post(null, "liveBack");
                JsonModal jsonData = new JsonModal(false);
                // The layer menu gets no header and is told to post its choice to select_layer,
                // along with the current layer.
                jsonData.put("entry", "select_layer");
                jsonData.put("layer", layer);
                mLive.openMenu(core, AuxiLiveLayerView.class.getSimpleName(), null, false, false, jsonData);
                break;
            case 9: // 设置 -- 会议/直播
                modal.post(null, "liveBack");
                // Meetings open the meeting settings with a header, the current layer and a max
                // height of 90% of the screen, e.g. 1800.0 for a 2000 px screen; live streams open
                // the plain settings view.
                if (mLive.isMeeting()) {
                    JsonModal param = new JsonModal(false);
                    JsonModal head = new JsonModal(false);
                    head.put("text", "设置");
                    param.put("head", head);
                    JsonModal extra = new JsonModal(false);
                    extra.put("layer", layer);
                    param.put("extra", extra);
                    param.put("maxHeight", main.getScreenHeight() * 0.9);

                    mLive.openMenu(core, AuxiLiveMeetingSettingView.class.getSimpleName(), param);
                } else
                    mLive.openMenu(core, AuxiLiveSettingView.class.getSimpleName());
                break;
            case 10: // 挂断或结束直播  -- 会议/直播
                modal.post(null, "liveBack");
                break;
            case 12:  // 喇叭状态
                // Only local state and the icon change here; acting on the speaker is left to
                // whatever receives the posted type.
                speakOn = !speakOn;
                ViewGroup parent2 = (ViewGroup) view;
                ImageView ivSpeaker = (ImageView) parent2.getChildAt(0);
                ivSpeaker.setImageResource(speakOn ? R.drawable.live_speaker_on : R.drawable.live_speaker_off);
                break;
            case 13: // 麦上状态
                modal.post(null, "liveBack");
                break;
            case 14: // 开始共享/结束共享
                modal.post(null, "liveBack");
                break;
            case 15: // 会议录制
                modal.post(null, "liveBack");
                break;
            case 17: // 应用
                modal.post(null, "liveBack");
                mLive.openMenu(core, AuxiLiteAppsView.class.getSimpleName(), (JsonModal) null, true);
                break;
        }
    }

    /**
     * The meaning of data depends on target: a uid and linking flag for update-online, a session
     * key name for update-live and update-block.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "start-live")) { // 开始直播
            // -1 keeps the current icon and only the title changes; convert then colors the live
            // item red while it shows the stop label.
            mAdapter.update(11, -1, "停止直播");
        } else if (TextUtils.equals(target, "stop-live")) { // 停止直播
            mAdapter.update(11, -1, "开始直播");
        } else if (TextUtils.equals(target, "update-online")) { // 更新在线状态
            // data is "uid\tlinking", e.g. "u1\tfalse"; a camera-only panel closes when the
            // current user is reported as no longer linking.
            if (isCamOnly) {
                String[] arr = data.split("\t");
                String uid = arr[0];
                boolean isDeviceingLinking = Boolean.parseBoolean(arr[1]);
                CoreInfo info = (CoreInfo) main.getSetting();
                if (TextUtils.equals(uid, info.getUid()) && !isDeviceingLinking) {
                    modal.post(null, "liveBack");
                }
            }
        } else if (TextUtils.equals(target, "update-live")) { // 更新直播/禁言状态
            // Only moderators and admins get the live item in initMenu, so only they have it
            // removed or added here.
            if (mLive.isModerator() || mLive.isAdmin()) {
                int flag = mLive.getSession().optInt("liveFlag");
                // liveFlag 0 removes the first live item; 2 inserts one at the position of the
                // first clear-screen item (type 5), unless a live item appears earlier in the
                // list.
                if (flag == 0) { // 不允许直播 --- 移除直播按钮
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        LiveMoreInfo info = mAdapter.getItem(i);
                        if (info.getType() == 11) {
                            mAdapter.remove(i);
                            break;
                        }
                    }
                } else if (flag == 2) { // 允许在线直播 -- 添加直播入口
                    boolean isExist = false;
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        LiveMoreInfo info = mAdapter.getItem(i);
                        if (info.getType() == 11) {
                            isExist = true;
                        } else if (info.getType() == 5) {
                            if (!isExist) {
                                mAdapter.addData(i, new LiveMoreInfo(11, R.drawable.live_live,
                                        mLive.isLiving() ? "停止直播" : "开始直播"));
                            }
                            break;
                        }
                    }
                }
            }
            // Under all-mute a regular user's mic row is found by its view tag "2" and forced off;
            // only rows currently attached to the RecyclerView are scanned, and mute is never
            // cleared here.
            if (TextUtils.equals(data, "muteFlag")) { // 全员禁言
                if (!mLive.isModerator() && !mLive.isAdmin()) {
                    boolean isMuteAll = mLive.getSession().optInt("muteFlag") == 1;
                    if (isMuteAll) {
                        ViewGroup parent = (ViewGroup) view;
                        RecyclerView rv = (RecyclerView) parent.getChildAt(0);
                        for (int i = 0; i < rv.getChildCount(); i++) {//全体禁言
                            View v = rv.getChildAt(i);
                            if (TextUtils.equals(String.valueOf(v.getTag()), "2")) {
                                isMute = true;
                                ImageView ivMic = (ImageView) ((ViewGroup) v).getChildAt(0);
                                ivMic.setImageResource(R.drawable.live_mic_off);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (TextUtils.equals(target, "update-block")) { // 更新禁言状态
            if (!mLive.isModerator() && !mLive.isAdmin()) {
                if (TextUtils.equals(data, "muteMic")) {
                    // A personal muteMic or all-mute forces the mic row off in the same way as
                    // update-live.
                    boolean muteMic = mLive.getSession().optInt("muteFlag") == 1 || mLive.getSession().optBoolean("muteMic");
                    if (muteMic) {
                        ViewGroup parent = (ViewGroup) view;
                        RecyclerView rv = (RecyclerView) parent.getChildAt(0);
                        for (int i = 0; i < rv.getChildCount(); i++) {
                            View v = rv.getChildAt(i);
                            if (TextUtils.equals(String.valueOf(v.getTag()), "2")) {
                                isMute = true;
                                ImageView ivMic = (ImageView) ((ViewGroup) v).getChildAt(0);
                                ivMic.setImageResource(R.drawable.live_mic_off);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds LiveMoreInfo items to item_live_more rows and supports in-place edits found by type.
     */
    private static class LiveMoreAdapter extends BaseQuickAdapter<LiveMoreInfo, BaseViewHolder> {

        public LiveMoreAdapter(int layoutResId, @Nullable List<LiveMoreInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, LiveMoreInfo item) {
            // Only enabled items get the row click listener, so disabled items are drawn gray and
            // cannot be tapped.
            if (item.isEnable()) {
                helper.setImageResource(R.id.iv_icon, item.getResId())
                        .setText(R.id.tv_text, item.getTitle())
                        .addOnClickListener(R.id.ll_live_more);
                // Toggle items turn red while they show their stop or end label: live (11) and
                // screen share (14) color both icon and text, recording (15) only the text.
                if (item.getType() == 11) {
                    if (TextUtils.equals(item.getTitle(), "停止直播")) {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(0xFFFF0000);
                        helper.setTextColor(R.id.tv_text, 0xFFFF0000);
                    } else {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.BLACK);
                        helper.setTextColor(R.id.tv_text, Color.BLACK);
                    }
                } else if (item.getType() == 13 || item.getType() == 17) { // 麦上/应用
                    ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.BLACK);
                } else if (item.getType() == 14) { // 共享屏幕
                    if (TextUtils.equals(item.getTitle(), "结束共享")) {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(0xFFFF0000);
                        helper.setTextColor(R.id.tv_text, 0xFFFF0000);
                    } else {
                        ((ImageView) helper.getView(R.id.iv_icon)).setColorFilter(Color.BLACK);
                        helper.setTextColor(R.id.tv_text, Color.BLACK);
                    }
                } else if (item.getType() == 15) { // 会议录制
                    if (TextUtils.equals(item.getTitle(), "停止录制"))
                        helper.setTextColor(R.id.tv_text, 0xFFFF0000);
                    else helper.setTextColor(R.id.tv_text, Color.BLACK);
                }
            } else {
                helper.setImageResource(R.id.iv_icon, item.getResId())
                        .setText(R.id.tv_text, item.getTitle())
                        .setTextColor(R.id.tv_text, Color.GRAY);
                ImageView imageView = helper.getView(R.id.iv_icon);
                imageView.setColorFilter(Color.GRAY);
            }
            // Each row is tagged with its type so onMessage can find the mic row among the
            // RecyclerView's children.
            helper.getView(R.id.ll_live_more).setTag(item.getType());
        }

        /**
         * Sets the enabled state of the first item with the given type and rebinds it; nothing
         * changes if no item matches.
         */
        public void enableItem(int canceItem, boolean enable) {
            for (int i = 0; i < mData.size(); i++) {
                LiveMoreInfo info = getItem(i);
                if (info.getType() == canceItem) {
                    info.setEnable(enable);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Updates every item of the given type, not just the first; icon -1 keeps the icon and an
         * empty tip keeps the title.
         */
        public void update(int type, int icon, String tip) {
            for (int i = 0; i < mData.size(); i++) {
                LiveMoreInfo info = getItem(i);
                if (info.getType() == type) {
                    if (icon != -1) info.setResId(icon);
                    if (!TextUtils.isEmpty(tip)) info.setTitle(tip);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /*
     * 会议菜单子项
     * */
    public static class LiveMoreInfo extends JsonClass {
        /**
         * resId is the icon drawable shown in the row; type is the action code the click handler
         * switches on.
         */
        private int resId;
        private int type;
        private String title;
        private boolean enable;

        /**
         * Items from this constructor start enabled; the four-argument form sets the flag, as
         * initMenu does for the flip item.
         */
        public LiveMoreInfo(int type, int resId, String title) {
            this.type = type;
            this.resId = resId;
            this.title = title;
            this.enable = true;
        }

        public LiveMoreInfo(int type, int resId, String title, boolean enable) {
            this.type = type;
            this.resId = resId;
            this.title = title;
            this.enable = enable;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }
}
