/*
 * Shows an outgoing calendar-type message. The message content goes into a name view on a panel
 * drawn with the send bubble, and a tap forwards eid from the message extras to onCalendarClick.
 * The send base class sets the status icons and read tip first. newInstance nests the calendar
 * send child layout inside the shared send frame.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonDrawable;

public class CalendarSendViewHolder extends BaseSendViewHolder {
    private final View panel;
    private final TextView name;

    public static CalendarSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new CalendarSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_calendar_send), isShowNickname, callbacks);
    }

    private CalendarSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        panel = itemView.findViewById(R.id.ll_calendar_panel);
        name = itemView.findViewById(R.id.tv_name);

        // Saving and restoring the four paddings around the background change keeps the panel's
        // layout padding in place whatever padding the drawable carries.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonDrawable(AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_send)));
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        name.setText(info.getContent());
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eid lookup happens on each tap. Null extras or a null or empty eid leave the
                // tap without effect.
                JsonModal extra = info.getExtras();
                if (extra != null) {
                    String eid = extra.optString("eid");
                    if (!TextUtils.isEmpty(eid))
                        callbacks.onCalendarClick(eid);
                }
            }
        });
        // The base class long-press logic is hooked onto the same panel for this message.
        registerLongClickEvent(panel, info, isSelecting);
    }
}
