/*
 * Shows who has and has not read one chat message. The shared `ChatAdapter` and `ChatInfo` are
 * taken from the activity, and the header shows the current user's name, the time and the content.
 * `loadList` turns the message's receipts into read and unread uid lists. Two tabs show their
 * counts and switch the list between them, and tapping a row opens that person. An "update_item"
 * message recomputes everything. `onShow` registers the message id with a `ChatActivity` parent
 * through "notify_update", and `destroy` clears that registration by posting null.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.ChatActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.CascadeStyle;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

public class AuxiChatReceiptPage implements AuxiPort, AuxiPost, OnShowEvent, CoreFree,
    View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    private ChatAdapter mChatAdapter;
    private ChatInfo mChatInfo;
    private FixCoreView core;
    private CoreActivity mParent;
    private BaseQuickAdapter<Object[], BaseViewHolder> adapter;

    /**
     * Uids of users whose own receipt exists, meaning anyone other than the current user.
     */
    private ArrayList<String> reList;
    /**
     * Uids listed in the current user's own receipt extras, minus those already in `reList`.
     */
    private ArrayList<String> unList;

    /**
     * Selects the tab shown; the page starts on the read tab.
     */
    private boolean isRead = true;
    /**
     * Tab underline thickness in pixels, 4 dp times density; for example, a density of 2.0 gives 8
     * px.
     */
    private int borderBottom;

    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        CoreActivity main = modal.getMain();

        // When either shared object is missing, no view is built and null is returned.
        mChatAdapter = (ChatAdapter) main.getShared("chat_adapter", true);
        if (mChatAdapter == null) return null;

        mChatInfo = (ChatInfo) main.getShared("chat_info", true);
        if (mChatInfo == null) return null;

        core = new FixCoreView(main);
        core.setAgency(this);
        View content = modal.getScaledLayout(R.layout.auxi_chat_receipt_page);
        core.addView(content);
        core.setQuickGestureMode(1);
        core.parent = modal.getParent();

        initView();
        return core;
    }

    private void initView() {
        // Must run first, because the counts and `getShowData` read `reList` and `unList`.
        loadList();

        TextView tvNickname = (TextView) core.findViewById(R.id.tv_nickname);
        TextView tvTime = (TextView) core.findViewById(R.id.tv_time);
        TextView tvContent = (TextView) core.findViewById(R.id.tv_content);
        LinearLayout llStatus = (LinearLayout) core.findViewById(R.id.ll_status);
        BoxTextView tvRe = (BoxTextView) llStatus.getChildAt(0);
        BoxTextView tvUn = (BoxTextView) llStatus.getChildAt(1);

        CoreInfo info = (CoreInfo) core.main.getSetting();
        String uid = info.getUid();
        // The header uses the current user's member entry, whose slot 0 is the name.
        Object[] user = mChatAdapter.getMember(uid);
        tvNickname.setText((String) user[0]);
        tvTime.setText(ChatDateTime.getNiceTime(mChatInfo.getModified()));
        tvContent.setText(ChatHandler.getBestContent(new JsonModal(mChatInfo)));

        borderBottom = (int) (CoreActivity.DEVICE_DENSITY * 4);
        // Opaque ARGB underline colour. The read tab starts with a full underline and the unread
        // tab with a zero-width one in the same colour, so `onClick` only has to change widths.
        int selected = 0xff1c82d3;
        tvRe.setOnClickListener(this);
        // The tags tell `onClick` which tab was tapped: `TRUE` means read and `FALSE` means
        // unread.
        tvRe.setTag(Boolean.TRUE);
        CascadeStyle cas = new CascadeStyle();
        cas.setBorderBottom(borderBottom, selected);
        tvRe.setCascadeStyle(cas);

        tvUn.setOnClickListener(this);
        tvUn.setTag(Boolean.FALSE);
        cas = new CascadeStyle();
        cas.setBorderBottom(0, selected);
        tvUn.setCascadeStyle(cas);

        tvRe.setText(String.format("%s人已读", reList.size()));
        tvUn.setText(String.format("%s人未读", unList.size()));

        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new ItemDividerDecoration(core.main, RecyclerView.VERTICAL));

        int layout = R.layout.item_chat_member_select;
        List<Object[]> data = getShowData();

        adapter = new BaseQuickAdapter<Object[], BaseViewHolder>(layout, data) {
            @Override
            protected void convert(BaseViewHolder helper, Object[] item) {
                int paddingHorizontal = helper.itemView.getPaddingLeft();
                int paddingVertical = helper.itemView.getPaddingTop();
                AppUtil.setBackgroundDrawable(helper.itemView, new ButtonColor(Color.WHITE));
                helper.itemView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

                Bitmap lastBitmap = (Bitmap) item[2];
                if (lastBitmap == null) {
                    helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
                } else {
                    helper.setImageBitmap(R.id.iv_avatar, (Bitmap) item[2]);
                }
                helper.setText(R.id.tv_name, (String) item[1]);
            }
        };
        adapter.setOnItemClickListener(this);
        rvList.setAdapter(adapter);
    }

    /**
     * Clears or creates both lists, then walks the receipts, opening each with `ofModal(i)` and
     * closing it with `pop`. The current user's receipt contributes each string in its "extras" to
     * `unList`, and any other sender's uid goes to `reList`. Afterwards, read uids are struck from
     * `unList`; for example, extras [a, b, c] with receipts from a and c give reList [a, c] and
     * unList [b].
     */
    private void loadList() {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String uid = info.getUid();
        if (reList == null) reList = new ArrayList<>();
        else reList.clear();
        if (unList == null) unList = new ArrayList<>();
        else unList.clear();

        JsonModal receipts = mChatAdapter.listReceipts(mChatInfo.getCid());
        int size = receipts.length();
        for (int i = 0; i < size; i++) {
            receipts.ofModal(i);
            String fUid = receipts.optString("from_uid");
            if (uid.equals(fUid)) {
                if (receipts.asModal("extras") != null) {
                    // After `asModal` enters "extras", `length()` counts that array, and the inner
                    // `pop` leaves it again.
                    int size2 = receipts.length();
                    for (int j = 0; j < size2; j++) {
                        unList.add(receipts.optString(j));
                    }
                    receipts.pop();
                }
            } else {
                reList.add(fUid);
            }
            receipts.pop();
        }
        size = reList.size();
        for (int i = 0; i < size; i++) {
            // Removes only the first matching occurrence for each read uid.
            int index = unList.indexOf(reList.get(i));
            if (index != -1) {
                unList.remove(index);
            }
        }
    }

    /**
     * Builds rows `[uid, name, bitmap]` for the current tab from `getMember`, whose result holds
     * `[name, bitmap]`.
     */
    private List<Object[]> getShowData() {
        List<Object[]> data = new ArrayList<>();

        ArrayList<String> list = isRead ? reList : unList;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Object[] user = mChatAdapter.getMember(list.get(i));
            data.add(new Object[]{ list.get(i), user[0], user[1] });
        }

        return data;
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already active does nothing; otherwise the underline widths and
        // text colours swap and the list is refilled.
        if (Boolean.TRUE.equals(v.getTag())) {
            if (isRead) return;
            isRead = true;
        } else {
            if (!isRead) return;
            isRead = false;
        }

        LinearLayout llStatus = (LinearLayout) core.findViewById(R.id.ll_status);
        BoxTextView tvRe = (BoxTextView) llStatus.getChildAt(0);
        BoxTextView tvUn = (BoxTextView) llStatus.getChildAt(1);
        
        int selectColor = core.main.getResColor(R.color.page_cell_title);
        int normalColor = core.main.getResColor(R.color.page_cell_value_light);
        CascadeStyle cas;
        
        cas = tvRe.getCascadeStyle();
        // The styles set up in `initView` are changed in place, so only width and colour need
        // updating here.
        cas.setBorderBottom(isRead ? borderBottom : 0);
        tvRe.setTextColor(isRead ? selectColor : normalColor);

        cas = tvUn.getCascadeStyle();
        cas.setBorderBottom(isRead ? 0 : borderBottom);
        tvUn.setTextColor(isRead ? normalColor : selectColor);

        adapter.setNewData(getShowData());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
        Object[] user = (Object[]) adapter.getItem(pos);
        if (user == null) return;

        String uid = (String) user[0];
        CoreInfo info = (CoreInfo) core.main.getSetting();
        // The third argument is true only when the tapped uid is not the current user.
        FixUtil.openPerson(core, uid, !TextUtils.equals(uid, info.getUid()), false);
    }

    @Override
    public void onMessage(View view, String data, String name) {
        // Recomputes both lists, both counts and the visible rows while keeping the current tab.
        if ("update_item".equals(name)) {
            loadList();

            LinearLayout llStatus = (LinearLayout) core.findViewById(R.id.ll_status);
            BoxTextView tvRe = (BoxTextView) llStatus.getChildAt(0);
            BoxTextView tvUn = (BoxTextView) llStatus.getChildAt(1);
            tvRe.setText(String.format("%s人已读", reList.size()));
            tvUn.setText(String.format("%s人未读", unList.size()));

            adapter.setNewData(getShowData());
        }
    }

    @Override
    public void onShow(View view) {
        CoreActivity parent = core.main.parent;
        // Only a `ChatActivity` parent is brought to the front and told which message id to send
        // "notify_update" events for. It is remembered so `destroy` can post null and clear that
        // target.
        if (parent instanceof ChatActivity) {
            parent.occupyFront();
            parent.baseLayout.postToFront(mChatInfo.getCid(), "notify_update");
            mParent = parent;
        }
    }

    @Override
    public void destroy() {
        if (mParent != null) {
            mParent.baseLayout.postToFront(null, "notify_update");
        }
    }
}
