/*
 * Shows the live-stream settings panel, with two switches for the chat and link flags and entries
 * that open the notice editor and the block list. onLoad takes the LiveUtil held in the fix view's
 * tag and sets each switch from the session's chatFlag and linkFlag. Tapping a switch sends a
 * modifyEvent request that carries the opposite of the current flag. onModifyEvent flips the local
 * flag and image only when the reply is the integer 0. isLock and selected tie each reply to the
 * switch that sent it and block a second request while one is pending.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;

// 直播设置界面
public class AuxiLiveSettingView implements AuxiPort, android.view.View.OnClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;

    private LiveUtil mLive;
    private ImageView ivChat;
    private ImageView ivLink;

    @Override
    public View onLoad(Object o, int i, int i1, JsonModal jsonModal) {
        modal = new CoreModal(o);
        main = modal.getMain();
        core = modal.getFix();
        // The LiveUtil comes from the fix view's tag, so the tag must already hold a LiveUtil
        // before this panel loads, or the cast fails.
        mLive = (LiveUtil) core.getTag();

        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_live_setting_view);

        ivChat = (ImageView) view.findViewById(R.id.iv_live_chat);
        ivLink = (ImageView) view.findViewById(R.id.iv_live_link);
        ivChat.setOnClickListener(this);
        ivLink.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.iv_live_apply_icon))
                .setColorFilter(Color.BLACK);
        view.findViewById(R.id.fl_live_notice).setOnClickListener(this);
        view.findViewById(R.id.fl_live_blacklist).setOnClickListener(this);

        // Only a flag of exactly 1 turns the switch on here; any other value or a missing key
        // leaves isChat false and the image as the layout sets it.
        if (mLive.getSession().optInt("chatFlag") == 1) {
            isChat = true;
            ivChat.setImageResource(R.drawable.switch_on);
        }
        if (mLive.getSession().optInt("linkFlag") == 1) {
            isLink = true;
            ivLink.setImageResource(R.drawable.switch_on);
        }
        return view;
    }

    private void open(String key, String onTitle) {
        modal.post(null, "liveBack");
        mLive.openMenu(core, key, onTitle, true);
    }

    private boolean isChat;
    private boolean isLink;
    private boolean isLock;
    private int selected;

    public void onModifyEvent(Object rs) {
        // The lock is released on every reply, success or failure, so the switches accept taps
        // again.
        isLock = false;
        if (rs == null || !(rs instanceof Integer)) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        } else if ((Integer) rs == 0) {
            if (selected == 0) {
                isChat = !isChat;
                ivChat.setImageResource(isChat ?
                        R.drawable.switch_on : R.drawable.switch_off);
            } else if (selected == 1) {
                isLink = !isLink;
                ivLink.setImageResource(isLink ?
                        R.drawable.switch_on : R.drawable.switch_off);
            } else if (selected == 2) {
                CommonUtil.toast("修改成功");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
         // 公告
            case R.id.fl_live_notice: {
                modal.post(null, "liveBack");
                // Builds the title bar as text 公告 with a nested right object whose text is 确定;
                // push opens the nested object and pop returns to the top level, so the second put
                // lands inside right.
                JsonModal onTitle = new JsonModal(false);
                onTitle.put("text", "公告");
                onTitle.push("right", false);
                onTitle.put("text", "确定");
                onTitle.pop();
                mLive.openMenu(core, AuxiLiveNoticeView.class.getSimpleName(),
                        onTitle, false, false, null);
                break;
            }
         // 黑名单
            case R.id.fl_live_blacklist: {
                open(AuxiLiveBlocksView.class.getSimpleName(), null);
                break;
            }
         // 聊天开关
            case R.id.iv_live_chat: {
                // While a request is in flight, further taps on either switch are ignored.
                if (!isLock) {
                    isLock = true;
                    selected = 0;
                    JsonModal modify = new JsonModal(false);
                    modify.put("eid", LiveUtil.getEid());
                    modify.push("liveConfig", false);
                    // Sends the requested state, not the current one: with isChat false the
                    // payload carries chatFlag 1.
                    modify.put("chatFlag", !isChat ? 1 : 0);
                    modify.pop();
                    // The reply goes to onModifyEvent on this object, which reads selected to
                    // learn which switch to update.
                    AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modify, this);
                }
                break;
            }
         // 关联开关
            case R.id.iv_live_link: {
                if (!isLock) {
                    isLock = true;
                    selected = 1;
                    JsonModal modify = new JsonModal(false);
                    modify.put("eid", LiveUtil.getEid());
                    modify.push("liveConfig", false);
                    modify.put("linkFlag", !isLink ? 1 : 0);
                    modify.pop();
                    AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modify, this);
                }
                break;
            }
        }
    }
}
