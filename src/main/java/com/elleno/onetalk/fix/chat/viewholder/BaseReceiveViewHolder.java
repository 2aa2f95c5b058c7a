/*
 * Builds the item view for incoming messages by nesting a message-type layout inside a shared
 * receive frame, and adds nothing to BaseChatViewHolder's binding.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;

public class BaseReceiveViewHolder extends BaseChatViewHolder {

    public static View getBaseView(ViewGroup viewGroup, @LayoutRes int layout) {
        View child = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_base_receive, viewGroup);
        // The content layout is attached into the frame's container, and the outer frame is
        // returned as the item view.
        FixCoreView.getScaledLayout(viewGroup.getContext(), layout, (ViewGroup) child.findViewById(R.id.container), true);
        return child;
    }

    public BaseReceiveViewHolder(View itemView, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, showNickname, callbacks);
    }

}
