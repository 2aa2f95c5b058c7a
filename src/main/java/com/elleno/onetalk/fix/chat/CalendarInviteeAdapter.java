/*
 * Feeds a RecyclerView with two lists shown one after another: invitees from setData come first,
 * then those added through addEditData. Positions below the first list's size use the first list's
 * holder, which shows a selected icon in edit mode and hides it otherwise. Later positions use a
 * holder with a delete button. Taps and deletions go to the Callbacks supplied at construction.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;

import java.util.ArrayList;
import java.util.List;

public class CalendarInviteeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_READABLE = 1;
    /**
     * Equals 2.
     */
    private static final int TYPE_EDITABLE = TYPE_READABLE << 1;
    private Callbacks mCallbacks;
    private List<ActorInfo> mList;
    private List<ActorInfo> mEditList;
    private boolean isEdit;

    public CalendarInviteeAdapter(boolean isEdit, Callbacks callbacks) {
        this.isEdit = isEdit;
        mCallbacks = callbacks;
        mList = new ArrayList<>();
        mEditList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 readable and 2 editable entries, positions 0–2 are readable and 3–4 are editable.
        return position < mList.size() ? TYPE_READABLE : TYPE_EDITABLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_READABLE:
                holder = ViewHolder.newInstance(viewGroup, isEdit, mCallbacks);
                break;
            case TYPE_EDITABLE:
                holder = EditViewHolder.newInstance(viewGroup, mCallbacks);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_READABLE: {
                ViewHolder holder = (ViewHolder) viewHolder;
                holder.bind(mList.get(position));
                break;
            }
            case TYPE_EDITABLE: {
                EditViewHolder holder = (EditViewHolder) viewHolder;
                // Editable entries are indexed after the readable ones, so position 4 reads
                // mEditList index 1 when mList holds 3.
                holder.bind(mEditList.get(position - mList.size()));
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size() + mEditList.size();
    }

    public void setData(List<ActorInfo> list) {
        // Copies the given list into the adapter's own list, replacing whatever was there before.
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void addEditData(List<ActorInfo> list) {
        // Appends to the existing editable entries rather than replacing them.
        mEditList.addAll(list);
        notifyDataSetChanged();
    }

    public void removeData(int pos) {
        // Takes an adapter position, not a list index: with 3 readable entries, pos 4 removes
        // editable index 1.
        mEditList.remove(pos - mList.size());
        notifyDataSetChanged();
    }

    public List<ActorInfo> getData() {
        // Returns the live backing list, so changes made through it bypass notifyDataSetChanged.
        return mList;
    }

    public List<ActorInfo> getEditData() {
        return mEditList;
    }

    private static class EditViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView delete;
        private final Callbacks mCallbacks;

        private static EditViewHolder newInstance(ViewGroup viewGroup, Callbacks callbacks) {
            View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_calendar_actor, viewGroup);
            return new EditViewHolder(view, callbacks);
        }

        private EditViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            name = itemView.findViewById(R.id.tv_name);
            delete = itemView.findViewById(R.id.iv_delete);
        }

        private void bind(final ActorInfo actorInfo) {
            name.setText(actorInfo.getActorName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onPersonClick(actorInfo.getActorId());
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not at bind time, and is skipped when
                    // the holder is no longer attached to a valid position.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // Passes an adapter position, which matches what removeData expects.
                        mCallbacks.onInviteeDelete(pos);
                    }
                }
            });
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView delete;
        private final TextView name;
        private final Callbacks mCallbacks;

        private static ViewHolder newInstance(ViewGroup viewGroup, boolean isEdit, Callbacks callbacks) {
            View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_calendar_actor, viewGroup);
            return new ViewHolder(view, isEdit, callbacks);
        }

        private ViewHolder(View itemView, boolean isEdit, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            delete = itemView.findViewById(R.id.iv_delete);
            name = itemView.findViewById(R.id.tv_name);

            // Edit mode shows the selected icon in the delete slot; otherwise the slot is hidden
            // and a left padding is added in its place.
            if (isEdit) {
                delete.setImageResource(R.drawable.cal_selected);
            } else {
                delete.setVisibility(View.GONE);
                int padding = itemView.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_horizontal);
                itemView.setPadding(padding, 0, 0, 0);
            }
        }

        private void bind(final ActorInfo actorInfo) {
            name.setText(actorInfo.getActorName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onPersonClick(actorInfo.getActorId());
                }
            });
        }
    }

    public interface Callbacks {
        void onPersonClick(String actorId);

        void onInviteeDelete(int pos);
    }
}
