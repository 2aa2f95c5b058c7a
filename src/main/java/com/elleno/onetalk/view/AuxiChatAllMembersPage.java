/*
 * Shows every member of a chat, read from the activity's shared "chat_members" value, in a
 * six-column grid and narrows it by nickname when search messages arrive. onLoad builds the page,
 * initView sets up the grid and fills it through filter, and onMessage re-runs filter with each
 * new query; tapping a member opens that person's page.
 */
package com.elleno.onetalk.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ChatMembersAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

public class AuxiChatAllMembersPage implements AuxiPort, AuxiPost, ChatMembersAdapter.Callbacks {
    private CoreActivity main;
    private FixCoreView core;
    private Object[][] mMembers;
    private ChatMembersAdapter mChatMembersAdapter;
    /**
     * Column count, also used by the item decoration to find the first row.
     */
    private static final int DEFAULT_SPAN_COUNT = 6;

    @Override
    public View onLoad(Object source, int width, int height, JsonModal setting) {
        AuxiModal modal = new AuxiModal(source);
        main = modal.getMain();
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_chat_all_members_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.parent = modal.getParent();

        // Each entry is an Object[] whose slot 1 holds another Object[] with the nickname String
        // in slot 0; filter relies on that shape. When the value is absent the grid stays empty.
        mMembers = (Object[][]) main.getShared("chat_members", true);

        initView();

        return core;
    }

    private void initView() {
        RecyclerView rvMembers = (RecyclerView) core.findViewById(R.id.rv_members);
        rvMembers.setHasFixedSize(true);
        rvMembers.setNestedScrollingEnabled(false);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(main, DEFAULT_SPAN_COUNT);
        rvMembers.setLayoutManager(mGridLayoutManager);
        // Every item gets a bottom gap and only positions 0 to 5, the first row, also get a top
        // gap, so rows are separated by a single gap.
        rvMembers.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int h = core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical);
                outRect.bottom = h;
                // only add top margin to the first row of grid
                if (parent.getChildAdapterPosition(view) / DEFAULT_SPAN_COUNT == 0)
                    outRect.top = h;
            }
        });
        mChatMembersAdapter = new ChatMembersAdapter(true, true, this);
        // The full list is loaded before the adapter is attached.
        filter(null);
        rvMembers.setAdapter(mChatMembersAdapter);
    }

    /**
     * The third argument is true only when the tapped member is not the current user.
     */
    @Override
    public void onMemberClick(String uid) {
        CoreInfo info = (CoreInfo) main.getSetting();
        FixUtil.openPerson(core, uid, !TextUtils.equals(uid, info.getUid()), false);
    }

    @Override
    public void onAddClick() {

    }

    @Override
    public void onRemoveClick() {

    }

    /**
     * A null or empty query keeps every member; otherwise it is a lower-case substring test on the
     * nickname, so "an" matches "Anna". Nothing is set when mMembers is null.
     */
    private void filter(String query) {
        if (mMembers != null) {
            List<Object[]> data = new ArrayList<>();
            if (TextUtils.isEmpty(query)) {
                for (int i = 0; i < mMembers.length; i++) {
                    data.add(mMembers[i]);
                }
            } else {
                query = query.toLowerCase();
                for (int i = 0; i < mMembers.length; i++) {
                    Object[] user = (Object[]) mMembers[i][1];
                    String nick = (String) user[0];
                    nick = nick.toLowerCase();
                    if (nick.contains(query))
                        data.add(mMembers[i]);
                }
            }

            mChatMembersAdapter.setData(data);
        }
    }

    /**
     * Both search senders filter the same way; other senders are only logged.
     */
    @Override
    public void onMessage(View target, String text, String from) {
        core.log.d(text);
        if (TextUtils.equals(from, "search.1")) {
            filter(text);
        } else if (TextUtils.equals(from, "search.2")) {
            filter(text);
        }
    }
}
