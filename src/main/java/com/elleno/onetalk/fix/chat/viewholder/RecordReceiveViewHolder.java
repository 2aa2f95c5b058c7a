/*
 * Shows an incoming record card, a title and a content line inside a clickable panel. The factory
 * inflates the shared record layout through the base receive holder. The constructor then sets the
 * bubble orientation and the panel background. Bind fills both texts and attaches the click and
 * long-click handlers for the bound message.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.BubbleLayout;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

public class RecordReceiveViewHolder extends BaseReceiveViewHolder {
    private final View panel;
    private final TextView title;
    private final TextView content;

    public static RecordReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        View root = BaseReceiveViewHolder.getBaseView(viewGroup, R.layout.content_chat_record);
        return new RecordReceiveViewHolder(root, isShowNickname, callbacks);
    }

    private RecordReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        panel = itemView.findViewById(R.id.ll_panel);
        title = itemView.findViewById(R.id.tv_title);
        content = itemView.findViewById(R.id.tv_content);


        BubbleLayout bubbleLayout = itemView.findViewById(R.id.bubble);
        // This holder passes 0 and the send holder passes 1; apart from the base class, this value
        // is the only setup difference between the two.
        bubbleLayout.setOrientation(0);

        // The padding is saved before the background is set and restored afterwards, so the panel
        // keeps the padding from its layout.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonColor());
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        title.setText(info.getTitle());
        content.setText(info.getContent());
        // A new listener on each bind ties the tap to the message now shown. The message is
        // forwarded only when callbacks exist and the message carries extras; otherwise the tap
        // does nothing.
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (callbacks != null && info.getExtras() != null) {
                    callbacks.onRecordClick(info);
                }
            }
        });
        registerLongClickEvent(panel, info, isSelecting);
    }
}
