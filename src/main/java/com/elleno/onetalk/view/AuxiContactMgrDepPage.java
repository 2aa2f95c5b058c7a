/*
 * Edits one department's name and group-chat switch, saves when the title bar posts "onClickHead",
 * and deletes the department on request. onLoad reads orgId, child and isWeb from the opening data
 * and fills the fields from the cached org map or, failing that, from OrgUtil.getDept. Save and
 * delete requests go to the server through AjwxUtil. onUpdateDep and onDeleteDep receive the
 * result code, post a message or script back to the previous page and finish. isLock allows only
 * one request at a time.
 */
package com.elleno.onetalk.view;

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
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

/** 部门管理 */
public class AuxiContactMgrDepPage implements AuxiPort, AuxiPost, View.OnClickListener {
  private CoreActivity main;
  private AuxiModal modal;
  private ImageView mIvSwitchChat;
  private EditText mEtDep;
  private String orgId;
  private boolean child;
  private boolean withChat;
  private boolean isLock;
  private boolean isWeb;
  @Override
  public View onLoad(Object handle, final int width, final int height, JsonModal data) {
    this.modal = new AuxiModal(handle);
    this.main = this.modal.getMain();
    isWeb = data.optBoolean("isWeb");
    this.orgId = data.optString("orgId");
    this.child = data.optBoolean("child");

    CoreInfo info = (CoreInfo) this.main.getSetting();
    AuxiLinear view = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_contact_mgr_dep);
    view.setAgency(this);

    view.findViewById(R.id.tv_delete).setOnClickListener(this);
    this.mEtDep = (EditText) view.findViewById(R.id.et_dep);
    this.mIvSwitchChat = (ImageView) view.findViewById(R.id.iv_switch_chat);
    this.mIvSwitchChat.setOnClickListener(this);
    // 加载数据
    JsonModal m = info.getOrgMap();
    // The cached org map is tried first. When it has no entry for orgId the department is fetched
    // through OrgUtil, and when that also fails the page is shown with empty fields.
    if (m.asModal(this.orgId) == null) {
      m = OrgUtil.getDept(this.orgId);
      if (m == null) {
        return view;
      }
    }
    String orgTitle = m.optString("org_title");
    if (orgTitle != null) {
      this.mEtDep.setText(orgTitle);
      this.mEtDep.setSelection(orgTitle.length());
    }
    // Only chat_flag 1 turns the switch on; any other value, or no flag, leaves it off.
    withChat = m.optInt("chat_flag") == 1;
    this.mIvSwitchChat.setImageResource(
      withChat ? R.drawable.switch_on : R.drawable.switch_off);
    m.pop();
    return view;
  }
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_switch_chat: // 设置部门群聊开启或者关闭
        // The toggle changes only local state; the value is sent with the next save.
        withChat = !withChat;
        mIvSwitchChat.setImageResource(withChat ? R.drawable.switch_on : R.drawable.switch_off);
        break;
      case R.id.tv_delete: // 删除
        // Pressing delete again while a request is pending does nothing.
        if(!isLock){
          isLock = true;
          JsonModal jx = new JsonModal(false);
          jx.put("deptId", orgId);
          AjwxUtil.runAjwxTask(main, "onDeleteDep@contact.corpDeleteDep", jx, this);
        }
        break;
    }
  }
  @Override
  public void onMessage(View view, String data, String action) {
    //部门名称点击完后: 触发修改
    if ("onClickHead".equals(action)) {
      String dep = mEtDep.getText().toString();
      // An empty name is rejected before the lock is checked, so it neither sends a request nor
      // takes the lock.
      if(LangUtil.isEmpty(dep)){
        CommonUtil.toast("名称不能为空");
      }else if(isLock){
        return;
      }else {
        isLock = true;
          JsonModal jm = new JsonModal(false);
          jm.put("deptId", orgId);
          jm.put("deptName", dep);
          jm.put("withChat", withChat);
          AjwxUtil.runAjwxTask(main, "onUpdateDep@contact.corpModifyDep", jm, this);
      }
    }
  }
  /**
   * 0 means saved, 1 no permission, 2 department missing, any other code failure, and null a
   * network error. For a child department the previous page is told to reload with
   * sync_contact_refresh. Otherwise it receives the new name, as an onUpdateContact script call
   * when isWeb is set or as a sync_contact message. The break inside the child branch leaves the
   * switch and skips the name handling.
   */
  public void onUpdateDep(Object data){
    if(data != null) {
      switch ((int) data) {
        case 0:
          CommonUtil.toast("修改成功");
          if (this.child) {
            main.setFreePost(true, null, "sync_contact_refresh");
            main.finish();
            break;
          }
          // 重新赋值给上一级列表
          String name = mEtDep.getText().toString();
          if (this.isWeb) {
            // 转义后放入脚本字符串
            String arg = name.replace("\\", "\\\\").replace("'", "\\'");
            this.main.setFreePost(true, "onUpdateContact('" + arg + "')", null);
          } else {
            this.main.setFreePost(true, name, "sync_contact");
          }
          this.main.finish();
          break;
        case 1:
          CommonUtil.toast("没有权限执行该操作");
          break;
        case 2:
          CommonUtil.toast("部门不存在");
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
   * Uses the same codes as onUpdateDep. On success a child department triggers a reload, a web
   * caller gets onRemoveContact(), and any other caller gets delete_dep, which
   * AuxiContactDepPage's onMessage answers with deleteContact.
   */
  public void onDeleteDep(Object data){
    if(data != null) {
      switch ((int) data){
        case 0:
          CommonUtil.toast("删除成功");
          if (this.child) {
            main.setFreePost(true, null, "sync_contact_refresh");
            main.finish();
            break;
          }
          if (this.isWeb) {
            // 提示刷新
            this.main.setFreePost(true, "onRemoveContact()", null);
          } else {
            this.main.setFreePost(true, null, "delete_dep");
          }
          this.main.finish();
          break;
        case 1:
          CommonUtil.toast("没有权限执行该操作");
          break;
        case 2:
          CommonUtil.toast("部门不存在");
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
