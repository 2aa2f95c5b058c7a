/*
 * Shows an outgoing chat message as one text view inside the sent-message bubble. The static
 * factory inflates the layout through the base send holder and uses the private constructor, which
 * styles the text view. Subclasses use the protected constructor, which skips that styling. On
 * each bind the base holder renders its part first. The text is then chosen by content type, URLs
 * are processed, and click and long-click handlers are attached for the current message.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.chat.AutoLinkSpan;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonDrawable;

public class MsgSendViewHolder extends BaseSendViewHolder {
    private final TextView content;

    public static MsgSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        View root = BaseSendViewHolder.getBaseView(viewGroup, R.layout.content_chat_msg_send);
        return new MsgSendViewHolder(root, isShowNickname, callbacks);
    }

    private MsgSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        content = itemView.findViewById(R.id.tv_content);

        // The padding is read before the background is replaced and written back afterwards,
        // because setting a new background can change a view's padding.
        int paddingLeft = content.getPaddingLeft();
        int paddingRight = content.getPaddingRight();
        int paddingTop = content.getPaddingTop();
        int paddingBottom = content.getPaddingBottom();
        Drawable drawable = AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_send);
        AppUtil.setBackgroundDrawable(content, new ButtonDrawable(drawable));
        content.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Used by subclasses that supply their own layout. It installs no bubble background, and when
     * include is true it hands the text view to MessageRef.setContentLayout.
     */
    protected MsgSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks, boolean include) {
        super(itemView, isShowNickname, callbacks);

        content = itemView.findViewById(R.id.tv_content);
        if (include) {
            MessageRef.setContentLayout(content);
        }
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        // Only text content is shown as it is; every other content type shows a fixed notice that
        // the message is not supported.
        switch (info.getCtype()) {
            case ChatInfo.C_TYPE_TEXT:
                content.setText(info.getContent());
                break;
            default:
                content.setText("暂不支持此消息");
                break;
        }
        // Runs after the text is set, so the URL spans are built from the text just shown.
        AutoLinkSpan.updateUrlSpan(content, true);
        // The listener is created again on every bind so that a recycled holder reports the
        // message it now shows.
        content.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                callbacks.onMsgClick(info);
            }
        });
        registerLongClickEvent(content, info, isSelecting);
    }
}
