/*
 * Shows an overlay that shares one cloud entry to the shared cloud drive and then on to chats.
 * layout sends a fix.layout request keyed by this class's simple name, carrying the entry id and
 * title that onLoad reads back. The user picks an expiry and whether a password is generated,
 * createShare sends storage.createShare, and onCreateShare swaps the OK button for a share button
 * and shows any auth code. The share button stores the result under cloud_share for the
 * select_user_share branch of AuxiCloudSearchPage.onMessage. Back and cancel both close the
 * overlay.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.CoreFree;

public class AuxiCloudShare implements AuxiPort, AuxiPost, CoreFree,
        View.OnTouchListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private FixCoreView core;
    private String entryId;
    private String title;
    /**
     * Days until the share expires; 0, the default and the forever choice, leaves shareDays out of
     * the request.
     */
    private int shareDays; //共享天数
    /**
     * Flipped by the private switch and sent as genAuthCode.
     */
    private boolean genAuthCode; //是否需要获取密码
    /**
     * Result of the last successful createShare, handed on to chat sharing.
     */
    private StorageEntryShareInfo mShareInfo;
    /**
     * Set while createShare awaits its reply, so repeated OK taps send a single request.
     */
    private boolean isLock;
    private AuxiLayout mRoot;
    private ImageView mIvPrivate;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // Only a FixCoreView handle is accepted; any other handle yields no view.
        core = handle instanceof FixCoreView ? (FixCoreView)handle : null;
        if (core != null) {
            entryId = data.getString("entryId");
            title = data.getString("title");
            core.setTintShadow(core.main.getResColor(R.color.alert_shadow));
            // Registers a back handler whose target back is handled in onMessage by closing the
            // overlay.
            core.pushBack(this, null, "back");
            mRoot = (AuxiLayout)core.getScaledLayout(R.layout.auxi_cloud_share);
            mRoot.setAgency(this);
            mRoot.setOnTouchListener(this);
            initView();
            return mRoot;
        }
        return null;
    }

    private void initView() {
        TextView tvFileName = (TextView)mRoot.findViewById(R.id.tv_file_name);
        RadioGroup rgExpired = (RadioGroup)mRoot.findViewById(R.id.rg_expired);
        mIvPrivate = (ImageView)mRoot.findViewById(R.id.iv_private);
        Button btnOk = (Button)mRoot.findViewById(R.id.btn_ok);
        Button btnShare = (Button)mRoot.findViewById(R.id.btn_share);
        Button btnCancel = (Button)mRoot.findViewById(R.id.btn_cancel);

        rgExpired.setOnCheckedChangeListener(this);
        mIvPrivate.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        AppUtil.setBackgroundDrawable(btnOk, new ButtonDrawable(
                core.main.getResDrawable(R.drawable.round_button_bg)));
        AppUtil.setBackgroundDrawable(btnShare, new ButtonDrawable(
                core.main.getResDrawable(R.drawable.round_button_bg)));
        AppUtil.setBackgroundDrawable(btnCancel, new ButtonDrawable(
                core.main.getResDrawable(R.drawable.round_button_bg_gray)));

        // Expects the expiry group's first three children to be radio buttons.
        for (int k = 0; k < 3; k++) {
            ((RadioButton)rgExpired.getChildAt(k)).setCompoundDrawablePadding(core.getScaledSize(5));
        }

        tvFileName.setText(title);
    }
    public void destroy() {
        // Removes the tint shadow set in onLoad.
        core.setTintShadow(0);
    }

    public static void layout(FixCoreView core, StorageInfo storageInfo) {
        JsonModal data = new JsonModal(false);
        // The entryId and title keys are the ones onLoad reads; key names this class.
        data.put("type", "$t");
        data.put("entryId", storageInfo.getId());
        data.put("title", storageInfo.getTitle());
        data.put("key", AuxiCloudShare.class.getSimpleName());
        AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root so it does not reach the views below the overlay.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_private:
            {
                genAuthCode = !genAuthCode;
                mIvPrivate.setImageResource(genAuthCode ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            }
            case R.id.btn_ok:
            {
                createShare();
                break;
            }
            case R.id.btn_share:
            {
                // If mShareInfo is still null, the search page's select_user_share branch sends
                // nothing.
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("entry", "select_user_share");
                core.main.setShared("select_user", jsonModal);
                core.main.setShared("cloud_share", mShareInfo);
                FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
                break;
            }
            case R.id.btn_cancel:
            {
                cancel();
                break;
            }
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if ("back".equals(target)) {
            cancel();
        }
    }
    private void cancel() {
        // Closes the top layer, then pops the back handler pushed in onLoad.
        FixUtil.closeTop(core);
        core.popBack();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_expire_7:
                shareDays = 7;
                break;
            case R.id.rbtn_expire_14:
                shareDays = 14;
                break;
            case R.id.rbtn_expire_forever:
                shareDays = 0;
                break;
        }
    }
    private void createShare() {
        if (!isLock) {
            isLock = true;
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("entryId", entryId);
            jsonModal.put("genAuthCode", genAuthCode);
            if (shareDays > 0){
                jsonModal.put("shareDays", shareDays);
            }
            AjwxUtil.runAjwxTask(core.main, "onCreateShare@storage.createShare", jsonModal, this);
        }
    }
    public void onCreateShare(Object data) {
        if (data != null) {
            // A JsonModal reply means success; any other non-null reply is a failure and null is a
            // network error. In every case the lock is released so OK can be tried again.
            if (data instanceof JsonModal) {
                core.showTextToast("已分享到云盘");
                mRoot.findViewById(R.id.btn_ok).setVisibility(View.GONE);
                mRoot.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
                JsonModal result = (JsonModal) data;
                mShareInfo = result.toClass(StorageEntryShareInfo.class);

                // The auth code row appears only when the reply carries a non-empty code.
                if (!TextUtils.isEmpty(mShareInfo.getAuthCode())){
                    mRoot.findViewById(R.id.fl_auth_code).setVisibility(View.VISIBLE);
                    ((TextView)mRoot.findViewById(R.id.tv_auth_code)).setText(mShareInfo.getAuthCode());
                }
            } else {
                core.showTextToast("共享失败");
            }
        } else {
            core.showTextToast("网络异常，请稍后再试");
        }
        isLock = false;
    }
}
