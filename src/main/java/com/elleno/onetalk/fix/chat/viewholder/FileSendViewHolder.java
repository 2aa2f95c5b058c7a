/*
 * Builds and binds the outgoing file-message row of the chat list. newInstance inflates the send
 * layout through the base class, and the constructor gives the file panel a bubble background.
 * bind shows the file name from the message content and wires the panel's taps. A tap forwards the
 * file's url from the message extras to the adapter callbacks, and a long press goes through the
 * base class's long-click handling.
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

public class FileSendViewHolder extends BaseSendViewHolder {
    private final View panel;
    private final TextView fileName;

    public static FileSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                   final ChatContentAdapter.Callbacks callbacks) {
        return new FileSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_file_send), isShowNickname, callbacks);
    }

    private FileSendViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        panel = itemView.findViewById(R.id.ll_file_panel);
        fileName = (TextView) itemView.findViewById(R.id.tv_file_name);

        // Setting a background can replace a view's padding with the drawable's own padding. The
        // layout's padding is therefore read first and re-applied on the following lines once the
        // bubble is set.
        int p_left = panel.getPaddingLeft();
        int p_right = panel.getPaddingRight();
        int p_top = panel.getPaddingTop();
        int p_bottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel,
                new ButtonDrawable(AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_send)));
        panel.setPadding(p_left, p_top, p_right, p_bottom);
    }

    @Override
    public void bind(final ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        fileName.setText(info.getContent());
        // The listener reads the extras at tap time, so it uses whatever the message holds then.
        // With no extras, or with an empty or null url, the tap does nothing.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonModal extras = info.getExtras();
                if (extras != null) {
                    String url = extras.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        callbacks.onFileClick(url);
                    }
                }
            }
        });
        registerLongClickEvent(panel, info, isSelecting);
    }
}
