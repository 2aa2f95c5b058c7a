/*
 * Shows an outgoing text message together with a quote of an earlier message. It reuses the sent
 * text holder through that holder's protected constructor, so the text view gets no bubble
 * background and is handed to MessageRef.setContentLayout. Bind resolves the quoted sender through
 * the adapter, renders the quote, and makes the quote open the quoted message by its id. Recycling
 * clears the quote views.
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

public class RefSendViewHolder extends MsgSendViewHolder implements ViewRecycled {
    private final View mllMsgRef;
    private final TextView mTvName;
    private final TextView mTvDesc;
    private final ImageView mIvIcon;
    private final ImageView mIvImg;

    public static RefSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        View root = BaseSendViewHolder.getBaseView(viewGroup, R.layout.content_chat_ref_send);
        return new RefSendViewHolder(root, isShowNickname, callbacks);
    }

    private RefSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        // Passing true makes the parent call MessageRef.setContentLayout on its text view instead
        // of installing the sent bubble background.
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
                JsonModal msgRef = info.getRef();
                // Only the quote's "cid" string is passed on to onRefClick.
                callbacks.onRefClick(msgRef.optString("cid"));
            }
        });

        JsonModal msgRef = info.getRef();
        // The uid in "from" is looked up with chatAdapter.getMember, and the first element of the
        // result is used as the sender text.
        String memberUid = msgRef.optString("from");
        Object[] user = chatAdapter.getMember(memberUid);
        String sender = user[0].toString();

        // The send holder passes 1 here, where the receive holder passes 2.
        MessageRef.render(1, msgRef, sender, mTvName, mTvDesc, mIvIcon, mIvImg);
        registerLongClickEvent(mllMsgRef, info, isSelecting);
    }

    @Override
    public void onViewRecycled()
    {
        // This resets the quote views when the holder is recycled, so old quote content does not
        // remain visible.
        MessageRef.clear(mTvName, mTvDesc, mIvIcon, mIvImg);
    }
}
