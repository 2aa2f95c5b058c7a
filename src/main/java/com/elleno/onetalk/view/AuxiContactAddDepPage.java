/*
 * Form for creating a department under the given org or department id, with a name field and two
 * switches for open organisation structure and department group chat. Submitting sends the request
 * through AjwxUtil.runAjwxTask, naming onAddDep as the callback on this object. isLock blocks
 * repeated submits and is cleared by onAddDep. On success it signals a contact refresh and closes
 * the page.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;

/**
 * 新建部门
 */

public class AuxiContactAddDepPage implements AuxiPort, View.OnClickListener {

    private CoreActivity main;

    private AuxiModal modal;

    private String mOriId;
    private EditText mEtDep;
    //公开组织架构
    private boolean openFlag = true;
    private ImageView mIvSwitchOpen;
    //部门群聊
    private boolean withChat;
    private ImageView mIvSwitchChat;
    
    //防止重复提交
    private boolean isLock;

    @Override
    public View onLoad(Object handle, int width, int height, final JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        mOriId = data.optString("orgId");
        View view = modal.getScaledLayout(R.layout.auxi_contact_add_dep);
        view.findViewById(R.id.tv_modify).setOnClickListener(this);
        mEtDep = (EditText) view.findViewById(R.id.et_dep);
        mIvSwitchOpen = (ImageView) view.findViewById(R.id.iv_switch_open);
        mIvSwitchChat = (ImageView) view.findViewById(R.id.iv_switch_chat);
        mIvSwitchChat.setOnClickListener(this);
        mIvSwitchOpen.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_switch_open:
                openFlag = !openFlag;
                mIvSwitchOpen.setImageResource(openFlag ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            case R.id.iv_switch_chat:
                withChat = !withChat;
                mIvSwitchChat.setImageResource(withChat ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            case R.id.tv_modify:
                String name = mEtDep.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    CommonUtil.toast("部门名称不能为空");
                } else {
                    // The lock is set before the request and released only in onAddDep, so taps
                    // while the request is pending are ignored.
                    if (!isLock) {
                        isLock = true;
                        JsonModal jsonModal = new JsonModal(false);
                        jsonModal.put("deptName", name);
                        jsonModal.put("parentOrgOrDeptId", mOriId);
                        // openFlag is sent as 1/0 while withChat is sent as a boolean.
                        jsonModal.put("openFlag", openFlag ? 1 : 0);
                        jsonModal.put("withChat", withChat);
                        AjwxUtil.runAjwxTask(main, "onAddDep@contact.corpCreateDep",
                                jsonModal, this);
                    }
                }
                break;
        }
    }

    /**
     * Result handler: a JsonModal means success, any other non-null result is read as an integer
     * error code (1 no permission, 2 or 3 parent missing, others a generic failure), and null is
     * reported as a network error. isLock is cleared after every branch so the user can retry.
     */
    public void onAddDep(Object object) {
        if (object != null) {
            if (object instanceof JsonModal) {
                main.setFreePost(true, null, "sync_contact_refresh");
                main.finish();
            } else {
                int r = (int)object;
                switch (r) {
                    //权限不足
                    case 1:
                        CommonUtil.toast("没有权限执行该操作");
                        break;
                    //上级不存在
                    case 2:
                    case 3:
                        CommonUtil.toast("上级部门不存在");
                        break;
                    default:
                        CommonUtil.toast("创建失败");
                        break;

                }
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        isLock = false;
    }
}
