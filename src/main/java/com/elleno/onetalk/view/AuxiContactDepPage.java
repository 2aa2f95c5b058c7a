/*
 * Lists the child departments of one organisation id in a draggable list, lets the user reorder
 * them, and opens pages to add or manage a department. onLoad builds the view and fills the
 * adapter from loadPer, which reads contacts through OrgUtil and sorts them with this class's
 * compare. Dragging a row or tapping its stick icon opens an order panel and snapshots the current
 * list into mCache. Confirming sends the new id order to the server and onRearrange reports the
 * result; cancelling restores the snapshot. onMessage reacts to actions posted back by the pages
 * it opens, either reloading the list or notifying the parent page through updateTopList.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AuxiContactDepPage implements AuxiPort, AuxiPost, OnItemDragListener,
  BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener,
  Comparator<AuxiContactDepPage.Item> {
  private CoreActivity main;
  private AuxiModal modal;
  private AuxiLinear mRoot;
  private ItemAdapter mAdapter;
  private View mOrderPanel;
  private List<Item> mCache;
  private String orgId;
  private boolean isLock;
  @Override
  public View onLoad(Object handle, final int width, final int height, JsonModal data) {
    this.modal = new AuxiModal(handle);
    this.main = this.modal.getMain();
    mRoot = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_contact_page);
    mRoot.setAgency(this);

    // The parent of the add button is emptied and only the button is put back, so any other views
    // the shared layout puts in that container are dropped.
    View tv = mRoot.findViewById(R.id.contact_add_dep);
    ViewGroup tvPar = (ViewGroup)tv.getParent();
    tvPar.removeAllViews();
    tvPar.addView(tv);
    tv.setOnClickListener(this);

    RecyclerView rv = (RecyclerView) mRoot.findViewById(R.id.contact_list);
    rv.setLayoutManager(new LinearLayoutManager(this.main));

    // 加入adapter
    orgId = data.optString("orgId");
    mAdapter = new ItemAdapter(this.loadPer(orgId));
    ItemDragAndSwipeCallback idc = new ItemDragAndSwipeCallback(mAdapter);
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(idc);
    itemTouchHelper.attachToRecyclerView(rv);
    // With the last argument false, a drag starts from the iv_drag handle, not from a long press
    // on the whole row.
    mAdapter.enableDragItem(itemTouchHelper, R.id.iv_drag, false);
    mAdapter.setOnItemDragListener(this);
    mAdapter.setOnItemClickListener(this);
    mAdapter.setOnItemChildClickListener(this);
    rv.setAdapter(mAdapter);
    rv.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));

    return mRoot;
  }
  private List<Item> loadPer(String orgId) {
    ArrayList<Item> list = new ArrayList<>();
    CoreInfo info = (CoreInfo) this.main.getSetting();
    JsonModal m = OrgUtil.getContacts(this.main, info, orgId, false);
    // Rows are read only when the result holds an "org" node; otherwise the list stays empty. The
    // loop enters each of the m.length() entries with ofModal and leaves it with pop, so each pass
    // must pop exactly once to keep the modal's cursor aligned.
    if (m != null && m.asModal("org") != null) {
      //加入列表
      int l = m.length();
      for (int i = 0; i < l; i++) {
        m.ofModal(i);
        Item item = new Item();
        item.name = m.optString("org_title");
        // -1 marks a department with no explicit order; compare treats only this value as unset.
        item.show_order = m.optInt("show_order", -1);
        item.uid = m.optString("org_id");

        item.cns = item.name;
        // The summary is built only when isOnline is false; otherwise desc stays null and the
        // adapter hides the description row. Example: org_count 2 and per_count 5 give
        // "2个子部门，5位成员", org_count 0 and per_count 5 give "5位成员", and both zero give an empty
        // string.
        if (!OrgUtil.isOnline(info, item.uid)) {
          StringBuilder sb = new StringBuilder();
          if (m.optInt("org_count") > 0) {
            sb.append(m.optString("org_count"));
            sb.append("个子部门");
            if (m.optInt("per_count") > 0) {
              sb.append("，");
              sb.append(m.optString("per_count"));
              sb.append("位成员");
            }
          } else if (m.optInt("per_count") > 0) {
            sb.append(m.optString("per_count"));
            sb.append("位成员");
          }
          item.desc = sb.toString();
        }
        list.add(item);
        m.pop();
      }
      // The first pop balances the asModal("org") call made in the condition.
      m.pop(); //org
      m.pop(); //item
    }

    // 排序
    if(list.size() > 1) {
      Collections.sort(list, this);
    }
    return list;
  }
  /**
   * Rows with an explicit show_order come first in ascending order and rows marked -1 follow them.
   * Equal orders, or -1 on both sides, fall back to name order, with null names last. Example:
   * orders 3, -1 and 1 sort as 1, 3, then the -1 row; two rows with order 2 are ordered by cns.
   */
  @Override
  public int compare(Item a, Item b) {
    if(a.show_order >= 0 || b.show_order >= 0){
      if(a.show_order == -1) return 1;
      if(b.show_order == -1) return -1;
      if(b.show_order != a.show_order){
        return a.show_order - b.show_order;
      }
    }
    if (a.cns == null) {
      return 1;
    }
    if (b.cns == null) {
      return -1;
    }
    return a.cns.compareTo(b.cns);
  }
  @Override
  public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
    // Row taps do nothing while the order panel is showing, so a reorder session cannot be left by
    // opening a department.
    if (this.mOrderPanel != null && this.mOrderPanel.getVisibility() == View.VISIBLE) {
      return;
    }

    Item item = this.mAdapter.getItem(pos);
    // Opens AuxiContactMgrDepPage for the tapped department with child set. Its T5 title bar gets
    // the entry "onClickHead", the action that page's onMessage treats as the save command.
    JsonModal jm = new JsonModal(false);
    jm.put("key", com.elleno.onetalk.view.AuxiContactMgrDepPage.class.getSimpleName());
    jm.put("intent", "AuxiActivity");
    jm.push("extra", false);
    jm.put("orgId", item.uid);
    jm.put("child", true); // 子部门
    jm.push("head", false);
    jm.put("key", "AuxiTitleBarT5");
    jm.put("entry", "onClickHead");
    jm.put("text", main.getString(R.string.contact_mgr_dep));
    jm.pop(); //head
    jm.pop(); //extra
    AjwxUtil.runAjwxTask(this.modal.getParent(), "open", jm, null);
  }
  @Override
  public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
    // iv_stick is the only child click registered in convert, and the first row is already at the
    // top. showOrderPanel runs before swapToTop so that mCache holds the order from before the
    // move, which lets cancel undo it.
    if(pos != 0) {
      showOrderPanel();
      this.mAdapter.swapToTop(pos);
    }
  }
  @Override
  public void onItemDragStart(RecyclerView.ViewHolder vh, int pos) {
    // The callback fires at drag start, so the snapshot is taken before the row moves.
    showOrderPanel();
  }
  @Override public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {}
  @Override public void onItemDragEnd(RecyclerView.ViewHolder vh, int pos) {}
  private void showOrderPanel(){
    // The ViewStub is inflated once, on first use, and its buttons are wired to onClick; later
    // calls reuse mOrderPanel. When the panel is already showing, the method returns before
    // retaking the snapshot, so mCache keeps the order from the start of the current session.
    if(this.mOrderPanel == null) {
      ViewStub viewStub = (ViewStub) mRoot.findViewById(R.id.vs_contact_op);
      viewStub.inflate();
      this.mOrderPanel = mRoot.findViewById(R.id.ll_order);
      this.mOrderPanel.findViewById(R.id.contact_order_ok).setOnClickListener(this);
      this.mOrderPanel.findViewById(R.id.contact_order_cancel).setOnClickListener(this);
    }else if(this.mOrderPanel.getVisibility() == View.VISIBLE){
      return;
    }
    this.mOrderPanel.setVisibility(View.VISIBLE);
    mRoot.findViewById(R.id.ll_bottom_op).setVisibility(View.GONE);
    // A new list holding the same Item objects, so it keeps its order while the adapter's list is
    // rearranged.
    this.mCache = new ArrayList<>(this.mAdapter.getData());
  }
  /**
   * Builds an open request for the given page class with this page's orgId and a T1 title bar
   * whose text is the string resource rid.
   */
  private void open(Class<?> clazz, int rid) {
    JsonModal jm = new JsonModal(false);
    jm.put("key", clazz.getSimpleName());
    jm.put("intent", "AuxiActivity");
    jm.push("extra", false);
    jm.put("orgId", this.orgId);
    jm.push("head", false);
    jm.put("key", "AuxiTitleBarT1");
    jm.put("text", main.getString(rid));
    jm.pop();
    jm.pop();
    AjwxUtil.runAjwxTask(this.modal.getParent(), "open", jm, null);
  }
  //重新查询更新
  private void sync() {
    // Reloads and resorts from OrgUtil, then tells the parent page to refresh without a name.
    this.mAdapter.setNewData(loadPer(this.orgId));
    this.updateTopList(null);
  }
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.contact_add_dep: // 添加子部门
        this.open(com.elleno.onetalk.view.AuxiContactAddDepPage.class,
          R.string.contact_add_dep);
        break;
      case R.id.contact_order_ok:
        // Only one save request runs at a time, and an empty list sends nothing. Clearing mCache
        // here keeps the fall-through below from restoring the old order over the confirmed one.
        // When the request is skipped, mCache survives and the fall-through restores the snapshot.
        if(!isLock && mAdapter.getItemCount() > 0){
          isLock = true;
          mCache = null;
          JsonModal jm = new JsonModal(false);
          jm.put("deptId", orgId);
          jm.put("deptIds", mAdapter.getUids());
          AjwxUtil.runAjwxTask(main, "onRearrange@contact.corpDepOrder", jm, this);
        }
        // 继续执行: 收起排序面板
      case R.id.contact_order_cancel:
        // Shared by confirm and cancel: hides the panel, shows the bottom bar again and, when a
        // snapshot remains, puts it back into the adapter.
        this.mOrderPanel.setVisibility(View.GONE);
        mRoot.findViewById(R.id.ll_bottom_op).setVisibility(View.VISIBLE);
        if(mCache != null) {
          mAdapter.setNewData(mCache);
          mCache = null;
        }
        break;
    }
  }
  @Override
  public void onMessage(View view, String data, String action) {
    // These are the action names AuxiContactMgrDepPage passes to setFreePost. With a name,
    // sync_contact forwards it to baseLayout and to the parent, and syncContact(false) then does
    // nothing. Without a name, only syncContact(true) runs, which notifies the parent with no
    // argument.
    if (TextUtils.equals(action, "sync_contact")) {
      if (data != null) {
        main.baseLayout.postToBehind(data, null);
        this.updateTopList(data);
      }
      this.syncContact(data == null);
    } else if (TextUtils.equals(action, "sync_contact_refresh")) {
      this.sync();
    } else if (TextUtils.equals(action, "delete_dep")) { // 移除部门
      this.deleteContact();
    }
  }
  //更新上级列表
  private void updateTopList(String name) {
    // Nothing is posted unless this activity has a baseLayout and its parent exists with one too.
    if (main.baseLayout == null
      || main.parent == null
      || main.parent.baseLayout == null) {
      return;
    }
    if (name == null) {
      main.parent.baseLayout.postToFront("onUpdateContact()", null);
    } else {
      // 转义后放入脚本字符串
      String arg = name.replace("\\", "\\\\").replace("'", "\\'");
      main.parent.baseLayout.postToFront("onUpdateContact('" + arg + "')", null);
    }
  }
  private void syncContact(boolean toReload) {
    if (!toReload) {
      return;
    }
    //刷新 + 更新上级列表
    updateTopList(null);
  }
  /**
   * Handles delete_dep: hands "onRemoveContact()" to setFreePost and closes this page as well.
   */
  private void deleteContact() {
    main.setFreePost(true, "onRemoveContact()", null);
    main.finish();
  }
  public void onRearrange(Object data) {
    if(data != null) {
      switch ((int) data){
        case 0:
          CommonUtil.toast("保存成功");
          syncContact(true);
          break;
        case 1:
          CommonUtil.toast("没有权限执行该操作");
          break;
        case 2:
          CommonUtil.toast("部门不存在");
          break;
        default:
          CommonUtil.toast("保存失败");
          break;
      }
    }else {
      CommonUtil.toast("网络异常，请稍后再试");
    }
    isLock = false;
  }
  /**
   * One department row: cns copies name and is the name key compare uses, and desc is null where
   * isOnline is true.
   */
  static class Item {
    //Base
    String name;
    String uid; //org_id
    int show_order;
    //extra
    String cns;
    String desc;
  }
  static class ItemAdapter extends BaseItemDraggableAdapter<Item, BaseViewHolder> {
    public ItemAdapter(List<Item> data) {
      super(R.layout.item_contact_user, data);
    }
    @Override
    protected void convert(BaseViewHolder helper, Item item) {
      // The description row is visible only when desc is non-empty. Every row uses the same org
      // icon, and iv_stick is registered as the child click that onItemChildClick handles.
      helper.setText(R.id.tv_name, item.name)
        .setText(R.id.tv_description, item.desc)
        .setGone(R.id.tv_description, !TextUtils.isEmpty(item.desc))
        .setImageResource(R.id.iv_avatar, R.drawable.contact_org);
      helper.addOnClickListener(R.id.iv_stick);
    }
    /**
     * Joins the uids in display order with commas, e.g. rows a, b, c give "a,b,c", sent as deptIds
     * on confirm.
     */
    String getUids() {
      int size = getItemCount();
      String uids[] = new String[getItemCount()];
      for(int i=0; i<size; i++) {
        uids[i] = getItem(i).uid;
      }
      return TextUtils.join(",", uids);
    }
    //交换顶部
    void swapToTop(int pos){
      // This rotates rather than swaps: the row is removed and reinserted at index 0, shifting the
      // rows above it down one. For example, A,B,C with pos 2 becomes C,A,B.
      if(pos > 0){
        mData.add(0, mData.remove(pos));
        notifyItemMoved(pos, 0);
      }
    }
  }
}
