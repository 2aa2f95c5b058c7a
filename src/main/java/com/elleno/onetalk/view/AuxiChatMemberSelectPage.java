/*
 * Lets the user pick chat members from a list shared by the activity under the `entry` key and
 * returns the choice through `main.setFreePost` tagged with the same key. In single mode, tapping
 * a row returns that member at once. In multi mode, rows toggle checkboxes, and the checked
 * members are sent when the talk button or the head-click message triggers `onMessage`. Talk mode
 * adds a meeting button, which posts an empty array, and a talk button that stays disabled until
 * something is checked. Each row is `Object[] {uid, name, bitmap, checked}`, and the page finishes
 * after posting.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AuxiChatMemberSelectPage implements
        AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener, View.OnClickListener {
    private FixCoreView core;
    private CoreActivity main;
    /**
     * Key used both to read the shared member array and to tag the posted result.
     */
    private String entry;
    private boolean multi;
    private boolean isTalk;
    /**
     * Uids currently checked; it only drives the talk button's enabled state, while row slot 3
     * drives the checkboxes and the posted list.
     */
    private HashSet<Object> mSelected;

    private View mTalkView;
    /**
     * Assigned only in multi mode by `initView`.
     */
    private BaseQuickAdapter<Object[], BaseViewHolder> adapter;
    
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        this.main = modal.getMain();
        this.entry = data.optString("entry");
        this.multi = data.optBoolean("multi");
        this.isTalk = data.optBoolean("isTalk");
        this.mSelected = new HashSet<>();
        this.core = new FixCoreView(main);

        View content = modal.getScaledLayout(R.layout.auxi_chat_member_select_page);
        core.addView(content);

        core.setAgency(this);
        core.setQuickGestureMode(1);
        initView();
        return core;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        // Each shared user is `[uid, [name, bitmap]]`; it is flattened into a row `[uid, name,
        // bitmap, false]` so the adapter can read it by index.
        Object[][] users = (Object[][]) main.getShared(entry, true);
        List<Object[]> data = new ArrayList<>();
        for (Object[] user : users) {
            Object[] obj = (Object[]) user[1];
            data.add(new Object[] { user[0], obj[0], obj[1], false });
        }

        // In talk mode both buttons are shown, and talk starts disabled until the first selection;
        // its first child, when present, is tinted white.
        if (isTalk) {
            View meetingView = core.findViewById(R.id.meeting);
            meetingView.setOnClickListener(this);
            meetingView.setVisibility(View.VISIBLE);
            mTalkView = core.findViewById(R.id.talk);
            mTalkView.setOnClickListener(this);
            mTalkView.setVisibility(View.VISIBLE);
            mTalkView.setEnabled(false);

            ViewGroup viewGroup = (ViewGroup) mTalkView;
            if (viewGroup.getChildCount() > 0) {
                ImageView imageView = (ImageView) viewGroup.getChildAt(0);
                if (imageView != null) imageView.setColorFilter(Color.WHITE);
            }
        }
        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new ItemDividerDecoration(main, RecyclerView.VERTICAL));

        // Multi mode uses the row layout that contains the checkbox image.
        int layout = multi ? R.layout.item_chat_members_select : R.layout.item_chat_member_select;
        BaseQuickAdapter<Object[], BaseViewHolder> adapter = new BaseQuickAdapter<Object[], BaseViewHolder>(layout, data) {
            @Override
            protected void convert(BaseViewHolder helper, Object[] item) {
                // The current padding is read before the background is replaced and then
                // reapplied, so the layout's padding survives the new drawable.
                int paddingHorizontal = helper.itemView.getPaddingLeft();
                int paddingVertical = helper.itemView.getPaddingTop();
                AppUtil.setBackgroundDrawable(helper.itemView, new ButtonColor(Color.WHITE));
                helper.itemView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

                Bitmap lastBitmap = (Bitmap) item[2];
                // A row without a bitmap shows the default avatar.
                if (lastBitmap == null) {
                    helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
                } else {
                    helper.setImageBitmap(R.id.iv_avatar, (Bitmap) item[2]);
                }
                helper.setText(R.id.tv_name, (String) item[1]);
                if (multi)
                    helper.setImageResource(R.id.iv_check_box, Boolean.TRUE.equals(item[3]) ?
                            R.drawable.check_on: R.drawable.check_off);
            }
        };
        adapter.setOnItemClickListener(this);
        rvList.setAdapter(adapter);
        if (multi) {
            this.adapter = adapter;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
        Object[] user = (Object[]) adapter.getItem(pos);
        if (user == null) return;

        if (multi) {
            if (mSelected.contains(user[0])) {
                mSelected.remove(user[0]);
            } else {
                mSelected.add(user[0]);
            }

            if (isTalk) {
                // The button is enabled when at least one uid is checked, and its colour is set by
                // hand to match that state.
                mTalkView.setEnabled(mSelected.size() > 0);
                mTalkView.setBackgroundColor(Color.parseColor(mTalkView.isEnabled() ? "#0090f0" : "#8cbce4"));
            }

            // Flips the row's checked flag, and `notifyItemChanged` rebinds the row so `convert`
            // redraws its checkbox.
            user[3] = Boolean.TRUE.equals(user[3]) ? Boolean.FALSE : Boolean.TRUE;
            adapter.notifyItemChanged(pos);
        } else {
            JsonModal data = new JsonModal(false);
            data.put("uid", user[0]);
            data.put("name", user[1]);
            main.setFreePost(true, data.toGeneric().toString(), entry);
            main.finish();
        }
    }

    @Override
    public void onMessage(View view, String data, String name) {
        if ("onClickHead".equals(name)) {
            List<Object[]> rows = adapter.getData();
            int size = rows.size();
            JsonModal json = new JsonModal(true);
            for (int i = 0; i < size; i++) {
                Object[] item = rows.get(i);
                if (Boolean.TRUE.equals(item[3])) {
                    // Between `push(false)` and `pop`, the row's uid and name are written as one
                    // entry of the array.
                    json.push(false);
                    json.put("uid", item[0]);
                    json.put("name", item[1]);
                    json.pop();
                }
            }
            if (json.length() > 0) {
                main.setFreePost(true, json.toString(), entry);
            }
            main.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk:
                onMessage(v, null, "onClickHead");
                break;
            case R.id.meeting:
                main.setFreePost(true, "[]", entry);
                main.finish();
                break;
        }
    }
}
