/*
 * Runs a live-stream link panel in one of three modes read from "mode": 0 applies for a link, 1
 * cancels a pending application, and 2 answers an invitation. Each button tap pushes a TaskSafeRef
 * onto TaskDispatcher that pairs a *Start method with an *End method. The *Start method makes an
 * HTTP request through the main client and returns an Object[] that matches the parameter types
 * declared for the *End method. isLock is set before the push and cleared first thing in every
 * *End method, so only one request runs at a time. Results go back through modal.post to the
 * "entry" target and to "liveBack", and onShow loads both avatars.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressTextView;

public class AuxiLiveLinkView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private CoreActivity main; private CoreModal modal; private LiveUtil mLive;
    private PressTextView btn; private ImageView ivMineAvatar, ivAvatar;
    /**
     * These views are only looked up in the modes that use them: flSwitch and ivSwitch in mode 0,
     * flInvite in mode 2, and btn in modes 0 and 1; otherwise they stay null.
     */
    private FrameLayout flSwitch, flInvite; private ImageView ivSwitch;

    /**
     * isLock is true from the moment a request is pushed until its *End method runs, and onClick
     * ignores button taps while it is set.
     */
    private int mode; private boolean isAudio; private String entry; private boolean isLock;

    public AuxiLiveLinkView() {}
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain(); mLive = (LiveUtil) modal.getFix().getTag();
        //0.申请连线 1.取消申请 2.被邀请
        mode = data.optInt("mode");
        //初始化"音频连线"
        isAudio = data.optBoolean("audio");
        entry = data.optString("entry");
        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_live_link_view);
        TextView tvTitle = view.findViewById(R.id.tv_title), tvDesc = view.findViewById(R.id.tv_desc);
        ivMineAvatar = view.findViewById(R.id.iv_mine_avatar); ivAvatar = view.findViewById(R.id.iv_avatar);
        if(mode == 0){
            tvTitle.setText("申请连线");
            flSwitch = view.findViewById(R.id.fl_switch); ivSwitch = view.findViewById(R.id.iv_switch);
            btn = view.findViewById(R.id.btn);
            flSwitch.setVisibility(View.VISIBLE);
            ivSwitch.setOnClickListener(this);
            btn.setText("申请连线");
            btn.setVisibility(View.VISIBLE); btn.setOnClickListener(this);
        }else if(mode == 1){
            tvTitle.setText("申请连线");
            btn = view.findViewById(R.id.btn);
            btn.setText("取消申请"); btn.setVisibility(View.VISIBLE); btn.setOnClickListener(this);
        }else if(mode == 2){
            tvTitle.setText("邀请连线");
            String initiatorName = mLive.getSession().optString("initiatorName");
            // A missing initiator name prints as empty text, and isAudio chooses between the voice
            // and video wording.
            tvDesc.setText(String.format("%s邀请你%s连线", initiatorName == null ? "" : initiatorName, isAudio ? "语音" : "视频"));
            flInvite = view.findViewById(R.id.fl_invite);
            view.findViewById(R.id.tv_agreement).setOnClickListener(this);
            view.findViewById(R.id.tv_reject).setOnClickListener(this);
            flInvite.setVisibility(View.VISIBLE);
        }
        view.setAgency(this);
        return view;
    }

    //取消申请 onCancelLinkStart
    public Object onCancelLinkStart() {
        // Cancelling sends a DELETE to the user's "/link" path with no parameters.
        String url = LiveUtil.getEid() + "/link";
        int code = main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("DELETE", null), NetClient.AUXI_TEXT);
        // The single code fills the int parameter that onClick declares for onCancelLinkEnd.
        return new Object[]{code};
    }

    public void onCancelLinkEnd(int code) {
        isLock = false;
        // Codes 0 and 2 both count as cancelled: the panel closes and "0" goes to the entry
        // target; any other code keeps the panel open.
        if(0 == code || 2 == code){
            modal.post(null, "liveBack");
            modal.post("0", entry);//取消连线
        }else
            CommonUtil.toast("网络好像有问题，请稍后再试");
    }

    //发起连线 onLinkStart
    public Object onLinkStart(int mode) {
        JsonModal data = new JsonModal(false);
        data.put("mode", Integer.valueOf(mode));
        // The mode (1 for audio, 0 for video, as chosen in onClick) becomes a query parameter on
        // the "/link?" URL of a POST.
        String reqUrl = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link?", LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{reqUrl}, new NetReqParam("POST", null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    public void onLinkEnd(int code) {
        isLock = false;
        // Codes 0 and 3 both count as an accepted application; every other code shows a message
        // and closes the panel.
        switch (code){
            case 0:
            case 3:
                // Hiding the switch also redirects onClick, because the next button tap sees the
                // switch as not visible and sends a cancel request instead.
                flSwitch.setVisibility(View.INVISIBLE);
                btn.setText("取消申请");
                modal.post("1", entry);//申请连线
                break;
            case 2:
                CommonUtil.toast("尚未开播");
                modal.post(null, "liveBack");
                break;
            case 4:
                CommonUtil.toast("主播或管理员已拒绝您的申请");
                modal.post(null, "liveBack");
                break;
            default:
                CommonUtil.toast("申请连线失败");
                modal.post(null, "liveBack");
        }
    }

    //回复邀请 onInviteStart
    public Object onInviteStart(short status) {
        JsonModal data = new JsonModal(false);
        data.put("status", Short.valueOf(status));
        String reqUrl = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link?", LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{reqUrl}, new NetReqBody("PUT", null), NetClient.AUXI_TEXT);
        // status is returned next to the code so that onInviteEnd knows whether it was an accept
        // (1) or a reject (2).
        return new Object[]{code, status};
    }

    public void onInviteEnd(int code, short status) {
        isLock = false;
        // On accept, code 0 just closes the panel, codes 2 and 3 mean the invitation expired and
        // also post "0", and other codes leave the panel open so the user can retry.
        if(status == 1){
            switch (code){
                case 0:
                    //同意邀请，加入语音/视频连线
                    modal.post(null, "liveBack");
                    break;
                case 2:
                case 3:
                    modal.post(null, "liveBack");
                    modal.post("0", entry);//邀请过期
                    CommonUtil.toast("邀请已过期");
                    break;
                default:
                    CommonUtil.toast("网络好像有问题，请稍后再试");
            }
        }else if(status == 2){
            // The stored initiator name is removed on reject, so a later invitation panel does not
            // show it.
            mLive.getSession().remove("initiatorName");
            modal.post(null, "liveBack");
            // The entry target gets "0" when the session's linkFlag is 1 and "-1" otherwise.
            modal.post(mLive.getSession().optInt("linkFlag") == 1 ? "0" : "-1", entry);//拒绝邀请
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_switch://切换模式
                isAudio = !isAudio;
                ivSwitch.setImageResource(isAudio ? R.drawable.switch_off : R.drawable.switch_on);
                break;
            case R.id.btn://申请连线，取消申请
                if(!isLock) {
                    isLock = true;
                    // The switch is only visible in mode 0 before an application succeeds, so that
                    // case sends a link request; mode 1 (switch null) and a succeeded application
                    // send a cancel.
                    if(flSwitch != null && flSwitch.getVisibility() == View.VISIBLE) {
                        // The int passed to onLinkStart is 1 for audio and 0 for video.
                        TaskDispatcher.push(new TaskSafeRef(this, "onLinkStart",
                                new Class[]{int.class}, new Object[]{isAudio ? 1 : 0}, "onLinkEnd", new Class[]{int.class}));
                    }else{
                        TaskDispatcher.push(new TaskSafeRef(this, "onCancelLinkStart",
                                null, null, "onCancelLinkEnd", new Class[]{int.class}));
                    }
                }
                break;
            case R.id.tv_reject://拒绝邀请 status:2
                if(!isLock) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart",
                            new Class[]{short.class}, new Object[]{(short)2}, "onInviteEnd", new Class[]{int.class, short.class}));
                }
                break;
            case R.id.tv_agreement://同意邀请 status:1
                if(!isLock) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart",
                            new Class[]{short.class}, new Object[]{(short)1}, "onInviteEnd", new Class[]{int.class, short.class}));
                }
                break;
        }
    }
    @Override
    public void onMessage(View source, String data, String target) {
        // Only "liveBack" messages are passed on through modal; all other targets are ignored.
        if(TextUtils.equals(target, "liveBack")){
            modal.post(null, target);
        }
    }

    @Override
    public void onShow(View view) {
        // Both avatars come from "head/h.png" in the user cache directory, one keyed by the
        // current user's uid and one by the live uid, and the default avatar shows while loading
        // or on error.
        CoreInfo info = (CoreInfo) main.getSetting();
        Glide.with(modal.getFix().getContext()).load(info.getUserCacheDir(info.getUid(),"head/h.png"))
                .placeholder(R.drawable.default_avatar_40dp).error(R.drawable.default_avatar_40dp)
                .dontAnimate().into(ivMineAvatar);
        Glide.with(modal.getFix().getContext()).load(info.getUserCacheDir(mLive.getUid(), "head/h.png"))
                .placeholder(R.drawable.default_avatar_40dp).error(R.drawable.default_avatar_40dp)
                .dontAnimate().into(ivAvatar);
    }
}
