/*
 * Collects a rejection reason for the audit record stored under the shared key audit_info and
 * submits it with status 3. The button is enabled only while the reason is non-empty, and isLock
 * blocks repeat submits until onAudit handles the reply. On success the updated record is stored
 * back under the same key, the entry from the load data is passed to setFreePost, and the page
 * closes.
 */
package com.elleno.onetalk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

/**
 * @description : 拒绝原因
 */
public class AuxiDepAuditRejectPage implements AuxiPort, View.OnClickListener, TextWatcher {
    private CoreActivity main;
    private CoreModal modal;
    private FixCoreView core;
    private AuxiDepAuditTabView.AuditInfo mAuditInfo;
    private Button mBtnReject;
    private EditText mEditText;
    /**
     * Set when a request is sent and cleared in onAudit whatever the outcome.
     */
    private boolean isLock;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        mAuditInfo = (AuxiDepAuditTabView.AuditInfo) main.getShared("audit_info", true);

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_audit_reject_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);

        mBtnReject = (Button) core.findViewById(R.id.btn_reject);
        mBtnReject.setOnClickListener(this);

        mEditText = (EditText) core.findViewById(R.id.et_reason);
        mEditText.addTextChangedListener(this);

        return core;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_reject && !isLock) {
            isLock = true;
            mAuditInfo.setReason(mEditText.getText().toString());
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("orgId", mAuditInfo.getOrgId());
            jsonModal.put("memberUid", mAuditInfo.getUid());
            // deptId is sent only when the record has one; the other fields are always sent.
            if (mAuditInfo.getDeptId() != null) {
                jsonModal.put("deptId", mAuditInfo.getDeptId());
            }
            jsonModal.put("name", mAuditInfo.getName());
            jsonModal.put("reason", mAuditInfo.getReason());
            // 3 is the same status the audit list page gives its rejected tab.
            jsonModal.put("status", 3);
            // The task string names onAudit, the method below that receives the result.
            AjwxUtil.runAjwxTask(main, "onAudit@user.audit", jsonModal, this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text enables the button, even whitespace alone.
        mBtnReject.setEnabled(s.length() > 0);
    }

    public void onAudit(Object result) {
        if (result != null) {
            // A non-null result is cast to an Integer code, where 0 means success and any other
            // value is reported as a failure.
            int code = (Integer) result;
            if (code == 0) {
                CommonUtil.toast("操作成功");
                // The record is marked rejected with the current time before being stored back, so
                // anything reading audit_info afterwards sees the new status.
                mAuditInfo.setStatus(3);
                mAuditInfo.setAuditTime(System.currentTimeMillis());
                main.setShared("audit_info", mAuditInfo);
                main.setFreePost(true, null, this.entry);
                main.finish();
            } else {
                CommonUtil.toast("操作失败");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }
}
