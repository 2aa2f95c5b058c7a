/*
 * Builds a live-meeting settings panel from the current session and sends each switch change to
 * the server before changing the switch on screen. onLoad inflates the layout, and initView shows
 * the moderator and admin rows and sets each switch from the session flags. onClick sends one
 * modify request at a time, guarded by isLock, and remembers the tapped switch in ivSelected.
 * onModifyEvent then flips that switch and writes the new flag into the session. onMessage takes
 * back the chosen layer and keeps the link switch greyed out while the session's liveFlag is 0.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

public class AuxiLiveMeetingSettingView implements AuxiPort, AuxiPost, View.OnClickListener {

    private CoreActivity main;
    private CoreModal modal;
    private AuxiLayout rootView;
    /**
     * ivSelected is the switch whose request is in flight, and onModifyEvent flips it. ivLink is
     * only assigned in initView for moderators and admins, so it stays null for other users.
     */
    private ImageView ivSelected,ivLink;
    /**
     * Set when a modify request starts and cleared when onModifyEvent runs or the live-stop call
     * fails. While it is set, taps on the switches are ignored.
     */
    private boolean isLock;
    /**
     * Comes from the load data, is replaced by a select_layer message, and is passed to the layer
     * menu as the current choice.
     */
    private int layer;
    private LiveUtil mLive;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        // The fix view's tag must already hold the LiveUtil, because every later step reads the
        // session through mLive.
        mLive = (LiveUtil) modal.getFix().getTag();
        layer = data.optInt("layer");
        rootView = new AuxiLayout(main);
        View view = modal.getScaledLayout(R.layout.auxi_live_meeting_setting_view);
        rootView.addView(view);
        initView(view);
        rootView.setAgency(this);
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView(View view) {
        ((TextView)view.findViewById(R.id.tv_code)).setText(mLive.getSession().optString("accessCode"));
        // Moderators and admins get the password, chat, link, watermark, notice and block rows.
        // Everyone else only sees the access code, definition and network rows.
        if (mLive.isModerator()||mLive.isAdmin()) {
            view.findViewById(R.id.rl_pwd).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_chat).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rl_link).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_watermark).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_notice).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_meeting_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_block).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tv_pwd)).setText(mLive.getSession().optString("pinCode"));
            // A switch whose tag is non-null is on. A tag of 1 with the switch_on image marks the
            // on state, and onClick and onModifyEvent rely on this.
            if(mLive.getSession().optInt("chatFlag")==1){
                ImageView ivChat = view.findViewById(R.id.switch_chat);
                ivChat.setImageResource(R.drawable.switch_on);
                ivChat.setTag(1);
            }
            ivLink= view.findViewById(R.id.switch_link);
            // With liveFlag 0 the link switch is desaturated and drawn at 30% alpha. The filter is
            // kept in the field so onModifyEvent and onMessage can reuse it.
            if(mLive.getSession().optInt("liveFlag")==0){
                ColorMatrix cm=new ColorMatrix();
                cm.setSaturation(0);
                filter=new ColorMatrixColorFilter(cm);
                ivLink.setColorFilter(filter);
                ivLink.setAlpha(0.3f);
            }
            if(mLive.getSession().optInt("linkFlag")==1){
                ivLink.setImageResource(R.drawable.switch_on);
                ivLink.setTag(1);
            }
            if(mLive.getSession().optInt("maskFlag")==1){
                ImageView ivWatermark = view.findViewById(R.id.switch_watermark);
                ivWatermark.setImageResource(R.drawable.switch_on);
                ivWatermark.setTag(1);
            }

            view.findViewById(R.id.iv_pwd_copy).setOnClickListener(this);
            view.findViewById(R.id.switch_chat).setOnClickListener(this);
            view.findViewById(R.id.switch_link).setOnClickListener(this);
            view.findViewById(R.id.switch_watermark).setOnClickListener(this);
            view.findViewById(R.id.fl_notice).setOnClickListener(this);
            view.findViewById(R.id.fl_block).setOnClickListener(this);
            ((ImageView)view.findViewById(R.id.iv_link)).setColorFilter(Color.BLACK);
        }
        // Only moderators get the live switch. It starts on only when liveFlag is 2.
        if (mLive.isModerator()) {
            view.findViewById(R.id.fl_live).setVisibility(View.VISIBLE);
            ImageView ivLive= view.findViewById(R.id.switch_live);
            if (mLive.getSession().optInt("liveFlag") == 2) {
                ivLive.setImageResource(R.drawable.switch_on);
                ivLive.setTag(1);
            }
            ivLive.setOnClickListener(this);
        }
        view.findViewById(R.id.iv_code_copy).setOnClickListener(this);
        view.findViewById(R.id.fl_definition).setOnClickListener(this);
        view.findViewById(R.id.fl_net).setOnClickListener(this);
    }

    /**
     * Filled lazily by whichever of initView, onModifyEvent or onMessage greys the link switch
     * first, then shared by all three.
     */
    private ColorMatrixColorFilter filter;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onModifyEvent(Object value) {
        // The lock is released before the result is checked, so a failed request also allows a new
        // tap.
        isLock=false;
        // Only an Integer 0 counts as success. A null value, another type or a nonzero code shows
        // a toast and leaves the switch and session unchanged.
        if (value == null || !(value instanceof Integer) || (Integer)value != 0){
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }
        // The state is read from the tag before it is flipped. Example: chat with tag 1 gives
        // isOpen true, so the image becomes switch_off, the tag becomes null and chatFlag is set
        // to 0.
        boolean isOpen = ivSelected.getTag() != null;
        ivSelected.setImageResource(isOpen ? R.drawable.switch_off : R.drawable.switch_on);
        ivSelected.setTag(isOpen ? null : 1);
        switch (ivSelected.getId()){
            case R.id.switch_chat:
                mLive.setSession("chatFlag", isOpen?0:1);
                break;
            case R.id.switch_live:
                // Turning live off sets liveFlag 0, makes the link switch unclickable and greys
                // it. Turning live on sets liveFlag 2 and restores the link switch.
                mLive.setSession("liveFlag",isOpen?0:2);
                ImageView ivLink= rootView.findViewById(R.id.switch_link);
                ivLink.setClickable(!isOpen);
                if(isOpen){
                    if(filter==null){
                        ColorMatrix cm=new ColorMatrix();
                        cm.setSaturation(0);
                        filter=new ColorMatrixColorFilter(cm);
                    }
                    ivLink.setColorFilter(filter);
                    ivLink.setAlpha(0.3f);
                }else{
                    ivLink.clearColorFilter();
                    ivLink.setAlpha(1f);
                }
                break;
            case R.id.switch_link:
                mLive.setSession("linkFlag", isOpen?0:1);
                break;
            case R.id.switch_watermark:
                mLive.setSession("maskFlag", isOpen?0:1);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_code_copy:
                AssistUtil.clipboard(main, mLive.getSession().optString("accessCode"));
                CommonUtil.toast("复制成功");
                break;
            case R.id.iv_pwd_copy:
                AssistUtil.clipboard(main, mLive.getSession().optString("pinCode"));
                CommonUtil.toast("复制成功");
                break;
            case R.id.switch_chat:
                // The request carries eid at the top level. chatFlag is the opposite of the
                // current tag and is written inside the liveConfig block opened by push and closed
                // by pop.
                if(isLock) break;
                isLock=true;
                ivSelected = (ImageView)v;
                JsonModal chatData =new JsonModal(false);
                chatData.put("eid", LiveUtil.getEid());
                chatData.push("liveConfig", false);
                chatData.put("chatFlag", v.getTag() != null ? 0 : 1);
                chatData.pop();
                // The task name starts with onModifyEvent, the only place besides the live-stop
                // failure branch where isLock is cleared again.
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", chatData, this);
                break;
            case R.id.switch_live:
                if(isLock) break;
                isLock=true;
                // If live is being turned off while a stream is running, the stream is stopped
                // first with a PUT to the eid control endpoint on a TaskDispatcher task. Only then
                // is the event modified.
                if(v.getTag()!=null&&mLive.isLiving()){
                    final ImageView iv = (ImageView)v;
                    // stop the running live stream first, then update the event
                    TaskDispatcher.push(new Runnable() {
                        @Override
                        public void run() {
                            JsonModal data =new JsonModal(false);
                            data.put("action", "stop");
                            String params = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?", LangUtil.toParams(data.toGeneric()));
                            int code = main.getMainHttp().reqCode("live", new String[] { params }, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
                            // Only a result code of 0 or 2 goes on to the modify request.
                            // ivSelected is assigned only on this path, so a failed stop leaves it
                            // untouched.
                            if(code == 0 || code == 2){
                                ivSelected=iv;
                                JsonModal liveData =new JsonModal(false);
                                liveData.put("eid", LiveUtil.getEid());
                                liveData.put("liveFlag", iv.getTag() != null ? 0 : 2);
                                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", liveData, AuxiLiveMeetingSettingView.this);
                            }else{
                                // On any other code the lock is released here, because
                                // onModifyEvent will not be called. The code is logged and a toast
                                // is shown.
                                isLock=false;
                                main.log.d("live close failed, "+code, Logger.LEVEL_INFO);
                                CommonUtil.toast("修改失败");
                            }
                        }
                    });
                    break;
                }
                // Turning live on, or turning it off when not living, sends liveFlag directly
                // without a nested liveConfig block. The value is 0 to turn off and 2 to turn on.
                ivSelected = (ImageView)v;
                JsonModal liveData =new JsonModal(false);
                liveData.put("eid", LiveUtil.getEid());
                liveData.put("liveFlag", v.getTag() != null ? 0 : 2);
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", liveData, this);
                break;
            case R.id.switch_link:
                // liveFlag 0 shows a toast and sends nothing. Any liveFlag other than 2 is also
                // ignored, without a toast, before the lock is taken. Example: liveFlag 1 does
                // nothing.
                if(mLive.getSession().optInt("liveFlag")==0){
                    CommonUtil.toast("当前会议不允许直播，已禁止申请连线");
                    break;
                }
                if(isLock) break;
                if(mLive.getSession().optInt("liveFlag")!=2) break;
                isLock=true;
                ivSelected = (ImageView)v;
                JsonModal linkData =new JsonModal(false);
                linkData.put("eid", LiveUtil.getEid());
                linkData.push("liveConfig", false);
                linkData.put("linkFlag", v.getTag() != null ? 0 : 1);
                linkData.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", linkData, this);
                break;
            case R.id.switch_watermark:
                if(isLock) break;
                isLock=true;
                ivSelected = (ImageView)v;
                JsonModal watermarkData =new JsonModal(false);
                watermarkData.put("eid", LiveUtil.getEid());
                watermarkData.push("liveConfig", false);
                watermarkData.put("maskFlag", v.getTag() != null ? 0 : 1);
                watermarkData.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", watermarkData, this);
                break;
            case R.id.fl_notice:
                JsonModal head = new JsonModal(false);
                head.put("text","公告");
                head.push("right", false);
                head.put("text", "确定");
                head.pop();
                // The notice menu gets a header with a title and a right-hand confirm button.
                mLive.openMenu(modal.getFix(), AuxiLiveNoticeView.class.getSimpleName(), head, false, false, null);
                break;
            case R.id.fl_definition:
                JsonModal extras = new JsonModal(false);
                extras.put("entry", "select_layer");
                extras.put("layer", layer);
                // The entry select_layer makes the layer view's choice come back through onMessage
                // with that same target, which updates layer.
                mLive.openMenu(modal.getFix(), AuxiLiveLayerView.class.getSimpleName(), null, false, false, extras);
                break;
            case R.id.fl_block:
                mLive.openMenu(modal.getFix(), AuxiLiveBlocksView.class.getSimpleName(), (JsonModal)null, true);
                break;
            case R.id.fl_net:
                // The statistics layout is opened only while RtcUtil reports isTalkingAtThird.
                // Otherwise the tap does nothing.
                if(RtcUtil.isTalkingAtThird()){
                    JsonModal data =new JsonModal(false);
                    data.put("type", "$t");
                    data.put("key", AuxiTalkStatisticsView.class.getSimpleName());
                    AjwxUtil.runAjwxTask(main, "layout", data, null);
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "select_layer")) {
            // The message data must be a decimal integer, otherwise parseInt throws
            // NumberFormatException.
            layer = Integer.parseInt(data);
        } else if (TextUtils.equals(target, "update-live")) {
            // This guard also keeps ivLink from being used while null, since only moderators and
            // admins have it assigned.
            if (!mLive.isModerator() && !mLive.isAdmin()) return;
            if (mLive.getSession().optInt("liveFlag") == 0) {
                if(filter==null){
                    ColorMatrix cm=new ColorMatrix();
                    cm.setSaturation(0);
                    filter=new ColorMatrixColorFilter(cm);
                }
                ivLink.setColorFilter(filter);
                ivLink.setAlpha(0.3f);
            }else{
                ivLink.clearColorFilter();
                ivLink.setAlpha(1f);
            }
        }
    }
}
