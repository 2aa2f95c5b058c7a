/*
 * Shows a chat's member avatars in a RecyclerView, optionally followed by an "add" tile and a
 * "remove" tile. getItemCount appends one slot per shown action to the member list, and
 * getItemViewType gives the trailing slots to those actions by position when add is shown.
 * onCreateViewHolder picks a holder class per type, and onBindViewHolder casts the holder back
 * using the same position-to-type mapping. Taps on members, add and remove go to the Callbacks
 * given at construction, and the shared member list can be replaced, extended or filtered by uid.
 */
package com.elleno.onetalk.fix.chat;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 聊天成员列表 rv adapter
 */

public class ChatMembersAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Each entry's index 0 is the member uid String and index 1 is an Object[] of display name
     * String and avatar Bitmap (which may be null), as read by removeMembers and
     * AvatarViewHolder.bind.
     */
    private List<Object[]> mList = new ArrayList<>();
    private Callbacks mCallbacks;
    /**
     * Set only in the constructor; each false flag adds one trailing action slot in getItemCount.
     */
    private boolean isHideAdd, isHideRemove;

    public ChatMembersAdapter(boolean isHideAdd, boolean isHideRemove, Callbacks callbacks)
    {
        mCallbacks = callbacks;
        this.isHideAdd = isHideAdd;
        this.isHideRemove = isHideRemove;
    }

    private static final int TYPE_MEMBER = 0x1;
    private static final int TYPE_ADD = 0x2;
    private static final int TYPE_REMOVE = 0x3;

    @Override
    public int getItemViewType(int position)
    {
        int type;

        // When add is hidden, every position is reported as a member, whatever isHideRemove says.
        if (isHideAdd)
        {
            type = TYPE_MEMBER;
        } else
        {
            if (isHideRemove)
            {
                // With add shown and remove hidden, only the last slot is add; e.g. 3 members give
                // a count of 4, so position 3 is add.
                if (position == getItemCount() - 1)
                {
                    type = TYPE_ADD;
                } else
                {
                    type = TYPE_MEMBER;
                }
            } else
            {
                // With both tiles shown the last two slots are add then remove; e.g. 3 members
                // give a count of 5, so position 3 is add and 4 is remove.
                if (position == getItemCount() - 2)
                {
                    type = TYPE_ADD;
                } else if (position == getItemCount() - 1)
                {
                    type = TYPE_REMOVE;
                } else
                {
                    type = TYPE_MEMBER;
                }
            }
        }


        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder;

        // The default branch covers TYPE_MEMBER and any other value.
        switch (viewType)
        {
            case TYPE_ADD:
                viewHolder = AddViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_REMOVE:
                viewHolder = RemoveViewHolder.newInstance(parent, mCallbacks);
                break;
            default:
                viewHolder = AvatarViewHolder.newInstance(parent, mCallbacks);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The type is recomputed from the position, so each cast holds only while this mapping
        // matches the one that created the holder. Member positions index mList directly because
        // the action slots come after all members.
        switch (getItemViewType(position))
        {
            case TYPE_MEMBER:
                AvatarViewHolder avatarHolder = (AvatarViewHolder) holder;
                avatarHolder.bind(mList.get(position));
                break;
            case TYPE_ADD:
                AddViewHolder addHolder = (AddViewHolder) holder;
                addHolder.bind();
                break;
            case TYPE_REMOVE:
                RemoveViewHolder removeHolder = (RemoveViewHolder) holder;
                removeHolder.bind();
                break;
        }
    }


    @Override
    public int getItemCount()
    {
        // E.g. 5 members with both tiles shown give 5 + 1 + 1 = 7 items.
        return mList.size() + (isHideAdd ? 0 : 1) + (isHideRemove ? 0 : 1);
    }

    public void addData(List<Object[]> data)
    {
        // Appends without checking for duplicate uids, then refreshes the whole list.
        mList.addAll(data);
        notifyDataSetChanged();
    }

    public void setData(List<Object[]> data)
    {
        // Clears and refills the same list object, so a reference obtained from getMembers still
        // sees the new data.
        mList.clear();
        mList.addAll(data);
        notifyDataSetChanged();
    }

    public List<Object[]> getMembers()
    {
        // Returns the live backing list; changing it directly bypasses the adapter's change
        // notification.
        return mList;
    }

    public void removeMembers(String[] uids)
    {
        // Size is captured so that a refresh happens only when at least one member was removed.
        int prevSize = mList.size();

        // Removal goes through the iterator so the list can shrink during the walk; the inner
        // break stops once this entry has matched any of the uids.
        for (Iterator<Object[]> iterator = mList.iterator(); iterator.hasNext(); )
        {
            Object[] data = iterator.next();
            for (String uid : uids)
            {
                if (TextUtils.equals((String) data[0], uid))
                {
                    iterator.remove();
                    break;
                }
            }
        }

        if (prevSize != mList.size())
        {
            notifyDataSetChanged();
        }
    }

    private static class AvatarViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView avatar;
        private final TextView name;
        private final Callbacks mCallbacks;

        private static AvatarViewHolder newInstance(ViewGroup parent, Callbacks callbacks)
        {
            View view = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_members, parent);
            return new AvatarViewHolder(view, callbacks);
        }

        private AvatarViewHolder(View itemView, Callbacks callbacks)
        {
            super(itemView);
            mCallbacks = callbacks;
            avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
        }

        /**
         * objs[0] is the uid and objs[1] the nested name/avatar array described at mList.
         */
        private void bind(Object[] objs)
        {
            final String uid = (String) objs[0];
            Object[] data = (Object[]) objs[1];
            String mname = (String) data[0];
            Bitmap avatar = (Bitmap) data[1];

            name.setText(mname);

            // The default image is set explicitly because a recycled holder would otherwise keep
            // the previous member's bitmap.
            if (null != avatar)
            {
                this.avatar.setImageBitmap(avatar);
            } else
            {
                this.avatar.setImageResource(R.drawable.default_avatar_40dp);
            }

            // The listener is replaced on every bind so the captured uid is the one now shown.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallbacks.onMemberClick(uid);
                }
            });
        }
    }

    private static class AddViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView add;
        private final Callbacks mCallbacks;

        private static AddViewHolder newInstance(ViewGroup parent, Callbacks callbacks)
        {
            View view = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_members_add, parent);
            return new AddViewHolder(view, callbacks);
        }

        private AddViewHolder(View itemView, Callbacks callbacks)
        {
            super(itemView);
            mCallbacks = callbacks;
            add = (ImageView) itemView.findViewById(R.id.iv_add);
        }

        /**
         * Only the add icon is clickable, not the whole item view.
         */
        private void bind()
        {
            add.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallbacks.onAddClick();
                }
            });
        }
    }

    private static class RemoveViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Despite its name, this field holds the remove icon.
         */
        private final ImageView add;
        private final Callbacks mCallbacks;

        private static RemoveViewHolder newInstance(ViewGroup parent, Callbacks callbacks)
        {
            // Reuses the add layout; the icon is swapped once in the constructor, so bind only
            // needs to set the listener.
            View view = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_members_add, parent);
            return new RemoveViewHolder(view, callbacks);
        }

        private RemoveViewHolder(View itemView, Callbacks callbacks)
        {
            super(itemView);
            mCallbacks = callbacks;
            add = (ImageView) itemView.findViewById(R.id.iv_add);

            add.setImageResource(R.drawable.chat_detail_remove);
        }

        private void bind()
        {
            add.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallbacks.onRemoveClick();
                }
            });
        }
    }

    /**
     * Implemented by the host screen to receive member, add and remove taps.
     */
    public interface Callbacks
    {
        void onMemberClick(String uid);

        void onAddClick();

        void onRemoveClick();
    }
}
