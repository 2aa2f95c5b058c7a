/*
 * Shows an incoming text message together with a quote of an earlier message. The incoming text
 * holder fills in the message text during super.bind, and this class adds only the quote. The
 * quoted sender's name comes from the adapter, MessageRef renders the quote views, and a tap on
 * the quote reports the quoted id. When the view is recycled, the same four views are cleared.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class RefReceiveViewHolder extends MsgReceiveViewHolder implements ViewRecycled {
    private final View mllMsgRef;
    private final TextView mTvName;
    private final TextView mTvDesc;
    private final ImageView mIvIcon;
    private final ImageView mIvImg;

    public static RefReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        View root = BaseReceiveViewHolder.getBaseView(viewGroup, R.layout.content_chat_ref_receive);
        return new RefReceiveViewHolder(root, isShowNickname, callbacks);
    }

    private RefReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks, true);

        mllMsgRef = itemView.findViewById(R.id.ll_msg_ref);

        mTvName = itemView.findViewById(R.id.tv_name);
        mTvDesc = itemView.findViewById(R.id.tv_desc);
        mIvIcon = itemView.findViewById(R.id.iv_icon);
        mIvImg = itemView.findViewById(R.id.iv_img);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        mllMsgRef.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The quote's "cid" value is what onRefClick receives.
                JsonModal msgRef = info.getRef();
                callbacks.onRefClick(msgRef.optString("cid"));
            }
        });

        JsonModal msgRef = info.getRef();
        // "from" holds the quoted member's uid. The first element of the array returned by
        // chatAdapter.getMember becomes the sender name shown in the quote.
        String memberUid = msgRef.optString("from");
        Object[] user = chatAdapter.getMember(memberUid);
        String sender = user[0].toString();

        // The receive holder passes 2 here and the send holder passes 1; all the other arguments
        // are the same.
        MessageRef.render(2, msgRef, sender, mTvName, mTvDesc, mIvIcon, mIvImg);
        registerLongClickEvent(mllMsgRef, info, isSelecting);
    }

    @Override
    public void onViewRecycled()
    {
        // Clearing the four quote views keeps a recycled holder from showing the previous quote
        // before its next bind.
        MessageRef.clear(mTvName, mTvDesc, mIvIcon, mIvImg);
    }
}
