/*
 * Lists the action buttons of a task card and sends a click on an enabled button to the chat
 * adapter's Callbacks as onUrlClick, with the card id and the button's url. setData replaces the
 * buttons and refreshes the list, and setCid sets the card id that binding passes to each button.
 * Disabled buttons show their disabled title with no background and no click handling.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

import java.util.ArrayList;
import java.util.List;

public class TaskCardButtonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<TaskCardButtonInfo> mList = new ArrayList<>();
    private final ChatContentAdapter.Callbacks mCallbacks;
    private String mCid;

    public TaskCardButtonsAdapter(ChatContentAdapter.Callbacks cb) {
        mCallbacks = cb;
    }

    /**
     * The list is cleared and refilled in place, then every row is rebound.
     */
    public void setData(List<TaskCardButtonInfo> data) {
        mList.clear();
        mList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * No refresh follows, so the new id reaches buttons only at their next bind; calling this
     * before setData makes every row use it.
     */
    public void setCid(String cid) {
        mCid = cid;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return ButtonViewHolder.newInstance(viewGroup, mCallbacks);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ButtonViewHolder buttonViewHolder = (ButtonViewHolder) viewHolder;
        buttonViewHolder.bind(mList.get(i), mCid);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private static class ButtonViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTvButton;
        private final ChatContentAdapter.Callbacks mCallbacks;

        private static ButtonViewHolder newInstance(ViewGroup viewGroup, ChatContentAdapter.Callbacks cb) {
            final Context context = viewGroup.getContext();
            View view = FixCoreView.getScaledLayout(context, R.layout.item_chat_task_card_button, viewGroup);
            return new ButtonViewHolder(view, cb);
        }

        private ButtonViewHolder(View itemView, ChatContentAdapter.Callbacks cb) {
            super(itemView);
            mCallbacks = cb;
            mTvButton = (TextView) itemView.findViewById(R.id.tv_button);
            AppUtil.setBackgroundDrawable(mTvButton, new ButtonColor());
        }

        /**
         * Both branches set text, background and listener, so a holder reused from an enabled
         * button loses its background and click when it is rebound as disabled, and the reverse.
         */
        private void bind(final TaskCardButtonInfo buttonInfo, final String cid) {
            if (buttonInfo.isDisable()) {
                mTvButton.setText(buttonInfo.getDisable_title());
                AppUtil.setBackgroundDrawable(mTvButton, null);
                mTvButton.setOnClickListener(null);
            } else {
                mTvButton.setText(buttonInfo.getTitle());
                AppUtil.setBackgroundDrawable(mTvButton, new ButtonColor());
                mTvButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cid is the value captured when this row was bound, not one set later
                        // through setCid.
                        mCallbacks.onUrlClick(cid, buttonInfo.getUrl());
                    }
                });
            }
        }
    }
}
