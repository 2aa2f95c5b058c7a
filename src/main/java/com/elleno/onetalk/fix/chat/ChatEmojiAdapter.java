/*
 * Shows a fixed page of 35 cells: positions 0 through 33 render code points taken from
 * ChatConfig.EMOJIS as text, and position 34 is a delete key. Each cell's view type is derived
 * from its position alone, so onCreateViewHolder and onBindViewHolder switch on the same value and
 * the casts in onBindViewHolder match the holder created for that type. Taps go to the Callbacks
 * passed in at construction, either with the tapped code point or as a delete request.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;

/**
 * 表情适配器
 */
public class ChatEmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index of the delete cell and also the number of emoji cells before it; getItemCount adds one
     * to it for the delete key.
     */
    private static final int DEFAULT_PAGE_COUNT = 34;
    private static final int TYPE_EMOJI = 1;
    private static final int TYPE_DELETE = 2;
    private Callbacks mCallbacks;

    public ChatEmojiAdapter(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 34 is the delete key; every other position, including any past the end of
        // EMOJIS, is treated as an emoji cell.
        return (position == DEFAULT_PAGE_COUNT) ? TYPE_DELETE : TYPE_EMOJI;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_EMOJI:
                holder = ExtViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_DELETE:
                holder = DeleteViewHolder.newInstance(parent, mCallbacks);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_EMOJI:
                ((ExtViewHolder)holder).bind(position);
                break;
            case TYPE_DELETE:
                ((DeleteViewHolder)holder).bind();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // 最後一個是刪除鍵
        return DEFAULT_PAGE_COUNT + 1;
    }

    private static class ExtViewHolder extends RecyclerView.ViewHolder {
        private final TextView emoji;

        private static ExtViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context context = parent.getContext();
            View view = FixCoreView.getScaledLayout(context, R.layout.item_chat_emoji, parent);
            return new ExtViewHolder(view, callbacks);
        }

        private final Callbacks mCallbacks;

        private ExtViewHolder(View itemView, final Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            emoji = itemView.findViewById(R.id.tv_emoji);
        }

        /**
         * Positions with no entry in EMOJIS leave the text as it was and their click does nothing,
         * because both the text and the callback are guarded by the table length.
         */
        private void bind(final int position) {
            if (ChatConfig.EMOJIS.length > position) {
                int ch = ChatConfig.EMOJIS[position];
                // Character.toChars turns the code point into one char, or into a surrogate pair
                // when it is above 0xFFFF, so emojis outside the Basic Multilingual Plane display
                // correctly.
                emoji.setText(new String(Character.toChars(ch)));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position < ChatConfig.EMOJIS.length) {
                        // The value passed is the entry from EMOJIS, the same code point shown in
                        // the cell.
                        mCallbacks.onEmojiItemClick(ChatConfig.EMOJIS[position]);
                    }
                }
            });
        }
    }

    private static class DeleteViewHolder extends RecyclerView.ViewHolder {
        private static DeleteViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context context = parent.getContext();
            View view = FixCoreView.getScaledLayout(context, R.layout.item_chat_emoji_delete, parent);
            return new DeleteViewHolder(view, callbacks);
        }

        private final Callbacks mCallbacks;

        private DeleteViewHolder(View itemView, final Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
        }

        private void bind() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.requestDelete();
                }
            });
        }
    }

    public interface Callbacks {
        void onEmojiItemClick(int resId);
        void requestDelete();
    }
}
