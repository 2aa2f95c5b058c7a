/*
 * Shows channel members with their name and an avatar loaded by Glide from the user's cached head
 * image. A mask and a check mark show for members who have joined. findItemById finds a member's
 * row by eid.
 */
package com.elleno.onetalk.fix.chat;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;

import java.util.List;

public class ChannelActorAdapter extends BaseQuickAdapter<ChannelActorInfo, BaseViewHolder> {
    private CoreInfo mCoreInfo;

    public ChannelActorAdapter(CoreInfo coreInfo) {
        super(R.layout.item_chat_actor);
        mCoreInfo = coreInfo;
    }

    @Override
    protected void convert(BaseViewHolder helper, ChannelActorInfo item) {
        helper.setText(R.id.tv_name, item.getTitle())
                .setGone(R.id.mask, item.isJoin())
                .setGone(R.id.iv_check, item.isJoin());
        Glide.with(helper.itemView.getContext())
                .load(mCoreInfo.getUserCacheDir(item.getEid(), "head/h.png"))
                .dontAnimate()
                .error(R.drawable.default_avatar_40dp)
                .placeholder(R.drawable.default_avatar_40dp)
                .into((ImageView) helper.getView(R.id.iv_avatar));
    }

    public int findItemById(String eid) {
        int index = -1;
        List<ChannelActorInfo> list = getData();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            // TextUtils.equals treats two nulls as equal, so a null eid matches the first entry
            // whose eid is null.
            if (TextUtils.equals(list.get(i).getEid(), eid)) {
                index = i;
                break;
            }
        }
        // Returns the first match, or -1 when nothing matches or the list is empty.
        return index;
    }
}
