/*
 * Shows an outgoing record card, a title and a content line in a clickable panel. It shares its
 * layout with the receive holder but builds on the base send holder. The constructor sets the
 * bubble orientation and the panel background, and bind fills the texts and wires the click
 * handlers to the bound message.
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

public class RecordSendViewHolder extends BaseSendViewHolder {
    private final View panel;
    private final TextView title;
    private final TextView content;

    public static RecordSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        View root = BaseSendViewHolder.getBaseView(viewGroup, R.layout.content_chat_record);
        return new RecordSendViewHolder(root, isShowNickname, callbacks);
    }

    private RecordSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        panel = itemView.findViewById(R.id.ll_panel);
        title = itemView.findViewById(R.id.tv_title);
        content = itemView.findViewById(R.id.tv_content);


        BubbleLayout bubbleLayout = itemView.findViewById(R.id.bubble);
        // The value 1 here, against 0 in the receive holder, is the only setup difference between
        // the two besides their base classes.
        bubbleLayout.setOrientation(1);

        // The panel's layout padding is kept across the background change by reading it first and
        // setting it again afterwards.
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
        // The listener is rebuilt on each bind so a recycled holder acts on the current message.
        // The tap reaches onRecordClick only when callbacks are present and the message has
        // extras.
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
