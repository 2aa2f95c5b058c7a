/*
 * Builds a seven-column emoji grid from core's scaled layout and forwards the adapter's item
 * clicks and delete requests to a listener set by the host.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.fix.chat.ChatEmojiAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiChatEmojiView implements AuxiPort, ChatEmojiAdapter.Callbacks {
    private FixCoreView core;
    private ChatEmojiAdapter mChatEmojiAdapter;
    private ChatEmojiAdapter.Callbacks mListener;

    /**
     * Returns null unless source is a FixCoreView; invalidateEmojiPanel works only after a
     * successful load, since the adapter is created here.
     */
    @Override
    public View onLoad(Object source, int width, int height, JsonModal setting) {
        if (source instanceof FixCoreView)
            core = (FixCoreView) source;
        if (core == null)
            return null;

        View layout = core.getScaledLayout(R.layout.auxi_chat_emoji);

        RecyclerView rvExt = (RecyclerView) layout.findViewById(R.id.rv_emoji);
        final int count = 7;
        rvExt.setLayoutManager(new GridLayoutManager(core.main, count));
        rvExt.setHasFixedSize(true);
        // Gap shared by seven 30-unit cells and eight spaces: a 1080-pixel screen with cells
        // scaled to 30 gives (1080-210)/8 = 108.
        int space = (CoreActivity.SCREEN_WIDTH - core.getScaledSize(30) * count) / (count + 1);
        rvExt.addItemDecoration(new GridSpacesItemDecoration(space, count, 5,
                core.getScaledSize(30), true));
        mChatEmojiAdapter = new ChatEmojiAdapter(this);
        rvExt.setAdapter(mChatEmojiAdapter);

        return layout;
    }

    public void invalidateEmojiPanel() {
        mChatEmojiAdapter.notifyDataSetChanged();
    }

    public void setOnChatEmojiItemClickListener(ChatEmojiAdapter.Callbacks listener) {
        this.mListener = listener;
    }

    /**
     * Events are dropped while no listener is set.
     */
    @Override
    public void onEmojiItemClick(int which) {
        if (mListener != null)
            mListener.onEmojiItemClick(which);
    }

    @Override
    public void requestDelete() {
        if (mListener != null)
            mListener.requestDelete();
    }
}
