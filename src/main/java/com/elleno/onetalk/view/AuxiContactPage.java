/*
 * Shows the members of one organization or department as a list the user can reorder and add to.
 * onLoad reads orgId, builds the rows through loadPer (which sorts them with compare) and wires up
 * clicks and drags. Tapping a row's stick icon or starting a drag opens an order panel that
 * snapshots the list into mCache. Its OK button sends the new uid order to the server, while
 * cancel restores the snapshot. Adding members goes through shared "select_user" requests whose
 * results come back via onMessage and then onAddMember, with isLock blocking a second request
 * while one is pending.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unused")
public class AuxiContactPage implements AuxiPort, AuxiPost, CoreFree, OnItemDragListener,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener,
        Comparator<AuxiContactPage.Item> {
    private AuxiModal modal;
    private CoreActivity main;
    private BitmapCache cache;

    private AuxiLinear mRoot;
    private ItemAdapter mAdapter;
    /**
     * Stays null until showOrderPanel first inflates the view stub.
     */
    private View mOrderPanel;
    /**
     * Set while an add or reorder request is pending; onMessage and the OK button send nothing new
     * until onAddMember or onRearrange clears it.
     */
    private boolean isLock;
    /**
     * Copy of the list taken when the order panel opens; cancel puts it back, and OK sets it to
     * null first so the new order is kept.
     */
    private List<Item> mCache;
    private String orgId;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        this.main = this.modal.getMain();
        this.cache = new BitmapCache();

        this.mRoot = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_contact_page);
        this.mRoot.setAgency(this);

        // 添加成员按钮
        View tv = mRoot.findViewById(R.id.contact_add_mem);
        // Removes every sibling of the add-member button from its parent and puts the button back
        // alone, so it is the only child left in that container.
        ViewGroup tvPar = (ViewGroup) tv.getParent();
        tvPar.removeAllViews();
        tvPar.addView(tv);
        tv.setOnClickListener(this);

        RecyclerView rv = mRoot.findViewById(R.id.contact_list);
        rv.setLayoutManager(new LinearLayoutManager(main));

        this.orgId = data.optString("orgId");
        mAdapter = new ItemAdapter(loadPer(this.orgId));

        ItemDragAndSwipeCallback idc = new ItemDragAndSwipeCallback(mAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(idc);
        itemTouchHelper.attachToRecyclerView(rv);
        // false turns off long-press dragging, so a drag starts only by touching the iv_drag
        // handle in a row.
        mAdapter.enableDragItem(itemTouchHelper, R.id.iv_drag, false);
        mAdapter.setOnItemDragListener(this);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        rv.setAdapter(mAdapter);
        rv.addItemDecoration(new ItemDividerDecoration(main, 1));

        return this.mRoot;
    }

    @Override
    public void destroy() {
        this.cache.clear();
    }

    /**
     * Builds one Item per member entry under orgId. Entries come from the online org's "per" block
     * when OrgUtil reports the org as online, and from the locally stored per-map otherwise.
     * Returns an empty list when that block is missing.
     */
    private List<Item> loadPer(String orgId) {
        JsonModal m;
        ArrayList<Item> list = new ArrayList<>();
        CoreInfo info = (CoreInfo) main.getSetting();
        if (OrgUtil.isOnline(info, orgId)) { // 在线组织
            m = OrgUtil.getOnline(main, info, orgId).asModal("per");
        } else {
            m = info.getPerMap();
            m = m.asModal(orgId);
        }
        String str;
        if (m != null) {
            int l = m.length();
            for (int i = 0; i < l; i += 1) {
                // Each ofModal(i) is paired with the pop at the end of the pass, and the pop after
                // the loop pairs with the asModal that produced m.
                m.ofModal(i);
                Item item = new Item();
                // The display name is the alias, or the nickname when the alias is empty.
                str = m.optString("alias");
                if (LangUtil.isEmpty(str)) {
                    str = m.optString("nickname");
                }
                item.name = str; // 昵称
                // The description joins org_title and job_title with a dash when org_title has
                // text and the job_title key exists (org "Sales", job "Lead" gives "Sales-Lead").
                // Otherwise it uses whichever one has text, or a fixed placeholder when neither
                // does.
                str = m.optString("org_title");
                if (LangUtil.hasLength(str)) {
                    if (m.exist("job_title")) {
                        item.desc = str + "-" + m.opt("job_title");
                    } else {
                        item.desc = str;
                    }
                } else {
                    str = m.optString("job_title");
                    if (LangUtil.hasLength(str)) {
                        item.desc = str;
                    } else {
                        item.desc = "暂时没有职位信息";
                    }
                }

                item.cns = m.optString("cns"); // 中文排序文本
                // -1 marks a member with no explicit position; compare places such members after
                // all positioned ones.
                item.show_order = m.optInt("show_order", -1); // 移动排序值
                item.uid = m.optString("rel_uid");
                item.head = cache.getAvatar(item.uid, m, 0);
                list.add(item);
                m.pop();
            }
            m.pop();
        }

        if (list.size() > 1) { // 排序
            Collections.sort(list, this);
        }
        return list;
    }

    @Override
    public int compare(Item left, Item right) {
        // Explicit order applies once either side has a set show_order (0 or more); -1 (absent)
        // always sorts after a set value. Example: orders 2 and 5 give 2 first; 3 and -1 give 3
        // first. Equal orders, or both below zero, fall through to the cns text.
        if (left.show_order >= 0 || right.show_order >= 0) {
            if (left.show_order == -1) return 1;
            if (right.show_order == -1) return -1;
            if (right.show_order != left.show_order) {
                return left.show_order - right.show_order;
            }
        }
        // Tie-break on the cns sort text: a null cns sorts after a non-null one, otherwise plain
        // String order applies.
        if (left.cns != null) {
            return right.cns == null ? -1 : left.cns.compareTo(right.cns);
        } else {
            return 1;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Taps open the member management page only while the order panel is hidden, so rows
        // tapped during reordering do not navigate away.
        if (mOrderPanel == null || mOrderPanel.getVisibility() != View.VISIBLE) {
            Class<?> c;
            c = AuxiContactMgrMemPage.class;
            Item item = mAdapter.getItem(position);
            open(c, item.name, item.uid);
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // 如果点的是第一个则啥也不做
        if (position != 0) {
            // showOrderPanel runs before the swap so its snapshot holds the order from before the
            // move, which is what cancel restores.
            showOrderPanel();
            mAdapter.swapToTop(position);
        }
    }

    @Override
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
        // Dragging also opens the order panel and, like the stick icon, takes its snapshot before
        // any row moves.
        showOrderPanel();
    }

    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from,
                                 RecyclerView.ViewHolder target, int to) {
    }

    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
    }

    /**
     * Inflates the stub on first use and attaches the OK and cancel handlers once. When the panel
     * is already visible it returns early, so the snapshot from the first reorder is not replaced
     * by an already-changed order.
     */
    private void showOrderPanel() {
        if (mOrderPanel == null) {
            ViewStub viewStub = mRoot.findViewById(R.id.vs_contact_op);
            viewStub.inflate();
            mOrderPanel = mRoot.findViewById(R.id.ll_order);
            mOrderPanel.findViewById(R.id.contact_order_ok).setOnClickListener(this);
            mOrderPanel.findViewById(R.id.contact_order_cancel).setOnClickListener(this);
        } else if (mOrderPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        mOrderPanel.setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.ll_bottom_op).setVisibility(View.GONE);
        // A new list is copied because the adapter keeps moving rows inside its own data list.
        mCache = new ArrayList<>(mAdapter.getData());
    }

    /**
     * Opens clazz through the "open" task. The extra block carries orgId, the uid when one is
     * given, and a nested head block naming the T5 title bar and its text. Each push is closed by
     * a pop before the task runs.
     */
    private void open(Class<?> clazz, String title, String uid) {
        JsonModal m = new JsonModal(false);

        m.put("key", clazz.getSimpleName());
        m.put("intent", "AuxiActivity");

        m.push("extra", false);
        m.put("orgId", orgId);
        if (uid != null) {
            m.put("uid", uid);
        }

        m.push("head", false);
        m.put("key", "AuxiTitleBarT5");
        m.put("entry", "onClickHead");
        m.put("text", title);
        m.pop();
        m.pop();

        AjwxUtil.runAjwxTask(modal.getParent(), "open", m, null);
    }

    /**
     * Stores a picker request under the shared key "select_user", listing every current member's
     * uid in a members array, then opens the select-user-d page. Its entry and jumpEntry equal the
     * targets that onMessage handles.
     */
    private void selectUser() {
        JsonModal m = new JsonModal(false);
        m.put("mode", 1);
        m.put("entry", "select_user");

        List<Item> l = mAdapter.getData();
        if (l.size() > 0) {
            m.push("members", true);
            for (int i = 0, size = l.size(); i < size; i++) {
                m.put(l.get(i).uid);
            }
            m.pop();
        }
        m.put("noJump", "好友不存在，立即<font color=\"#2b95eb\">添加用户</font>");
        m.put("jumpEntry", "input_user");
        this.main.setShared("select_user", m);
        m = new JsonModal(false);
        m.put("url", "select-user-d.html");
        m.put("intent", "AuxiActivity");
        m.push("extra", false);
        m.push("head", false);
        m.put("key", "AuxiTitleBarT1");
        m.put("text", "选择好友");
        m.pop();
        m.pop();
        AjwxUtil.runAjwxTask(modal.getParent(), "open", m, null);
    }

    /**
     * Reads org_title for orgId from the stored org map, falling back to OrgUtil.getDept when the
     * map has no entry. Returns null when neither source has the org.
     */
    private String getOrgTitle() {
        String orgTitle = null;
        CoreInfo info = (CoreInfo) main.getSetting();
        JsonModal m = info.getOrgMap();
        if (m.asModal(orgId) == null) {
            m = OrgUtil.getDept(orgId);
            if (m == null) return orgTitle;
        }

        orgTitle = m.optString("org_title");
        m.pop();
        return orgTitle;
    }

    /**
     * Works like selectUser but opens the phone-number page. The request also carries the tip
     * strings, the org title and, when mobile is non-null, mobile as its text.
     */
    private void inputUser(String mobile) {
        JsonModal m = new JsonModal(false);
        m.put("entry", "select_user");

        m.put("tip_selected", "用户已在部门");
        m.put("tip_wanted", "添加到部门");
        m.put("org_title", getOrgTitle());

        List<Item> l = mAdapter.getData();
        if (l.size() > 0) {
            m.push("members", true);
            for (int i = 0, size = l.size(); i < size; i++) {
                m.put(l.get(i).uid);
            }
            m.pop();
        }
        if (mobile != null) {
            m.put("text", mobile);
        }

        this.main.setShared("select_user", m);
        m = new JsonModal(false);
        m.put("url", "select-user-e.html");

        m.put("intent", "AuxiActivity");
        m.push("extra", false);
        m.push("head", false);
        m.put("key", "AuxiTitleBarT8");
        m.put("text", "输入手机号码");
        m.put("entry", "onClickHead");
        m.pop();
        m.pop();

        AjwxUtil.runAjwxTask(modal.getParent(), "open", m, null);
    }

    /**
     * Reloads the members from stored data, replacing the adapter list, then asks the parent page
     * to refresh its contact list.
     */
    private void sync() {
        mAdapter.setNewData(loadPer(orgId));
        updateTopList(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_add_mem:
                selectUser();
                break;
            case R.id.contact_order_ok:
                // Sends the adapter's current uid order, joined with commas, to the server. With
                // an empty list or a request already pending, nothing is sent and mCache stays
                // set, so the code below restores the snapshot.
                if (!isLock && mAdapter.getItemCount() > 0) {
                    isLock = true;
                    mCache = null;
                    JsonModal m;
                    m = new JsonModal(false);
                    m.put("orgOrDeptId", orgId);
                    m.put("memberUids", mAdapter.getUids());

                    AjwxUtil.runAjwxTask(main, "onRearrange@contact.corpMemberOrder", m, this);
                }
            // The OK case has no break and runs into this one, so both buttons hide the panel and
            // show the bottom bar again; the list is restored only while mCache is still set.
            case R.id.contact_order_cancel:
                mOrderPanel.setVisibility(View.GONE);
                mRoot.findViewById(R.id.ll_bottom_op).setVisibility(View.VISIBLE);
                if (mCache != null) {
                    mAdapter.setNewData(mCache);
                    mCache = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // A "select_user" result is either a JSON object (first char '{'), sent as a create-member
        // request with orgOrDeptId added, or a bare uid, sent as an add-member request. Empty
        // data, or data arriving while a request is pending, is ignored.
        if ("select_user".equals(target)) {
            if (!TextUtils.isEmpty(data) && !isLock) {
                isLock = true;
                if (data.charAt(0) == '{') {
                    JsonModal jsonModal = new JsonModal(data);
                    jsonModal.put("orgOrDeptId", orgId);
                    AjwxUtil.runAjwxTask(main, "onAddMember@contact.corpCreateMember", jsonModal, this);
                } else {
                    JsonModal jsonModal = new JsonModal(false);
                    jsonModal.put("memberUid", data);
                    jsonModal.put("orgOrDeptId", orgId);
                    AjwxUtil.runAjwxTask(main, "onAddMember@contact.corpAddMember", jsonModal, this);
                }
            }
        } else if ("input_user".equals(target)) {
            // The input_user target opens the phone-number page with data as its text.
            inputUser(data);
        } else if (TextUtils.equals(target, "sync_contact_refresh")) {
            sync();
        }
    }

    /**
     * Posts an onUpdateContact script call through the parent's base layout, quoting data as one
     * string argument when given: "ab" becomes onUpdateContact('ab'). Does nothing unless both
     * this page and its parent have a base layout.
     */
    private void updateTopList(String data) {
        if (main.baseLayout != null && main.parent != null && main.parent.baseLayout != null) {
            if (data == null) {
                main.parent.baseLayout.postToFront("onUpdateContact()", null);
            } else {
                main.parent.baseLayout.postToFront("onUpdateContact('" + data + "')", null);
            }
        }
    }

    private void syncContact(boolean update) {
        if (update) updateTopList(null);
    }

    /**
     * Handles the add-member result, which must be an Integer code. Codes 0 and 3 (some members
     * already present) reload the list, 1 and 2 only show a message, other codes report failure,
     * and null reports a network error. isLock is cleared in every case.
     */
    public void onAddMember(Object result) {
        if (result != null) {
            int code = (int) result;
            switch (code) {
                case 0:
                    CommonUtil.toast("添加成功");
                    sync();
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                case 3:
                    CommonUtil.toast("部分成员已存在");
                    sync();
                    break;
                default:
                    CommonUtil.toast("添加失败");
                    break;
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        isLock = false;
    }

    /**
     * Follows the same pattern for saving the order. On success only the parent is told to
     * refresh, because the adapter already holds the saved order.
     */
    public void onRearrange(Object result) {
        if (result != null) {
            int code = (int) result;
            switch (code) {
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
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        isLock = false;
    }

    /**
     * Dialog choice 0 opens the friend picker and choice 1 the phone-number page; other indexes do
     * nothing.
     */
    public void onSelectAdd(DialogInterface dialog, int which) {
        if (which == 0) {
            selectUser();
        } else if (which == 1) {
            inputUser(null);
        }
    }

    static class ItemAdapter extends BaseItemDraggableAdapter<Item, BaseViewHolder> {
        public ItemAdapter(List<Item> data) {
            super(R.layout.item_contact_user, data);

        }

        @Override
        protected void convert(BaseViewHolder helper, Item item) {
            helper.setText(R.id.tv_name, item.name);
            helper.setText(R.id.tv_description, item.desc);
            if (item.head != null) {
                helper.setImageBitmap(R.id.iv_avatar, item.head);
            } else {
                helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
            }
            // Registering the stick icon as a child click is what routes its taps to
            // onItemChildClick.
            helper.addOnClickListener(R.id.iv_stick);
        }

        /**
         * Joins every uid in display order with commas: rows with uids A, B and C give "A,B,C",
         * the order the OK button saves.
         */
        String getUids() {
            int size = getItemCount();
            String[] uids = new String[getItemCount()];
            for (int i = 0; i < size; i++) {
                uids[i] = getItem(i).uid;
            }
            return TextUtils.join(",", uids);
        }

        /**
         * Moves the row at pos to index 0 and shifts the rows above it down by one, so [A,B,C]
         * with pos 2 becomes [C,A,B]. notifyItemMoved lets the list animate the move instead of
         * rebinding every row.
         */
        void swapToTop(int pos) {
            if (pos > 0) {
                mData.add(0, mData.remove(pos));
                notifyItemMoved(pos, 0);
            }
        }
    }

    static class Item {
        String name;
        String desc;
        Bitmap head;
        int show_order;
        String cns;
        String uid;
    }

}
