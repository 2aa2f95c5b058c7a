/*
 * Shows the details of a file share and lets the user extract it. The share info must be placed in
 * the activity's shared store under "share" before the page loads. The page shows the title,
 * sharer, creation time and expiry, and shows the code field only when the share needs a code.
 * Pressing extract sends the share token and the typed code to storage.extract. The numeric reply
 * chooses a toast and, except for a wrong code, replaces the form with a close button.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;

import java.util.Locale;

public class AuxiCloudExtractPage implements AuxiPort , AuxiPost, View.OnClickListener {
    private CoreActivity main;
    private FixCoreView core;
    private EditText mEtAuthCode;
    private StorageEntryShareInfo mShareInfo;
    private boolean isLock;

    @Override
    public View onLoad(Object modal, int width, int height, JsonModal data) {
        AuxiModal am = new AuxiModal(modal); // 模板控制器对象
        main = am.getMain(); // 主框架实例
        core = new FixCoreView(main); // 自定义的视图管理类，它在自定义代码中使用；
        // initView reads this object without a null check, so a missing "share" entry fails on
        // load.
        mShareInfo = (StorageEntryShareInfo) main.getShared("share", true);

        View view = core.getScaledLayout(R.layout.auxi_cloud_extract_page);
        core.addView(view);
        core.setAgency(this); // 设置侦听器
        core.setQuickGestureMode(1);  // 快速启用侧滑返回
        initView();
        return core;
    }

    private void initView() {
        TextView tvTitle = (TextView) core.findViewById(R.id.tv_title);
        TextView tvSharerName = (TextView) core.findViewById(R.id.tv_sharerName);
        TextView tvCreatedTime = (TextView) core.findViewById(R.id.tv_created);
        TextView tvExpired = (TextView) core.findViewById(R.id.tv_expired);
        mEtAuthCode = (EditText) core.findViewById(R.id.et_auth_code);
        // The code field is hidden for shares without an auth code, and onClick then sends
        // whatever text it holds without checking.
        mEtAuthCode.setVisibility(mShareInfo.getAuthCode() == null ? View.GONE : View.VISIBLE);
        Button btnExtract = (Button) core.findViewById(R.id.btn_extract);
        btnExtract.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btnExtract, new ButtonDrawable(main.getResDrawable(R.drawable.round_button_bg)));

        tvTitle.setText(mShareInfo.getTitle());
        tvSharerName.setText(main.getString(R.string.cloud_extract_sharer, mShareInfo.getSharerName()));
        // %< reuses the same argument for each field, giving year-month-day hour:minute in the
        // device locale.
        tvCreatedTime.setText(main.getString(R.string.cloud_extract_created, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", mShareInfo.getCreated())));
        // An expiry of 0 or less is shown as never expiring.
        if (mShareInfo.getExpired() > 0) {
            tvExpired.setText(main.getString(R.string.cloud_extract_expired, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", mShareInfo.getExpired())));
        } else {
            tvExpired.setText(main.getString(R.string.cloud_extract_expired, "永久有效"));
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            new AdjustResize(main);
        }
    }

    private void extract(String authCode) {
        // While a request is running, further taps are dropped, not queued.
        if (!isLock) {
            isLock = true;
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("token", mShareInfo.getToken());
            jsonModal.put("authCode", authCode);
            AjwxUtil.runAjwxTask(core.main, "onExtract@storage.extract", jsonModal, this);
        }
    }

    public void onExtract(Object value) {
        if (value != null) {
            // Unboxing needs an Integer reply. Codes not listed here only release the lock and
            // show nothing.
            switch ((int) value) {
                case 0:
                    core.showTextToast("提取成功");
                    close();
                    break;
                case 1:
                    core.showTextToast("没有权限");
                    close();
                    break;
                case 11:
                    core.showTextToast("共享不存在");
                    close();
                    break;
                case 12:
                    // Only the wrong-code case leaves the form in place, so the user can type the
                    // code again.
                    core.showTextToast("提取码不正确");
                    break;
                case 13:
                    core.showTextToast("共享已过期");
                    close();
                    break;
                case 14:
                    core.showTextToast("文件不存在");
                    close();
                    break;
            }
        } else {
            core.showTextToast("网络异常，请稍后再试");
        }
        // Released after every reply, including network failure, so another attempt can be made.
        isLock = false;
    }

    private void close() {
        // Swaps the extract form for a close button that finishes the activity.
        core.findViewById(R.id.ll_extract).setVisibility(View.GONE);
        Button btnClose = (Button) core.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btnClose, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg_gray)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_extract:
                String authCode = mEtAuthCode.getText().toString();
                // When the share needs a code, an empty field sends nothing. Without a code
                // requirement the request is always sent.
                if (mShareInfo.getAuthCode() == null || !TextUtils.isEmpty(authCode)) {
                    extract(authCode);
                }
                break;
            case R.id.btn_close:
                main.finish();
                break;
        }
    }
}
