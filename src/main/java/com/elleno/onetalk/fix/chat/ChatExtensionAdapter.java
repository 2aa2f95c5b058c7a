/*
 * Lists share and extension entries from two parallel lists, one of drawable resource ids and one
 * of titles, paired by index. The item count comes from the id list, so the title list must hold
 * at least as many entries or onBindViewHolder fails with an index error. Each tap reports the
 * entry's resource id, which serves as the item's identity for the Callbacks.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonDrawable;

import java.util.List;

/**
 * 聊天的分享扩展
 */
public class ChatExtensionAdapter extends RecyclerView.Adapter<ChatExtensionAdapter.ExtViewHolder> {
    private Callbacks mCallbacks;
    private final List<String> titles;
    /**
     * Parallel to titles: entry i here is the icon for titles.get(i).
     */
    private final List<Integer> res;

    public ChatExtensionAdapter(List<Integer> resIds, List<String> titles, Callbacks callbacks) {
        mCallbacks = callbacks;
        this.titles = titles;
        this.res = resIds;
    }

    @Override
    public ExtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ExtViewHolder.newInstance(parent, mCallbacks);
    }

    @Override
    public void onBindViewHolder(ExtViewHolder holder, int position) {
        // Both lists are read at the same position, so position 2 shows the third icon with the
        // third title.
        holder.bind(res.get(position), titles.get(position));
    }

    @Override
    public int getItemCount() {
        return res.size();
    }

    static class ExtViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;
        private final TextView name;
        private final Callbacks mCallbacks;

        private static ExtViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context context = parent.getContext();
            View view = FixCoreView.getScaledLayout(context, R.layout.item_chat_ext, parent);
            return new ExtViewHolder(view, callbacks);
        }

        private ExtViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            img = itemView.findViewById(R.id.iv_img);
            name = itemView.findViewById(R.id.tv_name);
        }

        private void bind(final int res, String title) {
            Resources resources = itemView.getResources();
            Drawable drawable = AppUtil.getResDrawable(resources, res);

            ButtonDrawable btnBg = new ButtonDrawable(drawable);
            img.setImageDrawable(btnBg);
            name.setText(title);

            // The listener is replaced on every bind, so a recycled holder reports the id of the
            // entry it currently shows; a null Callbacks makes the tap do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallbacks != null) {
                        mCallbacks.onExtItemClick(res);
                    }
                }
            });
        }
    }

    public interface Callbacks {
        void onExtItemClick(int res);
    }
}
