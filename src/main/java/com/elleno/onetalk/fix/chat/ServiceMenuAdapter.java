/*
 * Shows service menu titles in a RecyclerView and reports a tapped entry to the Callbacks given at
 * construction. The adapter keeps its own copy of the menu list. Each view holder is built from a
 * scaled item layout, and on every bind it gets a new click listener for the entry now at that
 * position.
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

public class ServiceMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<ServiceMenuInfo> mList;
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onMenuClick(View view, ServiceMenuInfo menu);
    }

    /**
     * The list is copied, so later changes to m_list are not shown; a null m_list makes addAll
     * throw.
     */
    public ServiceMenuAdapter(List<ServiceMenuInfo> m_list, Callbacks cb) {
        mCallbacks = cb;
        mList = new ArrayList<>();
        mList.addAll(m_list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return HorizontalViewHolder.newInstance(viewGroup, mCallbacks);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HorizontalViewHolder holder = (HorizontalViewHolder) viewHolder;
        holder.bind(mList.get(i));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private static class HorizontalViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final Callbacks mCallbacks;

        private static HorizontalViewHolder newInstance(ViewGroup parent, Callbacks cb) {
            final Context context = parent.getContext();
            View view = FixCoreView.getScaledLayout(context, R.layout.item_service_menu, parent);
            return new HorizontalViewHolder(view, cb);
        }

        private HorizontalViewHolder(View itemView, Callbacks cb) {
            super(itemView);
            mCallbacks = cb;
            title = (TextView) itemView.findViewById(R.id.tv_title);
            AppUtil.setBackgroundDrawable(itemView, new ButtonColor(-1));
        }

        private void bind(final ServiceMenuInfo info) {
            title.setText(info.getTitle());
            // The listener is replaced on each bind, so a reused holder reports the entry it
            // currently shows, together with its row view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onMenuClick(itemView,info);
                }
            });
        }
    }

}
