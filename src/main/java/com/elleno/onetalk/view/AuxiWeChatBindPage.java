/*
 * Page offering two actions, bind and skip. Bind opens AuxiSharePage in "wxapi.WXEntryActivity"
 * with options nested under "port". Skip opens AuxiDepEditPage in TaskActivity. onMessage reacts
 * to "loaded" by posting to the base layout, to "back" by closing activities down to the app root,
 * and to data "onWeChatBind(0)" by opening the same edit page that skip opens.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

public class AuxiWeChatBindPage implements AuxiPort, AuxiPost, View.OnClickListener {
    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        main = modal.getMain();

        this.core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_wechat_bind_page);
        // The page registers itself both for back handling and as the layout's message agency.
        this.core.pushBack(this);
        this.core.setAgency(this);
        this.core.setQuickGestureMode(0);

        initView();
        return this.core;
    }

    private void initView(){
        View mBtnBind = core.findViewById(R.id.btn_bind);
        mBtnBind.setOnClickListener(this);
        View mTvSkip = core.findViewById(R.id.tv_skip);
        mTvSkip.setOnClickListener(this);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            // On load, "back" and "entry" are posted to the base layout behind this page.
            main.baseLayout.postToBehind("back", "entry");
        } else if (TextUtils.equals(target, "back")) {
            reLaunch();
        } else if (TextUtils.equals(data, "onWeChatBind(0)")) {
            FixUtil.openPage(modal.getWeb(), AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
        }
    }

    /**
     * Walks the parent chain from this activity and finishes each one until it reaches the app
     * root, which is left running.
     */
    private void reLaunch() {
        CoreActivity root = main.getAppActivity();
        CoreActivity last = main;
        for (CoreActivity prev; last != root; last = prev) {
            prev = last.parent;
            last.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bind:
                // The options are written inside a nested "port" object that is opened by push and
                // closed by pop, so they sit under "port" and not at the top level.
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.push("port", false);
                jsonModal.put("type", 0);
                jsonModal.put("entry", "onWeChatBind");
                jsonModal.put("autoClose", 1000);
                jsonModal.put("noVerbose", true);
                jsonModal.pop();
               FixUtil.openFadePage(modal.getWeb(), AuxiSharePage.class, "wxapi.WXEntryActivity", null, jsonModal);
                break;
            case R.id.tv_skip:
                FixUtil.openPage(modal.getWeb(), AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
                break;
        }
    }
}
