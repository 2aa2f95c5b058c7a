/*
 * Edits one member's job title and admin flag within an org or department and can remove the
 * member. onLoad takes orgId and uid from the opening data and fills the fields from CoreInfo,
 * falling back to OrgUtil.getPublic. Saving starts when the title bar posts "onClickHead"; the
 * request goes through AjwxUtil, and onUpdateMember or onDeleteMember handles the result code. On
 * success the previous page gets sync_contact_refresh and this page finishes. isLock allows only
 * one request at a time.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

/** 联系人管理 */
public class AuxiContactMgrMemPage implements AuxiPort, AuxiPost, View.OnClickListener {
  private CoreActivity main;
  private AuxiModal modal;
  private ImageView mIvSwitchAdmin;
  private EditText mEtJob;
  private String orgId;
  private String uid;
  private boolean isAdmin;
  private boolean isLock;
  @Override
  public View onLoad(Object handle, final int width, final int height, JsonModal data) {
    this.modal = new AuxiModal(handle);
    this.main = this.modal.getMain();
    this.orgId = data.optString("orgId");
    this.uid = data.optString("uid");

    AuxiLinear view = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_contact_mgr_mem);
    view.setAgency(this);

    view.findViewById(R.id.tv_delete).setOnClickListener(this);
    view.findViewById(R.id.iv_switch).setOnClickListener(this);
    this.mIvSwitchAdmin = (ImageView) view.findViewById(R.id.iv_switch);
    this.mEtJob = (EditText) view.findViewById(R.id.et_job);
    // 加载数据
    CoreInfo info = (CoreInfo) this.main.getSetting();
    // The local contact record is tried first, then OrgUtil.getPublic. If both are null, the
    // fields keep their layout defaults and isAdmin stays false.
    JsonModal m = info.getContactAtOrg(orgId, uid);
    if(m == null){
      m = OrgUtil.getPublic(orgId, uid);
    }
    if(m != null){
      String jobTitle = m.optString("job_title");
      if(jobTitle != null) {
        this.mEtJob.setText(jobTitle);
        this.mEtJob.setSelection(jobTitle.length());
      }
      // Any nonzero admin_flag counts as admin. The switch image is set only in that case;
      // otherwise the layout's own image stays.
      if(m.optInt("admin_flag") != 0){
        this.isAdmin = true;
        this.mIvSwitchAdmin.setImageResource(R.drawable.switch_on);
      }
    }
    return view;
  }
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tv_delete: // 删除
        if(!isLock){
          isLock = true;
          JsonModal jm = new JsonModal(false);
          jm.put("orgOrDeptId", orgId);
          jm.put("memberUid", uid);
          AjwxUtil.runAjwxTask(main, "onDeleteMember@contact.corpDeleteMember", jm, this);
        }
        break;
      case R.id.iv_switch:
        // Only local state changes; the flag is sent with the next save.
        this.isAdmin = !this.isAdmin;
        ((ImageView)view).setImageResource(this.isAdmin ? R.drawable.switch_on:R.drawable.switch_off);
        break;
    }
  }
  @Override
  public void onMessage(View view, String data, String action) {
    if("onClickHead".equals(action)){
      String job = this.mEtJob.getText().toString();
      // An empty job title shows a toast and sends nothing, without taking the lock.
      if(TextUtils.isEmpty(job)){
        CommonUtil.toast("职务不能为空");
      }else if(isLock){
        return;
      }else {
        isLock = true;
        JsonModal jm = new JsonModal(false);
        jm.put("orgOrDeptId", orgId);
        jm.put("memberUid", uid);
        jm.put("jobTitle", job);
        jm.put("isAdmin", isAdmin);
        AjwxUtil.runAjwxTask(main, "onUpdateMember@contact.corpModifyMember", jm, this);
      }
    }
  }
  /**
   * 0 means saved, 1 no permission, 2 department missing, 3 member missing, any other code
   * failure, and null a network error. isLock is cleared whatever the outcome, so saving can be
   * retried.
   */
  public void onUpdateMember(Object data){
    if(data != null) {
      switch ((int) data) {
        case 0: {
          CommonUtil.toast("修改成功");
          main.setFreePost(true, null, "sync_contact_refresh");
          main.finish();
          break;
        }
        case 1:
          CommonUtil.toast("没有权限执行该操作");
          break;
        case 2:
          CommonUtil.toast("部门不存在");
          break;
        case 3:
          CommonUtil.toast("部门成员不存在");
          break;
        default:
          CommonUtil.toast("修改失败");
          break;
      }
    } else {
      CommonUtil.toast("网络异常，请稍后再试");
    }
    isLock = false;
  }
  /**
   * Uses the same codes as onUpdateMember plus 4, meaning the member was already deleted. Only
   * success posts sync_contact_refresh and closes the page; every other outcome keeps the page
   * open.
   */
  public void onDeleteMember(Object data){
    if(data != null) {
      switch ((int) data){
        case 0: {
          CommonUtil.toast("删除成功");
          main.setFreePost(true, null, "sync_contact_refresh");
          main.finish();
          break;
        }
        case 1:
          CommonUtil.toast("没有权限执行该操作");
          break;
        case 2:
          CommonUtil.toast("部门不存在");
          break;
        case 3:
          CommonUtil.toast("部门成员不存在");
          break;
        case 4:
          CommonUtil.toast("部门成员已被删除");
          break;
        default:
          CommonUtil.toast("删除失败");
          break;
      }
    }else {
      CommonUtil.toast("网络异常，请稍后再试");
    }
    isLock = false;
  }
}
